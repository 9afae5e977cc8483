/*
 * Finishes the host activity when primary storage is not mounted or its directory cannot be
 * obtained during setup.
 */
package com.ixrator.psengine;

final class ExitOnStorageErrorListener implements android.content.DialogInterface.OnClickListener {
	private ObbDownloader owner;
	
	ExitOnStorageErrorListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		owner.activity.finish();
	}
}
