/*
 * Finishes the host activity from the dialog shown when setupStorage finds no active or connecting
 * network.
 */
package com.ixrator.psengine;

final class ExitOnNoNetworkListener implements android.content.DialogInterface.OnClickListener {
	private ObbDownloader owner;
	
	ExitOnNoNetworkListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		owner.activity.finish();
	}
}
