/*
 * Stand-in for Google sign-in's GoogleApiClient-based API, Auth.GoogleSignInApi
 * (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

	Intent getSignInIntent(GoogleApiClient client);

	GoogleSignInResult getSignInResultFromIntent(Intent data);
}
