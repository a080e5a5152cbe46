package com.beldetro.pro.core;

import android.content.Context;

import com.beldetro.pro.exceptions.BeldeTroException;
import com.beldetro.pro.helpers.Logger;
import com.beldetro.pro.helpers.PreferenceHelper;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.CurrentUser;
import com.beldetro.pro.models.CustomMessage;
import com.beldetro.pro.models.Group;
import com.beldetro.pro.models.GroupMember;
import com.beldetro.pro.models.MediaMessage;
import com.beldetro.pro.models.TextMessage;
import com.beldetro.pro.repo.CurrentUserRepo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * REST client of the chat service, one method per call BeldeTro makes. Each request runs on a
 * background thread and its answer goes to the ConnectionListener on that thread: the reply body
 * for a 2xx status, or a BeldeTroException otherwise (BeldeTro posts to the main thread itself).
 *
 * Base URL: https://api-{region}.beldetro.io/v2.0/ with the region of AppSettings, the host that
 * ApplicationDating.beldetroCreateUser posts new users to (POST users).
 *
 * Headers on every request: appid (the app id given to BeldeTro.init), Accept: application/json,
 * Content-Type: application/json when a JSON body is sent. The login with uid and API key adds
 * apikey; every other request adds authtoken, the logged-in user's auth token, which tells the
 * server who is asking ("me" below).
 *
 * Replies are JSON objects. Success: {"data": ...} as listed. Failure: any non-2xx status with
 * {"error": {"code": "ERR_...", "message": "..."}}, handed on as BeldeTroException(code, message).
 * A request that gets no answer fails with ERROR_IO_EXCEPTION.
 *
 * Objects in replies, as the SDK's parsers read them:
 *   user     {"uid", "name", "avatar", "url", "role", "status": "online"|"offline", "lastActiveAt"}
 *            (User.fromJson; the keys ApplicationDating.beldetroCreateUser posts, plus presence)
 *   me       a user plus "authToken", "identity" (XMPP user name) and "secret" (XMPP password)
 *            (CurrentUser.fromJson)
 *   group    {"guid", "name", "type": "public"|"password"|"private", "password"?, "owner", ...}
 *            (Group.fromJson)
 *   message  {"id", "category": "message"|"custom"|"action"|"call", "type", "sender": user,
 *            "receiver", "receiverType": "user"|"group", "sentAt", "data": {...}} as
 *            MessageHelper.processMessage and the models' fromJson read it; an action's data holds
 *            "action" and "entities": {"by": {"entity"}, "on": {"entity"}, "for": {"entity"}}; a
 *            call message's data holds "sessionId", "status", "joinedAt" and "initiator": user
 *   count    {"entityId": uid or guid, "entityType": "user"|"group", "count": n}
 *
 * Endpoints (method, path, request body -> reply "data"):
 *   POST   users/{uid}/auth_tokens                   {}  (header apikey) -> {"uid", "authToken"}
 *   GET    me                                        -> me  (login with the auth token)
 *   DELETE me/auth_token                             -> {"success": true}  (logout)
 *   GET    settings                                  -> {"chatHost", "chatWSPort" (a string),
 *                                                        "extensions": [name, ...]}
 *   GET    users/{uid}                               -> user
 *   POST   messages        {"receiver", "receiverType", "category", "type", "metadata"?,
 *                           "data": {"text"} or {"customData"}} -> message as stored
 *   POST   messages        multipart/form-data: fields receiver, receiverType, category, type,
 *                          and the file part "file" (media message) -> message with data.url
 *   PUT    messages/{id}   {"data": {...}} the new data (text, or customData) -> action "edited"
 *   DELETE messages/{id}                             -> action "deleted"
 *          (both actions are reply "data" with data.entities.on.entity = the changed message)
 *   GET    messages/{id}/receipts                    -> {"id", "receiver", "receiverType",
 *                          "receipts": {"data": [{"sender": user, "deliveredAt", "readAt"}, ...]}}
 *   POST   me/blockedusers                {"uids": [uid, ...]}
 *                                                    -> {uid: {"success": true|false}, ...}
 *   DELETE me/blockedusers?uids=uid1,uid2            -> {uid: {"success": true|false}, ...}
 *   POST   groups          {"guid", "name", "type", "password"?} -> group
 *   GET    groups/{guid}                             -> group
 *   PUT    groups/{guid}   {"guid", "name", "type", "password"?} -> group
 *   POST   groups/{guid}/join   {"type", "password"?} -> action "joined" whose entities.for is
 *                                                       the group
 *   POST   groups/{guid}/leave                       -> {"success": true}
 *   POST   groups/{guid}/members   {"admins": [uid], "moderators": [uid], "participants": [uid],
 *                                   "usersToBan": [uid]}
 *                -> {"admins"|"moderators"|"participants"|"usersToBan": {uid: {"success": true} or
 *                   {"success": false, "error": {"message"}}}}
 *   PUT    groups/{guid}/members/{uid}   {"scope": "admin"|"moderator"|"participant"}
 *                                                    -> {"success": true}
 *   DELETE groups/{guid}/members/{uid}               -> {"success": true}   (kick)
 *   POST   groups/{guid}/bannedusers/{uid}           -> {"success": true}   (ban)
 *   DELETE groups/{guid}/bannedusers/{uid}           -> {"success": true}   (unban)
 *   GET    me/messages                                -> [message, ...]  all of my conversations
 *   GET    users/{uid}/messages                       -> [message, ...]  my conversation with uid
 *   GET    groups/{guid}/messages                     -> [message, ...]  the group's messages
 *   GET    groups/{guid}/users/{uid}/messages         -> [message, ...]  uid's messages in guid
 *          query of the four message lists (all sent):
 *            limit        how many messages at most
 *            messageId    pivot message id, 0 for none
 *            timestamp    pivot sentAt (seconds), 0 for none
 *            momentType   0: the messages before the pivot (older), 1: after it (newer); without a
 *                         pivot 0 gives the latest messages and 1 the earliest
 *            sortOrder    "asc" (oldest first) or "desc", the order of the returned list
 *            unread       true: only messages not yet read by me
 *            hideBlockedUsers  true: leave out messages from users I blocked
 *            hideDeleted  true: leave out deleted messages
 *            type         only messages of this type ("" for any)
 *            threaded     true: only replies in threads
 *            categories   comma separated categories ("" for any)
 *            tags         comma separated tags ("" for any)
 *   GET    me/unread_count?hideBlockedUsers=&entityType=     -> [count, ...]
 *   GET    users/{uid}/unread_count?hideBlockedUsers=        -> [count]
 *   GET    groups/{guid}/unread_count?hideBlockedUsers=      -> [count]
 *   GET    me/undelivered_count?hideBlockedUsers=&entityType= -> [count, ...]
 *   GET    users/{uid}/undelivered_count?hideBlockedUsers=   -> [count]
 *   GET    groups/{guid}/undelivered_count?hideBlockedUsers= -> [count]
 *          (entityType "user" or "group" keeps only those counts; "" keeps both; counts of
 *          messages sent to me, unread or undelivered to me)
 *   POST   calls           {"receiver", "receiverType", "type": "audio"|"video"}
 *                                                    -> call message, status "initiated"
 *   PUT    calls/{sessionId}   {"status": "ongoing"|"cancelled"|"rejected"|"busy"|"unanswered"|
 *                               "ended", "joinedAt"? (seconds, sent with "ended" when known)}
 *                                                    -> call message with the new status
 * A created or changed message, action or call also goes over XMPP, as a message whose body is
 * its JSON, to the receiver (type chat) or to the group's room (groupchat); the SDK hands such
 * bodies to MessageHelper.processMessage. Delivery and read receipts travel over XMPP only
 * (XMPPConnectionService.markAsDelivered/markAsRead); the receipts and counts above reflect them.
 */
