package playstore;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
 * nothing is owned and every purchase screen ends not bought. Only a test's own call to
 * setSupported, setOwned or setBought changes that.
 */
public final class Billing {
	public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6;
	public static final String ACTION_BUY = "playstore.BUY", SKU = "SKU", RESPONSE_CODE = "RESPONSE_CODE";

	private static boolean supported = true;
	private static final Set<String> owned = new HashSet<>(), bought = new HashSet<>();

	public static void setSupported(boolean value) {
		supported = value;
	}

	public static void setOwned(String sku, boolean value) {
		if (value) owned.add(sku); else owned.remove(sku);
	}

	/** Whether the purchase screen for sku ends bought. */
	public static void setBought(String sku, boolean value) {
		if (value) bought.add(sku); else bought.remove(sku);
	}

	public static boolean isBillingSupported(String packageName) {
		return supported;
	}

	public static Set<String> getOwned(String packageName) {
		return new HashSet<>(owned);
	}

	/** The intent of the store's purchase screen for sku. */
	public static Intent getBuyIntent(String packageName, String sku) {
		return new Intent(ACTION_BUY).putExtra(SKU, sku);
	}

	/** The data that the purchase screen started by buyIntent hands back; a bought product is owned. */
	public static Intent answer(Intent buyIntent) {
		String sku = buyIntent.getStringExtra(SKU);
		if (bought.contains(sku))
			owned.add(sku);
		return new Intent().putExtra(SKU, sku).putExtra(RESPONSE_CODE, bought.contains(sku) ? OK : ITEM_UNAVAILABLE);
	}
}
