/*
 * Finishes the host activity when the user cancels the download error dialog instead of retrying.
 */
package com.ixrator.psengine;

final class ExitOnDownloadErrorListener implements android.content.DialogInterface.OnClickListener {
	private ObbDownloader owner;
	
	ExitOnDownloadErrorListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		owner.activity.finish();
	}
}
