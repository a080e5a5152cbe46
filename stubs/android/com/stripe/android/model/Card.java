/*
 * Stand-in for Stripe's Card model (the Stripe SDK cannot be used in this build). It holds the
 * card details entered in CardInputWidget, to be handed to Stripe.createToken.
 */
package com.stripe.android.model;

public class Card {

	private final String number;
	private final int expMonth;
	private final int expYear;
	private final String cvc;

	public Card(String number, int expMonth, int expYear, String cvc) {
		this.number = number;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc;
	}
}
