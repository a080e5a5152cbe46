/*
 * Stand-in for SkuDetails of the app's vendored in-app billing helper (see BillingHelper: the
 * helper's source is not part of this tree and the Billing service it talks to is retired).
 * It carries the store's display price of a product; the stand-in store knows no products, so
 * none is ever made.
 */
package com.inapp.billing.iab.util;

public class SkuDetails {

	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
