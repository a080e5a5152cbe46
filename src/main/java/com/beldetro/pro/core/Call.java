package com.beldetro.pro.core;

import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call, carried as a message of category "call" and type "audio" or "video", whose data holds
 * the call session: "data": {"sessionId": "...", "status": "initiated" | "ongoing" | "cancelled" |
 * "rejected" | "busy" | "unanswered" | "ended", "initiator": {user}, "joinedAt": 1700000000}.
 * Each status change is sent again as such a message. joinedAt (seconds) is when this side joined
 * the call session; it goes back to the server with the "ended" status.
 */
public class Call extends BaseMessage {

    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_STATUS = "status";
    public static final String KEY_INITIATOR = "initiator";
    public static final String KEY_JOINED_AT = "joinedAt";

    private String sessionId;
    private String callStatus;
    private User callInitiator;
    private long joinedAt;

    private Call() {
    }

    public static Call fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Call call = new Call();
        call.readJson(jsonObject);
        JSONObject dataObject = jsonObject.optJSONObject(KEY_DATA);
        if (dataObject != null) {
            call.sessionId = dataObject.optString(KEY_SESSION_ID, null);
            call.callStatus = dataObject.optString(KEY_STATUS, null);
            JSONObject initiatorObject = dataObject.optJSONObject(KEY_INITIATOR);
            if (initiatorObject != null) {
                call.callInitiator = User.fromJson(initiatorObject);
            }
            call.joinedAt = dataObject.optLong(KEY_JOINED_AT);
        }
        return call;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public User getCallInitiator() {
        return callInitiator;
    }

    public long getJoinedAt() {
        return joinedAt;
    }

    void setJoinedAt(long joinedAt) {
        this.joinedAt = joinedAt;
    }
}
