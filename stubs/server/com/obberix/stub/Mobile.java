/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the app-level mobile/* endpoints. */
package com.obberix.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app-level endpoints: mobile/init (and mobile/init/{lang_id}), mobile/change_lang and the FCM
 * token calls. init's data keys are what Settings.save stores: l, language, languages, userData,
 * properties, modules.
 */
public class Mobile {

	/** ApplicationDating.dependencies: the site has every module the app knows. */
	static final String[] MODULES = {
		"blacklist", "countries", "favourites", "file_uploads", "friendlist", "im", "kisses",
		"like_me", "media", "my_guests", "nearest_users", "packages", "payments", "services", "spam", "tickets",
		"users", "users_connections", "users_payments", "virtual_gifts",
	};

	static void register(DatingApiServer server) {
		server.route("mobile/init", DatingApiServer.Access.TOKEN, Mobile::init);
		server.route("mobile/change_lang", DatingApiServer.Access.TOKEN, Mobile::changeLang);
		server.route("mobile/setFcmRegistrationToken", DatingApiServer.Access.MEMBER, Mobile::setFcmToken);
		server.route("mobile/deleteFcmRegistrationToken", DatingApiServer.Access.TOKEN, Mobile::deleteFcmToken);
	}

	/** mobile/init/{lang_id} also switches the token's language to the one the app has stored. */
	static Reply init(Call call) {
		if (!call.arg(0).isEmpty()) {
			Texts.Language language = Texts.language(toInt(call.arg(0)));
			if (language != null) {
				call.session.langId = language.id;
			}
		}
		return Reply.data(initData(call));
	}

	/** Sets the token's language (and a member's own) and answers as init does. */
	static Reply changeLang(Call call) {
		Texts.Language language = Texts.language(toInt(call.param("lang_id")));
		if (language == null) {
			return Reply.error("lang_id", call.text("lang_unknown"));
		}
		call.session.langId = language.id;
		State.Member user = call.user();
		if (user != null) {
			user.langId = language.id;
		}
		return Reply.data(initData(call));
	}

	static Reply setFcmToken(Call call) {
		String registrationId = call.param("registration_id");
		State.Member user = call.user();
		if (!registrationId.isEmpty()) {
			user.fcmTokens.add(registrationId);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("user_id", String.valueOf(user.id));
		data.put("tokens", String.valueOf(user.fcmTokens.size()));
		return Reply.data(data);
	}

	/** Sent right after logout, with the new guest token, naming the member by user_id. */
	static Reply deleteFcmToken(Call call) {
		State.Member member = call.state.member(toInt(call.param("user_id")));
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("deleted", String.valueOf(member == null ? 0 : member.fcmTokens.size()));
		if (member != null) {
			member.fcmTokens.clear();
		}
		return Reply.data(data);
	}

	static Map<String, Object> initData(Call call) {
		Map<String, Object> data = new LinkedHashMap<>();
		Texts.Language current = Texts.language(call.session.langId);
		data.put("l", Texts.app(current.code));
		data.put("language", language(current, current));
		Map<String, Object> languages = new LinkedHashMap<>();
		for (Texts.Language language : Texts.LANGUAGES) {
			languages.put(String.valueOf(language.id), language(language, current));
		}
		data.put("languages", languages);
		State.Member user = call.user();
		data.put("userData", user == null ? (Object) false : Users.user(call, user, true));
		data.put("properties", properties(call));
		Map<String, Object> modules = new LinkedHashMap<>();
		for (String module : MODULES) {
			modules.put(module, true);
		}
		data.put("modules", modules);
		return data;
	}

	private static Map<String, Object> language(Texts.Language language, Texts.Language current) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", String.valueOf(language.id));
		result.put("code", language.code);
		result.put("name", language.name);
		result.put("is_default", language == current ? "1" : "0");
		return result;
	}

	private static Map<String, Object> properties(Call call) {
		Map<String, Object> properties = new LinkedHashMap<>();
		Map<String, Object> age = new LinkedHashMap<>();
		age.put("min", String.valueOf(State.AGE_MIN));
		age.put("max", String.valueOf(State.AGE_MAX));
		properties.put("age", age);
		Map<String, Object> options = new LinkedHashMap<>();
		for (String type : State.USER_TYPES) {
			options.put(type, call.text("user_type_" + type));
		}
		Map<String, Object> userTypes = new LinkedHashMap<>();
		userTypes.put("option", options);
		properties.put("userTypes", userTypes);
		Map<String, Object> currency = new LinkedHashMap<>();
		currency.put("gid", "USD");
		currency.put("abbr", "$");
		currency.put("name", "US Dollar");
		properties.put("currency", currency);
		return properties;
	}

	static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
