/*
 * Stand-in for BillingResult of the app's vendored in-app billing helper (the classic Billing v3
 * sample helper under another name; its source is not part of this tree and the Billing service
 * it talks to is retired). A result is a store response code with a message; 0 is success.
 */
package com.inapp.billing.iab.util;

public class BillingResult {

	static final int RESPONSE_OK = 0;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;

	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/** The app shows results in toasts and logs by concatenation. */
	@Override
	public String toString() {
		return message + " (response: " + response + ")";
	}
}
