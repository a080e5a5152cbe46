/*
 * Stand-in for Stripe's Token model (the Stripe SDK cannot be used in this build). A token is
 * issued by Stripe's servers for a card; the stand-in never reaches them, so none is ever made.
 */
package com.stripe.android.model;

public class Token {

	private final String id;

	Token(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
