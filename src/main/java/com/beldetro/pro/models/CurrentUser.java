package com.beldetro.pro.models;

import com.beldetro.pro.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user as the login call answers it: a user object plus the session keys
 * {"authToken": "...", "identity": "...", "secret": "..."}. The auth token authorises the REST
 * calls and is the XMPP resource; identity and secret are the XMPP username and password.
 * toMap() gives every field under its JSON key (the columns CurrentUserRepo stores), and
 * fromMap reads such a row back.
 */
public class CurrentUser extends User {

    public static final String KEY_AUTH_TOKEN = "authToken";
    public static final String KEY_IDENTITY = "identity";
    public static final String KEY_SECRET = "secret";

    private String authToken;
    private String identity;
    private String secret;

    /**
     * Like User.fromJson(String), a malformed text is logged and gives a user with no fields set.
     */
    public static CurrentUser fromJson(String json) {
        CurrentUser currentUser = new CurrentUser();
        try {
            JSONObject jsonObject = new JSONObject(json);
            currentUser.readJson(jsonObject);
            currentUser.authToken = jsonObject.optString(KEY_AUTH_TOKEN, null);
            currentUser.identity = jsonObject.optString(KEY_IDENTITY, null);
            currentUser.secret = jsonObject.optString(KEY_SECRET, null);
        } catch (JSONException e) {
            Logger.error("CurrentUser JSON Exception : " + e.getMessage());
        }
        return currentUser;
    }

    public static CurrentUser fromMap(Map<String, String> map) {
        CurrentUser currentUser = new CurrentUser();
        currentUser.setUid(map.get(KEY_UID));
        currentUser.setName(map.get(KEY_NAME));
        currentUser.setAvatar(map.get(KEY_AVATAR));
        currentUser.setLink(map.get(KEY_LINK));
        currentUser.setRole(map.get(KEY_ROLE));
        currentUser.setStatus(map.get(KEY_STATUS));
        if (map.get(KEY_LAST_ACTIVE_AT) != null) {
            currentUser.setLastActiveAt(Long.parseLong(map.get(KEY_LAST_ACTIVE_AT)));
        }
        currentUser.authToken = map.get(KEY_AUTH_TOKEN);
        currentUser.identity = map.get(KEY_IDENTITY);
        currentUser.secret = map.get(KEY_SECRET);
        return currentUser;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_UID, getUid());
        map.put(KEY_NAME, getName());
        map.put(KEY_AVATAR, getAvatar());
        map.put(KEY_LINK, getLink());
        map.put(KEY_ROLE, getRole());
        map.put(KEY_STATUS, getStatus());
        map.put(KEY_LAST_ACTIVE_AT, String.valueOf(getLastActiveAt()));
        map.put(KEY_AUTH_TOKEN, authToken);
        map.put(KEY_IDENTITY, identity);
        map.put(KEY_SECRET, secret);
        return map;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getIdentity() {
        return identity;
    }

    public String getSecret() {
        return secret;
    }
}
