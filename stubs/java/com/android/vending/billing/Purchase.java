package com.android.vending.billing;

/**
 * Stand-in for a billing purchase (no Play Store billing service here): the product and the order
 * id the stand-in store gave it.
 */
public class Purchase {
	private final String sku;
	private final String orderId;

	Purchase(String sku, String orderId) {
		this.sku = sku;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}
}
