/*
 * Drives the friend-list screens, the request form and the profile's friend actions against the
 * stub server's shared state, then checks that state and the rows shown. Each test first seeds
 * links in api.state through Friends.request, and through friends() when a pair should already be
 * friends, and only then signs in and opens a screen. Every read of api.state takes its lock,
 * because the screens work on the same state while a test runs. Waits go through waitFor with a
 * predicate, either on the adapter's item count or on the stub's links, before anything is
 * asserted.
 */
package com.obberix.app.modules.friendlist;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.row;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.friendlist.adapters.FriendsAdapter;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.application.Base;
import com.obberix.stub.Friends;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest extends AppTestCase {

	private static int id(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email).id;
		}
	}

	/**
	 * Returns the stub's link between the two members, or null once none exists; the deletion
	 * tests wait for that null.
	 */
	private static Friends.Link link(String email, String otherEmail) {
		synchronized (api.state) {
			return Friends.link(api.state, id(email), id(otherEmail));
		}
	}

	/** Two members who are friends already. */
	private static void friends(String email, String otherEmail) {
		// Sends the request with an empty message and marks it accepted straight in the stub, so
		// the pair starts as friends without going through any accept screen.
		Friends.request(api, email, otherEmail, "");
		synchronized (api.state) {
			link(email, otherEmail).accepted = true;
		}
	}

	@Test
	public void listShowsRequestsAndFriendsAndDeletesTheChecked() {
		Friends.request(api, "felix@example.com", "irina@example.com", "Hello from Felix");
		friends("boris@example.com", "irina@example.com");
		friends("irina@example.com", "daniel@example.com");
		signIn("irina@example.com", "secret1");
		FriendsActivity list = open(FriendsActivity.class);
		RecyclerView rows = list.findViewById(R.id.frieldlist);
		// Three entries and one extra row: Felix's pending request, then the friends Boris and
		// Daniel. The extra row is the trailing row that holds the btMore button, as the paging
		// test below shows.
		waitFor("friends and a request", () -> rows.getAdapter().getItemCount() == 3 + 1);
		assertTrue(shows(row(rows, 0), "Felix"));
		assertTrue(shows(row(rows, 0), "Hello from Felix"));
		assertTrue(shows(row(rows, 1), "Boris"));
		assertTrue(shows(row(rows, 2), "Daniel"));

		// Edit mode shows a delete control on each row; clicking row 1 marks Boris, and the done
		// item commits the marked rows.
		shadowOf(list).clickMenuItem(R.id.action_friends_edit);
		row(rows, 1).findViewById(R.id.delete).performClick();
		shadowOf(list).clickMenuItem(R.id.action_friends_done);
		// Waits on the stub first and then on the row count, so the check does not pass on a list
		// that has not been reloaded yet.
		waitFor("Boris gone", () -> link("boris@example.com", "irina@example.com") == null);
		waitFor("row gone", () -> rows.getAdapter().getItemCount() == 2 + 1);
		assertTrue(shows(row(rows, 1), "Daniel"));
		assertNotNull(link("irina@example.com", "daniel@example.com"));
		// Deleting a friend leaves the pending request from Felix in place and still unaccepted.
		assertFalse(link("felix@example.com", "irina@example.com").accepted);
	}

	/** Eleven requests take two pages (the server pages 10): the friend follows the last of them. */
	@Test
	public void friendFollowsRequestsOfMoreThanOnePage() {
		// Eleven senders, one more than a page of ten.
		for (String name : "boris clara daniel elena felix greta hugo irina jonas katya leon".split(" ")) {
			Friends.request(api, name + "@example.com", "anna@example.com", "");
		}
		friends("maria@example.com", "anna@example.com");
		signIn("anna@example.com", "secret1");
		FriendsActivity list = open(FriendsActivity.class);
		RecyclerView rows = list.findViewById(R.id.frieldlist);
		// Ten requests plus the trailing row; the eleventh request and Maria, the friend, are not
		// loaded yet.
		waitFor("first page of requests", () -> rows.getAdapter().getItemCount() == 10 + 1);
		// Row 10 is the trailing row, and its btMore button asks for the next page.
		row(rows, 10).findViewById(R.id.btMore).performClick();
		// The second page brings Leon, the eleventh request, and then the friend Maria: 11 + 1 =
		// 12 entries plus the trailing row.
		waitFor("last request and the friend", () -> rows.getAdapter().getItemCount() == 12 + 1);
		assertTrue(shows(row(rows, 10), "Leon"));
		assertTrue(shows(row(rows, 11), "Maria"));
		// With nothing left to load, the trailing row hides its button.
		assertEquals(View.GONE, row(rows, 12).findViewById(R.id.btMore).getVisibility());
	}

	/** Twelve friends take two pages: after two are deleted, the ten left all show, none skipped. */
	@Test
	public void deletingFromAFullPageKeepsTheRestReachable() {
		String[] names = "boris daniel elena felix greta hugo irina jonas katya leon maria nikolai".split(" ");
		for (String name : names) {
			friends(name + "@example.com", "clara@example.com");
		}
		signIn("clara@example.com", "secret1");
		FriendsActivity list = open(FriendsActivity.class);
		RecyclerView rows = list.findViewById(R.id.frieldlist);
		waitFor("first page", () -> rows.getAdapter().getItemCount() == 10 + 1);
		shadowOf(list).clickMenuItem(R.id.action_friends_edit);
		((CheckBox) row(rows, 0).findViewById(R.id.delete)).setChecked(true);
		((CheckBox) row(rows, 1).findViewById(R.id.delete)).setChecked(true);
		shadowOf(list).clickMenuItem(R.id.action_friends_done);
		// Waits until two of the twelve links are gone and the adapter has left delete mode, so
		// the rows are counted only after the list is rebuilt.
		waitFor("two deleted", () -> Arrays.stream(names).filter(name -> link(name + "@example.com", "clara@example.com") != null).count() == 10
				&& !((FriendsAdapter) rows.getAdapter()).getDeleteMode());
		// 12 - 2 = 10 friends remain, and all of them must show on one page with the trailing row,
		// none skipped by the deletion.
		waitFor("the ten left", () -> rows.getAdapter().getItemCount() == 10 + 1);
	}

	@Test
	public void requestGoesOutWithItsMessage() {
		signIn("katya@example.com", "secret1");
		Bundle data = new Bundle();
		// RequestActivity reads the target member from user_id and shows user_name.
		data.putInt("user_id", id("leon@example.com"));
		data.putString("user_name", "Leon");
		Base.getInstance().startModuleActivity("friendlist", "RequestActivity", data);
		RequestActivity request = opened(RequestActivity.class);
		assertTrue(shows(request, "Leon"));
		((EditText) request.findViewById(R.id.comment)).setText("Hi Leon");
		request.findViewById(R.id.send_button).performClick();
		waitFor("the request", () -> link("katya@example.com", "leon@example.com") != null);
		Friends.Link sent = link("katya@example.com", "leon@example.com");
		assertEquals(id("katya@example.com"), sent.from);
		assertEquals("Hi Leon", sent.comment);
		assertFalse(sent.accepted);
		// Only the chosen pair gets a link; no request goes to anyone else.
		assertNull(link("katya@example.com", "boris@example.com"));
	}

	@Test
	public void acceptARequestFromTheProfile() {
		Friends.request(api, "maria@example.com", "nikolai@example.com", "Hi Nikolai");
		signIn("nikolai@example.com", "secret1");
		Bundle data = new Bundle();
		data.putInt("id", id("maria@example.com"));
		Base.getInstance().startModuleActivity("users", "ProfileActivity", data);
		ProfileActivity profile = opened(ProfileActivity.class);
		// canFriendAccept turns true once the profile has loaded the pending request from Maria.
		waitFor("the accept action", () -> profile.canFriendAccept);
		assertTrue(profile.canFriendDecline);
		// For an incoming pending request, only accept and decline are offered.
		assertFalse(profile.canFriendRequest || profile.canFriendDelete || profile.canRequestDelete);
		shadowOf(profile).clickMenuItem(com.obberix.app.modules.users.R.id.action_friend_accept);
		waitFor("friends", () -> link("maria@example.com", "nikolai@example.com").accepted);
	}

	/**
	 * Opens another member's profile through the module launcher, keyed by their id under "id".
	 */
	private static ProfileActivity profile(String email) {
		Bundle data = new Bundle();
		data.putInt("id", id(email));
		Base.getInstance().startModuleActivity("users", "ProfileActivity", data);
		return opened(ProfileActivity.class);
	}

	@Test
	public void declineARequestAndDeleteAFriendFromTheProfile() {
		Friends.request(api, "hugo@example.com", "greta@example.com", "Hi Greta");
		friends("greta@example.com", "jonas@example.com");
		signIn("greta@example.com", "secret1");
		ProfileActivity hugo = profile("hugo@example.com");
		waitFor("the decline action", () -> hugo.canFriendDecline);
		shadowOf(hugo).clickMenuItem(com.obberix.app.modules.users.R.id.action_friend_decline);
		// After the decline the request is removed, so the profile offers a new request again.
		waitFor("declined", () -> hugo.canFriendRequest);
		assertNull(link("hugo@example.com", "greta@example.com"));

		ProfileActivity jonas = profile("jonas@example.com");
		waitFor("the delete action", () -> jonas.canFriendDelete);
		shadowOf(jonas).clickMenuItem(com.obberix.app.modules.users.R.id.action_friend_delete);
		waitFor("deleted", () -> jonas.canFriendRequest);
		assertNull(link("greta@example.com", "jonas@example.com"));
	}
}