public class ApiConnection {

    private static final String TAG = "ApiConnection";
    private static final String BASE_URL = "https://api-%s.beldetro.io/v2.0/";
    private static final String BOUNDARY = "BeldeTroBoundary7MA4YWxkTrZu0gW";

    private static ApiConnection apiConnection;

    private AppSettings appSettings;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ConnectionListener {
        void onResponse(String json, BeldeTroException exception);
    }

    private ApiConnection(Context context, AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    public static void init(Context context, AppSettings appSettings) {
        apiConnection = new ApiConnection(context, appSettings);
    }

    public static ApiConnection getInstance() {
        return apiConnection;
    }

    ///////////////////////////////////////////
    //  Users and session
    //////////////////////////////////////////

    public void login(String uid, String apiKey, ConnectionListener listener) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("apikey", apiKey);
        request("POST", "users/" + encode(uid) + "/auth_tokens", null, new JSONObject().toString(), headers, listener);
    }

    public void login(String authToken, ConnectionListener listener) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("authtoken", authToken);
        request("GET", "me", null, null, headers, listener);
    }

    public void logout(ConnectionListener listener) {
        request("DELETE", "me/auth_token", null, null, null, listener);
    }

    public void getSettings(ConnectionListener listener) {
        request("GET", "settings", null, null, null, listener);
    }

    public void getUser(String uid, ConnectionListener listener) {
        request("GET", "users/" + encode(uid), null, null, null, listener);
    }

    public void blockUsers(List<String> uids, ConnectionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("uids", new JSONArray(uids));
            request("POST", "me/blockedusers", null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void unblockUsers(List<String> uids, ConnectionListener listener) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("uids", join(uids));
        request("DELETE", "me/blockedusers", query, null, null, listener);
    }

    ///////////////////////////////////////////
    //  Messages
    //////////////////////////////////////////

    public void sendMessage(TextMessage textMessage, ConnectionListener listener) {
        try {
            JSONObject data = new JSONObject();
            data.put("text", textMessage.getText());
            request("POST", "messages", null, messageJson(textMessage, data).toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void sendMessage(CustomMessage customMessage, ConnectionListener listener) {
        try {
            JSONObject data = new JSONObject();
            data.put("customData", customMessage.getCustomData());
            request("POST", "messages", null, messageJson(customMessage, data).toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    /**
     * The file goes up with the message in one multipart request.
     */
    public void sendMessage(final MediaMessage mediaMessage, final ConnectionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    writeFormField(body, "receiver", mediaMessage.getReceiverUid());
                    writeFormField(body, "receiverType", mediaMessage.getReceiverType());
                    writeFormField(body, "category", mediaMessage.getCategory());
                    writeFormField(body, "type", mediaMessage.getType());
                    writeFormFile(body, "file", mediaMessage.getFile());
                    body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                    execute("POST", "messages", null, body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY, null, listener);
                } catch (IOException e) {
                    Logger.error(TAG, "Media upload Exception : " + e.getMessage());
                    listener.onResponse(null, new BeldeTroException("ERROR_IO_EXCEPTION", e.getMessage()));
                }
            }
        });
    }

    public void editMessage(BaseMessage message, ConnectionListener listener) {
        try {
            JSONObject data = new JSONObject();
            if (message instanceof TextMessage) {
                data.put("text", ((TextMessage) message).getText());
            } else if (message instanceof CustomMessage) {
                data.put("customData", ((CustomMessage) message).getCustomData());
            }
            JSONObject body = new JSONObject();
            body.put("data", data);
            request("PUT", "messages/" + message.getId(), null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void deleteMessage(int messageId, ConnectionListener listener) {
        request("DELETE", "messages/" + messageId, null, null, null, listener);
    }

    public void getMessageReceipts(int messageId, ConnectionListener listener) {
        request("GET", "messages/" + messageId + "/receipts", null, null, null, listener);
    }

    public void getAllMessages(int limit, String sortOrder, long messageId, int momentType, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, ConnectionListener listener) {
        request("GET", "me/messages", messagesQuery(limit, sortOrder, messageId, momentType, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags), null, null, listener);
    }

    public void getUserConversations(String uid, int momentType, String sortOrder, long messageId, int limit, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, ConnectionListener listener) {
        request("GET", "users/" + encode(uid) + "/messages", messagesQuery(limit, sortOrder, messageId, momentType, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags), null, null, listener);
    }

    public void getUserConversationsInGroup(String uid, String guid, int momentType, String sortOrder, long messageId, int limit, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, ConnectionListener listener) {
        request("GET", "groups/" + encode(guid) + "/users/" + encode(uid) + "/messages", messagesQuery(limit, sortOrder, messageId, momentType, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags), null, null, listener);
    }

    public void getGroupConversations(String guid, int limit, String sortOrder, long messageId, int momentType, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, ConnectionListener listener) {
        request("GET", "groups/" + encode(guid) + "/messages", messagesQuery(limit, sortOrder, messageId, momentType, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags), null, null, listener);
    }

    ///////////////////////////////////////////
    //  Unread and undelivered counts
    //////////////////////////////////////////

    public void getUnreadMessageCount(boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "me/unread_count", countQuery(hideMessagesFromBlockedUsers, ""), null, null, listener);
    }

    public void getUnreadMessageCountForAllUsers(boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "me/unread_count", countQuery(hideMessagesFromBlockedUsers, "user"), null, null, listener);
    }

    public void getUnreadMessageCountForAllGroups(boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "me/unread_count", countQuery(hideMessagesFromBlockedUsers, "group"), null, null, listener);
    }

    public void getUnreadMessageCountForUser(String uid, boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "users/" + encode(uid) + "/unread_count", countQuery(hideMessagesFromBlockedUsers, null), null, null, listener);
    }

    public void getUnreadMessageCountForGroup(String guid, boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "groups/" + encode(guid) + "/unread_count", countQuery(hideMessagesFromBlockedUsers, null), null, null, listener);
    }

    public void getUndeliveredMessageCount(boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "me/undelivered_count", countQuery(hideMessagesFromBlockedUsers, ""), null, null, listener);
    }

    public void getUndeliveredMessageCountForAllUsers(boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "me/undelivered_count", countQuery(hideMessagesFromBlockedUsers, "user"), null, null, listener);
    }

    public void getUndeliveredMessageCountForAllGroups(boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "me/undelivered_count", countQuery(hideMessagesFromBlockedUsers, "group"), null, null, listener);
    }

    public void getUndeliveredMessageCountForUser(String uid, boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "users/" + encode(uid) + "/undelivered_count", countQuery(hideMessagesFromBlockedUsers, null), null, null, listener);
    }

    public void getUndeliveredMessageCountForGroup(String guid, boolean hideMessagesFromBlockedUsers, ConnectionListener listener) {
        request("GET", "groups/" + encode(guid) + "/undelivered_count", countQuery(hideMessagesFromBlockedUsers, null), null, null, listener);
    }

    ///////////////////////////////////////////
    //  Groups
    //////////////////////////////////////////

    public void createGroup(Group group, ConnectionListener listener) {
        try {
            request("POST", "groups", null, groupJson(group).toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void getGroup(String guid, ConnectionListener listener) {
        request("GET", "groups/" + encode(guid), null, null, null, listener);
    }

    public void updateGroup(Group group, ConnectionListener listener) {
        try {
            request("PUT", "groups/" + encode(group.getGuid()), null, groupJson(group).toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void joinGroup(String guid, String groupType, String password, ConnectionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("type", groupType);
            if (password != null) {
                body.put("password", password);
            }
            request("POST", "groups/" + encode(guid) + "/join", null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void leaveGroup(String guid, ConnectionListener listener) {
        request("POST", "groups/" + encode(guid) + "/leave", null, new JSONObject().toString(), null, listener);
    }

    /**
     * Members are sent by scope; toBan may be null.
     */
    public void addMembersToGroup(String guid, List<GroupMember> members, List<String> toBan, ConnectionListener listener) {
        try {
            JSONArray admins = new JSONArray();
            JSONArray moderators = new JSONArray();
            JSONArray participants = new JSONArray();
            for (GroupMember member : members) {
                if ("admin".equalsIgnoreCase(member.getScope())) {
                    admins.put(member.getUid());
                } else if ("moderator".equalsIgnoreCase(member.getScope())) {
                    moderators.put(member.getUid());
                } else {
                    participants.put(member.getUid());
                }
            }
            JSONObject body = new JSONObject();
            body.put("admins", admins);
            body.put("moderators", moderators);
            body.put("participants", participants);
            body.put("usersToBan", toBan != null ? new JSONArray(toBan) : new JSONArray());
            request("POST", "groups/" + encode(guid) + "/members", null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void changeMemberScope(String guid, String uid, String scope, ConnectionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("scope", scope);
            request("PUT", "groups/" + encode(guid) + "/members/" + encode(uid), null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    public void kickUser(String guid, String uid, ConnectionListener listener) {
        request("DELETE", "groups/" + encode(guid) + "/members/" + encode(uid), null, null, null, listener);
    }

    public void banUser(String guid, String uid, ConnectionListener listener) {
        request("POST", "groups/" + encode(guid) + "/bannedusers/" + encode(uid), null, new JSONObject().toString(), null, listener);
    }

    public void unbanUser(String guid, String uid, ConnectionListener listener) {
        request("DELETE", "groups/" + encode(guid) + "/bannedusers/" + encode(uid), null, null, null, listener);
    }

    ///////////////////////////////////////////
    //  Calls
    //////////////////////////////////////////

    public void initiateConference(Call call, ConnectionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("receiver", call.getReceiverUid());
            body.put("receiverType", call.getReceiverType());
            body.put("type", call.getType());
            request("POST", "calls", null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    /**
     * joinedAt is sent only when known (not negative).
     */
    public void updateCallStatus(String sessionId, String status, long joinedAt, ConnectionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("status", status);
            if (joinedAt >= 0) {
                body.put("joinedAt", joinedAt);
            }
            request("PUT", "calls/" + encode(sessionId), null, body.toString(), null, listener);
        } catch (JSONException e) {
            listener.onResponse(null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
        }
    }

    ///////////////////////////////////////////
    //  Request bodies and queries
    //////////////////////////////////////////

    private JSONObject messageJson(BaseMessage message, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("receiver", message.getReceiverUid());
        json.put("receiverType", message.getReceiverType());
        json.put("category", message.getCategory());
        json.put("type", message.getType());
        json.putOpt("metadata", message.getMetadata());
        json.put("data", data);
        return json;
    }

    private JSONObject groupJson(Group group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("guid", group.getGuid());
        json.put("name", group.getName());
        json.put("type", group.getGroupType());
        json.putOpt("password", group.getPassword());
        return json;
    }

    private Map<String, String> messagesQuery(int limit, String sortOrder, long messageId, int momentType, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("limit", String.valueOf(limit));
        query.put("messageId", String.valueOf(messageId));
        query.put("timestamp", String.valueOf(timestamp));
        query.put("momentType", String.valueOf(momentType));
        query.put("sortOrder", sortOrder != null ? sortOrder : "asc");
        query.put("unread", String.valueOf(unread));
        query.put("hideBlockedUsers", String.valueOf(hideMessagesFromBlockedUsers));
        query.put("hideDeleted", String.valueOf(hideDeletedMessage));
        query.put("type", messageType != null ? messageType : "");
        query.put("threaded", String.valueOf(isThreaded));
        query.put("categories", onlyCategories != null ? onlyCategories : "");
        query.put("tags", tags != null ? tags : "");
        return query;
    }

    private Map<String, String> countQuery(boolean hideMessagesFromBlockedUsers, String entityType) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("hideBlockedUsers", String.valueOf(hideMessagesFromBlockedUsers));
        if (entityType != null) {
            query.put("entityType", entityType);
        }
        return query;
    }

    private void writeFormField(ByteArrayOutputStream out, String name, String value) throws IOException {
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value != null ? value : "") + "\r\n").getBytes("UTF-8"));
    }

    private void writeFormFile(ByteArrayOutputStream out, String name, File file) throws IOException {
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    ///////////////////////////////////////////
    //  HTTP
    //////////////////////////////////////////

    /**
     * Queues a request with an optional JSON body.
     */
    private void request(final String method, final String path, final Map<String, String> query, final String jsonBody, final Map<String, String> headers, final ConnectionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(method, path, query, jsonBody != null ? jsonBody.getBytes("UTF-8") : null, "application/json", headers, listener);
                } catch (IOException e) {
                    listener.onResponse(null, new BeldeTroException("ERROR_IO_EXCEPTION", e.getMessage()));
                }
            }
        });
    }

    /**
     * Runs one request on the calling thread and answers the listener. Without an apikey or
     * authtoken header of its own, the request carries the logged-in user's auth token.
     */
    private void execute(String method, String path, Map<String, String> query, byte[] body, String contentType, Map<String, String> headers, ConnectionListener listener) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(String.format(BASE_URL, appSettings.getRegion())).append(path);
            if (query != null && !query.isEmpty()) {
                char separator = '?';
                for (Map.Entry<String, String> entry : query.entrySet()) {
                    url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                    separator = '&';
                }
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("appid", PreferenceHelper.getAppID());
            connection.setRequestProperty("Accept", "application/json");
            if (headers == null) {
                CurrentUser currentUser = CurrentUserRepo.getCurrentUser();
                if (currentUser != null && currentUser.getAuthToken() != null) {
                    connection.setRequestProperty("authtoken", currentUser.getAuthToken());
                }
            } else {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            int responseCode = connection.getResponseCode();
            InputStream responseStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = read(responseStream);
            if (responseCode >= 200 && responseCode < 300) {
                listener.onResponse(response, null);
            } else {
                listener.onResponse(null, errorFrom(responseCode, response));
            }
        } catch (IOException e) {
            Logger.error(TAG, method + " " + path + " Exception : " + e.getMessage());
            listener.onResponse(null, new BeldeTroException("ERROR_IO_EXCEPTION", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    private static BeldeTroException errorFrom(int responseCode, String response) {
        try {
            JSONObject error = new JSONObject(response).getJSONObject("error");
            return new BeldeTroException(error.getString("code"), error.getString("message"));
        } catch (JSONException e) {
            return new BeldeTroException("ERROR_HTTP_" + responseCode, response);
        }
    }
}
