/*
 * Stand-in for Google sign-in's GoogleSignInClient (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks): its
 * sign-in intent opens the stand-in sign-in screen (SignInActivity) with the client's options.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return SignInActivity.intent(context, options);
	}
}
