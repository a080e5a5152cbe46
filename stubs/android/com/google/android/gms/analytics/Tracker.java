/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics is not served here). There is
 * no analytics service to report to, so screen names and hits are accepted and dropped; nothing
 * leaves the process.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
