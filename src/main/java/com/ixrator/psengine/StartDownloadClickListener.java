/*
 * Handles the ready screen's start button. It checks that the selected card is mounted and that
 * its directory exists, then compares free space with the remaining download size. It then shows a
 * storage error, or a space warning whose continue button runs ContinueAfterSpaceWarningListener.
 * Otherwise it switches straight to the progress screen and starts checkAndDownload.
 */
package com.ixrator.psengine;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import com.ixrator.polda2eng.R;

import java.io.File;

final class StartDownloadClickListener implements android.view.View.OnClickListener {
	final ObbDownloader downloader;
	
	StartDownloadClickListener(ObbDownloader creator) {
		downloader = creator;
	}
	
	@Override
	public final void onClick(View v) {

		String storageStatus;
		// Per-directory state queries need API 21 or 19; older systems can report only the primary
		// external storage state.
		if (android.os.Build.VERSION.SDK_INT >= 21)
			storageStatus = Environment.getExternalStorageState(new File(downloader.storageDirs[downloader.selectedCard]));
		else if (android.os.Build.VERSION.SDK_INT >= 19)
			storageStatus = Environment.getStorageState(new File(downloader.storageDirs[downloader.selectedCard]));
		else
			storageStatus = Environment.getExternalStorageState();
		
		String msg = null;
		// Read-write and read-only mounts both pass; a shared card gets its own message, and any
		// other state is quoted in the error.
		if (!"mounted".equals(storageStatus) && !"mounted_ro".equals(storageStatus))
			if ("shared".equals(storageStatus))
				msg = downloader.activity.getString(R.string.card_sharing);
			else
				msg = downloader.activity.getString(R.string.card_unavailable) + "'" + storageStatus + "'";
		
		if (msg == null) {
            // A mounted card whose directory cannot be created is reported with the same
            // unavailable message.
            File f = new File(downloader.storageDirs[downloader.selectedCard]);
            if (!f.exists() && !f.mkdirs())
            	msg = downloader.activity.getString(R.string.card_unavailable) + "'UNAVAILABLE'";
		}

		if (msg != null) {

			AlertDialog.Builder b = new AlertDialog.Builder(downloader.activity);
			b.setMessage(msg);
			b.setPositiveButton(downloader.activity.getString(R.string.cancel), new IgnoreStorageErrorListener(this));
			b.create().show();
		}
		else {
			// getFreeSpace returns -1 when StatFs fails, which is below any nonnegative totalSize
			// and so also triggers the warning.
			long freeSpace = downloader.getFreeSpace(false, downloader.selectedCard);
			if (freeSpace < downloader.totalSize) {
		
				AlertDialog.Builder b = new AlertDialog.Builder(downloader.activity);
                b.setTitle(downloader.activity.getString(R.string.no_space_capt));
                b.setMessage(downloader.activity.getString(R.string.no_space_info));
                b.setPositiveButton(downloader.activity.getString(R.string.continue_anyway), new ContinueAfterSpaceWarningListener(this));
                b.setNegativeButton(downloader.activity.getString(R.string.cancel), new IgnoreNoSpaceListener(this));
                b.create().show();
			}
			else {
				// These steps mirror ContinueAfterSpaceWarningListener; the views are bound before
				// updateProgress, which skips views that are still null.
				downloader.activity.setContentView(R.layout.dw_progress);
				downloader.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		        downloader.activity.findViewById(R.id.button1).setOnClickListener(downloader.cancelListener);
		
		    	downloader.progressBar = downloader.activity.findViewById(R.id.progressBar1);
		    	downloader.progressBar.setMax((int) (downloader.totalSize / 1024));
		
		    	downloader.speedView = downloader.activity.findViewById(R.id.textView7);
		    	downloader.speedView.setText(ObbDownloader.formatSize(downloader.totalSize));
		
		    	downloader.speedView = downloader.activity.findViewById(R.id.textView8);
		    	downloader.progressView = downloader.activity.findViewById(R.id.textView5);
		        downloader.timeView = downloader.activity.findViewById(R.id.textView10);
		
		        downloader.updateProgress();
				downloader.checkAndDownload();
			}
		}
		
	}
}
