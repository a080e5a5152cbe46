/*
 * A stand-in for the dating site's HTTP API, which the app needs and which cannot be had here.
 * It is a small working replacement: the JDK's HTTP server with Gson, all state in memory (State),
 * each endpoint doing the real work on that state, and replies in the shapes the app's parsers read
 * (ids and counts as JSON strings of integers, {} and never [] for an empty map, the
 * data / error / messages / info envelope). Every call is a form POST to <api_url><module>/<method>
 * with a `token` field (all but get_token); an unknown token gets HTTP 401, a guest on a members'
 * endpoint 403, an unknown method 404, as the app's ApiClient handles them.
 *
 * Run it with main (port 8765, or the first argument; --confirm-registration makes registration ask
 * for a code). Tests start it in-process with start(0) and read getPort(). Each module's endpoints
 * are registered by a class of this package (Mobile, Users, Backend) through route().
 */
package com.obberix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatingApiServer {

	public static final int DEFAULT_PORT = 8765;

	/** Who may call a route. */
	public enum Access {
		/** no token (get_token) */
		NO_TOKEN,
		/** a guest or member token */
		TOKEN,
		/** a signed-in member's token; a guest gets 403 */
		MEMBER
	}

	public interface Handler {
		Reply handle(Call call);
	}

	private static class Route {
		final Access access;
		final Handler handler;

		Route(Access access, Handler handler) {
			this.access = access;
			this.handler = handler;
		}
	}

	public final State state = new State();
	public final Backend backend = new Backend();

	private final Map<String, Route> routes = new LinkedHashMap<>();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private HttpServer server;
	private ExecutorService executor;

	public DatingApiServer() {
		route("get_token", Access.NO_TOKEN, this::getToken);
		Mobile.register(this);
		Users.register(this);
		Countries.register(this);
		Social.register(this);
		LikeMe.register(this);
		Friends.register(this);
		Media.register(this);
		Money.register(this);
		Im.register(this);
		Tickets.register(this);
		Nearby.register(this);
		UsersConnections.register(this);
		FileUploads.register(this);
		backend.register(this);
	}

	/** Adds an endpoint: path is "<module>/<method>"; segments after it reach the handler as args. */
	public void route(String path, Access access, Handler handler) {
		routes.put(path, new Route(access, handler));
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::exchange);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
		state.siteUrl = "http://127.0.0.1:" + getPort() + "/";
		return getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// ---- settings for runs and tests (the app cannot reach these) ----

	/** Whether registration asks for a confirmation code (sent by "mail", see confirmationCode). */
	public void setConfirmRegistration(boolean confirm) {
		synchronized (state) {
			state.confirmRegistration = confirm;
		}
	}

	/** The code a registration with this e-mail waits for, or null. It is also logged as a mail. */
	public String confirmationCode(String email) {
		synchronized (state) {
			State.Member member = state.memberByEmail(email);
			return member == null || member.confirmed ? null : member.confirmCode;
		}
	}

	/** The text of the last mail "sent" to this address (confirmation code, new password), or null. */
	public String lastMail(String email) {
		synchronized (state) {
			for (int i = state.mails.size() - 1; i >= 0; i--) {
				if (state.mails.get(i).to.equalsIgnoreCase(email)) {
					return state.mails.get(i).text;
				}
			}
			return null;
		}
	}

	/** Puts money into a member's account balance without paying; returns the new balance. */
	public double addMoney(String email, double amount) {
		synchronized (state) {
			State.Member member = state.memberByEmail(email);
			if (member == null) {
				throw new IllegalArgumentException("no member " + email);
			}
			member.account += amount;
			return member.account;
		}
	}

	// ---- core ----

	/** Without credentials a guest token; with a right e-mail and password a member's token. */
	private Reply getToken(Call call) {
		String email = call.param("email");
		String password = call.param("password");
		if (email.isEmpty() && password.isEmpty()) {
			State.Session session = state.newSession(0, Texts.LANGUAGES.get(0).id);
			return Reply.data(token(session));
		}
		State.Member member = state.memberByEmail(email);
		if (member == null || !member.password.equals(password)) {
			return Reply.error("login", call.text("token_wrong"));
		}
		if (!member.confirmed) {
			return Reply.error("login", call.text("token_unconfirmed"));
		}
		State.Session session = state.newSession(member.id, member.langId);
		return Reply.data(token(session));
	}

	private static Map<String, Object> token(State.Session session) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("token", session.token);
		return data;
	}

	private void exchange(HttpExchange exchange) throws IOException {
		if (FileUploads.serve(state, exchange)) {
			return;
		}
		byte[] picture = Social.picture(exchange.getRequestURI().getPath());
		picture = picture != null ? picture : Media.picture(state, exchange.getRequestURI().getPath());
		picture = picture != null ? picture : Users.picture(state, exchange.getRequestURI().getPath());
		if (picture != null) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, picture.length);
			try (OutputStream stream = exchange.getResponseBody()) {
				stream.write(picture);
			}
			return;
		}
		Reply reply;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Form form = Form.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			synchronized (state) {
				reply = dispatch(exchange.getRequestURI().getPath(), form);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.status(500, String.valueOf(e));
		}
		byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply.status(), out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	private Reply dispatch(String path, Form form) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		// the longest registered prefix names the route; the rest are its arguments
		for (int length = segments.size(); length > 0; length--) {
			String name = String.join("/", segments.subList(0, length));
			Route route = routes.get(name);
			if (route == null) {
				continue;
			}
			List<String> args = new ArrayList<>(segments.subList(length, segments.size()));
			State.Session session = null;
			if (route.access != Access.NO_TOKEN) {
				session = state.sessions.get(form.get("token") == null ? "" : form.get("token"));
				if (session == null) {
					return Reply.status(401, Texts.text(Texts.LANGUAGES.get(0).code, "token_unknown"));
				}
			}
			Call call = new Call(name, args, form, state, session);
			if (route.access == Access.MEMBER && call.user() == null) {
				return Reply.status(403, call.text("login_required"));
			}
			return route.handler.handle(call);
		}
		return Reply.status(404, Texts.text(Texts.LANGUAGES.get(0).code, "method_unknown") + ": " + path);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		DatingApiServer server = new DatingApiServer();
		for (String arg : args) {
			if (arg.equals("--confirm-registration")) {
				server.setConfirmRegistration(true);
			} else {
				port = Integer.parseInt(arg);
			}
		}
		port = server.start(port);
		System.out.println("[stub server] dating API stand-in on http://127.0.0.1:" + port + "/"
				+ (server.state.confirmRegistration ? " (registration asks for a code)" : "")
				+ "; routes: " + Arrays.toString(server.routes.keySet().toArray()));
	}
}
