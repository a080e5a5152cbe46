/*
 * Stand-in for Firebase Authentication's entry point (firebase-auth is not served here, and this
 * machine cannot reach Firebase). Signing in with a Google credential that carries an ID token (as
 * the stand-in Google sign-in answers when the app asks for one) succeeds and makes that Google
 * account the current user; a credential without one ends in a failed Task.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

	private static FirebaseAuth instance;

	private FirebaseUser currentUser;

	private FirebaseAuth() {}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) instance = new FirebaseAuth();
		return instance;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		if (credential.getIdToken() == null) {
			return Tasks.forException(new IllegalArgumentException("A " + credential.getProvider() + " credential needs an ID token"));
		}
		currentUser = new FirebaseUser();
		return Tasks.forResult(new AuthResult() {});
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}
}
