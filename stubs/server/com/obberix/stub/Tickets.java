/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the tickets module. */
package com.obberix.stub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tickets module: each member has one thread with the site's admin. tickets/send_messages adds
 * the caller's message (a blank one is refused under the top-level string `errors`, the only error
 * shape TicketsActivity and SendTicketActivity read); tickets/get_messages answers the caller's
 * thread newest first as data [{message, date_created, is_admin_sender}], which TicketsActivity
 * reverses to show the newest at the bottom. adminReply lets runs and tests answer as the admin.
 */
public class Tickets {

	/** One message of a member's thread. */
	public static class Message {
		public int userId;
		public boolean adminSender;
		public String text = "";
		public LocalDateTime dateCreated = LocalDateTime.now();
	}

	static void register(DatingApiServer server) {
		server.route("tickets/get_messages", DatingApiServer.Access.MEMBER, Tickets::getMessages);
		server.route("tickets/send_messages", DatingApiServer.Access.MEMBER, Tickets::sendMessages);
	}

	static Reply getMessages(Call call) {
		List<Object> items = new ArrayList<>();
		for (Message message : call.state.tickets) {
			if (message.userId == call.user().id) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("message", message.text);
				item.put("date_created", message.dateCreated.format(State.DATE_TIME));
				item.put("is_admin_sender", message.adminSender ? "1" : "0");
				items.add(0, item);
			}
		}
		return Reply.data(items);
	}

	static Reply sendMessages(Call call) {
		String text = call.param("message").trim();
		if (text.isEmpty()) {
			return new Reply().with("errors", "ru".equals(call.lang()) ? "Введите сообщение" : "Please enter a message");
		}
		add(call.state, call.user().id, false, text);
		return new Reply().with("errors", "");
	}

	private static void add(State state, int userId, boolean adminSender, String text) {
		Message message = new Message();
		message.userId = userId;
		message.adminSender = adminSender;
		message.text = text;
		state.tickets.add(message);
	}

	/** For runs and tests: the admin answers in the thread of the member with this e-mail. */
	public static void adminReply(DatingApiServer server, String email, String text) {
		synchronized (server.state) {
			add(server.state, server.state.memberByEmail(email).id, true, text);
		}
	}
}
