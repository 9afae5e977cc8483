/*
 * Opens a single-choice dialog listing every storage directory with its description. Row taps set
 * the pending card, the positive button applies it, and cancel leaves the selection unchanged.
 */
package com.ixrator.psengine;

import android.app.AlertDialog;
import android.view.View;

import com.ixrator.polda2eng.R;

final class ChangeCardClickListener implements android.view.View.OnClickListener {
	final ObbDownloader downloader;
	
	ChangeCardClickListener(ObbDownloader creator) {
		downloader = creator;
	}
	
	@Override
	public final void onClick(View v) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(downloader.activity);
		b.setTitle(downloader.activity.getString(R.string.change_sd));
		
		String[] cards = new String[downloader.storageDirs.length];
		
		for (int i = 0; i < downloader.storageDirs.length; i++)
			cards[i] = downloader.describeStorage(i);
		
		// A saved index outside the current directory list is reset to 0 so that the preselected
		// row exists.
		if (downloader.selectedCard < 0 || downloader.selectedCard >= downloader.storageDirs.length)
			downloader.selectedCard = 0;
		
		// Pending starts at the current card, so pressing the positive button without tapping a
		// row changes nothing.
		downloader.pendingCard = downloader.selectedCard;
		
		b.setSingleChoiceItems(cards, downloader.selectedCard, new CardSelectionListener(this));
		
		b.setPositiveButton(downloader.activity.getString(R.string.card_set), new ApplyCardSelectionListener(this));
		b.setNegativeButton(downloader.activity.getString(R.string.cancel), new IgnoreCardSelectionListener(this));
		
		b.create().show();
	}
}
