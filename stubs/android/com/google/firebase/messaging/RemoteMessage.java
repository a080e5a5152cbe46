/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served here).
 * Wraps the extras of the intent that delivered a push; getData() is the message's own
 * key/value payload, without FCM's reserved keys (google.*, gcm.*, from, message_type,
 * collapse_key).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	private final Bundle bundle;
	private Map<String, String> data;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		if (data == null) {
			data = new HashMap<>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
						&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
					data.put(key, (String) value);
				}
			}
		}
		return data;
	}
}
