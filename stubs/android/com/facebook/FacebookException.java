/*
 * Stand-in for the Facebook SDK's FacebookException (the served SDK cannot sign in without
 * Facebook's servers; see AccessToken).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
