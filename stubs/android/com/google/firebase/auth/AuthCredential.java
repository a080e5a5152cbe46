/*
 * Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served here):
 * the provider's tokens handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

	private final String provider;

	AuthCredential(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}
}
