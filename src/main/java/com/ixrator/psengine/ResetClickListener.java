/*
 * View click handler whose only action is to send a false video end event through the billing
 * manager's activity.
 */
package com.ixrator.psengine;

import android.view.View;

// Calls sendVideoEndEvent(false) on click
final class ResetClickListener implements View.OnClickListener {
	private BillingManager owner;

	ResetClickListener(BillingManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.activity.sendVideoEndEvent(false);
	}
}
