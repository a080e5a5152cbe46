/*
 * Stand-in for AdMob's AdRequest and its Builder (play-services-ads-lite is not served here).
 * The app builds plain requests with no targeting, so a request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
