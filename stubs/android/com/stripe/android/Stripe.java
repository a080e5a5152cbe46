/*
 * Stand-in for Stripe's Android SDK entry point (the Stripe SDK cannot be used in this build).
 * There is no Stripe service to talk to, so card tokenisation always fails and no card is ever
 * charged. As with the SDK, the answer arrives later on the main thread.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The publishable key only identifies the account at Stripe, which is not reached here. */
	public Stripe(Context context, String publishableKey) {
	}

	public void createToken(Card card, final TokenCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(new Exception("Card payments are not available: the card was not charged."));
			}
		});
	}
}
