/*
 * Stand-in for AdMob's InterstitialAd, the pre-20 class removed in SDK 20 (play-services-ads-lite
 * is not served here). There is no ad network to load from, so every load fails with "no fill":
 * as with the real SDK the result arrives later on the main thread, so a listener set right after
 * loadAd() still hears it. The ad never becomes loaded, so show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	/** The SDK's error code for a request that got no ad back. */
	private static final int ERROR_CODE_NO_FILL = 3;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null)
					adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	/** Nothing is ever loaded, so there is no ad to show. */
	public void show() {
	}
}
