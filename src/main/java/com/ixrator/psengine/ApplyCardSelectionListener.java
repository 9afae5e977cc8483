/*
 * Positive-button handler of the card chooser dialog. It commits the row picked in the list and
 * refreshes the ready screen's card description and required-size text for that card.
 */
package com.ixrator.psengine;

import android.widget.TextView;

import com.ixrator.polda2eng.R;

final class ApplyCardSelectionListener implements android.content.DialogInterface.OnClickListener {
	private ChangeCardClickListener cardChooser;
	
	ApplyCardSelectionListener(ChangeCardClickListener creator) {
		cardChooser = creator;
	}
	
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		
		// Nothing is redrawn when the confirmed card is the one already selected.
		if (cardChooser.downloader.pendingCard != cardChooser.downloader.selectedCard) {

			cardChooser.downloader.selectedCard = cardChooser.downloader.pendingCard;
			
			TextView nfo = cardChooser.downloader.activity.findViewById(R.id.textReady6);
			nfo.setText(cardChooser.downloader.describeStorage(cardChooser.downloader.selectedCard));

			// The required size depends on which files already sit on the chosen card, so it is
			// recomputed before being shown.
			cardChooser.downloader.totalSize = cardChooser.downloader.remainingBytes();

			nfo = cardChooser.downloader.activity.findViewById(R.id.textReady4);
			nfo.setText(ObbDownloader.formatSize(cardChooser.downloader.totalSize));
		}
	}
}
