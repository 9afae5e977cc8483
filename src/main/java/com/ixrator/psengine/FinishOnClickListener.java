package com.ixrator.psengine;

import android.view.View;

/**
 * Closes the activity from the cancel button of the ready and progress screens.
 */
final class FinishOnClickListener implements View.OnClickListener {
	private ObbDownloader owner;
	
	FinishOnClickListener(ObbDownloader creator) {
		owner = creator;
	}
	
	@Override
	public final void onClick(View v) {
		owner.activity.finish();
	}
}
