/*
 * The chat service's messages (part of the ChatServer stand-in): sending them (JSON, or multipart
 * with the file of a media message, which is then served at the message's data.url), the
 * conversation lists with their query, a message's receipts and the unread and undelivered counts.
 * Receipts go from client to client over XMPP; mod_beldetro keeps what they say. A receipt for a
 * message also counts for the earlier messages of the same conversation: who read the latest
 * message has read those before it. Its sender may edit or delete a message; the change goes to the
 * other side as an action message ("edited", "deleted") and is kept in the list as one. A user I
 * blocked cannot send to me (ERR_BLOCKED_BY_RECEIVER); messages from users I blocked are left out
 * where a call asks (hideBlockedUsers). A group message goes to the group's members through its
 * room (Groups); each member's receipts count for it as they do for one-to-one messages, and so do
 * the counts by group.
 */
package com.obberix.stub.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Messages {

	private final ChatServer server;
	final List<JsonObject> all = new ArrayList<>();
	private final List<byte[]> files = new ArrayList<>();

	Messages(ChatServer server) {
		this.server = server;
	}

	void register() {
		server.route("POST", "messages", true, this::send);
		server.route("GET", "media/(\\d+)/.*", false, call -> files.get(Integer.parseInt(call.path.group(1))));
		server.route("GET", "messages/(\\d+)/receipts", true, this::receipts);
		server.route("PUT", "messages/(\\d+)", true, call -> change(call, "edited"));
		server.route("DELETE", "messages/(\\d+)", true, call -> change(call, "deleted"));
		server.route("POST", "me/blockedusers", true, call -> block(call, call.json().getAsJsonArray("uids"), true));
		server.route("DELETE", "me/blockedusers", true, call -> block(call, uids(call.query("uids")), false));
		server.route("GET", "me/messages", true, call -> list(call, null, null));
		server.route("GET", "users/([^/]+)/messages", true, call -> list(call, server.user(call.path.group(1)).uid, null));
		server.route("GET", "groups/([^/]+)/messages", true, call -> list(call, null, member(call, call.path.group(1)).guid));
		server.route("GET", "groups/([^/]+)/users/([^/]+)/messages", true, call -> list(call, server.user(call.path.group(2)).uid, member(call, call.path.group(1)).guid));
		server.route("GET", "me/(unread|undelivered)_count", true, call -> counts(call, call.path.group(1), null, null));
		server.route("GET", "users/([^/]+)/(unread|undelivered)_count", true, call -> counts(call, call.path.group(2), server.user(call.path.group(1)).uid, null));
		server.route("GET", "groups/([^/]+)/(unread|undelivered)_count", true, call -> counts(call, call.path.group(2), null, member(call, call.path.group(1)).guid));
	}

	private JsonElement send(ChatServer.Call call) {
		String contentType = call.exchange.getRequestHeaders().getFirst("Content-Type");
		JsonObject body = contentType != null && contentType.startsWith("multipart/form-data") ? upload(call, contentType) : call.json();
		String receiverType = ChatServer.string(body, "receiverType");
		if ("group".equals(receiverType)) {
			return server.groups.deliver(message(call, body), member(call, ChatServer.string(body, "receiver")));
		} else if (!"user".equals(receiverType)) {
			throw new ChatServer.Failure(400, "ERR_INVALID_RECEIVER_TYPE", "The receiver type " + receiverType + " is not valid.");
		}
		ChatServer.User receiver = server.user(ChatServer.string(body, "receiver"));
		if (receiver.blocked.contains(call.me.uid)) {
			throw new ChatServer.Failure(403, "ERR_BLOCKED_BY_RECEIVER", "The user with uid " + receiver.uid + " has blocked you.");
		}
		return deliver(message(call, body), receiver);
	}

	private static JsonObject message(ChatServer.Call call, JsonObject body) {
		JsonObject message = new JsonObject();
		message.add("sender", call.me.json(true));
		message.addProperty("receiver", ChatServer.string(body, "receiver"));
		message.addProperty("receiverType", ChatServer.string(body, "receiverType"));
		message.addProperty("category", ChatServer.string(body, "category"));
		message.addProperty("type", ChatServer.string(body, "type"));
		message.addProperty("sentAt", System.currentTimeMillis() / 1000);
		if (body.has("metadata")) {
			message.add("metadata", body.get("metadata"));
		}
		message.add("data", body.has("data") ? body.get("data") : new JsonObject());
		return message;
	}

	/** The group guid, of which I am a member. */
	private Groups.Group member(ChatServer.Call call, String guid) {
		Groups.Group group = server.groups.group(guid);
		if (!group.members.containsKey(call.me.uid)) {
			throw new ChatServer.Failure(403, "ERR_NOT_A_MEMBER", "You are not a member of " + group.guid + ".");
		}
		return group;
	}

	/** Keeps the message under the next id and sends it to the receiver over XMPP. */
	JsonObject deliver(JsonObject message, ChatServer.User receiver) {
		message.addProperty("id", all.size() + 1);
		all.add(message);
		server.send(server.jid(receiver), "chat", id(message), message);
		return message;
	}

	/** Edits (the new data) or deletes my message; the action goes to the receiver. */
	private JsonElement change(ChatServer.Call call, String action) {
		JsonObject message = byId(Integer.parseInt(call.path.group(1)));
		if (message == null || message.has("deletedAt") || !sender(message).equals(call.me.uid)) {
			throw new ChatServer.Failure(404, "ERR_MESSAGE_NOT_FOUND", "No message " + call.path.group(1) + " of yours to change.");
		}
		long now = System.currentTimeMillis() / 1000;
		if (action.equals("edited")) {
			message.add("data", call.json().get("data"));
			message.addProperty("editedAt", now);
		} else {
			message.addProperty("deletedAt", now);
		}
		JsonObject entities = new JsonObject();
		entities.add("by", entity("user", call.me.json(true)));
		entities.add("on", entity("message", message.deepCopy()));
		JsonObject data = new JsonObject();
		data.addProperty("action", action);
		data.add("entities", entities);
		JsonObject change = new JsonObject();
		change.add("sender", call.me.json(true));
		change.addProperty("receiver", receiver(message));
		change.addProperty("receiverType", message.get("receiverType").getAsString());
		change.addProperty("category", "action");
		change.addProperty("type", "message");
		change.addProperty("sentAt", now);
		change.add("data", data);
		return "group".equals(message.get("receiverType").getAsString()) ? server.groups.deliver(change, server.groups.group(receiver(message)))
				: deliver(change, server.user(receiver(message)));
	}

	static JsonObject entity(String type, JsonObject entity) {
		JsonObject json = new JsonObject();
		json.addProperty("entityType", type);
		json.add("entity", entity);
		return json;
	}

	private static JsonArray uids(String list) {
		JsonArray uids = new JsonArray();
		for (String uid : list.split(",")) {
			uids.add(uid);
		}
		return uids;
	}

	/** {uid: {"success": true}} for each known user (false for others). */
	private JsonElement block(ChatServer.Call call, JsonArray uids, boolean block) {
		JsonObject reply = new JsonObject();
		for (JsonElement uid : uids) {
			boolean known = server.users.containsKey(uid.getAsString());
			if (known && block) {
				call.me.blocked.add(uid.getAsString());
			} else if (known) {
				call.me.blocked.remove(uid.getAsString());
			}
			JsonObject result = new JsonObject();
			result.addProperty("success", known);
			reply.add(uid.getAsString(), result);
		}
		return reply;
	}

	/** The fields of a multipart message; the file is kept and its address put in data.url. */
	private JsonObject upload(ChatServer.Call call, String contentType) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String text = new String(call.body, StandardCharsets.ISO_8859_1);
		JsonObject body = new JsonObject();
		JsonObject data = new JsonObject();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				files.add(content.getBytes(StandardCharsets.ISO_8859_1));
				String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				data.addProperty("url", ChatServer.API_URL + "media/" + (files.size() - 1) + "/" + fileName);
			} else {
				body.addProperty(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		body.add("data", data);
		return body;
	}

	static int id(JsonObject message) {
		return message.get("id").getAsInt();
	}

	static String sender(JsonObject message) {
		return message.getAsJsonObject("sender").get("uid").getAsString();
	}

	static String receiver(JsonObject message) {
		return message.get("receiver").getAsString();
	}

	private JsonObject byId(int id) {
		return id >= 1 && id <= all.size() ? all.get(id - 1) : null;
	}

	/**
	 * One-to-one messages that me sent or received (with uid only, those with uid); with guid, the
	 * messages of that group (with uid only, those uid sent).
	 */
	private boolean visible(JsonObject message, String me, String uid, String guid) {
		String sender = sender(message);
		String receiver = receiver(message);
		if (guid != null) {
			return "group".equals(message.get("receiverType").getAsString()) && receiver.equals(guid) && (uid == null || sender.equals(uid));
		}
		return "user".equals(message.get("receiverType").getAsString()) && (sender.equals(me) || receiver.equals(me))
				&& (uid == null || (sender.equals(me) ? receiver : sender).equals(uid));
	}

	/**
	 * When the receiver of message first had it (read: read it), from the receipts for it or for a
	 * later message of the same conversation; 0 if never.
	 */
	private long receiptAt(JsonObject message, JsonArray receipts, boolean read) {
		return receiptAt(message, receipts, receiver(message), read);
	}

	/** The same for the user by, a member of the group of a group message. */
	private long receiptAt(JsonObject message, JsonArray receipts, String by, boolean read) {
		boolean group = "group".equals(message.get("receiverType").getAsString());
		long at = 0;
		for (JsonElement element : receipts) {
			JsonObject receipt = element.getAsJsonObject();
			JsonObject receipted = byId(Integer.parseInt(receipt.get("id").getAsString().substring("msg_".length())));
			if (receipted != null && id(receipted) >= id(message) && receipt.get("by").getAsString().equals(by)
					&& receiver(receipted).equals(receiver(message)) && receipted.get("receiverType").equals(message.get("receiverType"))
					&& (group || sender(receipted).equals(sender(message)))
					&& (!read || "read".equals(receipt.get("kind").getAsString()))) {
				long when = receipt.get("at").getAsLong();
				at = at == 0 ? when : Math.min(at, when);
			}
		}
		return at;
	}

	private JsonObject withReceipts(JsonObject message, JsonArray receipts) {
		JsonObject copy = message.deepCopy();
		copy.addProperty("deliveredAt", receiptAt(message, receipts, false));
		copy.addProperty("readAt", receiptAt(message, receipts, true));
		return copy;
	}

	private JsonElement list(ChatServer.Call call, String uid, String guid) {
		JsonArray receipts = server.prosody("GET", "receipts", null).getAsJsonArray();
		String me = call.me.uid;
		long pivotId = Long.parseLong(call.query.getOrDefault("messageId", "0"));
		long pivotTime = Long.parseLong(call.query.getOrDefault("timestamp", "0"));
		boolean newer = "1".equals(call.query("momentType"));
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject message : all) {
			if (!visible(message, me, uid, guid)
					|| ("true".equals(call.query("unread")) && (sender(message).equals(me) || receiptAt(message, receipts, me, true) > 0))
					|| ("true".equals(call.query("hideDeleted")) && message.has("deletedAt"))
					|| ("true".equals(call.query("hideBlockedUsers")) && call.me.blocked.contains(sender(message)))
					|| (!call.query("type").isEmpty() && !call.query("type").equals(message.get("type").getAsString()))
					|| (!call.query("categories").isEmpty() && !("," + call.query("categories") + ",").contains("," + message.get("category").getAsString() + ","))
					|| (pivotId > 0 && (newer ? id(message) <= pivotId : id(message) >= pivotId))
					|| (pivotTime > 0 && (newer ? message.get("sentAt").getAsLong() <= pivotTime : message.get("sentAt").getAsLong() >= pivotTime))) {
				continue;
			}
			found.add(withReceipts(message, receipts));
		}
		int limit = Integer.parseInt(call.query.getOrDefault("limit", "30"));
		if (found.size() > limit) {
			found = newer ? found.subList(0, limit) : found.subList(found.size() - limit, found.size());
		}
		found = new ArrayList<>(found);
		if ("desc".equals(call.query("sortOrder"))) {
			Collections.reverse(found);
		}
		JsonArray list = new JsonArray();
		found.forEach(list::add);
		return list;
	}

	private JsonElement receipts(ChatServer.Call call) {
		JsonObject message = byId(Integer.parseInt(call.path.group(1)));
		if (message == null || !visible(message, call.me.uid, null, null)) {
			throw new ChatServer.Failure(404, "ERR_MESSAGE_NOT_FOUND", "The message " + call.path.group(1) + " does not exist.");
		}
		JsonArray receipts = server.prosody("GET", "receipts", null).getAsJsonArray();
		JsonArray list = new JsonArray();
		long deliveredAt = receiptAt(message, receipts, false);
		if (deliveredAt > 0) {
			JsonObject receipt = new JsonObject();
			receipt.add("sender", server.user(receiver(message)).json(false));
			receipt.addProperty("deliveredAt", deliveredAt);
			receipt.addProperty("readAt", receiptAt(message, receipts, true));
			list.add(receipt);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("id", id(message));
		reply.addProperty("receiver", receiver(message));
		reply.addProperty("receiverType", message.get("receiverType").getAsString());
		JsonObject data = new JsonObject();
		data.add("data", list);
		reply.add("receipts", data);
		return reply;
	}

	/**
	 * Messages sent to me (or to a group of mine) that I have not read (or that have not reached me),
	 * by sender (or group).
	 */
	private JsonElement counts(ChatServer.Call call, String kind, String uid, String guid) {
		JsonArray receipts = server.prosody("GET", "receipts", null).getAsJsonArray();
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, Integer> groupCounts = new LinkedHashMap<>();
		if (uid != null) {
			counts.put(uid, 0);
		}
		if (guid != null) {
			groupCounts.put(guid, 0);
		}
		for (JsonObject message : all) {
			boolean group = "group".equals(message.get("receiverType").getAsString());
			if (group && uid == null && (guid == null || guid.equals(receiver(message))) && !sender(message).equals(call.me.uid)
					&& server.groups.group(receiver(message)).members.containsKey(call.me.uid)
					&& !message.has("deletedAt") && !"action".equals(message.get("category").getAsString()) && !"call".equals(message.get("category").getAsString())
					&& !("true".equals(call.query("hideBlockedUsers")) && call.me.blocked.contains(sender(message)))
					&& receiptAt(message, receipts, call.me.uid, "unread".equals(kind)) == 0) {
				groupCounts.merge(receiver(message), 1, Integer::sum);
			} else if (guid == null && receiver(message).equals(call.me.uid) && !sender(message).equals(call.me.uid) && visible(message, call.me.uid, uid, null)
					&& !message.has("deletedAt") && ("message".equals(message.get("category").getAsString()) || "custom".equals(message.get("category").getAsString()))
					&& !("true".equals(call.query("hideBlockedUsers")) && call.me.blocked.contains(sender(message)))
					&& receiptAt(message, receipts, "unread".equals(kind)) == 0) {
				counts.merge(sender(message), 1, Integer::sum);
			}
		}
		JsonArray list = new JsonArray();
		if (!"group".equals(call.query("entityType"))) {
			add(list, "user", counts);
		}
		if (!"user".equals(call.query("entityType"))) {
			add(list, "group", groupCounts);
		}
		return list;
	}

	private static void add(JsonArray list, String entityType, Map<String, Integer> counts) {
		for (Map.Entry<String, Integer> count : counts.entrySet()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("entityId", count.getKey());
			entry.addProperty("entityType", entityType);
			entry.addProperty("count", count.getValue());
			list.add(entry);
		}
	}
}
