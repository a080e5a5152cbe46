package com.beldetro.pro.core;

import com.beldetro.pro.exceptions.BeldeTroException;
import com.beldetro.pro.models.BaseMessage;

import java.util.List;

/**
 * Pages back through a conversation: with a UID the logged-in user's conversation with that user,
 * with a GUID the group's messages (with both, that user's messages in the group), with neither
 * all of the user's conversations. Each fetchPrevious gives the limit messages before the oldest
 * one fetched so far, oldest first; the first call gives the latest ones.
 */
public class MessagesRequest {

    private String uid;
    private String guid;
    private int limit;
    // Id of the oldest message fetched so far; 0 before the first fetch.
    private long oldestMessageId = 0;

    private MessagesRequest(MessagesRequestBuilder builder) {
        this.uid = builder.uid;
        this.guid = builder.guid;
        this.limit = builder.limit;
    }

    /**
     * The listener is called on a background thread on success, and on the main thread on error.
     */
    public void fetchPrevious(final MessagesFetchedListener listener) {
        MessagesFetchedListener pagingListener = new MessagesFetchedListener() {
            @Override
            public void onMessagesFetched(List<BaseMessage> messages, String json, BeldeTroException e) {
                if (messages != null && messages.size() > 0) {
                    oldestMessageId = messages.get(0).getId();
                }
                listener.onMessagesFetched(messages, json, e);
            }
        };
        if (uid != null && guid != null) {
            BeldeTro.getUserConversationsInGroup(uid, guid, 0, "asc", oldestMessageId, limit, false, false, false, "", 0, false, "", "", pagingListener);
        } else if (guid != null) {
            BeldeTro.getGroupConversations(guid, limit, "asc", oldestMessageId, 0, false, false, false, "", 0, false, "", "", pagingListener);
        } else if (uid != null) {
            BeldeTro.getUserConversations(uid, 0, "asc", oldestMessageId, limit, false, false, false, "", 0, false, "", "", pagingListener);
        } else {
            BeldeTro.getAllMessages(limit, "asc", oldestMessageId, 0, false, false, false, "", 0, false, "", "", pagingListener);
        }
    }

    public static abstract class MessagesFetchedListener {
        public abstract void onMessagesFetched(List<BaseMessage> messages, String json, BeldeTroException e);
    }

    public static class MessagesRequestBuilder {

        private String uid;
        private String guid;
        private int limit = 30;

        public MessagesRequestBuilder setUID(String uid) {
            this.uid = uid;
            return this;
        }

        public MessagesRequestBuilder setGUID(String guid) {
            this.guid = guid;
            return this;
        }

        public MessagesRequestBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public MessagesRequest build() {
            return new MessagesRequest(this);
        }
    }
}
