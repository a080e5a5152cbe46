package com.obberix.app;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Analytics trackers of the application, created on first use. initialize() is called
 * from ApplicationDating.onCreate; each later onCreate starts over with the new context.
 */
public final class AnalyticsTrackers {

	public enum Target {
		APP
	}

	/**
	 * Google Analytics property of the application; empty until one is configured.
	 */
	private static final String APP_TRACKING_ID = "";

	private static AnalyticsTrackers sInstance;

	private final Context mContext;
	private final Map<Target, Tracker> mTrackers = new HashMap<>();

	private AnalyticsTrackers(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized void initialize(Context context) {
		sInstance = new AnalyticsTrackers(context);
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("AnalyticsTrackers.initialize() has not been called");
		}
		return sInstance;
	}

	public synchronized Tracker get(Target target) {
		if (!mTrackers.containsKey(target)) {
			switch (target) {
				case APP:
					mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(APP_TRACKING_ID));
					break;
			}
		}
		return mTrackers.get(target);
	}
}
