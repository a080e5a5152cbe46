/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): one API call as its handler sees it. */
package com.obberix.stub;

import java.util.List;

/**
 * One API call as a handler sees it: the route, the path segments after it (mobile/init/2 gives
 * args ["2"]), the posted form, the caller's session (null for get_token) and the state.
 */
public class Call {
	public final String route;
	public final List<String> args;
	public final Form form;
	public final State state;
	public final State.Session session;

	Call(String route, List<String> args, Form form, State state, State.Session session) {
		this.route = route;
		this.args = args;
		this.form = form;
		this.state = state;
		this.session = session;
	}

	/** A text field, "" when absent. */
	public String param(String name) {
		String value = form.get(name);
		return value == null ? "" : value;
	}

	public String arg(int index) {
		return index < args.size() ? args.get(index) : "";
	}

	/** The signed-in member, or null for a guest. */
	public State.Member user() {
		return session == null ? null : state.member(session.userId);
	}

	/** The code of the caller's language. */
	public String lang() {
		Texts.Language language = Texts.language(session == null ? 1 : session.langId);
		return language == null ? Texts.LANGUAGES.get(0).code : language.code;
	}

	/** A server text in the caller's language. */
	public String text(String key, String... replacements) {
		return Texts.text(lang(), key, replacements);
	}
}
