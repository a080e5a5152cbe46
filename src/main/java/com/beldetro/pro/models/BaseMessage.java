/*
 * Holds the fields every message shares. readJson fills them leniently, with 0 or null for any
 * missing key. The four-argument constructor instead sets only receiver, receiver type, category
 * and type, and leaves id, sender, times and metadata at 0 or null. getMessagesFromJSON is the
 * strict path: it needs a well-formed list reply, and it drops the entries that MessageHelper
 * turns into null.
 */
package com.beldetro.pro.models;

import com.beldetro.pro.core.MessageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What every message shares, in the shape the REST API and the XMPP message bodies carry it:
 * {"id": 42, "sender": {user}, "receiver": "uid or guid", "receiverType": "user" | "group",
 *  "category": "message" | "action" | "call" | "custom", "type": "text" | "image" | ...,
 *  "sentAt": 1700000000, "deliveredAt": 0, "readAt": 0, "editedAt": 0, "deletedAt": 0,
 *  "metadata": {...}, "data": {what the category and type need}}
 * Times are in seconds. Each subclass reads its own "data" object; MessageHelper picks
 * the subclass from category and type.
 */
public abstract class BaseMessage {

    public static final String KEY_ID = "id";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_RECEIVER = "receiver";
    public static final String KEY_RECEIVER_TYPE = "receiverType";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SENT_AT = "sentAt";
    public static final String KEY_DELIVERED_AT = "deliveredAt";
    public static final String KEY_READ_AT = "readAt";
    public static final String KEY_EDITED_AT = "editedAt";
    public static final String KEY_DELETED_AT = "deletedAt";
    public static final String KEY_METADATA = "metadata";
    public static final String KEY_DATA = "data";

    /**
     * These are the values of receiverType. readJson stores whatever string the JSON holds without
     * checking it against them.
     */
    public static final String RECEIVER_TYPE_USER = "user";
    public static final String RECEIVER_TYPE_GROUP = "group";

    public static final String CATEGORY_MESSAGE = "message";
    public static final String CATEGORY_ACTION = "action";
    public static final String CATEGORY_CALL = "call";
    public static final String CATEGORY_CUSTOM = "custom";

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_CUSTOM = "custom";

    /**
     * This reads 0 when "id" is missing or not a number. A numeric string such as "42" is coerced
     * to 42.
     */
    protected int id;
    protected User sender;
    protected String receiverUid;
    protected String receiverType;
    protected String category;
    protected String type;
    /**
     * All five times are seconds, held as long. A missing key reads as 0, which cannot be told
     * apart from an explicit 0.
     */
    protected long sentAt;
    protected long deliveredAt;
    protected long readAt;
    protected long editedAt;
    protected long deletedAt;
    /**
     * This is null when "metadata" is absent or is not a JSON object.
     */
    protected JSONObject metadata;

    protected BaseMessage() {
    }

    protected BaseMessage(String receiverUid, String receiverType, String category, String type) {
        this.receiverUid = receiverUid;
        this.receiverType = receiverType;
        this.category = category;
        this.type = type;
    }

    /**
     * The messages of a list reply {"data": [message, ...]}, each built by MessageHelper.
     */
    public static List<BaseMessage> getMessagesFromJSON(String json) throws JSONException {
        List<BaseMessage> messages = new ArrayList<>();
        // This throws JSONException when the text is not a JSON object, or when "data" is missing
        // or not an array. An empty array gives an empty list.
        JSONArray dataArray = new JSONObject(json).getJSONArray(KEY_DATA);
        for (int i = 0; i < dataArray.length(); i++) {
            // getJSONObject throws if an entry is not an object, so the whole list fails rather
            // than that entry being skipped.
            BaseMessage message = MessageHelper.processMessage(dataArray.getJSONObject(i));
            // Null results are dropped, so the list can be shorter than the array: three entries
            // with one null give two messages.
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Reads the keys all messages share; the subclasses' fromJson call it before reading "data".
     */
    protected void readJson(JSONObject jsonObject) {
        id = jsonObject.optInt(KEY_ID);
        JSONObject senderObject = jsonObject.optJSONObject(KEY_SENDER);
        // A missing or non-object sender leaves sender as it was, which is null on a new instance.
        if (senderObject != null) {
            sender = User.fromJson(senderObject);
        }
        // Non-string values come back as text, so "receiver": 12 reads as "12". A missing key
        // gives null.
        receiverUid = jsonObject.optString(KEY_RECEIVER, null);
        receiverType = jsonObject.optString(KEY_RECEIVER_TYPE, null);
        category = jsonObject.optString(KEY_CATEGORY, null);
        type = jsonObject.optString(KEY_TYPE, null);
        // optLong also accepts numeric strings and truncates doubles, so "sentAt": 1.7E9 reads as
        // 1700000000.
        sentAt = jsonObject.optLong(KEY_SENT_AT);
        deliveredAt = jsonObject.optLong(KEY_DELIVERED_AT);
        readAt = jsonObject.optLong(KEY_READ_AT);
        editedAt = jsonObject.optLong(KEY_EDITED_AT);
        deletedAt = jsonObject.optLong(KEY_DELETED_AT);
        metadata = jsonObject.optJSONObject(KEY_METADATA);
    }

    public int getId() {
        return id;
    }

    public User getSender() {
        return sender;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public long getSentAt() {
        return sentAt;
    }

    public long getDeliveredAt() {
        return deliveredAt;
    }

    public long getReadAt() {
        return readAt;
    }

    public long getEditedAt() {
        return editedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public JSONObject getMetadata() {
        return metadata;
    }
}
