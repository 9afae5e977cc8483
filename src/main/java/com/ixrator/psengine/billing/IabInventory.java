package com.ixrator.psengine.billing;

import java.util.HashMap;
import java.util.Map;

// The products that the user owns, by product id
public final class IabInventory {
	private Map<String, IabPurchase> purchases = new HashMap<String, IabPurchase>();
	IabInventory(Iterable<String> skus) {
		for (String sku : skus)
			purchases.put(sku, new IabPurchase(sku));
	}
	public IabPurchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
