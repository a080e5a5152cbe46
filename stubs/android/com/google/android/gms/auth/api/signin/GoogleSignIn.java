/*
 * Stand-in for Google sign-in's GoogleSignIn entry point (play-services-auth is not served here).
 * The sign-in screen belongs to Google Play services, which this machine does not have, so the
 * sign-in intent never brings back an account: its result is "sign-in cancelled"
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
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
	}

	/** Google Play services' sign-in screen, as the real client targets it. */
	static Intent signInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
	}
}
