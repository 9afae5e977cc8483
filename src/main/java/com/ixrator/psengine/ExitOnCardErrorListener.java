/*
 * Finishes the host activity from the error dialog shown when setupStorage cannot prepare its
 * directories.
 */
package com.ixrator.psengine;

final class ExitOnCardErrorListener implements android.content.DialogInterface.OnClickListener {
	private ObbDownloader owner;
	
	ExitOnCardErrorListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		owner.activity.finish();
	}
}
