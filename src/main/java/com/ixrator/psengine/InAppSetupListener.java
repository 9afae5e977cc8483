package com.ixrator.psengine;

import android.util.Log;

import com.ixrator.psengine.billing.IabResult;
import com.ixrator.psengine.billing.IabSetupListener;

// Receiver for in-app payment setup
final class InAppSetupListener implements IabSetupListener {
	private BillingManager owner;
	InAppSetupListener(BillingManager owner) {
		this.owner = owner;
	}
	@Override
	public final void onSetupFinished(final IabResult result) {
		Log.d("InApp", "Setup finished.");

		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			Log.e("InApp", "Problem setting up in-app billing: " + result);
			owner.state = BillingState.SETUP_FAILED;
			return;
		}

		// Have we been disposed of in the meantime? If so, quit.
		if (owner.billingHelper == null) return;

		// IAB is fully set up. Now, let's get an inventory of stuff we own.
		Log.d("InApp", "Setup successful. Querying inventory.");
		owner.billingHelper.queryInventoryAsync(owner.inventoryListener);
		owner.state = BillingState.QUERYING;
	}
}
