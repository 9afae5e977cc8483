/*
 * Runs in three stages. doInBackground, on a worker thread, asks Licensing.check for the version's
 * expansion files and downloads each whose name matches the downloader's patch or main file name.
 * download writes its progress into shared ObbDownloader fields and calls publishProgress.
 * onProgressUpdate and onPostExecute then run on the UI thread to refresh the view and report the
 * status with the message kept in err. Those downloader fields are thus written on the worker
 * thread and read on the UI thread.
 */
package com.ixrator.psengine;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import playstore.Licensing;

/**
 * Asks the licensing service, in the background, where this version's expansion files are, and
 * downloads the missing ones (only the patch in patchMode) into the chosen storage directory. The
 * outcome reaches onDownloadError on the UI thread.
 */
final class LicenseCheckTask extends AsyncTask<Void, Void, Integer> {
	private ObbDownloader downloader;
	/**
	 * Message handed to onDownloadError; it is preset to the no-files text so that an empty or
	 * unmatched list reports OUTDATED with it.
	 */
	private String err;
	/**
	 * When set, only a file named like the patch is downloaded, and the main file is skipped.
	 */
	boolean patchMode;
	
	LicenseCheckTask(ObbDownloader creator, byte flags) {
		downloader = creator;
	}
	
	@Override
	protected final Integer doInBackground(Void... unused) {
		PSEngine activity = downloader.activity;
		try {
			// Stays OUTDATED unless at least one listed file matches; each match sets FINISHED
			// once its download returns without throwing.
			int status = DownloadStatus.OUTDATED;
			err = "no files for version " + activity.versionCode;
			for (Licensing.ExpansionFile file : Licensing.check(activity, activity.licenseKey, activity.versionCode))
				if (file.name.equals(downloader.patchFileName) || (!patchMode && file.name.equals(downloader.mainFileName))) {
					download(file);
					status = DownloadStatus.FINISHED;
				}
			return status;
		} catch (SecurityException e) {
			err = e.getMessage();
			return DownloadStatus.NOT_LICENSED;
		} catch (Exception e) {
			err = e.toString();
			return DownloadStatus.FAILED;
		}
	}
	
	/**
	 * A shorter file is resumed where the server answers the range request; a complete one is kept.
	 */
	private void download(Licensing.ExpansionFile file) throws IOException {
		File target = new File(downloader.storageDirs[downloader.selectedCard] + file.name);
		// A file already of the listed size is left as it is, and no request is made.
		if (target.length() == file.size)
			return;
		// Only a partial file is resumed; e.g. 300 of 1000 bytes asks for bytes=300-. An empty or
		// oversized file starts again from zero.
		downloader.resumable = target.length() > 0 && target.length() < file.size;
		downloader.currentFileBytes = downloader.resumable ? target.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(file.url).openConnection();
		if (downloader.resumable)
			conn.setRequestProperty("Range", "bytes=" + downloader.currentFileBytes + "-");
		// Appends only when the server answers 206; any other answer carries the whole file, so
		// the count restarts and FileOutputStream overwrites the file.
		boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
		if (!append)
			downloader.currentFileBytes = 0;
		long start = System.currentTimeMillis(), received = 0;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, append)) {
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				received += n;
				downloader.currentFileBytes += n;
				// The rate counts only this request's bytes, and max(1, …) avoids dividing by
				// zero; e.g. 65536 bytes after 0 ms gives 65536000.
				downloader.bytesPerSecond = received * 1000 / Math.max(1, System.currentTimeMillis() - start);
				publishProgress();
			}
		} finally {
			conn.disconnect();
		}
	}
	
	@Override
	protected final void onProgressUpdate(Void... unused) {
		downloader.updateProgress();
	}
	
	@Override
	protected final void onPostExecute(Integer status) {
		// Runs on the UI thread and reports every outcome, FINISHED included, through the same
		// callback with a null third argument.
		downloader.onDownloadError(status, err, null);
	}
}
