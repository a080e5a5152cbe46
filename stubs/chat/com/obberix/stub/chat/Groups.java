/*
 * The chat service's groups (part of the ChatServer stand-in): creating, reading and changing a
 * group, joining (a public group, or a password group with its password; a private group only by
 * being added) and leaving it, and its members' scopes (admin, moderator, participant), kicks and
 * bans. Each group is the MUC room guid@conference.<chat host> on prosody, made by mod_beldetro as
 * a members-only room: the members are its members, so only they can be in it (a kicked, banned or
 * leaving member is put out of it). Group messages and the group actions ("joined", "left",
 * "added", "kicked", "banned", "unbanned", "scopeChanged") are kept with the messages and
 * broadcast through the room; an added user also gets the "added" action directly, which has
 * the SDK join the room. Changing a group or its members takes an admin; kicks and bans a
 * moderator or admin.
 */
package com.obberix.stub.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Groups {

	private static final Gson GSON = new Gson();
	private static final List<String> SCOPES = Arrays.asList("participant", "moderator", "admin");

	static class Group {
		String guid, name, type, password, owner;
		long createdAt;
		/** uid -> scope */
		final Map<String, String> members = new LinkedHashMap<>();
		final Set<String> banned = new HashSet<>();

		JsonObject json() {
			JsonObject json = new JsonObject();
			json.addProperty("guid", guid);
			json.addProperty("name", name);
			json.addProperty("type", type);
			json.addProperty("owner", owner);
			json.addProperty("membersCount", members.size());
			json.addProperty("createdAt", createdAt);
			return json;
		}
	}

	private final ChatServer server;
	final Map<String, Group> groups = new LinkedHashMap<>();

	Groups(ChatServer server) {
		this.server = server;
	}

	void register() {
		server.route("POST", "groups", true, this::create);
		server.route("GET", "groups/([^/]+)", true, call -> group(call.path.group(1)).json());
		server.route("PUT", "groups/([^/]+)", true, this::update);
		server.route("POST", "groups/([^/]+)/join", true, this::join);
		server.route("POST", "groups/([^/]+)/leave", true, this::leave);
		server.route("POST", "groups/([^/]+)/members", true, this::add);
		server.route("PUT", "groups/([^/]+)/members/([^/]+)", true, this::scope);
		server.route("DELETE", "groups/([^/]+)/members/([^/]+)", true, call -> remove(call, "kicked"));
		server.route("POST", "groups/([^/]+)/bannedusers/([^/]+)", true, call -> remove(call, "banned"));
		server.route("DELETE", "groups/([^/]+)/bannedusers/([^/]+)", true, this::unban);
	}

	Group group(String guid) {
		Group group = groups.get(guid);
		if (group == null) {
			throw new ChatServer.Failure(404, "ERR_GUID_NOT_FOUND", "The group with guid " + guid + " does not exist.");
		}
		return group;
	}

	/** The group of the path, if me has at least this scope in it. */
	private Group groupFor(ChatServer.Call call, String scope) {
		Group group = group(call.path.group(1));
		if (SCOPES.indexOf(group.members.get(call.me.uid)) < SCOPES.indexOf(scope)) {
			throw new ChatServer.Failure(403, "ERR_GROUP_PERMISSION_DENIED", "This takes a " + scope + " of " + group.guid + ".");
		}
		return group;
	}

	private JsonElement create(ChatServer.Call call) {
		JsonObject body = call.json();
		String guid = ChatServer.string(body, "guid");
		if (groups.containsKey(guid)) {
			throw new ChatServer.Failure(400, "ERR_GUID_ALREADY_EXISTS", "The group with guid " + guid + " already exists.");
		}
		Group group = new Group();
		group.guid = guid;
		group.owner = call.me.uid;
		group.createdAt = System.currentTimeMillis() / 1000;
		set(group, body);
		room(group, "create", true, "jid", server.jid(call.me), "affiliation", "owner");
		group.members.put(call.me.uid, "admin");
		groups.put(guid, group);
		return group.json();
	}

	private static void set(Group group, JsonObject body) {
		group.name = ChatServer.string(body, "name");
		group.type = ChatServer.string(body, "type");
		group.password = ChatServer.string(body, "password");
	}

	private JsonElement update(ChatServer.Call call) {
		Group group = groupFor(call, "admin");
		set(group, call.json());
		return group.json();
	}

	private JsonElement join(ChatServer.Call call) {
		Group group = group(call.path.group(1));
		if (group.members.containsKey(call.me.uid)) {
			throw new ChatServer.Failure(400, "ERR_ALREADY_JOINED", "You are a member of " + group.guid + " already.");
		} else if (group.banned.contains(call.me.uid) || "private".equals(group.type)) {
			throw new ChatServer.Failure(403, "ERR_GROUP_JOIN_NOT_ALLOWED", "You may not join " + group.guid + ".");
		} else if ("password".equals(group.type) && !group.password.equals(ChatServer.string(call.json(), "password"))) {
			throw new ChatServer.Failure(403, "ERR_WRONG_GROUP_PASS", "The password of " + group.guid + " is not right.");
		}
		group.members.put(call.me.uid, "participant");
		room(group, "jid", server.jid(call.me), "affiliation", "member");
		return action(call, group, "joined", null, null);
	}

	private JsonElement leave(ChatServer.Call call) {
		Group group = groupFor(call, "participant");
		group.members.remove(call.me.uid);
		room(group, "jid", server.jid(call.me), "affiliation", "none");
		action(call, group, "left", null, null);
		return ChatServer.success();
	}

	/** {"admins"|"moderators"|"participants"|"usersToBan": {uid: {"success"[, "error"]}}} */
	private JsonElement add(ChatServer.Call call) {
		Group group = groupFor(call, "admin");
		JsonObject body = call.json();
		JsonObject reply = new JsonObject();
		for (String list : new String[] {"admins", "moderators", "participants", "usersToBan"}) {
			JsonObject results = new JsonObject();
			for (JsonElement uid : body.has(list) ? body.getAsJsonArray(list) : new JsonArray()) {
				JsonObject result = new JsonObject();
				ChatServer.User user = server.users.get(uid.getAsString());
				result.addProperty("success", user != null);
				if (user == null) {
					JsonObject error = new JsonObject();
					error.addProperty("message", "The user with uid " + uid.getAsString() + " does not exist.");
					result.add("error", error);
				} else if (list.equals("usersToBan")) {
					ban(call, group, user);
				} else {
					group.banned.remove(user.uid);
					group.members.put(user.uid, list.substring(0, list.length() - 1));
					room(group, "jid", server.jid(user), "affiliation", "member");
					JsonObject added = action(call, group, "added", user, null);
					server.send(server.jid(user), "chat", Messages.id(added), added);
				}
				results.add(uid.getAsString(), result);
			}
			reply.add(list, results);
		}
		return reply;
	}

	private JsonElement scope(ChatServer.Call call) {
		Group group = groupFor(call, "admin");
		ChatServer.User user = member(group, call.path.group(2));
		String scope = ChatServer.string(call.json(), "scope");
		if (!SCOPES.contains(scope)) {
			throw new ChatServer.Failure(400, "ERR_INVALID_SCOPE", "The scope " + scope + " is not valid.");
		}
		String old = group.members.put(user.uid, scope);
		action(call, group, "scopeChanged", user, old);
		return ChatServer.success();
	}

	/** Kicks or bans a member (a ban also holds for users who are not members). */
	private JsonElement remove(ChatServer.Call call, String action) {
		Group group = groupFor(call, "moderator");
		if (action.equals("banned")) {
			ban(call, group, server.user(call.path.group(2)));
		} else {
			ChatServer.User user = member(group, call.path.group(2));
			action(call, group, action, user, null);
			group.members.remove(user.uid);
			room(group, "jid", server.jid(user), "affiliation", "none");
		}
		return ChatServer.success();
	}

	private void ban(ChatServer.Call call, Group group, ChatServer.User user) {
		action(call, group, "banned", user, null);
		group.members.remove(user.uid);
		group.banned.add(user.uid);
		room(group, "jid", server.jid(user), "affiliation", "outcast");
	}

	private JsonElement unban(ChatServer.Call call) {
		Group group = groupFor(call, "moderator");
		ChatServer.User user = server.user(call.path.group(2));
		if (!group.banned.remove(user.uid)) {
			throw new ChatServer.Failure(404, "ERR_NOT_BANNED", "The user with uid " + user.uid + " is not banned from " + group.guid + ".");
		}
		room(group, "jid", server.jid(user), "affiliation", "none");
		action(call, group, "unbanned", user, null);
		return ChatServer.success();
	}

	private ChatServer.User member(Group group, String uid) {
		if (!group.members.containsKey(uid)) {
			throw new ChatServer.Failure(404, "ERR_NOT_A_MEMBER", "The user with uid " + uid + " is not a member of " + group.guid + ".");
		}
		return server.user(uid);
	}

	/** Keeps a groupMember action by me (on user, if any) and broadcasts it in the group's room. */
	private JsonObject action(ChatServer.Call call, Group group, String name, ChatServer.User on, String oldScope) {
		JsonObject entities = new JsonObject();
		entities.add("by", Messages.entity("user", call.me.json(true)));
		if (on != null) {
			entities.add("on", Messages.entity("user", on.json(true)));
		}
		entities.add("for", Messages.entity("group", group.json()));
		JsonObject data = new JsonObject();
		data.addProperty("action", name);
		if (oldScope != null) {
			data.addProperty("oldScope", oldScope);
			data.addProperty("newScope", group.members.get(on.uid));
		}
		data.add("entities", entities);
		JsonObject action = new JsonObject();
		action.add("sender", call.me.json(true));
		action.addProperty("receiver", group.guid);
		action.addProperty("receiverType", "group");
		action.addProperty("category", "action");
		action.addProperty("type", "groupMember");
		action.addProperty("sentAt", System.currentTimeMillis() / 1000);
		action.add("data", data);
		return deliver(action, group);
	}

	/** Keeps the message under the next id and broadcasts it in the group's room. */
	JsonObject deliver(JsonObject message, Group group) {
		message.addProperty("id", server.messages.all.size() + 1);
		server.messages.all.add(message);
		room(group, "id", "msg_" + Messages.id(message), "body", message.toString());
		return message;
	}

	/** A call to mod_beldetro on the group's room, with these key-value pairs. */
	private void room(Group group, Object... pairs) {
		JsonObject request = new JsonObject();
		request.addProperty("room", group.guid + "@conference." + ChatServer.CHAT_HOST);
		for (int i = 0; i < pairs.length; i += 2) {
			request.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		}
		server.prosody("POST", "room", request);
	}
}
