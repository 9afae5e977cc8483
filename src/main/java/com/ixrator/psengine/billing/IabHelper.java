/*
 * Wraps the static playstore.Billing calls behind a listener API. Setup and inventory queries are
 * posted to a main-looper Handler, so their listeners run on the UI thread after the caller
 * returns. A purchase starts the store's buy intent with startActivityForResult and keeps the
 * request code and listener until handleActivityResult sees that code. setupDone gates queries and
 * purchases, and dispose drops pending posts and resets that state.
 */
package com.ixrator.psengine.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import playstore.Billing;

// Client of the store's in-app billing service; its answers reach the listeners on the UI thread
public final class IabHelper {
	private Context context;
	/**
	 * Main-looper handler: posted work runs on the UI thread, and dispose removes any of it that
	 * has not run yet.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	/**
	 * -1 while no purchase is pending; handleActivityResult claims only results carrying this
	 * code.
	 */
	private int purchaseRequest = -1;
	private IabPurchaseListener purchaseListener;

	public IabHelper(Context context) {
		this.context = context;
	}

	public void startSetup(final IabSetupListener listener) {
		handler.post(() -> {
			// Set before the listener runs, so a query or purchase started from onSetupFinished
			// already sees the outcome.
			setupDone = Billing.isBillingSupported(context.getPackageName());
			listener.onSetupFinished(setupDone ? new IabResult(Billing.OK, "Setup successful")
					: new IabResult(Billing.BILLING_UNAVAILABLE, "Billing is not supported"));
		});
	}

	public void queryInventoryAsync(final IabInventoryListenerBase listener) {
		handler.post(() -> {
			// Checked when the posted task runs, not when it is queued; a query made before
			// setup's task has run still sees the setup outcome, because posts run in order.
			if (setupDone)
				listener.onQueryInventoryFinished(new IabResult(Billing.OK, "Inventory received"),
						new IabInventory(Billing.getOwned(context.getPackageName())));
			else
				listener.onQueryInventoryFinished(new IabResult(Billing.BILLING_UNAVAILABLE, "Billing is not set up"), null);
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabPurchaseListener listener) {
		// Without setup, the listener is called at once, on the caller's thread, with no purchase.
		if (!setupDone) {
			listener.onPurchaseFinished(new IabResult(Billing.BILLING_UNAVAILABLE, "Billing is not set up"), null);
			return;
		}
		purchaseRequest = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(Billing.getBuyIntent(context.getPackageName(), sku), requestCode);
	}

	// Answers whether the result is the purchase screen's; if so, reports it to the purchase listener
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequest)
			return false;
		// The pending purchase is cleared before the listener runs, so a listener that starts a
		// new purchase does not have it undone.
		IabPurchaseListener listener = purchaseListener;
		purchaseListener = null;
		purchaseRequest = -1;
		// Missing data counts as cancelled, and data without a response code counts as an error.
		// For example, RESULT_OK with OK yields a purchase of the returned SKU, while any other
		// result code yields "Purchase cancelled".
		int response = data == null ? Billing.USER_CANCELED : data.getIntExtra(Billing.RESPONSE_CODE, Billing.ERROR);
		if (resultCode == Activity.RESULT_OK && response == Billing.OK)
			listener.onPurchaseFinished(new IabResult(response, "Purchase successful"), new IabPurchase(data.getStringExtra(Billing.SKU)));
		else
			listener.onPurchaseFinished(new IabResult(response, resultCode == Activity.RESULT_OK ? "Purchase failed" : "Purchase cancelled"), null);
		return true;
	}

	public void dispose() {
		// A null token removes every pending callback and message, including setup and query tasks
		// that have not run.
		handler.removeCallbacksAndMessages(null);
		setupDone = false;
		purchaseListener = null;
		purchaseRequest = -1;
	}
}
