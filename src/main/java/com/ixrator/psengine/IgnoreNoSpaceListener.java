/*
 * Cancel handler of the free-space warning; it does nothing, so the ready screen stays up for
 * another attempt.
 */
package com.ixrator.psengine;

final class IgnoreNoSpaceListener implements android.content.DialogInterface.OnClickListener {
	
	IgnoreNoSpaceListener(StartDownloadClickListener creator) {
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
	}
}
