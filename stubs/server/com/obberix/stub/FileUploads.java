/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the file_uploads module. */
package com.obberix.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The file_uploads module: members send each other files. file_uploads/getConfig answers the file
 * formats the site takes as data.file_formats [ext]; file_uploads/upload keeps the multipart `file`
 * sent to user_id (answering data.message, with the reason under `error` when refused);
 * file_uploads/getUploads lists the caller's incoming files (outgoing=true: the files they sent),
 * newest first, as data [{id, sender_id|user_id, name, file_name, file_url, timestamp,
 * user_logo.thumbs.middle}]. Listing the incoming ones marks them seen (the new_files indicator
 * counts the rest). serve() hands out a kept file's bytes at its file_url.
 */
public class FileUploads {

	/** The formats the site takes, lower case, as the app compares a file's extension. */
	static final List<String> FORMATS = Arrays.asList(
			"jpg", "jpeg", "png", "gif", "bmp", "mp3", "wav", "mpeg", "mpg", "mov", "avi", "wmv", "flv", "mkv",
			"mp4", "txt", "pdf", "doc", "docx", "zip");
	static final String PATH = "/uploads/file_uploads/";

	/** A file one member sent another; its id is its place in State.fileUploads + 1. */
	public static class Upload {
		public int id;
		public int senderId;
		public int userId;
		public String fileName = "";
		public String contentType = "application/octet-stream";
		public byte[] bytes;
		public boolean seen;
		public LocalDateTime date = LocalDateTime.now();
	}

	static void register(DatingApiServer server) {
		server.route("file_uploads/getConfig", DatingApiServer.Access.MEMBER, FileUploads::getConfig);
		server.route("file_uploads/upload", DatingApiServer.Access.MEMBER, FileUploads::upload);
		server.route("file_uploads/getUploads", DatingApiServer.Access.MEMBER, FileUploads::getUploads);
		server.backend.indicator("new_files", member -> {
			int count = 0;
			for (Upload upload : server.state.fileUploads) {
				if (upload.userId == member.id && !upload.seen) {
					count++;
				}
			}
			return count;
		});
	}

	static Reply getConfig(Call call) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("file_formats", new ArrayList<>(FORMATS));
		return Reply.data(data);
	}

	static Reply upload(Call call) {
		State.Member to = call.state.member(Mobile.toInt(call.param("user_id")));
		Form.Upload file = call.form.file("file");
		if (to == null || to == call.user()) {
			return refused("user_id", text(call, "There is no such member", "Такого участника нет"));
		}
		if (file == null || file.bytes.length == 0) {
			return refused("file", text(call, "Choose a file", "Выберите файл"));
		}
		String name = file.fileName.replaceAll(".*[/\\\\]", "");
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || !FORMATS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
			return refused("file", text(call, "Files of this format cannot be sent", "Файлы этого формата отправлять нельзя"));
		}
		Upload upload = new Upload();
		upload.id = call.state.fileUploads.size() + 1;
		upload.senderId = call.user().id;
		upload.userId = to.id;
		upload.fileName = name;
		upload.contentType = file.contentType;
		upload.bytes = file.bytes;
		call.state.fileUploads.add(upload);
		return Reply.data(message(text(call, "The file has been sent to " + to.nickname, "Файл отправлен: " + to.nickname)));
	}

	static Reply getUploads(Call call) {
		boolean outgoing = Users.isTrue(call.param("outgoing"));
		int me = call.user().id;
		List<Object> items = new ArrayList<>();
		for (Upload upload : call.state.fileUploads) {
			if ((outgoing ? upload.senderId : upload.userId) != me) {
				continue;
			}
			State.Member other = call.state.member(outgoing ? upload.userId : upload.senderId);
			Map<String, Object> thumbs = new LinkedHashMap<>();
			// the site's default picture for a member without a photo, as Nearby names it
			thumbs.put("middle", call.state.siteUrl + "uploads/default/" + other.userType + "-logo.png");
			Map<String, Object> logo = new LinkedHashMap<>();
			logo.put("thumbs", thumbs);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(upload.id));
			item.put(outgoing ? "user_id" : "sender_id", String.valueOf(other.id));
			item.put("name", other.nickname);
			item.put("file_name", upload.fileName);
			item.put("file_url", call.state.siteUrl + PATH.substring(1) + upload.id + "/"
					+ URLEncoder.encode(upload.fileName, StandardCharsets.UTF_8).replace("+", "%20"));
			item.put("timestamp", upload.date.format(State.DATE_TIME));
			item.put("user_logo", logo);
			items.add(0, item);
			if (!outgoing) {
				upload.seen = true;
			}
		}
		return Reply.data(items);
	}

	/** GET /uploads/file_uploads/{id}/{name}: the kept file. False for other paths. */
	static boolean serve(State state, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.startsWith(PATH)) {
			return false;
		}
		Upload upload;
		synchronized (state) {
			int id = Mobile.toInt(path.substring(PATH.length()).split("/")[0]);
			upload = id < 1 || id > state.fileUploads.size() ? null : state.fileUploads.get(id - 1);
		}
		if (upload == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return true;
		}
		exchange.getResponseHeaders().set("Content-Type", upload.contentType);
		exchange.sendResponseHeaders(200, upload.bytes.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(upload.bytes);
		}
		return true;
	}

	/** For runs and tests: a file sent from one member to another, as file_uploads/upload keeps it. */
	public static Upload send(DatingApiServer server, String fromEmail, String toEmail, String fileName, byte[] bytes) {
		synchronized (server.state) {
			Upload upload = new Upload();
			upload.id = server.state.fileUploads.size() + 1;
			upload.senderId = server.state.memberByEmail(fromEmail).id;
			upload.userId = server.state.memberByEmail(toEmail).id;
			upload.fileName = fileName;
			upload.bytes = bytes;
			server.state.fileUploads.add(upload);
			return upload;
		}
	}

	private static Reply refused(String field, String reason) {
		return Reply.error(field, reason).with("data", message(reason));
	}

	private static Map<String, Object> message(String text) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("message", text);
		return data;
	}

	/** This module's server texts (Texts is shared). */
	private static String text(Call call, String english, String russian) {
		return "ru".equals(call.lang()) ? russian : english;
	}
}
