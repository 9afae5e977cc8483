package com.ixrator.psengine.billing;

// Receives the end of the billing client's setup
public interface IabSetupListener {
	void onSetupFinished(IabResult result);
}
