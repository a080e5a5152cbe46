/*
 * Covers a member's blacklist from both sides: blocking and unblocking from another member's
 * profile menu, and removing entries on the member's own blacklist screen, including across a page
 * boundary. Lists are seeded straight into api.state before sign-in and read back through
 * blacklist, always under the state's lock. Menu visibility is checked with Social.menuShows,
 * which prepares a fresh menu each time.
 */
package com.obberix.app.modules.blacklist;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.row;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static com.obberix.app.modules.Social.member;
import static com.obberix.app.modules.Social.menuShows;
import static com.obberix.app.modules.Social.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlacklistJobsTest extends AppTestCase {

	/**
	 * Copies the member's blacklist under the lock, so the caller gets a snapshot; a member with
	 * no list yields an empty map.
	 */
	private static Map<Integer, LocalDateTime> blacklist(String email) {
		synchronized (api.state) {
			return new LinkedHashMap<>(api.state.blacklists.getOrDefault(member(email).id, new LinkedHashMap<>()));
		}
	}

	@Test
	public void blockAndUnblockFromProfileMenu() {
		signIn("felix@example.com", "secret1");
		ProfileActivity elena = profile("elena@example.com");
		assertTrue(menuShows(elena, R.id.action_add_to_blacklist));
		// Blocking opens a profile again, so the new ProfileActivity is waited for and used from
		// here on.
		shadowOf(elena).clickMenuItem(R.id.action_add_to_blacklist);
		ProfileActivity blocked = opened(ProfileActivity.class);
		// The flag is read statically from ProfileActivity, not from the instance.
		waitFor("blocked", () -> ProfileActivity.isBlocked);
		assertTrue(blacklist("felix@example.com").containsKey(member("elena@example.com").id));
		assertTrue(menuShows(blocked, R.id.action_remove_from_blacklist));
		assertFalse(menuShows(blocked, R.id.action_add_to_blacklist));

		shadowOf(blocked).clickMenuItem(R.id.action_remove_from_blacklist);
		ProfileActivity unblocked = opened(ProfileActivity.class);
		waitFor("unblocked", () -> !ProfileActivity.isBlocked);
		assertTrue(blacklist("felix@example.com").isEmpty());
		assertTrue(menuShows(unblocked, R.id.action_add_to_blacklist));
	}

	@Test
	public void editMyBlacklist() {
		synchronized (api.state) {
			Map<Integer, LocalDateTime> list = api.state.blacklists.computeIfAbsent(member("hugo@example.com").id, id -> new LinkedHashMap<>());
			// Irina is blocked a minute earlier than Katya, which puts Katya first in the
			// newest-first list.
			list.put(member("irina@example.com").id, LocalDateTime.now().minusMinutes(1));
			list.put(member("katya@example.com").id, LocalDateTime.now());
		}
		signIn("hugo@example.com", "secret1");
		BlacklistActivity screen = open(BlacklistActivity.class);
		waitFor("blacklist", () -> shows(screen, "Irina") && shows(screen, "Katya"));
		// Edit mode shows the delete boxes the rows are ticked in.
		shadowOf(screen).clickMenuItem(R.id.action_blacklist_edit);
		RecyclerView list = screen.findViewById(R.id.users_list_rv);
		// newest first: Katya, then Irina
		((CheckBox) row(list, 0).findViewById(R.id.delete)).setChecked(true);
		shadowOf(screen).clickMenuItem(R.id.action_blacklist_done);
		waitFor("Katya removed", () -> !shows(screen, "Katya"));
		assertTrue(shows(screen, "Irina"));
		assertEquals(1, blacklist("hugo@example.com").size());
		assertTrue(blacklist("hugo@example.com").containsKey(member("irina@example.com").id));
	}

	/** Twelve take two pages (the server pages 10): after two are removed, the ten left all show, none skipped. */
	@Test
	public void removingFromAFullPageKeepsTheRestReachable() {
		synchronized (api.state) {
			Map<Integer, LocalDateTime> list = api.state.blacklists.computeIfAbsent(member("jonas@example.com").id, id -> new LinkedHashMap<>());
			// Twelve members, two more than the ten the server sends per page.
			for (String name : "anna boris clara daniel elena felix greta hugo irina katya leon maria".split(" ")) {
				list.put(member(name + "@example.com").id, LocalDateTime.now());
			}
		}
		signIn("jonas@example.com", "secret1");
		BlacklistActivity screen = open(BlacklistActivity.class);
		RecyclerView list = screen.findViewById(R.id.users_list_rv);
		// Ten members plus one extra row.
		waitFor("first page", () -> list.getAdapter().getItemCount() == 10 + 1);
		shadowOf(screen).clickMenuItem(R.id.action_blacklist_edit);
		((CheckBox) row(list, 0).findViewById(R.id.delete)).setChecked(true);
		((CheckBox) row(list, 1).findViewById(R.id.delete)).setChecked(true);
		shadowOf(screen).clickMenuItem(R.id.action_blacklist_done);
		waitFor("two removed", () -> blacklist("jonas@example.com").size() == 10 && !((BlacklistAdapter) list.getAdapter()).getDeleteMode());
		// Ten remain, so the list shows all ten plus the extra row, with none lost to the page
		// shift.
		waitFor("the ten left", () -> list.getAdapter().getItemCount() == 10 + 1);
	}
}
