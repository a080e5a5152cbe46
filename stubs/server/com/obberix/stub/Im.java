/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the im module (the site's messages). */
package com.obberix.stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The im module, the site's messages between members. A message is kept once (State.imMessages) and
 * both members see it: "o" for its sender, "i" for its receiver, unread for the receiver until they
 * open the dialog or the chat's polling hands it over. im/get_contact_list lists the members the
 * caller has exchanged messages with, newest dialog first; im/get_messages and im/post_message send a
 * dialog's messages newest first (the app turns them round); the chat's start/backend part `im`
 * (im/im_messages_model/getNewMessages) sends the contact's unread messages after from_id, oldest
 * first. The indicator new_messages is the caller's unread count.
 */
public class Im {

	private static final DateTimeFormatter TODAY_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);
	private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", Locale.US);

	public static class Message {
		public int id;
		public int fromId;
		public int toId;
		public String text;
		public LocalDateTime dateAdd = LocalDateTime.now();
		/** read by the receiver */
		public boolean read;
	}

	static void register(DatingApiServer server) {
		server.route("im/get_contact_list", DatingApiServer.Access.MEMBER, Im::getContactList);
		server.route("im/get_messages", DatingApiServer.Access.MEMBER, Im::getMessages);
		server.route("im/post_message", DatingApiServer.Access.MEMBER, Im::postMessage);
		server.backend.part("im/im_messages_model/getNewMessages", Im::newMessages);
		server.backend.indicator("new_messages", member -> unread(server.state, member.id, 0));
	}

	/** Stores a message from one member to another, as im/post_message does. */
	public static Message send(State state, int fromId, int toId, String text) {
		Message message = new Message();
		message.id = state.nextImMessageId++;
		message.fromId = fromId;
		message.toId = toId;
		message.text = text;
		state.imMessages.add(message);
		return message;
	}

	/** data: im_status, im_messages {<contact id>: last message {text, dir}}, list [{site_status, count_new, date_update, contact_user}]. */
	static Reply getContactList(Call call) {
		State.Member me = call.user();
		Map<Integer, Message> last = new LinkedHashMap<>();
		for (Message message : call.state.imMessages) {
			if (message.fromId == me.id || message.toId == me.id) {
				int contactId = message.fromId == me.id ? message.toId : message.fromId;
				last.remove(contactId);
				last.put(contactId, message);
			}
		}
		List<Object> list = new ArrayList<>();
		Map<String, Object> lastMessages = new LinkedHashMap<>();
		for (Map.Entry<Integer, Message> entry : last.entrySet()) {
			State.Member contact = call.state.member(entry.getKey());
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("site_status", call.state.isOnline(contact) ? "1" : "0");
			item.put("count_new", String.valueOf(unread(call.state, me.id, contact.id)));
			item.put("date_update", entry.getValue().dateAdd.format(State.DATE_TIME));
			item.put("contact_user", Users.user(call, contact, false));
			list.add(0, item);
			Map<String, Object> lastMessage = new LinkedHashMap<>();
			lastMessage.put("text", entry.getValue().text);
			lastMessage.put("dir", entry.getValue().fromId == me.id ? "o" : "i");
			lastMessages.put(String.valueOf(contact.id), lastMessage);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("im_status", status());
		data.put("im_messages", lastMessages);
		data.put("list", list);
		return Reply.data(data);
	}

	/**
	 * data: im_status, msg: the dialog with id_contact, newest first; after from_id when given, the
	 * newest count when given. The contact's messages count as read now.
	 */
	static Reply getMessages(Call call) {
		State.Member me = call.user();
		int contactId = Mobile.toInt(call.param("id_contact"));
		List<Message> dialog = dialog(call.state, me.id, contactId, Mobile.toInt(call.param("from_id")));
		int count = Mobile.toInt(call.param("count"));
		if (count > 0 && dialog.size() > count) {
			dialog = dialog.subList(dialog.size() - count, dialog.size());
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("im_status", status());
		data.put("msg", newestFirst(me, dialog));
		markRead(dialog, me.id);
		return Reply.data(data);
	}

	/**
	 * Sends text to id_contact. data: errors (an empty text, an unknown contact or oneself), notices,
	 * im_status and messages.msg: the dialog's messages after max_id, newest first.
	 */
	static Reply postMessage(Call call) {
		State.Member me = call.user();
		State.Member contact = call.state.member(Mobile.toInt(call.param("id_contact")));
		String text = call.param("text").trim();
		List<String> errors = new ArrayList<>();
		if (contact == null || contact == me) {
			errors.add(call.text("page_not_found"));
		} else if (text.isEmpty()) {
			errors.add(call.text("error_field_required"));
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("errors", errors);
		data.put("notices", new ArrayList<>());
		if (errors.isEmpty()) {
			send(call.state, me.id, contact.id, text);
			Map<String, Object> messages = new LinkedHashMap<>();
			messages.put("msg", newestFirst(me, dialog(call.state, me.id, contact.id, Mobile.toInt(call.param("max_id")))));
			data.put("im_status", status());
			data.put("messages", messages);
		}
		return Reply.data(data);
	}

	/** The open chat's poll: {im_status, messages: the contact's unread messages after from_id, oldest first}; they are read now. */
	static Object newMessages(Call call, Map<String, Object> request) {
		State.Member me = call.user();
		if (me == null) {
			return null;
		}
		int contactId = Mobile.toInt(String.valueOf(request.get("contact_id")));
		List<Message> found = new ArrayList<>();
		for (Message message : dialog(call.state, me.id, contactId, Mobile.toInt(String.valueOf(request.get("from_id"))))) {
			if (message.toId == me.id && !message.read) {
				found.add(message);
			}
		}
		List<Object> messages = new ArrayList<>();
		for (Message message : found) {
			messages.add(message(me, message));
		}
		markRead(found, me.id);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("im_status", status());
		result.put("messages", messages);
		return result;
	}

	/** Unread messages to the member, from contactId only when it is not 0. */
	static int unread(State state, int memberId, int contactId) {
		int count = 0;
		for (Message message : state.imMessages) {
			if (message.toId == memberId && !message.read && (contactId == 0 || message.fromId == contactId)) {
				count++;
			}
		}
		return count;
	}

	/** The messages between the two members after fromId, oldest first. */
	private static List<Message> dialog(State state, int memberId, int contactId, int fromId) {
		List<Message> result = new ArrayList<>();
		for (Message message : state.imMessages) {
			if (message.id > fromId && (message.fromId == memberId && message.toId == contactId
					|| message.fromId == contactId && message.toId == memberId)) {
				result.add(message);
			}
		}
		return result;
	}

	private static void markRead(List<Message> messages, int memberId) {
		for (Message message : messages) {
			if (message.toId == memberId) {
				message.read = true;
			}
		}
	}

	private static List<Object> newestFirst(State.Member me, List<Message> messages) {
		List<Object> result = new ArrayList<>();
		for (Message message : messages) {
			result.add(0, message(me, message));
		}
		return result;
	}

	/** {id, dir, text, date_add, date_add_format, is_notified, is_read} as me sees it; date_add_format is the time alone today. */
	private static Map<String, Object> message(State.Member me, Message message) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", String.valueOf(message.id));
		item.put("dir", message.fromId == me.id ? "o" : "i");
		item.put("text", message.text);
		item.put("date_add", message.dateAdd.format(State.DATE_TIME));
		item.put("date_add_format", message.dateAdd.format(message.dateAdd.toLocalDate().equals(LocalDate.now()) ? TODAY_FORMAT : DAY_FORMAT));
		item.put("is_notified", "1");
		item.put("is_read", message.read ? "1" : "0");
		return item;
	}

	private static Map<String, Object> status() {
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("im_on", "1");
		status.put("im_service_access", "1");
		return status;
	}
}
