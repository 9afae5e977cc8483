package com.ixrator.psengine.billing;

// Receives the store's answer to a purchase
public interface IabPurchaseListener {
	void onPurchaseFinished(IabResult result, IabPurchase purchase);
}
