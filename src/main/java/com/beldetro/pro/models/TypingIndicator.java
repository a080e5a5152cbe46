package com.beldetro.pro.models;

import org.json.JSONObject;

/**
 * A typing state for one conversation: the uid or guid typed to, "user" or "group", and optional
 * metadata that travels with the chat state. Incoming indicators carry their sender. BeldeTro keeps
 * the last time (in milliseconds) each one was sent, to send at most one every five seconds.
 */
public class TypingIndicator {

    private String receiverId;
    private String receiverType;
    private JSONObject metadata;
    private User sender;
    private long lastTimestamp;

    public TypingIndicator(String receiverId, String receiverType, JSONObject metadata) {
        this.receiverId = receiverId;
        this.receiverType = receiverType;
        this.metadata = metadata;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }
}
