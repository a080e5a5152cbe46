/*
 * Stand-in for the Facebook SDK's LoginManager. The SDK is served, but its login needs Facebook's
 * servers, which this machine cannot reach. This login opens no Facebook screen: it signs in its one
 * Facebook account (the user GraphRequest's "me" answers for) and hands the result, on the main
 * thread, to the callback registered for it, with a token that lasts 60 days.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {

	/** The one Facebook account's user id. */
	private static final String ACCOUNT_ID = "100004200000001";

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {}

	public static synchronized LoginManager getInstance() {
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
		return this;
	}

	/** Signs in; the result reaches the callback registered by the time the main thread gets to it. */
	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		final AccessToken token = new AccessToken(UUID.randomUUID().toString(), ACCOUNT_ID,
			new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) callback.onSuccess(new LoginResult(token));
			}
		});
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/** Nothing stays signed in between logins here. */
	public void logOut() {
	}
}
