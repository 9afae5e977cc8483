package com.ixrator.psengine.billing;

// A product that the user bought
public final class IabPurchase {
	private String sku;
	IabPurchase(String sku) {
		this.sku = sku;
	}
	public String getSku() {
		return sku;
	}
}
