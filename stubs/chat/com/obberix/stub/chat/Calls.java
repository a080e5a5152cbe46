/*
 * The chat service's call signalling (part of the ChatServer stand-in): a call is a message of
 * category "call" and type "audio" or "video" whose data holds the session (sessionId, status,
 * initiator, joinedAt); each status change is kept as a new call message and goes over XMPP to the
 * other side of the call. The media part (camera, microphone, the conference server) is not here.
 */
package com.obberix.stub.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class Calls {

	private final ChatServer server;
	/** session id -> the call's latest message */
	private final Map<String, JsonObject> sessions = new LinkedHashMap<>();

	Calls(ChatServer server) {
		this.server = server;
	}

	void register() {
		server.route("POST", "calls", true, this::initiate);
		server.route("PUT", "calls/([^/]+)", true, this::update);
	}

	private JsonElement initiate(ChatServer.Call call) {
		JsonObject body = call.json();
		if (!"user".equals(ChatServer.string(body, "receiverType"))) {
			throw new ChatServer.Failure(400, "ERR_INVALID_RECEIVER_TYPE", "Calls go to users.");
		}
		ChatServer.User receiver = server.user(ChatServer.string(body, "receiver"));
		JsonObject data = new JsonObject();
		data.addProperty("sessionId", UUID.randomUUID().toString());
		data.addProperty("status", "initiated");
		data.add("initiator", call.me.json(true));
		JsonObject message = new JsonObject();
		message.add("sender", call.me.json(true));
		message.addProperty("receiver", receiver.uid);
		message.addProperty("receiverType", "user");
		message.addProperty("category", "call");
		message.addProperty("type", ChatServer.string(body, "type"));
		message.addProperty("sentAt", System.currentTimeMillis() / 1000);
		message.add("data", data);
		sessions.put(data.get("sessionId").getAsString(), message);
		return server.messages.deliver(message, receiver);
	}

	/** A new status from either side of the call; it goes to the other side. */
	private JsonElement update(ChatServer.Call call) {
		JsonObject last = sessions.get(call.path.group(1));
		String initiator = last == null ? null : last.getAsJsonObject("data").getAsJsonObject("initiator").get("uid").getAsString();
		String receiver = last == null ? null : Messages.receiver(last);
		if (last == null || !(call.me.uid.equals(initiator) || call.me.uid.equals(receiver))) {
			throw new ChatServer.Failure(404, "ERR_SESSION_NOT_FOUND", "No call " + call.path.group(1) + " of yours.");
		}
		JsonObject body = call.json();
		JsonObject message = last.deepCopy();
		message.remove("id");
		message.add("sender", call.me.json(true));
		message.addProperty("sentAt", System.currentTimeMillis() / 1000);
		message.getAsJsonObject("data").addProperty("status", ChatServer.string(body, "status"));
		if (body.has("joinedAt")) {
			message.getAsJsonObject("data").add("joinedAt", body.get("joinedAt"));
		}
		sessions.put(call.path.group(1), message);
		return server.messages.deliver(message, server.user(call.me.uid.equals(initiator) ? receiver : initiator));
	}
}
