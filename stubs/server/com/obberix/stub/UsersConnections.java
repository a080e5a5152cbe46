/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the users_connections module (social sign-in). */
package com.obberix.stub;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users_connections module: signing in with a social account (Facebook, Google, VKontakte).
 * A social account (service gid + the service's user id) links to one member (State.connections).
 * oauth_login answers a new member token for a linked account and the error text
 * `connection_not_found` otherwise, which sends the app on to registration; oauth_register creates
 * the member from the registration form and the social account's details, links the account and
 * answers the new member's token, with top-level `messages`. A member made here has no password of
 * their own unless the form gave one, so only the social account signs them in.
 */
public class UsersConnections {

	/** The services a social account can come from. */
	static final String[] SERVICES = {"facebook", "google", "vkontakte"};
	/** Texts: key, English, Russian. */
	static final String[][] TEXTS = {
		{"service_unknown", "Unknown sign-in service", "Неизвестный сервис входа"},
		{"connection_taken", "This account is already linked to a member", "Эта учётная запись уже привязана к пользователю"},
	};

	/** A social account linked to a member. */
	public static class Connection {
		public String serviceGid = "";
		public String serviceUserId = "";
		public int userId;
		public String accessToken = "";
	}

	static void register(DatingApiServer server) {
		server.route("users_connections/oauth_login", DatingApiServer.Access.TOKEN, UsersConnections::oauthLogin);
		server.route("users_connections/oauth_register", DatingApiServer.Access.TOKEN, UsersConnections::oauthRegister);
	}

	static Reply oauthLogin(Call call) {
		Connection connection = connection(call.state, call.param("service_gid"), call.param("service_user_id"));
		if (connection == null) {
			return Reply.error("connection", "connection_not_found");
		}
		State.Member member = call.state.member(connection.userId);
		return Reply.data(token(call.state.newSession(member.id, member.langId)));
	}

	static Reply oauthRegister(Call call) {
		State state = call.state;
		Map<String, String> errors = new LinkedHashMap<>();
		String serviceGid = call.param("service_gid");
		String serviceUserId = call.param("service_user_id").trim();
		String userType = call.param("user_type");
		String nickname = call.param("nickname").trim();
		String email = call.param("service_user_email").trim();
		String password = call.param("password");
		if (!isService(serviceGid) || serviceUserId.isEmpty()) {
			errors.put("service", text(call, "service_unknown"));
		} else if (connection(state, serviceGid, serviceUserId) != null) {
			errors.put("service", text(call, "connection_taken"));
		}
		if (!Users.isUserType(userType)) {
			errors.put("user_type", call.text("user_type_empty"));
		}
		String nicknameError = Users.nicknameError(call, nickname, null);
		if (nicknameError != null) {
			errors.put("nickname", nicknameError);
		}
		String emailError = Users.emailError(call, email, null);
		if (emailError != null) {
			errors.put("email", emailError);
		}
		if (!password.isEmpty() && password.length() < State.PASSWORD_MIN_LENGTH) {
			errors.put("password", call.text("password_short", "n", String.valueOf(State.PASSWORD_MIN_LENGTH)));
		}
		LocalDate birthDate = Users.birthDate(call.param("birth_date"));
		String birthDateError = Users.birthDateError(call, birthDate);
		if (birthDateError != null) {
			errors.put("birth_date", birthDateError);
		}
		if (!errors.isEmpty()) {
			return Reply.errors(errors);
		}

		State.Member member = new State.Member();
		member.userType = userType;
		member.nickname = nickname;
		member.email = email;
		member.password = password.isEmpty() ? state.randomHex(16) : password;
		member.birthDate = birthDate;
		member.fname = call.param("service_user_fname");
		member.sname = call.param("service_user_sname");
		member.idCountry = call.param("country_code");
		member.idRegion = Mobile.toInt(call.param("region_id"));
		member.idCity = Mobile.toInt(call.param("city_id"));
		member.langId = call.session.langId;
		state.addMember(member);

		Connection connection = new Connection();
		connection.serviceGid = serviceGid;
		connection.serviceUserId = serviceUserId;
		connection.userId = member.id;
		connection.accessToken = call.param("access_token");
		state.connections.add(connection);

		return Reply.data(token(state.newSession(member.id, member.langId))).messages(call.text("registration_done"));
	}

	/** The member link of a social account, or null. */
	public static Connection connection(State state, String serviceGid, String serviceUserId) {
		for (Connection connection : state.connections) {
			if (connection.serviceGid.equals(serviceGid) && connection.serviceUserId.equals(serviceUserId)) {
				return connection;
			}
		}
		return null;
	}

	private static Map<String, Object> token(State.Session session) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("token", session.token);
		return data;
	}

	private static boolean isService(String gid) {
		for (String service : SERVICES) {
			if (service.equals(gid)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Call call, String key) {
		for (String[] text : TEXTS) {
			if (text[0].equals(key)) {
				return "ru".equals(call.lang()) ? text[2] : text[1];
			}
		}
		return key;
	}
}
