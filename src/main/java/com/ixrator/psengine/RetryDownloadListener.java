/*
 * Try-again button of the download error dialog; it reruns checkAndDownload, which checks the
 * existing files again before downloading.
 */
package com.ixrator.psengine;

final class RetryDownloadListener implements android.content.DialogInterface.OnClickListener {
	private ObbDownloader owner;
	
	RetryDownloadListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		owner.checkAndDownload();
	}
}
