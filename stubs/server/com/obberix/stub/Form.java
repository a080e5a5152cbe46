/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the posted forms it reads. */
package com.obberix.stub;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a posted form, x-www-form-urlencoded or multipart/form-data. Names in PHP style
 * nest, as the app's RequestParams writes them: data[user][method]=x gives a map under "data",
 * key[]=v and key[0]=v give a map keyed "0", "1", ... (read it with list()). File parts are kept
 * apart, by field name.
 */
public class Form {

	/** A file part of a multipart form. */
	public static class Upload {
		public final String fileName;
		public final String contentType;
		public final byte[] bytes;

		Upload(String fileName, String contentType, byte[] bytes) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private final Map<String, Object> fields = new LinkedHashMap<>();
	private final Map<String, Upload> files = new LinkedHashMap<>();

	public static Form parse(String contentType, byte[] body) {
		Form form = new Form();
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/form-data")) {
			form.parseMultipart(boundary(contentType), body);
		} else {
			form.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
		}
		return form;
	}

	/** A top-level text field, or null when it is absent or nested. */
	public String get(String name) {
		Object value = fields.get(name);
		return value instanceof String ? (String) value : null;
	}

	/** A nested field (name[...]), or null. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> map(String name) {
		Object value = fields.get(name);
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	public Upload file(String name) {
		return files.get(name);
	}

	public Map<String, Object> fields() {
		return fields;
	}

	/** The texts of a value sent as key[]=a&key[]=b, key[0]=a or key=a; empty when absent. */
	public static List<String> list(Object value) {
		List<String> result = new ArrayList<>();
		if (value instanceof Map) {
			for (Object item : ((Map<?, ?>) value).values()) {
				if (item instanceof String) {
					result.add((String) item);
				}
			}
		} else if (value instanceof String) {
			result.add((String) value);
		}
		return result;
	}

	private void parseUrlEncoded(String body) {
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			put(name, value);
		}
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** Puts a value under a PHP-style name such as a[b][] into the nested fields. */
	@SuppressWarnings("unchecked")
	private void put(String name, String value) {
		int bracket = name.indexOf('[');
		if (bracket <= 0 || !name.endsWith("]")) {
			fields.put(name, value);
			return;
		}
		List<String> keys = new ArrayList<>();
		keys.add(name.substring(0, bracket));
		for (String key : name.substring(bracket + 1, name.length() - 1).split("\\]\\[", -1)) {
			keys.add(key);
		}
		Map<String, Object> level = fields;
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			if (key.isEmpty()) {
				key = String.valueOf(level.size());
			}
			if (i == keys.size() - 1) {
				level.put(key, value);
			} else {
				Object next = level.get(key);
				if (!(next instanceof Map)) {
					next = new LinkedHashMap<String, Object>();
					level.put(key, next);
				}
				level = (Map<String, Object>) next;
			}
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String boundary = part.substring("boundary=".length());
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
				return boundary;
			}
		}
		return "";
	}

	private void parseMultipart(String boundary, byte[] body) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			// "--" after the delimiter closes the form
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart = skipLineEnd(body, partStart);
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			// the line end before the next delimiter belongs to it
			int partEnd = next;
			if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
				partEnd -= 2;
			}
			readPart(body, partStart, partEnd);
			start = next;
		}
	}

	private void readPart(byte[] body, int from, int to) {
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int split = indexOf(body, headerEnd, from);
		if (split < 0 || split > to) {
			return;
		}
		String headers = new String(body, from, split - from, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String type = "application/octet-stream";
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		int dataStart = split + headerEnd.length;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(body, dataStart, Math.max(0, to - dataStart));
		if (fileName != null) {
			files.put(name, new Upload(fileName, type, data.toByteArray()));
		} else {
			put(name, new String(data.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String header, String attribute) {
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.startsWith(attribute + "=")) {
				String value = part.substring(attribute.length() + 1);
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] body, int at) {
		if (at + 1 < body.length && body[at] == '\r' && body[at + 1] == '\n') {
			return at + 2;
		}
		return at;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
