/*
 * Stand-in for Google sign-in's options (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks): what the app
 * asks the sign-in to return (email, profile, id, an ID token for a server client id).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, true, true, null);

	final boolean email;
	final boolean profile;
	final boolean id;
	final String serverClientId;

	GoogleSignInOptions(boolean email, boolean profile, boolean id, String serverClientId) {
		this.email = email;
		this.profile = profile;
		this.id = id;
		this.serverClientId = serverClientId;
	}

	public static final class Builder {
		private boolean email;
		private boolean profile;
		private boolean id;
		private String serverClientId;

		public Builder(GoogleSignInOptions options) {
			email = options.email;
			profile = options.profile;
			id = options.id;
			serverClientId = options.serverClientId;
		}

		public Builder requestEmail() { email = true; return this; }
		public Builder requestProfile() { profile = true; return this; }
		public Builder requestId() { id = true; return this; }
		public Builder requestIdToken(String serverClientId) { id = true; this.serverClientId = serverClientId; return this; }

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(email, profile, id, serverClientId);
		}
	}
}
