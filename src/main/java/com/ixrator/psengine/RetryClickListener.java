/*
 * View click handler whose only action is to ask the billing manager to launch its purchase flow.
 */
package com.ixrator.psengine;

import android.view.View;

// Starts the purchase flow on click
final class RetryClickListener implements View.OnClickListener {
	private BillingManager owner;
	RetryClickListener(BillingManager owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(View v) {
		owner.launchPurchaseFlow();
	}
}
