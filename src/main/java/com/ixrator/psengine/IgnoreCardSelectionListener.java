/*
 * Cancel handler of the card chooser; it does nothing, so pendingCard is simply left unused.
 */
package com.ixrator.psengine;

final class IgnoreCardSelectionListener implements android.content.DialogInterface.OnClickListener {
	
	IgnoreCardSelectionListener(ChangeCardClickListener creator) {
	}
	
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
	}
}
