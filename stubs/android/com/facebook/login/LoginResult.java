/*
 * Stand-in for the Facebook SDK's LoginResult (the served SDK cannot sign in without Facebook's
 * servers; see com.facebook.AccessToken): the token of a login.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
