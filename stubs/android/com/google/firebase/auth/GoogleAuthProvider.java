/*
 * Stand-in for Firebase Authentication's GoogleAuthProvider (firebase-auth is not served here):
 * turns a Google sign-in ID token / access token into an AuthCredential.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

	private GoogleAuthProvider() {}

	public static AuthCredential getCredential(String idToken, String accessToken) {
		return new AuthCredential("google.com", idToken);
	}
}
