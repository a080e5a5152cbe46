/*
 * Stand-in for Purchase of the app's vendored in-app billing helper (see BillingHelper: the
 * helper's source is not part of this tree and the Billing service it talks to is retired).
 * A purchase names the package, product and store token the server verifies. The stand-in store
 * sells nothing, so no Purchase is ever made.
 */
package com.inapp.billing.iab.util;

public class Purchase {

	private final String packageName;
	private final String sku;
	private final String token;

	Purchase(String packageName, String sku, String token) {
		this.packageName = packageName;
		this.sku = sku;
		this.token = token;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
