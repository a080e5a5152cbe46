/*
 * Stand-in for the Facebook SDK's AccessToken. The SDK is served, but it signs in only through
 * Facebook's servers, which this machine cannot reach; these com.facebook classes stand in for the
 * parts the app calls, and the stand-in LoginManager signs in its one Facebook account. A token
 * names the user it was issued to and when it expires.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {

	private final String token;
	private final String userId;
	private final Date expires;

	public AccessToken(String token, String userId, Date expires) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}
}
