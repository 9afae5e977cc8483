/*
 * Holds a product's id, title and description plus a purchased flag that starts false; description
 * takes the crc argument, and the sku, price, descr and help arguments are not kept.
 */
package com.ixrator.psengine;

import java.util.concurrent.atomic.AtomicBoolean;

// In-App product data
public final class ProductEntry {
	public ProductEntry(String id, String name, String crc, String sku, String price, String descr, String help) {
		productId = id;
		title = name;
		description = crc;
		purchased = new AtomicBoolean();
		purchased.set(false);
	}
	public String productId;
	public String title;
	public String description;
	public AtomicBoolean purchased;
};
