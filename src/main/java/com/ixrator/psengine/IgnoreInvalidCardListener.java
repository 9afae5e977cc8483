/*
 * Acknowledges the warning about an unusable saved card; setup has already fallen back to card 0.
 */
package com.ixrator.psengine;

final class IgnoreInvalidCardListener implements android.content.DialogInterface.OnClickListener {
	
	IgnoreInvalidCardListener(ObbDownloader creator) {
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
	}
}
