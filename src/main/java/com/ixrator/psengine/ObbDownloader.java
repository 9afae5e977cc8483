/*
 * Prepares the expansion files that the host activity needs. setupStorage picks the storage
 * directories and a card and removes stray files. It then either hands complete files to
 * activity.initSurface or shows the ready screen with sizes and buttons. A download runs through
 * checkAndDownload, which adds up the bytes already finished and starts a LicenseCheckTask unless
 * both files are present. The listener classes read and write the package-visible fields.
 * updateProgress draws those fields into views that stay null until the progress layout is set.
 */
package com.ixrator.psengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrator.polda2eng.R;

import java.io.File;

public final class ObbDownloader {
	
	/**
	 * Host activity; it also supplies mainFileSize, versionCode and lastState, which are used to
	 * name and check the files.
	 */
	PSEngine activity;
	TextView progressView, speedView, timeView;
	ProgressBar progressBar;
	
	/**
	 * Non-null storageDirs entries end in '/', and an entry is null where the system reported no
	 * directory; file paths are built by plain concatenation.
	 */
	String mainFileName, patchFileName, storageDirs[];
	private String cacheDir;
	long bytesPerSecond, currentFileBytes, totalSize, spareBytes;
	private long completedBytes;
	/**
	 * selectedCard indexes storageDirs and is persisted as ChosenCard; pendingCard holds the
	 * chooser dialog's tentative pick until it is applied.
	 */
	int selectedCard, pendingCard;
	boolean resumable;
	
	View.OnClickListener cancelListener = new FinishOnClickListener(this);
	
	private View.OnClickListener startListener = new StartDownloadClickListener(this);
	
	private View.OnClickListener changeCardListener = new ChangeCardClickListener(this);
	
	/**
	 * Uses binary units and truncates to one decimal, where the tenths digit is remainder*10/1024.
	 * For example, 1536 bytes gives 1 kB with remainder 512, printed as 1.5 kB. 5,000,000 bytes
	 * gives 4882 kB, then 4 MB with remainder 786, printed as 4.7 MB. A unit is promoted only when
	 * the count is above 1024, so 1048576 bytes prints as 1024.0 kB.
	 */
	public static String formatSize(long size) {		
		long remainder, whole;
		String res;

		remainder = size % 1024; whole = size / 1024;
		if (whole > 1024) { remainder = whole % 1024; whole /= 1024;
			if (whole > 1024) { remainder = whole % 1024; whole /= 1024;
				res = String.format("%d.%d GB", whole, remainder * 10 / 1024);
			} else
				res = String.format("%d.%d MB", whole, remainder * 10 / 1024);
		} else
			res = String.format("%d.%d kB", whole, remainder * 10 / 1024);

		return res;
	}
	
	/**
	 * Returns true when no file is required (null name) or the file exists at exactly fileSize; in
	 * that case its length is added to completedBytes. For an existing file of any other length,
	 * the length goes into currentFileBytes, and resumable is set only when 0 < length < fileSize.
	 * A missing file returns false and leaves both fields as they were.
	 */
	private boolean checkObbFile(String file, long fileSize) {
        if (file == null)
			return true;

        File f = new File(this.storageDirs[this.selectedCard] + file);
		if (f.exists()) {
			if (f.length() == fileSize) {
                this.completedBytes += f.length();
                return true;
			}
			else {
				this.resumable = (f.length() > 0) && (f.length() < fileSize);
				this.currentFileBytes = f.length();
			}
		}

		return false;
	}
	
	/**
	 * Free space is block size times available blocks; the long-returning StatFs methods need API
	 * 18, and the older int values are widened before multiplying. Any exception, including an
	 * index outside storageDirs, yields -1.
	 */
	final long getFreeSpace(boolean updateText, int card) {
		long res = 0;
		
		try {
			StatFs fs = new StatFs(storageDirs[card]);
	
			if (android.os.Build.VERSION.SDK_INT >= 18)
				res= fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
			else
				res = (long) fs.getBlockSize() * fs.getAvailableBlocks();
			
			// With updateText set, textReady6 on the ready screen shows the free space; the null
			// check covers layouts that lack that view.
			if (updateText) {
                TextView nfo = activity.findViewById(R.id.textReady6);
                if (nfo != null)
                	nfo.setText(formatSize(res));
			}
		} catch (Exception e) {
			return -1;
		}
		
		return res;
	}
	
