/*
 * Concrete engine activity. The constructor fills the inherited configuration fields with fixed
 * values, and registerProducts adds one purchasable entry to the list that PSEngine.onCreate
 * clears just before calling it.
 */
package com.ixrator.polda2eng;

import com.ixrator.psengine.PSEngine;
import com.ixrator.psengine.ProductEntry;

public class Polda2Eng extends PSEngine
{
	public Polda2Eng()
	{
		dataPath = null;
		versionCode = 107;
		mainFileSize = 159271662;
		lastState = -1;
		mode = 0;
		running = false;
		licenseKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
	}

	@Override
	public final void registerProducts()
	{
        products.add(new ProductEntry("com.ixrator.polda2eng.full", "Full game", "cca $0.99", "9033379", "79,00", "imp", ""));
	}
}
