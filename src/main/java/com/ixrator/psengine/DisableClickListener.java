/*
 * View click handler whose only action is to send a false video event through the owning billing
 * manager's activity.
 */
package com.ixrator.psengine;

import android.view.View;

// Calls sendVideoEvent(false) on click
final class DisableClickListener implements View.OnClickListener {
	private BillingManager owner;
	DisableClickListener(BillingManager owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(View v) {
		owner.activity.sendVideoEvent(false);
	}
}
