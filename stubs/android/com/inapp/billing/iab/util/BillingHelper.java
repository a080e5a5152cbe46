/*
 * Stand-in for the app's vendored in-app billing helper (the classic Billing v3 sample helper
 * under another name). Its source is not part of this tree, and the Billing v3 service it binds
 * to is retired, so there is no store to pay through here. Set-up succeeds and the inventory owns
 * nothing; every purchase flow ends unpaid with a "billing unavailable" failure, and consuming
 * does nothing. Set-up, inventory and consume answer later on the main thread, as the helper's
 * asynchronous calls do.
 */
package com.inapp.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

	private static final String TAG = "BillingHelper";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(BillingResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
	}

	/** The public key only serves to check store signatures, and no store answers here. */
	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		logDebug("Querying inventory.");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchaseUnavailable(sku, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchaseUnavailable(sku, listener);
	}

	/** No purchase flow is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Nothing is owned, so there is nothing to consume: each purchase answers "not owned". */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		logDebug("Consume requested for " + purchases.size() + " purchase(s); nothing is owned.");
		final List<BillingResult> results = new ArrayList<>();
		for (Purchase purchase : purchases) {
			results.add(new BillingResult(BillingResult.RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	private void purchaseUnavailable(String sku, OnIabPurchaseFinishedListener listener) {
		logDebug("Purchase of " + sku + " is not possible: billing is unavailable.");
		listener.onIabPurchaseFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE, "Billing is unavailable, nothing was paid"), null);
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
