/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): start/backend, the app's polling call. */
package com.obberix.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * start/backend, the app's polling call: BackendManager posts its requests together as
 * data[<name>][module|model|method|...] and reads each part's answer under data.<name>. A part is
 * found by "<module>/<model>/<method>"; parts this class knows: the menu indicators
 * (mobile/mobile_model/get_indicators) and the account (users/users_model/get_account). A module
 * added later registers its part with part() and its indicator count with indicator().
 */
public class Backend {

	public interface Part {
		/** The part's answer, or null to leave it out of the reply. */
		Object handle(Call call, Map<String, Object> request);
	}

	private final Map<String, Part> parts = new LinkedHashMap<>();
	private final Map<String, ToIntFunction<State.Member>> indicators = new LinkedHashMap<>();

	void register(DatingApiServer server) {
		server.route("start/backend", DatingApiServer.Access.TOKEN, this::backend);
		part("mobile/mobile_model/get_indicators", this::indicators);
		part("users/users_model/get_account", Backend::account);
	}

	public void part(String key, Part part) {
		parts.put(key, part);
	}

	/** The count behind an indicator the app asks for (new_messages, new_kisses, ...). */
	public void indicator(String name, ToIntFunction<State.Member> count) {
		indicators.put(name, count);
	}

	private Reply backend(Call call) {
		Map<String, Object> data = new LinkedHashMap<>();
		Map<String, Object> requests = call.form.map("data");
		if (requests != null) {
			for (Map.Entry<String, Object> entry : requests.entrySet()) {
				if (!(entry.getValue() instanceof Map)) {
					continue;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> request = (Map<String, Object>) entry.getValue();
				Part part = parts.get(request.get("module") + "/" + request.get("model") + "/" + request.get("method"));
				Object answer = part == null ? null : part.handle(call, request);
				if (answer != null) {
					data.put(entry.getKey(), answer);
				}
			}
		}
		return Reply.data(data);
	}

	/** indicators[]=new_files,... gives {newFiles: "n", ...}; a count nothing has registered is 0. */
	private Object indicators(Call call, Map<String, Object> request) {
		State.Member user = call.user();
		Map<String, Object> result = new LinkedHashMap<>();
		for (String name : Form.list(request.get("indicators"))) {
			ToIntFunction<State.Member> count = indicators.get(name);
			result.put(camelCase(name), String.valueOf(user == null || count == null ? 0 : count.applyAsInt(user)));
		}
		return result;
	}

	/** user[]=get_account gives {getAccount: {account: "12.5"}}; members only. */
	private static Object account(Call call, Map<String, Object> request) {
		State.Member user = call.user();
		if (user == null) {
			return null;
		}
		Map<String, Object> result = new LinkedHashMap<>();
		for (String name : Form.list(request.get("user"))) {
			if (name.equals("get_account")) {
				Map<String, Object> account = new LinkedHashMap<>();
				account.put("account", Users.money(user.account));
				result.put(camelCase(name), account);
			}
		}
		return result;
	}

	static String camelCase(String name) {
		StringBuilder result = new StringBuilder();
		boolean upper = false;
		for (char c : name.toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				result.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return result.toString();
	}
}
