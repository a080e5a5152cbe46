/*
 * Stand-in for Google sign-in's Auth entry point (play-services-auth is served, but signs in only through the Google Play services app, which this machine lacks).
 * GOOGLE_SIGN_IN_API is a real Api of the served GoogleApiClient whose client connects at once
 * on this machine: there is no Google Play services process. GoogleSignInApi's sign-in intent
 * opens the stand-in sign-in screen (signin.SignInActivity) with the options the client was built
 * with; it answers with its one Google account. An answer without an account reads "sign-in
 * cancelled", as when the user backs out.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Auth {

	/** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
	private static final int SIGN_IN_CANCELLED = 12501;

	private static final Api.ClientKey<SignInClient> CLIENT_KEY = new Api.ClientKey<>();

	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
		new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
			@Override
			public SignInClient buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
					GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
				return new SignInClient(looper, options);
			}
		}, CLIENT_KEY);

	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
		@Override
		public Intent getSignInIntent(GoogleApiClient client) {
			return SignInActivity.intent(client.getContext(), client.getClient(CLIENT_KEY).options);
		}

		@Override
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			GoogleSignInAccount account = SignInActivity.account(data);
			return new GoogleSignInResult(account, account == null ? new Status(SIGN_IN_CANCELLED) : Status.RESULT_SUCCESS);
		}
	};

	private Auth() {}

	/** A client with no remote service: connecting succeeds at once, disconnecting forgets it. */
	static final class SignInClient implements Api.Client {
		private final Handler handler;
		private final GoogleSignInOptions options;
		private boolean connected;

		SignInClient(Looper looper, GoogleSignInOptions options) {
			handler = new Handler(looper);
			this.options = options;
		}

		/** The result is reported on the client's own looper, as GoogleApiClient requires. */
		@Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			connected = true;
			handler.post(() -> callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS)));
		}
		@Override public void disconnect(String reason) { connected = false; }
		@Override public void disconnect() { connected = false; }
		@Override public boolean isConnected() { return connected; }
		@Override public boolean isConnecting() { return false; }
		@Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {}
		@Override public boolean requiresSignIn() { return false; }
		@Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
		@Override public boolean requiresAccount() { return false; }
		@Override public boolean requiresGooglePlayServices() { return false; }
		@Override public boolean providesSignIn() { return false; }
		@Override public Intent getSignInIntent() { return null; }
		@Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
		@Override public IBinder getServiceBrokerBinder() { return null; }
		@Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
		@Override public String getEndpointPackageName() { return "com.google.android.gms"; }
		@Override public int getMinApkVersion() { return 0; }
		@Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
		@Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
		@Override public String getLastDisconnectMessage() { return null; }
	}
}
