/*
 * Stand-in for the Facebook SDK's GraphRequest (the served SDK cannot reach Facebook's Graph API
 * from this machine; see AccessToken). A "me" request answers, on the main thread, the fields asked
 * for in the `fields` parameter that the token's user has, from the stand-in's users: the one
 * account its LoginManager signs in.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	/** The Graph API's users: id, first_name, last_name, email. */
	private static final String[][] USERS = {
		{"100004200000001", "Sam", "Rivers", "sam.rivers@facebook.example"},
	};
	private static final String[] FIELDS = {"id", "first_name", "last_name", "email"};

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final JSONObject me = me();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(me, new GraphResponse());
			}
		});
	}

	/** The token's user with the asked fields (the id alone when none are asked), or null for an unknown user. */
	private JSONObject me() {
		String asked = parameters.getString("fields", "id");
		for (String[] user : USERS) {
			if (user[0].equals(accessToken.getUserId())) {
				JSONObject me = new JSONObject();
				try {
					for (int i = 0; i < FIELDS.length; i++) {
						if (("," + asked + ",").contains("," + FIELDS[i] + ",")) {
							me.put(FIELDS[i], user[i]);
						}
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				return me;
			}
		}
		return null;
	}
}
