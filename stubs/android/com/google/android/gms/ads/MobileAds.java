/*
 * Stand-in for AdMob's MobileAds entry point, pre-20 API (play-services-ads-lite is not served
 * here). There is no ad network to reach from this build, so there is nothing to initialize:
 * the application id is accepted and every ad request made afterwards fails to load.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationCode) {
	}
}
