/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the like_me module. */
package com.obberix.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The like_me module: a game of cards. like_me/play/{global|local} deals members the caller may like
 * (of the type the caller looks for, active, not yet liked), like_me/like records a like and answers
 * whether it is a match (the other member liked the caller too), like_me/matches lists the
 * caller's matches. Replies are top-level (`users`, `count`, `match`), as LikeMeApiClient reads them.
 */
public class LikeMe {

	/** Cards dealt at a time. */
	static final int CARDS = 10;
	static final int ITEMS_ON_PAGE = 10;

	static void register(DatingApiServer server) {
		server.route("like_me/play", DatingApiServer.Access.MEMBER, LikeMe::play);
		server.route("like_me/like", DatingApiServer.Access.MEMBER, LikeMe::like);
		server.route("like_me/matches", DatingApiServer.Access.MEMBER, LikeMe::matches);
	}

	/**
	 * The next cards after from_id (the id of the last card the app showed, cards come in id order);
	 * reload=true deals from the start again. local keeps to the caller's country.
	 */
	static Reply play(Call call) {
		State.Member me = call.user();
		boolean local = call.arg(0).equals("local");
		int fromId = Users.isTrue(call.param("reload")) ? 0 : Mobile.toInt(call.param("from_id"));
		Set<Integer> liked = liked(call.state, me.id);
		List<Object> users = new ArrayList<>();
		for (State.Member member : call.state.members.values()) {
			if (users.size() == CARDS) {
				break;
			}
			if (member == me || !member.confirmed || !member.activity || member.id <= fromId || liked.contains(member.id)) {
				continue;
			}
			if (!me.lookingUserType.isEmpty() && !member.userType.equals(me.lookingUserType)) {
				continue;
			}
			if (local && !member.idCountry.equals(me.idCountry)) {
				continue;
			}
			users.add(Users.user(call, member, false));
		}
		return new Reply().with("users", users);
	}

	/** action=like of profile_id; `match` is "1" when profile_id has liked the caller. */
	static Reply like(Call call) {
		State.Member me = call.user();
		State.Member member = call.state.member(Mobile.toInt(call.param("profile_id")));
		if (member == null || member == me) {
			return Reply.error("profile_id", call.text("user_unknown"));
		}
		liked(call.state, me.id).add(member.id);
		return new Reply().with("match", liked(call.state, member.id).contains(me.id) ? "1" : "0");
	}

	/** One page (from 1) of the members the caller and who liked each other; `count` is the total. */
	static Reply matches(Call call) {
		State.Member me = call.user();
		int page = Math.max(1, Mobile.toInt(call.param("page")));
		List<State.Member> found = new ArrayList<>();
		for (int id : liked(call.state, me.id)) {
			State.Member member = call.state.member(id);
			if (member != null && liked(call.state, id).contains(me.id)) {
				found.add(member);
			}
		}
		List<Object> users = new ArrayList<>();
		for (int i = (page - 1) * ITEMS_ON_PAGE; i < found.size() && i < page * ITEMS_ON_PAGE; i++) {
			users.add(Users.user(call, found.get(i), false));
		}
		return new Reply().with("count", String.valueOf(found.size())).with("users", users);
	}

	/** The ids a member liked, in the order of the likes. */
	static Set<Integer> liked(State state, int memberId) {
		return state.likeMe.computeIfAbsent(memberId, id -> new LinkedHashSet<>());
	}

	/** For runs and tests: the member with this e-mail likes the member with that one. */
	public static void like(DatingApiServer server, String email, String likedEmail) {
		synchronized (server.state) {
			liked(server.state, server.state.memberByEmail(email).id).add(server.state.memberByEmail(likedEmail).id);
		}
	}
}
