package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing inventory (no Play Store billing service here): the details, only a
 * title, of the products that were queried.
 */
public class Inventory {
	private final Map<String, String> titles = new HashMap<String, String>();

	Inventory() {
	}

	void addDetails(String sku, String title) {
		titles.put(sku, title);
	}

	public boolean hasDetails(String sku) {
		return titles.containsKey(sku);
	}

	/** The product's title, or null when it was not queried. */
	public String getTitle(String sku) {
		return titles.get(sku);
	}
}
