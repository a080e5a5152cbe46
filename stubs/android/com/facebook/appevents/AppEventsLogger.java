/*
 * Stand-in for the Facebook SDK's AppEventsLogger (the served SDK cannot reach Facebook's servers
 * from this machine; see com.facebook.AccessToken): app activations are not reported anywhere.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

	private AppEventsLogger() {}

	public static void activateApp(Application application) {
	}
}
