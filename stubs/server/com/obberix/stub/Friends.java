/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the friendlist module. */
package com.obberix.stub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The friendlist module, at the URLs FriendlistApiClient posts to: a member sends another a request
 * (friendlist/request, with a comment), the other accepts or declines it; either removes a friend or
 * withdraws a request (delete, delete_list). index and requests page the caller's friends and the
 * requests sent to the caller as data [{id, date_add, date_update, comment, status, notified,
 * user}]; count and requests_count answer a number under data; statuses the five flags of the
 * relation between the caller (the visitor) and id_dest_user.
 */
public class Friends {

	static final int ITEMS_ON_PAGE = 10;

	/** A request from one member to another; a friendship once accepted. */
	public static class Link {
		public int id;
		public int from;
		public int to;
		public String comment = "";
		public boolean accepted;
		public boolean notified;
		public LocalDateTime dateAdd = LocalDateTime.now();
		public LocalDateTime dateUpdate = LocalDateTime.now();
	}

	static void register(DatingApiServer server) {
		server.route("friendlist/request", DatingApiServer.Access.MEMBER, Friends::request);
		server.route("friendlist/accept", DatingApiServer.Access.MEMBER, Friends::accept);
		server.route("friendlist/decline", DatingApiServer.Access.MEMBER, Friends::decline);
		server.route("friendlist/delete", DatingApiServer.Access.MEMBER, Friends::delete);
		server.route("friendlist/delete_list", DatingApiServer.Access.MEMBER, Friends::deleteList);
		server.route("friendlist/count", DatingApiServer.Access.MEMBER, Friends::count);
		server.route("friendlist/requests_count", DatingApiServer.Access.MEMBER, Friends::requestsCount);
		server.route("friendlist/index", DatingApiServer.Access.MEMBER, Friends::index);
		server.route("friendlist/requests", DatingApiServer.Access.MEMBER, Friends::requests);
		server.route("friendlist/statuses", DatingApiServer.Access.MEMBER, Friends::statuses);
	}

	static Reply request(Call call) {
		State.Member me = call.user();
		State.Member dest = call.state.member(Mobile.toInt(call.param("id_dest_user")));
		if (dest == null || dest == me) {
			return Reply.error("id_dest_user", call.text("user_unknown"));
		}
		if (link(call.state, me.id, dest.id) != null) {
			return Reply.error("id_dest_user", text(call, "You have already asked this member, or they you", "Заявка уже есть"));
		}
		Link link = new Link();
		link.id = call.state.nextFriendLinkId++;
		link.from = me.id;
		link.to = dest.id;
		link.comment = call.param("comment");
		call.state.friendLinks.add(link);
		return new Reply();
	}

	/** Accepts the request id_dest_user sent to the caller. */
	static Reply accept(Call call) {
		Link link = incoming(call);
		if (link == null) {
			return Reply.error("id_dest_user", text(call, "There is no such friend request", "Такой заявки нет"));
		}
		link.accepted = true;
		link.dateUpdate = LocalDateTime.now();
		return new Reply();
	}

	/** Declines (drops) the request id_dest_user sent to the caller. */
	static Reply decline(Call call) {
		Link link = incoming(call);
		if (link == null) {
			return Reply.error("id_dest_user", text(call, "There is no such friend request", "Такой заявки нет"));
		}
		call.state.friendLinks.remove(link);
		return new Reply();
	}

	/** Removes the friend id_dest_user, or withdraws the caller's request to them. */
	static Reply delete(Call call) {
		Link link = link(call.state, call.user().id, Mobile.toInt(call.param("id_dest_user")));
		if (link == null || (!link.accepted && link.from != call.user().id)) {
			return Reply.error("id_dest_user", text(call, "This member is not your friend", "Этот пользователь не ваш друг"));
		}
		call.state.friendLinks.remove(link);
		return new Reply();
	}