	/**
	 * FINISHED is not treated as an error: err is cleared and checkAndDownload reruns, which calls
	 * initSurface once both files check out. OUTDATED shows only a cancel button that exits, and
	 * any other status also offers a retry.
	 */
	public final void onDownloadError(int status, String err, String progress) {
		
		if (status == DownloadStatus.FINISHED) {
			err = null;
			checkAndDownload();
		}
		
		if (err != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
			
			if (status == DownloadStatus.OUTDATED)
				b.setMessage(activity.getString(R.string.dw_inactual));
			else {
				b.setMessage(activity.getString(R.string.dw_error) + "\n(" + err + ")");
				b.setPositiveButton(activity.getString(R.string.try_again), new RetryDownloadListener(this));
			}
			b.setNegativeButton(activity.getString(R.string.cancel), new ExitOnDownloadErrorListener(this));
			b.create().show();
		}
	}
	
	/**
	 * Each view is updated only when bound, so this can run before the progress layout is set.
	 */
	public final void updateProgress() {
		
		if (progressView != null)
			progressView.setText(formatSize(currentFileBytes + completedBytes));

		if (speedView != null)
			speedView.setText(formatSize(bytesPerSecond) + "/s");
		
		if (timeView != null) {
			if (bytesPerSecond == 0)
				timeView.setText(activity.getString(R.string.time_unknown));
			else {
				// Remaining bytes divided by current speed: 90,000,000 bytes left at 100,000 B/s
				// is 900 s, shown as 0:15:00.
				long secsLeft = (totalSize - currentFileBytes - completedBytes) / bytesPerSecond;
				long mins = secsLeft / 60;
				long hours = mins / 60;

				timeView.setText(String.format("%d:%02d:%02d", hours, (mins % 60), (secsLeft % 60)));
			}
		}
		
		if (progressBar != null)
			progressBar.setProgress((int) ((currentFileBytes + completedBytes) / 1024));
	}
	
	/**
	 * completedBytes is reset first because each checkObbFile call adds to it. preStart 2 means
	 * both files check out and the surface starts. Otherwise a LicenseCheckTask runs, with
	 * patchMode set when only the main file is complete (preStart 1).
	 */
	public final void checkAndDownload() {
		
		completedBytes = 0;
		int preStart = 0;

		if (checkObbFile(this.mainFileName, this.activity.mainFileSize))
			if (checkObbFile(this.patchFileName, 0))
				preStart = 2;
			else
				preStart = 1;
		
		if (preStart == 2)
			activity.initSurface(this.storageDirs[this.selectedCard], this.cacheDir, this.mainFileName, this.patchFileName);
		else {
            LicenseCheckTask lct = new LicenseCheckTask(this, (byte) 0);
            lct.patchMode = (preStart == 1);
            lct.execute();
		}
	}
	
	/**
	 * Every file not found at the length tested here adds activity.mainFileSize to the total.
	 */
	public final long remainingBytes() {
		// The result becomes totalSize, which feeds the free-space check and the progress bar
		// maximum.
		long bytes = 0;
		File f = new File(this.storageDirs[this.selectedCard] + this.mainFileName);

		if (!f.exists() || f.length() != this.activity.mainFileSize)
			bytes += this.activity.mainFileSize;

		if (this.patchFileName != null) {
			f = new File(this.storageDirs[this.selectedCard] + this.patchFileName);

			if (!f.exists() || f.length() != 0)
				bytes += this.activity.mainFileSize;
		}

		return bytes;
	}
	
