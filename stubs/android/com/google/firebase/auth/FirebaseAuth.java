/*
 * Stand-in for Firebase Authentication's entry point (firebase-auth is not served here). This
 * machine cannot reach Firebase, so nobody is ever signed in and signing in with a credential
 * ends in a failed Task (which the app treats as not signed in).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

	private static FirebaseAuth instance;

	private FirebaseAuth() {}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) instance = new FirebaseAuth();
		return instance;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		return Tasks.forException(new IllegalStateException("Firebase Authentication cannot be reached for " + credential.getProvider()));
	}

	public FirebaseUser getCurrentUser() {
		return null;
	}
}
