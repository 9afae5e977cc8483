/*
 * Handles the billing inventory query result: after a successful query, each known product's
 * purchased flag is set from whether the inventory holds a purchase for its id. If the manager was
 * in WAITING state, the activity is told whether the query worked, and billing is then marked DONE
 * in every case except a released helper.
 */
package com.ixrator.psengine;

import android.util.Log;

import com.ixrator.psengine.billing.IabInventory;
import com.ixrator.psengine.billing.IabInventoryListenerBase;
import com.ixrator.psengine.billing.IabPurchase;
import com.ixrator.psengine.billing.IabResult;

// Receiver for in-app purchase inventory query
final class InAppInventoryListener implements IabInventoryListenerBase {
	private BillingManager owner;
	InAppInventoryListener(BillingManager owner) {
		this.owner = owner;
	}
	@Override
	public final void onQueryInventoryFinished(final IabResult result, final IabInventory inventory) {
		Log.d("InApp", "Query inventory finished.");

		// Have we been disposed of in the meantime? If so, quit.
		if (owner.billingHelper == null) return;

		// Is it a failure?
		boolean purchased = false;
		if (result.isFailure()) {
			Log.e("InApp", "Failed to query inventory: " + result);
		} else {
			Log.d("InApp", "Query inventory was successful.");
			for (int i = 0; i < owner.activity.products.size(); i++) {
				ProductEntry product = owner.activity.products.get(i);
				IabPurchase sku = inventory.getPurchase(product.productId);
				owner.activity.setProductFlag(product.productId, sku != null);
			}
			// True here means only that the query succeeded, even if no product turned out to be
			// owned.
			purchased = true;
		}
		if (owner.state == BillingState.WAITING)
			owner.activity.sendVideoEndEvent(purchased);
		// Also reached after a failed query, so a failure still ends in DONE rather than being
		// retried.
		owner.state = BillingState.DONE;
	}
}
