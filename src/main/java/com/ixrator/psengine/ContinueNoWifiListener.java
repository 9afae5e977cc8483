/*
 * Positive button of the no-Wi-Fi warning; its click does nothing, and the ready screen built
 * behind the dialog stays.
 */
package com.ixrator.psengine;

final class ContinueNoWifiListener implements android.content.DialogInterface.OnClickListener {

	ContinueNoWifiListener(ObbDownloader creator) {}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {}
}
