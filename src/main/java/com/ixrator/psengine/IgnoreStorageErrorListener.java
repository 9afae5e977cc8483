/*
 * Dismisses the storage error raised by the start button; the ready screen stays so the user can
 * try again.
 */
package com.ixrator.psengine;

final class IgnoreStorageErrorListener implements android.content.DialogInterface.OnClickListener {

	IgnoreStorageErrorListener(StartDownloadClickListener creator) {}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
	}
}
