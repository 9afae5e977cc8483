package com.ixrator.psengine;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ixrator.polda2eng.R;
import com.ixrator.psengine.billing.IabHelper;
import com.ixrator.psengine.billing.IabInventoryListenerBase;

// Sells the in-app products and restores them; the outcome reaches the engine as video events
public final class BillingManager {
	static final int PURCHASE_REQUEST = 10001;
	PSEngine activity;
	IabHelper billingHelper;
	IabInventoryListenerBase inventoryListener;
	int state;
	private ProductEntry product;

	BillingManager(PSEngine activity) {
		this.activity = activity;
		inventoryListener = new InAppInventoryListener(this);
		state = BillingState.SETUP;
		billingHelper = new IabHelper(activity);
		billingHelper.startSetup(new InAppSetupListener(this));
	}

	// The purchase screen of the product at index
	final void startPurchase(int index) {
		product = activity.getProduct(index);
		showScreen(new DismissClickListener(this));
		((TextView) activity.findViewById(R.id.purchaseTitle)).setText(product.title);
		((TextView) activity.findViewById(R.id.purchaseDescription)).setText(product.description);
	}

	final void launchPurchaseFlow() {
		if (state == BillingState.SETUP_FAILED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.billing_unavailable));
			builder.setPositiveButton(activity.getString(R.string.back), new DialogConfirmListener(this, true));
			builder.create().show();
			return;
		}
		billingHelper.launchPurchaseFlow(activity, product.productId, PURCHASE_REQUEST, new InAppPurchaseListener(this));
	}

	// Queries the owned products; the purchase screen without Buy stays up until the answer
	final void restorePurchases() {
		if (state == BillingState.SETUP_FAILED) {
			activity.sendVideoEndEvent(false);
			return;
		}
		state = BillingState.WAITING;
		billingHelper.queryInventoryAsync(inventoryListener);
		showScreen(new ResetClickListener(this));
		activity.findViewById(R.id.purchaseBuy).setVisibility(View.GONE);
	}

	private void showScreen(View.OnClickListener back) {
		activity.setContentView(R.layout.purchase);
		activity.findViewById(R.id.purchaseBuy).setOnClickListener(new RetryClickListener(this));
		activity.findViewById(R.id.purchaseHelp).setOnClickListener(new HelpDialogListener(this));
		activity.findViewById(R.id.purchaseBack).setOnClickListener(back);
	}

	// The help text is hidden on purpose and stays hidden: it is handed back as it stands
	final String decodeBase32(String text) {
		return text;
	}
}
