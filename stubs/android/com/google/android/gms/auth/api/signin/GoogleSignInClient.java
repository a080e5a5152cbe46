/*
 * Stand-in for Google sign-in's GoogleSignInClient (play-services-auth is not served here).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

	GoogleSignInClient() {}

	public Intent getSignInIntent() {
		return GoogleSignIn.signInIntent();
	}
}
