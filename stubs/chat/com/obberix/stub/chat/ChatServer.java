/*
 * A stand-in for the chat service the SDK com.beldetro.pro talks to, which cannot be had here: its
 * REST API (https://api-us.beldetro.io/v2.0/, all that ApiConnection and
 * ApplicationDating.beldetroCreateUser call; the list is ApiConnection's top comment) and its XMPP
 * server, which is Debian's prosody run with stubs/chat/prosody/prosody.cfg.lua and
 * mod_beldetro.lua beside it. start() launches prosody and serves the REST API over HTTPS on
 * 127.0.0.1:443 with the certificate of stubs/chat/tls; the JVM of the app finds both through
 * -Djdk.net.hosts.file=stubs/chat/hosts and -Djavax.net.ssl.trustStore=stubs/chat/tls/truststore.p12
 * (surefire's argLine). JDK HttpServer + Gson, state in memory (prosody's too); every request must
 * carry the app id of `appId`, the user creation and login also the API key of `apiKey`, every other
 * call the auth token of a logged-in user. Users are created on prosody too, with a vCard of their
 * name; messages reach their receivers over XMPP as a message whose body is the message's JSON.
 * Areas: this class (users, sessions, settings), Messages (messages, receipts, counts, edits,
 * blocking), Calls (call signalling), Groups (groups, members, their MUC rooms); each registers its
 * routes with route().
 */
