/*
 * Handles the end of a purchase flow: nothing happens if the billing helper was released, a
 * failure sends a false video event, and success flags the matching products and sends a true
 * event.
 */
package com.ixrator.psengine;

import android.util.Log;

import com.ixrator.psengine.billing.IabPurchase;
import com.ixrator.psengine.billing.IabPurchaseListener;
import com.ixrator.psengine.billing.IabResult;

// Receiver for in-app purchase confirmations
final class InAppPurchaseListener implements IabPurchaseListener {
	private BillingManager owner;
	InAppPurchaseListener(BillingManager owner) {
		this.owner = owner;
	}
	@Override
	public final void onPurchaseFinished(final IabResult result, final IabPurchase purchase) {
		Log.d("InApp", "Purchase finished: " + result + ", purchase: " + purchase);

		// If we were disposed of in the meantime, quit.
		if (owner.billingHelper == null) return;

		if (result.isFailure()) {
			owner.activity.sendVideoEvent(false);
			return;
		}

		Log.d("InApp", "Purchase successful.");

		for (int i = 0; i < owner.activity.products.size(); i++) {
			ProductEntry product = owner.activity.products.get(i);
			// The loop does not stop at the first match, so every entry whose id equals the
			// purchased SKU is flagged.
			if (purchase.getSku().equals(product.productId)) {
				owner.activity.setProductFlag(product.productId, true);
			}
		}
		owner.activity.sendVideoEvent(true);
	}
}