	/** Removes the friends id_dest_users[]. */
	static Reply deleteList(Call call) {
		int me = call.user().id;
		List<String> ids = Form.list(call.form.fields().get("id_dest_users"));
		for (Iterator<Link> it = call.state.friendLinks.iterator(); it.hasNext(); ) {
			Link link = it.next();
			int other = link.from == me ? link.to : link.to == me ? link.from : 0;
			if (link.accepted && other != 0 && ids.contains(String.valueOf(other))) {
				it.remove();
			}
		}
		return new Reply();
	}

	static Reply count(Call call) {
		return Reply.data(String.valueOf(friends(call).size()));
	}

	static Reply requestsCount(Call call) {
		return Reply.data(String.valueOf(requestsTo(call).size()));
	}

	static Reply index(Call call) {
		return Reply.data(page(call, friends(call)));
	}

	static Reply requests(Call call) {
		return Reply.data(page(call, requestsTo(call)));
	}

	/** The relation as the visitor (caller) sees it; nobody is blocked in the stand-in. */
	static Reply statuses(Call call) {
		int me = call.user().id;
		int dest = Mobile.toInt(call.param("id_dest_user"));
		Link link = link(call.state, me, dest);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("is_blocked_visitor", "0");
		data.put("is_friend_of_visitor", link != null && link.accepted ? "1" : "0");
		data.put("is_waiting_for_visitor_confirmation", link != null && !link.accepted && link.from == dest ? "1" : "0");
		data.put("is_visitor_waiting_for_confirmation", link != null && !link.accepted && link.from == me ? "1" : "0");
		data.put("is_blocked", "0");
		return Reply.data(data);
	}

	private static List<Object> page(Call call, List<Link> links) {
		int me = call.user().id;
		int page = Math.max(1, Mobile.toInt(call.param("page")));
		List<Object> items = new ArrayList<>();
		for (int i = (page - 1) * ITEMS_ON_PAGE; i < links.size() && i < page * ITEMS_ON_PAGE; i++) {
			Link link = links.get(i);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(link.id));
			item.put("date_add", link.dateAdd.format(State.DATE_TIME));
			item.put("date_update", link.dateUpdate.format(State.DATE_TIME));
			item.put("comment", link.comment);
			item.put("status", link.accepted ? "1" : "0");
			item.put("notified", link.notified ? "1" : "0");
			item.put("user", Users.user(call, call.state.member(link.from == me ? link.to : link.from), false));
			items.add(item);
			if (link.to == me) {
				link.notified = true;
			}
		}
		return items;
	}

	private static List<Link> friends(Call call) {
		int me = call.user().id;
		List<Link> result = new ArrayList<>();
		for (Link link : call.state.friendLinks) {
			if (link.accepted && (link.from == me || link.to == me)) {
				result.add(link);
			}
		}
		return result;
	}

	private static List<Link> requestsTo(Call call) {
		int me = call.user().id;
		List<Link> result = new ArrayList<>();
		for (Link link : call.state.friendLinks) {
			if (!link.accepted && link.to == me) {
				result.add(link);
			}
		}
		return result;
	}

	private static Link incoming(Call call) {
		Link link = link(call.state, call.user().id, Mobile.toInt(call.param("id_dest_user")));
		return link != null && !link.accepted && link.to == call.user().id ? link : null;
	}

	/** The request or friendship between two members, either way round, or null. */
	public static Link link(State state, int one, int other) {
		for (Link link : state.friendLinks) {
			if ((link.from == one && link.to == other) || (link.from == other && link.to == one)) {
				return link;
			}
		}
		return null;
	}

	/** This module's server texts (Texts is shared). */
	private static String text(Call call, String english, String russian) {
		return "ru".equals(call.lang()) ? russian : english;
	}

	/** For runs and tests: the member with this e-mail asks the one with that e-mail to be friends. */
	public static void request(DatingApiServer server, String email, String destEmail, String comment) {
		synchronized (server.state) {
			Link link = new Link();
			link.id = server.state.nextFriendLinkId++;
			link.from = server.state.memberByEmail(email).id;
			link.to = server.state.memberByEmail(destEmail).id;
			link.comment = comment;
			server.state.friendLinks.add(link);
		}
	}
}