	/**
	 * Builds a card label in two passes. The first counts internal directories (emulated,
	 * detectable only from API 21), external directories and null entries. The second numbers each
	 * type in list order, and a number is appended only when that type occurs at least twice. For
	 * example, with [emulated, card, card] and index 2, the external label gets ' 2'. An
	 * unreadable card gets the inaccessible text instead of the free space.
	 */
	public final String describeStorage(int storageIdx) {
		String resStr;
		
		if ((storageIdx < 0) || (storageIdx >= storageDirs.length))
			return activity.getString(R.string.unknown_sd);

		int innerCount = 0, outerCount = 0, unknownCount = 0, innerNum = 1, outerNum = 1, unknownNum = 1;

		for (int i = 0; i < storageDirs.length; i++)
			if (storageDirs[i] == null)
				unknownCount++;
			else if ((android.os.Build.VERSION.SDK_INT >= 21) && Environment.isExternalStorageEmulated(new File(storageDirs[i])))
				innerCount++;
			else
				outerCount++;
		
		for (int i = 0; i < storageDirs.length; i++) {
			int type = StorageType.EXTERNAL;
			
			if (storageDirs[i] == null)
				type = StorageType.UNKNOWN;
			else if ((android.os.Build.VERSION.SDK_INT >= 21) && Environment.isExternalStorageEmulated(new File(storageDirs[i])))
				type = StorageType.INTERNAL;
			
			if (i == storageIdx) {
				if (type == StorageType.UNKNOWN)
					return activity.getString(R.string.unknown_sd) + " " + (unknownCount < 2 ? "" : " " + unknownNum);
				else if (type == StorageType.INTERNAL)
					resStr = activity.getString(R.string.inner_sd) + (innerCount < 2 ? "" : " " + innerNum);
				else
					resStr = activity.getString(R.string.outter_sd) + (outerCount < 2 ? "" : " " + outerNum);
				long freeSpace = getFreeSpace(false, i);
				if (freeSpace >= 0)
					resStr += " (" + formatSize(freeSpace) + " " + activity.getString(R.string.free) + ")";
				else
					resStr += " " + activity.getString(R.string.inaccesible);
				return resStr;
			} else if (type == StorageType.INTERNAL)
				innerNum++;
			else if (type == StorageType.EXTERNAL)
				outerNum++;
			else
				unknownNum++;
		}
		
		return null;
	}
	