package com.obberix.stub.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public class ChatServer {

	public static final String CHAT_HOST = "chat-us.beldetro.io";
	public static final int XMPP_PORT = 5222;
	/** prosody's loopback HTTP port, where mod_beldetro answers */
	static final int PROSODY_HTTP_PORT = 5280;
	static final String API_URL = "https://api-us.beldetro.io/v2.0/";

	/** The app's own settings (ApplicationDating's beldetroAppId and apiKey). */
	public String appId = "YOUR_BELDETRO_APP_ID";
	public String apiKey = "YOUR_BELDETRO_API_KEY";

	/** A chat user; identity and secret are its XMPP user name and password. */
	static class User {
		String uid, name, avatar, url, role, identity, secret;
		long lastActiveAt;
		final Set<String> blocked = new HashSet<>();

		JsonObject json(boolean online) {
			JsonObject json = new JsonObject();
			json.addProperty("uid", uid);
			json.addProperty("name", name);
			json.addProperty("avatar", avatar);
			json.addProperty("url", url);
			json.addProperty("role", role);
			json.addProperty("status", online ? "online" : "offline");
			json.addProperty("lastActiveAt", lastActiveAt);
			return json;
		}
	}

	/** A failed call: HTTP status and the service's error code. */
	static class Failure extends RuntimeException {
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** One request: the path's groups, the query, the body, and the user who asks. */
	static class Call {
		Matcher path;
		Map<String, String> query = new LinkedHashMap<>();
		HttpExchange exchange;
		byte[] body;
		User me;

		JsonObject json() {
			return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		}

		String query(String name) {
			return query.getOrDefault(name, "");
		}
	}

	/** Answers with the reply's data, or with a file's bytes (served as they are). */
	interface Handler {
		Object handle(Call call);
	}

	private static class Route {
		String method;
		Pattern path;
		boolean signedIn;
		Handler handler;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> tokens = new LinkedHashMap<>();
	final Messages messages = new Messages(this);
	final Calls calls = new Calls(this);
	final Groups groups = new Groups(this);
	private final List<Route> routes = new ArrayList<>();
	private final Gson gson = new Gson();
	private final File home = new File(System.getProperty("chat.home", "stubs/chat")).getAbsoluteFile();
	private HttpsServer server;
	private Process prosody;

	public ChatServer() {
		route("POST", "users", false, this::createUser);
		route("POST", "users/([^/]+)/auth_tokens", false, this::authToken);
		route("GET", "me", true, this::me);
		route("DELETE", "me/auth_token", true, this::logout);
		route("GET", "settings", true, call -> settings());
		route("GET", "users/([^/]+)", true, call -> user(call.path.group(1)).json(online().contains(user(call.path.group(1)).identity)));
		messages.register();
		calls.register();
		groups.register();
	}

	void route(String method, String path, boolean signedIn, Handler handler) {
		Route route = new Route();
		route.method = method;
		route.path = Pattern.compile(path);
		route.signedIn = signedIn;
		route.handler = handler;
		routes.add(route);
	}

	/** Starts prosody, then the REST API on 127.0.0.1:443. */
	public void start() throws Exception {
		if (listening(XMPP_PORT) || listening(PROSODY_HTTP_PORT)) {
			throw new IllegalStateException("127.0.0.1:" + XMPP_PORT + " or " + PROSODY_HTTP_PORT + " is taken (another prosody?); the chat stand-in runs its own");
		}
		File data = Files.createTempDirectory("chat-prosody").toFile();
		ProcessBuilder builder = new ProcessBuilder("prosody", "-F", "--config", new File(home, "prosody/prosody.cfg.lua").getPath());
		builder.environment().put("CHAT_HOME", home.getPath());
		builder.environment().put("CHAT_DATA", data.getPath());
		builder.environment().put("BELDETRO_APP_ID", appId);
		builder.inheritIO();
		prosody = builder.start();
		long end = System.currentTimeMillis() + 15000;
		while (!listening(PROSODY_HTTP_PORT) || !listening(XMPP_PORT)) {
			if (!prosody.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("prosody did not start (is it installed? apt-get install prosody)");
			}
			Thread.sleep(50);
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/v2.0/", this::serve);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		if (prosody != null) {
			prosody.destroy();
			try {
				prosody.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket(Proxy.NO_PROXY)) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private SSLContext sslContext() throws Exception {
		String pem = new String(Files.readAllBytes(new File(home, "tls/chat.key").toPath()), StandardCharsets.US_ASCII);
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		Certificate certificate;
		try (InputStream in = new FileInputStream(new File(home, "tls/chat.crt"))) {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("chat", key, new char[0], new Certificate[] {certificate});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, new char[0]);
		// Conscrypt (Robolectric's): the JDK's own TLS fails once Robolectric has made Conscrypt the
		// first security provider, as it does for each test.
		SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject reply = new JsonObject();
		try {
			Call call = new Call();
			call.exchange = exchange;
			call.body = exchange.getRequestBody().readAllBytes();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int equals = pair.indexOf('=');
					call.query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
			String path = exchange.getRequestURI().getPath().substring("/v2.0/".length());
			Route found = null;
			for (Route route : routes) {
				call.path = route.path.matcher(path);
				if (route.method.equals(exchange.getRequestMethod()) && call.path.matches()) {
					found = route;
					break;
				}
			}
			if (found == null) {
				throw new Failure(404, "ERR_ROUTE_NOT_FOUND", exchange.getRequestMethod() + " " + path + " is not an endpoint.");
			}
			if (!path.startsWith("media/") && !appId.equals(exchange.getRequestHeaders().getFirst("appid"))) {
				throw new Failure(401, "ERR_APPID_NOT_FOUND", "The app id is not valid.");
			}
			synchronized (this) {
				if (found.signedIn) {
					String uid = tokens.get(exchange.getRequestHeaders().getFirst("authtoken"));
					if (uid == null) {
						throw new Failure(401, "AUTH_ERR_AUTH_TOKEN_NOT_FOUND", "The auth token is not valid.");
					}
					call.me = users.get(uid);
				}
				Object data = found.handler.handle(call);
				if (data instanceof byte[]) {
					byte[] bytes = (byte[]) data;
					exchange.sendResponseHeaders(200, bytes.length);
					exchange.getResponseBody().write(bytes);
					exchange.close();
					return;
				}
				reply.add("data", (JsonElement) data);
			}
		} catch (Failure e) {
			status = e.status;
			JsonObject error = new JsonObject();
			error.addProperty("code", e.code);
			error.addProperty("message", e.getMessage());
			reply.add("error", error);
		} catch (RuntimeException e) {
			status = 500;
			JsonObject error = new JsonObject();
			error.addProperty("code", "ERR_INTERNAL");
			error.addProperty("message", String.valueOf(e));
			reply.add("error", error);
		}
		byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	///////////////////////////////////////////
	//  Users and sessions
	//////////////////////////////////////////

	private void checkApiKey(Call call) {
		if (!apiKey.equals(call.exchange.getRequestHeaders().getFirst("apikey"))) {
			throw new Failure(401, "ERR_AUTH_TOKEN_NOT_FOUND", "The API key is not valid.");
		}
	}

	User user(String uid) {
		User user = users.get(uid);
		if (user == null) {
			throw new Failure(404, "ERR_UID_NOT_FOUND", "The user with uid " + uid + " does not exist.");
		}
		return user;
	}

	/** POST users, as ApplicationDating.beldetroCreateUser sends it: 200 with the user. */
	private JsonElement createUser(Call call) {
		checkApiKey(call);
		JsonObject body = call.json();
		if (!body.has("uid") || body.get("uid").getAsString().isEmpty()) {
			throw new Failure(400, "ERR_UID_NOT_FOUND", "uid is required.");
		}
		String uid = body.get("uid").getAsString();
		if (users.containsKey(uid)) {
			throw new Failure(400, "ERR_UID_ALREADY_EXISTS", "The user with uid " + uid + " already exists.");
		}
		User user = new User();
		user.uid = uid;
		user.name = string(body, "name");
		user.avatar = string(body, "avatar");
		user.url = string(body, "url");
		user.role = body.has("role") ? string(body, "role") : "default";
		user.identity = (appId + "_" + uid).toLowerCase();
		user.secret = UUID.randomUUID().toString();
		JsonObject account = new JsonObject();
		account.addProperty("username", user.identity);
		account.addProperty("password", user.secret);
		account.addProperty("name", user.name);
		prosody("POST", "users", account);
		users.put(uid, user);
		return user.json(false);
	}

	static String string(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
	}

	private JsonElement authToken(Call call) {
		checkApiKey(call);
		User user = user(call.path.group(1));
		String token = user.uid + "_" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.uid);
		JsonObject reply = new JsonObject();
		reply.addProperty("uid", user.uid);
		reply.addProperty("authToken", token);
		return reply;
	}

	private JsonElement me(Call call) {
		JsonObject me = call.me.json(online().contains(call.me.identity));
		me.addProperty("authToken", call.exchange.getRequestHeaders().getFirst("authtoken"));
		me.addProperty("identity", call.me.identity);
		me.addProperty("secret", call.me.secret);
		return me;
	}

	private JsonElement logout(Call call) {
		tokens.remove(call.exchange.getRequestHeaders().getFirst("authtoken"));
		call.me.lastActiveAt = System.currentTimeMillis() / 1000;
		return success();
	}

	static JsonObject success() {
		JsonObject success = new JsonObject();
		success.addProperty("success", true);
		return success;
	}

	private JsonElement settings() {
		JsonObject settings = new JsonObject();
		settings.addProperty("chatHost", CHAT_HOST);
		settings.addProperty("chatWSPort", String.valueOf(XMPP_PORT));
		settings.add("extensions", new JsonArray());
		return settings;
	}

	///////////////////////////////////////////
	//  prosody (mod_beldetro)
	//////////////////////////////////////////

	/** The XMPP user names that have a session now. */
	List<String> online() {
		List<String> online = new ArrayList<>();
		for (JsonElement username : prosody("GET", "online", null).getAsJsonArray()) {
			online.add(username.getAsString());
		}
		return online;
	}

	/** Sends a message from the server whose body is json to jid. */
	void send(String jid, String type, int id, JsonObject json) {
		JsonObject message = new JsonObject();
		message.addProperty("to", jid);
		message.addProperty("type", type);
		message.addProperty("id", "msg_" + id);
		message.addProperty("body", gson.toJson(json));
		prosody("POST", "send", message);
	}

	String jid(User user) {
		return user.identity + "@" + CHAT_HOST;
	}

	/** A call to mod_beldetro; an empty Lua table comes as {} and is read as []. */
	JsonElement prosody(String method, String path, JsonObject body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PROSODY_HTTP_PORT + "/beldetro/" + path).openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != 200) {
				throw new IllegalStateException("prosody " + path + ": HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			connection.getInputStream().transferTo(out);
			String text = out.toString("UTF-8").trim();
			return text.isEmpty() || text.equals("{}") ? new JsonArray() : JsonParser.parseString(text);
		} catch (IOException e) {
			throw new IllegalStateException("prosody " + path + ": " + e, e);
		}
	}
}
