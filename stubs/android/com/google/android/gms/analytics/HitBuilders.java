/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics is not served here): builds
 * the parameter map of an event or screen view hit for the stand-in Tracker.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder> {

		protected final Map<String, String> params = new HashMap<>();

		public Map<String, String> build() {
			return new HashMap<>(params);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {

		public EventBuilder() {
			params.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("&ea", action);
			return this;
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

		public ScreenViewBuilder() {
			params.put("&t", "screenview");
		}
	}
}
