/*
 * Stand-in for Stripe's TokenCallback (the Stripe SDK cannot be used in this build): the answer
 * to Stripe.createToken, which in the stand-in is always onError.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

	void onError(Exception error);

	void onSuccess(Token token);
}
