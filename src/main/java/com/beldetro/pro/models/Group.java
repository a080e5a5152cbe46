/*
 * Holds one chat group: the public constructor gives the fields a caller sets when creating a
 * group, while fromJson fills every field from a REST reply, the String form parsing the text
 * first and handing the object to the JSONObject form.
 */
package com.beldetro.pro.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat group as the REST API carries it:
 * {"guid": "hiking", "name": "Hiking", "type": "public", "password": "...", "icon": "https://...",
 *  "description": "...", "owner": "12", "membersCount": 3, "createdAt": 1700000000}
 * The type is "public", "private" or "password"; a "password" group needs its password to be
 * created or joined. The guid is the local part of the group's MUC room JID.
 */
public class Group {

    public static final String KEY_GUID = "guid";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ICON = "icon";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_OWNER = "owner";
    public static final String KEY_MEMBERS_COUNT = "membersCount";
    public static final String KEY_CREATED_AT = "createdAt";

    public static final String TYPE_PUBLIC = "public";
    public static final String TYPE_PRIVATE = "private";
    public static final String TYPE_PASSWORD = "password";

    private String guid;
    private String name;
    /**
     * Holds whatever the reply or caller gives; nothing here checks it against the TYPE_
     * constants.
     */
    private String groupType;
    private String password;
    private String icon;
    private String description;
    private String owner;
    private int membersCount;
    private long createdAt;

    /**
     * Icon, description and owner stay null and membersCount and createdAt stay 0 on a group built
     * here.
     */
    public Group(String guid, String name, String groupType, String password) {
        this.guid = guid;
        this.name = name;
        this.groupType = groupType;
        this.password = password;
    }

    /**
     * Used only by fromJson.
     */
    private Group() {
    }

    /**
     * Unlike User.fromJson(String), a text that is not a JSON object throws JSONException to the
     * caller instead of being logged.
     */
    public static Group fromJson(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    public static Group fromJson(JSONObject jsonObject) {
        Group group = new Group();
        // Each missing string key leaves its field null; a number or boolean under a string key is
        // stored as its text.
        group.guid = jsonObject.optString(KEY_GUID, null);
        group.name = jsonObject.optString(KEY_NAME, null);
        group.groupType = jsonObject.optString(KEY_TYPE, null);
        group.password = jsonObject.optString(KEY_PASSWORD, null);
        group.icon = jsonObject.optString(KEY_ICON, null);
        group.description = jsonObject.optString(KEY_DESCRIPTION, null);
        group.owner = jsonObject.optString(KEY_OWNER, null);
        // A missing or unparsable membersCount or createdAt reads as 0, so 0 also means unknown.
        group.membersCount = jsonObject.optInt(KEY_MEMBERS_COUNT);
        group.createdAt = jsonObject.optLong(KEY_CREATED_AT);
        return group;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getPassword() {
        return password;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
