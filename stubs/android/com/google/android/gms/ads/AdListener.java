/*
 * Stand-in for AdMob's AdListener, pre-20 API with onAdFailedToLoad(int) and
 * onAdLeftApplication() (play-services-ads-lite is not served here). Every callback does
 * nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