	/**
	 * Runs the startup checks in order, and the first failure sets msg and skips the rest. The
	 * checks are: primary storage mounted, directory names, card list and saved choice (API 19+),
	 * directory creation and cleanup. Setup then either calls initSurface for a card already
	 * holding complete files or runs the network check and builds the ready screen. Fatal messages
	 * get a single button that finishes the activity.
	 */
	public final void setupStorage() {
		
		String storageStatus = Environment.getExternalStorageState();
		
		String msg = null;
		if (!"mounted".equals(storageStatus) && !"mounted_ro".equals(storageStatus))
			if ("shared".equals(storageStatus))
				msg = this.activity.getString(R.string.card_sharing);
			else
				msg = this.activity.getString(R.string.card_unavailable) + "'" + storageStatus + "'";

		String mainDirName = null;
		if (msg == null) {
			String s;
			File dir = Environment.getExternalStorageDirectory();
			if (dir == null) {
				msg = this.activity.getString(R.string.card_unavailable) + " 'CANNOT_GET_EXTERNAL'";
			} else {
				s = dir.getAbsolutePath();
				if (!s.endsWith("/"))
					s += "/";

				// mainDirName is the fallback OBB directory built from the primary storage path,
				// used when the system returns none; dataDirName backs cacheDir in the same way.
				mainDirName = s + "Android/obb/" + activity.getPackageName() + "/";

				String dataDirName = s + "Android/data/" + activity.getPackageName() + "/files/";

				if (android.os.Build.VERSION.SDK_INT >= 8) {
					dir = activity.getExternalFilesDir(null);

					if (dir == null)
						this.cacheDir = dataDirName;
					else {
						this.cacheDir = dir.getAbsolutePath();
						if (!this.cacheDir.endsWith("/"))
							this.cacheDir += "/";
					}
				}
			}
		}
			
		if (msg != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setMessage(msg);
			b.setPositiveButton(activity.getString(R.string.cancel), new ExitOnStorageErrorListener(this));
			b.create().show();
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
				// The saved index is read before the directory list is known; an out-of-range
				// value is handled further down.
				this.selectedCard = prefs.getInt("ChosenCard", 0);
				if (this.selectedCard < 0)
					this.selectedCard = 0;

				File[] dirs = activity.getObbDirs();
				boolean anyDir = false;
				
				if ((dirs != null) && (dirs.length > 0)) {
					storageDirs = new String[dirs.length];
					
					for (int i = 0; i < dirs.length; i++)
						if (dirs[i] != null) {
							storageDirs[i] = dirs[i].getAbsolutePath();
							if (!storageDirs[i].endsWith("/"))
								storageDirs[i] += "/";
							anyDir = true;
						} else
							storageDirs[i] = null;
				}
				
				// If the call returned no directories or only null ones, the single fallback
				// directory replaces the list and card 0 is forced.
				if (!anyDir) {
					storageDirs = new String[1];
					this.storageDirs[0] = mainDirName;
					this.selectedCard = 0;
				}

				// A saved nonzero card must still exist and be mounted; card 0 is not checked
				// here.
				if (selectedCard > 0) {
					if (selectedCard < dirs.length) {
						if (android.os.Build.VERSION.SDK_INT >= 21)
							storageStatus = Environment.getExternalStorageState(dirs[selectedCard]);
						else if (android.os.Build.VERSION.SDK_INT >= 19)
							storageStatus = Environment.getStorageState(dirs[selectedCard]);

						if (!"mounted".equals(storageStatus) && !"mounted_ro".equals(storageStatus))
							if ("shared".equals(storageStatus))
								msg = this.activity.getString(R.string.card_sharing2);
							else
								msg = this.activity.getString(R.string.card_unavailable2) + "'" + storageStatus + "'";
					}
					else {
						msg = this.activity.getString(R.string.card_unavailable2) + " 'NOT EXISTS'";
					}

					// A bad saved card only warns. msg is cleared so setup goes on with card 0.
					if (msg != null) {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setMessage(msg);
						b.setPositiveButton(activity.getString(R.string.cancel), new IgnoreInvalidCardListener(this));
						b.create().show();
						msg = null;
						selectedCard = 0;
					}
				}
			} else {
				this.selectedCard = 0;
				this.storageDirs = new String[1];

				if (android.os.Build.VERSION.SDK_INT >= 11) {
					File obbDir = activity.getObbDir();

					if (obbDir == null)
						this.storageDirs[0] = mainDirName;
					else {
						this.storageDirs[0] = obbDir.getAbsolutePath();
						if (!this.storageDirs[0].endsWith("/"))
							this.storageDirs[0] += "/";
					}
				} else
					this.storageDirs[0] = mainDirName;
			}

			if (msg == null) {
	            File f;
				// canCreate[0] becomes true once any one storage directory exists or can be made,
				// and canCreate[1] covers cacheDir; both are required.
				boolean[] canCreate = new boolean[] { false, false };
	
	            for (int i = 0; i < 2; i++) {
	            	String[] dirArr = (i == 0 ? storageDirs : new String[] { cacheDir });
	            	for (int j = 0; j < dirArr.length; j++)
	            		if (dirArr[j] != null) {
			            	f = new File(dirArr[j]);
			            	if (f.exists() || f.mkdirs())
			            		canCreate[i] = true;
	            		}
	            }
	
				if (!canCreate[0] || !canCreate[1])
					msg = this.activity.getString(R.string.cannot_create_dir);
			}
			
			if (msg == null) {
	
				try {
		            // Everything in cacheDir except .sav files is deleted; any exception,
		            // including one from listFiles returning null, is swallowed.
		            for (File f: new File(cacheDir).listFiles()) {
		            	String name = f.getName();
		            	
		            	if ((name == null) || name.toLowerCase().endsWith(".sav"))
		            		continue;
	
		            	f.delete();
		            }
				} catch (Exception e) {}
	
				// File names follow main/patch.<versionCode>.<package>.obb, and a negative
				// lastState means no patch file is expected.
				mainFileName = "main." + activity.versionCode + "." + activity.getPackageName() + ".obb";
				
				if (activity.lastState >= 0)
					patchFileName = "patch." + activity.versionCode + "." + activity.getPackageName() + ".obb";
				else
					patchFileName = null;
				
				// find a card holding complete files, preferring the chosen one; other files there are deleted
				int foundCard = -1;
				// On each card, every unexpected file is deleted, as is a main file longer than
				// mainFileSize; a shorter main file is kept. The last card found with a complete
				// set wins, unless the selected card has one, which ends the scan at that card.
				for (int i = 0; i < storageDirs.length; i++) {
					boolean hasMain = false, hasPatch = (patchFileName == null);
					if (storageDirs[i] != null) {
						File d = new File(storageDirs[i]);
						File[] fl = d.listFiles();
	                    if (fl != null) {
							for (File f : fl) {
								String name = f.getName();
								if (name == null)
									continue;
								if (name.toLowerCase().equals(mainFileName)) {
									if (f.length() == activity.mainFileSize) {
										hasMain = true;
										continue;
									} else if (f.length() < activity.mainFileSize)
										continue;
								}
								if ((patchFileName != null) && name.toLowerCase().equals(patchFileName)) {
									if (f.length() == 0) {
										hasPatch = true;
										continue;
									} else if (f.length() < 0)
										continue;
								}
								f.delete();
							}
		
							if (hasMain && hasPatch) {
								foundCard = i;
								if (i == selectedCard)
									break;
							}
						}
					}
				}
	
	            if (foundCard >= 0) {
	            	// Moving to the card that already holds the files is saved as ChosenCard for
	            	// later starts.
	            	if (foundCard != selectedCard) {
	            		selectedCard = foundCard;
						final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putInt("ChosenCard", selectedCard);
						prefsEditor.commit();
	            	}
	            	
	            	activity.initSurface(storageDirs[selectedCard], cacheDir, mainFileName, patchFileName);
	            } else {
					boolean goOn = false;
					ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInf = conn.getActiveNetworkInfo();
	
					// With no network, an exit-only dialog is shown and setup stops. Wi-Fi
					// continues without a prompt. Any other network type shows a warning, but the
					// ready screen is still built behind it.
					if ((netInf == null) || !netInf.isConnectedOrConnecting()) {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setTitle(activity.getString(R.string.no_network_hdr));
						b.setMessage(activity.getString(R.string.no_network));
						b.setPositiveButton(activity.getString(R.string.cancel), new ExitOnNoNetworkListener(this));
						b.create().show();
						goOn = false;
					} else if (netInf.getTypeName().equalsIgnoreCase("WIFI"))
						goOn = true;
					else {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setTitle(activity.getString(R.string.no_wifi_hdr));
						b.setMessage(activity.getString(R.string.no_wifi));
						b.setPositiveButton(activity.getString(R.string.continue_anyway), new ContinueNoWifiListener(this));
						b.setNegativeButton(activity.getString(R.string.cancel), new ExitOnNoWifiListener(this));
						b.create().show();
						goOn = true;
					}
		
					if (goOn) {
						
						// Counters are zeroed so that the ready screen and a later updateProgress
						// start from nothing.
						completedBytes = 0;
						currentFileBytes = 0;
						bytesPerSecond = 0;
	
						activity.setContentView(R.layout.dw_ready);
	
						// This writes the free space into textReady6, which is overwritten below
						// with the full card description when there are several cards.
						getFreeSpace(true, this.selectedCard);
						totalSize = remainingBytes();
			
						TextView spaceReqd = activity.findViewById(R.id.textReady4);
						spaceReqd.setText(formatSize(totalSize));
			
			            activity.findViewById(R.id.buttonReady0).setOnClickListener(startListener);
			            activity.findViewById(R.id.buttonReady1).setOnClickListener(cancelListener);
			
			            Button chooser = activity.findViewById(R.id.buttonSD);
						// With a single directory there is nothing to choose, so the card button
						// is hidden.
						if (storageDirs.length < 2)
							chooser.setVisibility(View.GONE);
						else {
							chooser.setOnClickListener(changeCardListener);
							((TextView) activity.findViewById(R.id.textReady5)).setText(R.string.dw_chosen_card);
							((TextView) activity.findViewById(R.id.textReady6)).setText(describeStorage(selectedCard));
						}
					}
	            }
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setMessage(msg);
				b.setPositiveButton(activity.getString(R.string.cancel), new ExitOnCardErrorListener(this));
				b.create().show();
			}
		}

	}
	
}
