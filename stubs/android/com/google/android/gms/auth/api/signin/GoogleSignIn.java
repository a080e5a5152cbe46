/*
 * Stand-in for Google sign-in's GoogleSignIn entry point (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks).
 * The sign-in screen belongs to Google Play services, which this machine does not have: the
 * client's sign-in intent opens the stand-in SignInActivity, which answers with its one Google
 * account; an answer without an account reads "sign-in cancelled"
 * (GoogleSignInStatusCodes.SIGN_IN_CANCELLED, 12501), as when the user backs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	static final int SIGN_IN_CANCELLED = 12501;

	private GoogleSignIn() {}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		GoogleSignInAccount account = SignInActivity.account(data);
		if (account == null) {
			return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
		}
		return Tasks.forResult(account);
	}
}
