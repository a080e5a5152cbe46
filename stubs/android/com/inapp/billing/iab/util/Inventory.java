/*
 * Stand-in for Inventory of the app's vendored in-app billing helper (see BillingHelper: the
 * helper's source is not part of this tree and the Billing service it talks to is retired).
 * There is no store behind it: the user owns nothing and no product has store details, so both
 * look-ups answer null, as the real inventory does for a product it has no entry for.
 */
package com.inapp.billing.iab.util;

public class Inventory {

	Inventory() {
	}

	/** Nothing was ever bought, so there is no purchase for any product. */
	public Purchase getPurchase(String sku) {
		return null;
	}

	/** No store to read prices from, so no product has details. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
