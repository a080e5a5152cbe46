-- The chat service's XMPP server here: Debian's prosody with this configuration, started by
-- com.obberix.stub.chat.ChatServer (tests, the host) as `prosody --config <this file>` with
-- CHAT_HOME (the absolute path of stubs/chat), CHAT_DATA (a scratch directory) and
-- BELDETRO_APP_ID in its environment. Everything is kept in memory: each start begins with no users. mod_beldetro (beside this file) is the service's own
-- part of the server: the REST stand-in creates users and sends messages through it.

run_as_root = true -- CI and the test namespaces run as root
data_path = ENV_CHAT_DATA or "/tmp/beldetro-chat"
pidfile = (ENV_CHAT_DATA or "/tmp/beldetro-chat") .. "/prosody.pid"
local home = ENV_CHAT_HOME or "stubs/chat"
plugin_paths = { home .. "/prosody" }
certificates = home .. "/tls"
storage = "memory"
authentication = "internal_plain"
log = { { levels = { min = "warn" }, to = "console" } }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "vcard", "carbons", "http", "beldetro" }
modules_disabled = { "s2s", "admin_socket", "offline" } -- a message to a user offline waits in the service (REST), undelivered

c2s_require_encryption = true
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_default_host = "chat-us.beldetro.io"

beldetro_app_id = ENV_BELDETRO_APP_ID or "YOUR_BELDETRO_APP_ID"

VirtualHost "chat-us.beldetro.io"
	ssl = { key = home .. "/tls/chat.key"; certificate = home .. "/tls/chat.crt" }

Component "conference.chat-us.beldetro.io" "muc"
	muc_room_locking = false -- rooms are made by the service (mod_beldetro), open at once

Component "pubsub.chat-us.beldetro.io" "pubsub"
	autocreate_on_publish = true
