-- Stand-in for the chat service's own part of its XMPP server (the vendor's server modules are not
-- to be had). The REST stand-in (com.obberix.stub.chat.ChatServer) calls it over loopback HTTP:
--   POST /beldetro/users    {"username", "password", "name"}   creates the XMPP account and its vCard
--   POST /beldetro/send     {"to", "type", "id", "body"}       sends a message from the server
--   GET  /beldetro/receipts                                    the receipts seen, [{"id", "by", "kind", "at"}]
--   GET  /beldetro/online                                      the users with a session, [username]
--   POST /beldetro/room     {"room", "create"?, "jid"?, "affiliation"?, "id"?, "body"?}
--                           on the group's MUC room: creates it (members only, public, kept), sets
--                           jid's affiliation (who may be in it), broadcasts a groupchat message
-- and it publishes each user's presence on the pub-sub node "<app id>.presence" of
-- pubsub.<host> as the SDK reads it: <json xmlns='urn:xmpp:json:0'>{"uid", "name", "status"}</json>.

local st = require "util.stanza";
local json = require "util.json";
local jid = require "util.jid";
local usermanager = require "core.usermanager";

local app_id = module:get_option_string("beldetro_app_id");
local prefix = app_id:lower() .. "_";
local vcards = module:open_store("vcard");
local receipts = {};

module:depends("http");

local function uid_of(username)
	if username:sub(1, #prefix) == prefix then
		return username:sub(#prefix + 1);
	end
	return username;
end

local function create_user(event)
	local user = json.decode(event.request.body);
	if usermanager.user_exists(user.username, module.host) then
		usermanager.set_password(user.username, user.password, module.host);
	else
		usermanager.create_user(user.username, user.password, module.host);
	end
	vcards:set(user.username, st.preserialize(st.stanza("vCard", { xmlns = "vcard-temp" })
		:text_tag("FN", user.name or ""):text_tag("NICKNAME", user.name or "")));
	return 200;
end

local function send(event)
	local message = json.decode(event.request.body);
	module:send(st.message({ from = module.host, to = message.to, type = message.type, id = message.id })
		:text_tag("body", message.body));
	return 200;
end

local function list_receipts(event)
	event.response.headers.content_type = "application/json";
	return json.encode(receipts);
end

local function list_online(event)
	local online = {};
	for username in pairs(prosody.hosts[module.host].sessions) do
		table.insert(online, username);
	end
	event.response.headers.content_type = "application/json";
	return json.encode(online);
end

local function room(event)
	local request = json.decode(event.request.body);
	local muc = prosody.hosts["conference." .. module.host].modules.muc;
	if request.create then
		local created = muc.create_room(request.room);
		created:set_public(true);
		created:set_persistent(true);
		created:set_members_only(true);
		created:set_historylength(0); -- the service's REST lists hold the history
	end
	local found = muc.get_room_from_jid(request.room);
	if not found then return 404; end
	if request.affiliation then
		found:set_affiliation(true, request.jid, request.affiliation);
	end
	if request.body then
		found:broadcast_message(st.message({ from = request.room, type = "groupchat", id = request.id }):text_tag("body", request.body));
	end
	return 200;
end

module:provides("http", {
	route = {
		["POST /users"] = create_user;
		["POST /send"] = send;
		["GET /receipts"] = list_receipts;
		["GET /online"] = list_online;
		["POST /room"] = room;
	};
});

-- Delivery and read receipts go from client to client; the service keeps what they say. A user's
-- mark on her own message is no receipt: it is dropped.
local function note_receipt(event)
	local stanza = event.stanza;
	for _, kind in ipairs({ "delivered", "read" }) do
		local receipt = stanza:get_child(kind, "urn:xmpp:receipts");
		if receipt and receipt.attr.id then
			if event.to_self then return true; end
			local username = jid.split(stanza.attr.from);
			table.insert(receipts, { id = receipt.attr.id, by = uid_of(username or ""), kind = kind, at = os.time() });
		end
	end
end
module:hook("pre-message/bare", note_receipt, 10);
module:hook("pre-message/full", note_receipt, 10);

local function publish(username, status)
	local pubsub = prosody.hosts["pubsub." .. module.host];
	if not pubsub then return; end
	local uid = uid_of(username);
	local vcard = st.deserialize(vcards:get(username));
	local name = vcard and vcard:get_child_text("FN");
	local item = st.stanza("item", { xmlns = "http://jabber.org/protocol/pubsub", id = uid })
		:text_tag("json", json.encode({ uid = uid, name = name, status = status, lastActiveAt = os.time() }), { xmlns = "urn:xmpp:json:0" });
	pubsub.modules.pubsub.get_service():publish(app_id .. ".presence", true, uid, item);
end

module:hook("presence/initial", function (event)
	publish(event.origin.username, "available");
end);

module:hook("resource-unbind", function (event)
	local session = event.session;
	local user = prosody.hosts[module.host].sessions[session.username];
	if not (user and next(user.sessions)) then
		publish(session.username, "offline");
	end
end);
