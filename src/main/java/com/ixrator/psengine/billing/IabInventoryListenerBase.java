package com.ixrator.psengine.billing;

// Receives the products that the user owns
public interface IabInventoryListenerBase {
	void onQueryInventoryFinished(IabResult result, IabInventory inventory);
}
