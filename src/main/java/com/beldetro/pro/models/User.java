package com.beldetro.pro.models;

import com.beldetro.pro.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat user as the REST API carries it:
 * {"uid": "12", "name": "Anna", "avatar": "https://...", "url": "https://.../users/view/12",
 *  "role": "default", "status": "online", "lastActiveAt": 1700000000}
 * The keys are those of the user-create call (uid, name, avatar, url, role) plus the presence
 * fields. lastActiveAt is in seconds. Status is "online" or "offline"; pub-sub presence items may
 * also say "available", which XMPPConnectionService turns into "online".
 */
public class User {

    public static final String KEY_UID = "uid";
    public static final String KEY_NAME = "name";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_LINK = "url";
    public static final String KEY_ROLE = "role";
    public static final String KEY_STATUS = "status";
    public static final String KEY_LAST_ACTIVE_AT = "lastActiveAt";

    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";

    private String uid;
    private String name;
    private String avatar;
    private String link;
    private String role;
    private String status;
    private long lastActiveAt;

    public User() {
    }

    public User(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    /**
     * Parses a user object. A pub-sub presence item hands its text here directly, so a malformed
     * text is logged and gives a user with no fields set instead of an exception.
     */
    public static User fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Logger.error("User JSON Exception : " + e.getMessage());
            return new User();
        }
    }

    public static User fromJson(JSONObject jsonObject) {
        User user = new User();
        user.readJson(jsonObject);
        return user;
    }

    // shared with CurrentUser, whose object is a user object with more keys
    void readJson(JSONObject jsonObject) {
        uid = jsonObject.optString(KEY_UID, null);
        name = jsonObject.optString(KEY_NAME, null);
        avatar = jsonObject.optString(KEY_AVATAR, null);
        link = jsonObject.optString(KEY_LINK, null);
        role = jsonObject.optString(KEY_ROLE, null);
        status = jsonObject.optString(KEY_STATUS, null);
        lastActiveAt = jsonObject.optLong(KEY_LAST_ACTIVE_AT);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastActiveAt() {
        return lastActiveAt;
    }

    public void setLastActiveAt(long lastActiveAt) {
        this.lastActiveAt = lastActiveAt;
    }
}
