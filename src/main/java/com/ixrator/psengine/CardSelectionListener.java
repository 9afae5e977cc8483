/*
 * Records the tapped row index as the pending card, which becomes the selected card only when the
 * dialog's positive button runs.
 */
package com.ixrator.psengine;

final class CardSelectionListener implements android.content.DialogInterface.OnClickListener {
	private ChangeCardClickListener cardChooser;
	
	CardSelectionListener(ChangeCardClickListener creator) {
		cardChooser = creator;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		cardChooser.downloader.pendingCard = whichButton;
	}
}
