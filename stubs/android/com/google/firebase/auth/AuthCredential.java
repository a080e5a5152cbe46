/*
 * Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served here):
 * the provider's tokens handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

	private final String provider;
	private final String idToken;

	AuthCredential(String provider, String idToken) {
		this.provider = provider;
		this.idToken = idToken;
	}

	public String getProvider() {
		return provider;
	}

	String getIdToken() {
		return idToken;
	}
}
