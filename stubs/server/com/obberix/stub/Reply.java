/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): one reply in the API's envelope. */
package com.obberix.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One reply of the API: the JSON object the app parses, in its envelope (`data`, `error`, `messages`,
 * `info`, or an endpoint's own top-level keys), and the HTTP status (200 unless set).
 */
public class Reply extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private int status = 200;

	public static Reply data(Object data) {
		return new Reply().with("data", data);
	}

	/** Errors by field name or code; the app shows their texts. */
	public static Reply errors(Map<String, String> errors) {
		return new Reply().with("error", new LinkedHashMap<>(errors));
	}

	public static Reply error(String name, String text) {
		Map<String, String> errors = new LinkedHashMap<>();
		errors.put(name, text);
		return errors(errors);
	}

	/** An HTTP error status with the text under `error`. */
	public static Reply status(int status, String text) {
		Reply reply = new Reply().with("error", text);
		reply.status = status;
		return reply;
	}

	public Reply with(String key, Object value) {
		put(key, value);
		return this;
	}

	public Reply messages(String... messages) {
		return with("messages", new ArrayList<>(Arrays.asList(messages)));
	}

	public int status() {
		return status;
	}
}
