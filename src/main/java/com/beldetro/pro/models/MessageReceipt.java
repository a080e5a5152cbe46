/*
 * Turns the receipts list of the message-receipts reply into one MessageReceipt per entry, copying
 * in the message id and receiver from the enclosing data object and deriving the receipt type and
 * timestamp from the entry's times. The public constructor and setters let a receipt be filled
 * field by field instead.
 */
package com.beldetro.pro.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * That a message was delivered to or read by someone. Receipts come live over XMPP (built by
 * XMPPConnectionService's receipts listener) or as the list the message-receipts call answers:
 * {"data": {"id": 42, "receiver": "...", "receiverType": "user",
 *           "receipts": {"data": [{"sender": {user}, "deliveredAt": 1700000000, "readAt": 0}]}}}
 * Each entry of that list is the user the message reached; it counts as a "read" receipt once
 * readAt is set, else as a "delivered" one. Times are in seconds.
 */
public class MessageReceipt {

    public static final String KEY_SENDER = "sender";
    public static final String KEY_DELIVERED_AT = "deliveredAt";
    public static final String KEY_READ_AT = "readAt";

    public static final String RECEIPT_TYPE_DELIVERED = "delivered";
    public static final String RECEIPT_TYPE_READ = "read";

    private int messageId;
    private User sender;
    private String receiverId;
    private String receiverType;
    /**
     * In receiptsFromJSON set to read or delivered depending on readAt.
     */
    private String receiptType;
    /**
     * The time of the receipt's type: readAt for a read receipt, deliveredAt for a delivered one.
     */
    private long timestamp;
    private long deliveredAt;
    private long readAt;

    public MessageReceipt() {
    }

    /**
     * receiver, receiverType and messageId come from the enclosing data object and are copied onto
     * every entry; an empty array gives an empty list, and an entry that is not an object throws
     * JSONException.
     */
    public static List<MessageReceipt> receiptsFromJSON(JSONArray receiptsArray, String receiver, String receiverType, int messageId) throws JSONException {
        List<MessageReceipt> receipts = new ArrayList<>();
        for (int i = 0; i < receiptsArray.length(); i++) {
            JSONObject receiptObject = receiptsArray.getJSONObject(i);
            MessageReceipt messageReceipt = new MessageReceipt();
            messageReceipt.messageId = messageId;
            messageReceipt.receiverId = receiver;
            messageReceipt.receiverType = receiverType;
            // An entry without a sender object leaves sender null.
            JSONObject senderObject = receiptObject.optJSONObject(KEY_SENDER);
            if (senderObject != null) {
                messageReceipt.sender = User.fromJson(senderObject);
            }
            // Missing or unparsable times read as 0, which counts as not yet set.
            messageReceipt.deliveredAt = receiptObject.optLong(KEY_DELIVERED_AT);
            messageReceipt.readAt = receiptObject.optLong(KEY_READ_AT);
            // For deliveredAt 1700000000 and readAt 0 the receipt is delivered at 1700000000; once
            // readAt is 1700000060 it becomes read at 1700000060, so each entry yields one
            // receipt, never both.
            if (messageReceipt.readAt > 0) {
                messageReceipt.receiptType = RECEIPT_TYPE_READ;
                messageReceipt.timestamp = messageReceipt.readAt;
            } else {
                messageReceipt.receiptType = RECEIPT_TYPE_DELIVERED;
                messageReceipt.timestamp = messageReceipt.deliveredAt;
            }
            receipts.add(messageReceipt);
        }
        return receipts;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public void setReceivertype(String receiverType) {
        this.receiverType = receiverType;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The setters store values as given; none of them recomputes receiptType or timestamp from the
     * other times.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(long deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    public long getReadAt() {
        return readAt;
    }

    public void setReadAt(long readAt) {
        this.readAt = readAt;
    }
}
