/*
 * Stand-in for Google Play services' sign-in screen (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks, and this
 * machine has no Google account to sign in with). The sign-in intents of GoogleSignInClient and
 * Auth.GoogleSignInApi open this screen; it answers at once with its one Google account, as the
 * account chooser does when the device holds a single account: the account's id always, its e-mail
 * when the options asked for it, its name when they asked for the profile (it has no picture), and
 * an ID token when they asked for one (requestIdToken). The screen that started it reads the answer with
 * GoogleSignIn.getSignedInAccountFromIntent or Auth.GoogleSignInApi.getSignInResultFromIntent.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SignInActivity extends Activity {

	/** The one Google account: id, e-mail, name. */
	static final String ACCOUNT_ID = "104200000000000000001";
	static final String ACCOUNT_EMAIL = "alex.morgan@gmail.example";
	static final String ACCOUNT_NAME = "Alex Morgan";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Intent account = new Intent().putExtra("id", ACCOUNT_ID);
		if (request.getBooleanExtra("email", false)) {
			account.putExtra("email", ACCOUNT_EMAIL);
		}
		if (request.getBooleanExtra("profile", false)) {
			account.putExtra("display_name", ACCOUNT_NAME);
		}
		if (request.getStringExtra("server_client_id") != null) {
			account.putExtra("id_token", request.getStringExtra("server_client_id") + "." + ACCOUNT_ID + "." + UUID.randomUUID());
		}
		setResult(RESULT_OK, account);
		finish();
	}

	/** The intent that opens this screen for the given options. */
	public static Intent intent(Context context, GoogleSignInOptions options) {
		return new Intent(context, SignInActivity.class)
			.putExtra("email", options.email)
			.putExtra("profile", options.profile)
			.putExtra("server_client_id", options.serverClientId);
	}

	/** The account in this screen's answer, or null when it brought none (cancelled). */
	public static GoogleSignInAccount account(Intent data) {
		if (data == null || data.getStringExtra("id") == null) {
			return null;
		}
		return new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("id_token"),
			data.getStringExtra("email"), data.getStringExtra("display_name"), null);
	}
}
