/*
 * Finishes the host activity when the user declines to download over a connection that is not
 * Wi-Fi.
 */
package com.ixrator.psengine;

final class ExitOnNoWifiListener implements android.content.DialogInterface.OnClickListener {
	private ObbDownloader owner;
	
	ExitOnNoWifiListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		owner.activity.finish();
	}
}
