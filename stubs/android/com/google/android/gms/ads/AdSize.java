/*
 * Stand-in for AdMob's AdSize (play-services-ads-lite is not served here). Only the full-width
 * smart banner the app asks for is defined; with no ad ever loading here, its size is never
 * resolved against the screen.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
