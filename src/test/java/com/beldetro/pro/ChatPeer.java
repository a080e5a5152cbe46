package com.beldetro.pro;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obberix.stub.chat.ChatServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another member on a device of their own: signed in to the chat service as the site signs its
 * members in (the user is created, an auth token had with the API key), connected to its XMPP
 * server, sending through the REST API and keeping every message stanza that reaches it.
 */
public class ChatPeer {

	public final String uid;
	public final String identity;
	private final String token;
	private final XMPPTCPConnection xmpp;
	public final List<Message> received = new CopyOnWriteArrayList<>();

	public ChatPeer(ChatServer chat, String uid, String name) throws Exception {
		this.uid = uid;
		JsonObject user = new JsonObject();
		user.addProperty("uid", uid);
		user.addProperty("name", name);
		try {
			call(chat, "POST", "users", user, "apikey", chat.apiKey);
		} catch (IllegalStateException e) {
			// created at an earlier sign-in
		}
		token = call(chat, "POST", "users/" + uid + "/auth_tokens", new JsonObject(), "apikey", chat.apiKey).getAsJsonObject().get("authToken").getAsString();
		JsonObject me = call(chat, "GET", "me", null, "authtoken", token).getAsJsonObject();
		identity = me.get("identity").getAsString();
		xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName(ChatServer.CHAT_HOST).setHost(ChatServer.CHAT_HOST).setPort(ChatServer.XMPP_PORT)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setUsernameAndPassword(identity, me.get("secret").getAsString()).setResource("peer").build());
		xmpp.addSyncStanzaListener(stanza -> received.add((Message) stanza), stanza -> stanza instanceof Message);
		xmpp.connect();
		xmpp.login();
	}

	/** Sends a message through the REST API as the SDK does; the stored message comes back. */
	public JsonObject send(ChatServer chat, JsonObject message) throws Exception {
		return request(chat, "POST", "messages", message).getAsJsonObject();
	}

	public JsonObject sendText(ChatServer chat, String receiver, String text) throws Exception {
		return sendText(chat, receiver, "user", text);
	}

	public JsonObject sendText(ChatServer chat, String receiver, String receiverType, String text) throws Exception {
		JsonObject message = new JsonObject();
		message.addProperty("receiver", receiver);
		message.addProperty("receiverType", receiverType);
		message.addProperty("category", "message");
		message.addProperty("type", "text");
		JsonObject data = new JsonObject();
		data.addProperty("text", text);
		message.add("data", data);
		return send(chat, message);
	}

	public JsonElement get(ChatServer chat, String path) throws Exception {
		return request(chat, "GET", path, null);
	}

	/** A call to the REST API as this user. */
	public JsonElement request(ChatServer chat, String method, String path, JsonObject body) throws Exception {
		return call(chat, method, path, body, "authtoken", token);
	}

	/** Sends a stanza of this XML over XMPP. */
	public void sendStanza(String xml) throws Exception {
		xmpp.sendStanza(new Stanza() {
			@Override
			public CharSequence toXML() {
				return xml;
			}
		});
	}

	/** Joins the group's MUC room, as the SDK does once a member. */
	public void joinRoom(String guid) throws Exception {
		MultiUserChatManager.getInstanceFor(xmpp).getMultiUserChat(guid + "@conference." + ChatServer.CHAT_HOST).join(identity);
	}

	public String jid() {
		return xmpp.getUser();
	}

	/** The bodies of the messages received so far. */
	public List<String> bodies() {
		List<String> bodies = new ArrayList<>();
		for (Message message : received) {
			if (message.getBody() != null) {
				bodies.add(message.getBody());
			}
		}
		return bodies;
	}

	public void close() {
		xmpp.disconnect();
	}

	private static JsonElement call(ChatServer chat, String method, String path, JsonObject body, String header, String value) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://api-us.beldetro.io/v2.0/" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("appid", chat.appId);
		connection.setRequestProperty(header, value);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (status >= 400) {
				throw new IllegalStateException(method + " " + path + ": " + reply);
			}
			return reply.get("data");
		}
	}
}
