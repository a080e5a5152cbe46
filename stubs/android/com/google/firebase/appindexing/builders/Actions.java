/*
 * Stand-in for Firebase App Indexing's Actions helpers (firebase-appindexing is not served here).
 * Only the "view" action the app logs is provided.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {

	private static final String VIEW_ACTION = "ViewAction";

	private Actions() {
	}

	/** The user is viewing the content called name, found at url. */
	public static Action newView(String name, String url) {
		return new Logged(VIEW_ACTION, name, url);
	}

	private static final class Logged implements Action {
		final String type;
		final String name;
		final String url;

		Logged(String type, String name, String url) {
			this.type = type;
			this.name = name;
			this.url = url;
		}
	}
}
