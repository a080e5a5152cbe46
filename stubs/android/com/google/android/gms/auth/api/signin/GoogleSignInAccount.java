/*
 * Stand-in for Google sign-in's account (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks): the signed-in
 * user's details, as the stand-in sign-in screen (SignInActivity) answers them.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

	private final String id;
	private final String idToken;
	private final String email;
	private final String displayName;
	private final Uri photoUrl;

	GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
		this.id = id;
		this.idToken = idToken;
		this.email = email;
		this.displayName = displayName;
		this.photoUrl = photoUrl;
	}

	public String getId() { return id; }
	public String getIdToken() { return idToken; }
	public String getEmail() { return email; }
	public String getDisplayName() { return displayName; }
	public Uri getPhotoUrl() { return photoUrl; }
}
