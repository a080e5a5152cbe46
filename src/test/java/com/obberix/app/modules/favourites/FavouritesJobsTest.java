package com.obberix.app.modules.favourites;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static com.obberix.app.modules.Social.member;
import static com.obberix.app.modules.Social.menuShows;
import static com.obberix.app.modules.Social.profile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest extends AppTestCase {

	private static boolean favourite(String email, String other) {
		synchronized (api.state) {
			Map<Integer, LocalDateTime> list = api.state.favourites.get(member(email).id);
			return list != null && list.containsKey(member(other).id);
		}
	}

	@Test
	public void addAndRemoveFromProfileMenu() {
		signIn("boris@example.com", "secret1");
		ProfileActivity anna = profile("anna@example.com");
		assertTrue(menuShows(anna, R.id.action_favourite_add));
		assertFalse(menuShows(anna, R.id.action_favourite_delete));
		shadowOf(anna).clickMenuItem(R.id.action_favourite_add);
		waitFor("added", () -> anna.isFavourite && favourite("boris@example.com", "anna@example.com"));
		assertTrue(menuShows(anna, R.id.action_favourite_delete));
		assertFalse(menuShows(anna, R.id.action_favourite_add));

		// A freshly opened profile must pick up the existing favourite before delete is clicked.
		ProfileActivity again = profile("anna@example.com");
		waitFor("status", () -> again.isFavourite);
		shadowOf(again).clickMenuItem(R.id.action_favourite_delete);
		waitFor("removed", () -> !again.isFavourite && !favourite("boris@example.com", "anna@example.com"));
		assertTrue(menuShows(again, R.id.action_favourite_add));
	}

	/** With a second profile opened after it, the first profile's add still favourites its own member. */
	@Test
	public void addFromTheFirstOfTwoProfiles() {
		signIn("elena@example.com", "secret1");
		ProfileActivity felix = profile("felix@example.com");
		// Greta's profile is opened after Felix's but not used; the click goes to Felix's screen.
		profile("greta@example.com");
		shadowOf(felix).clickMenuItem(R.id.action_favourite_add);
		waitFor("added", () -> felix.isFavourite);
		assertTrue(favourite("elena@example.com", "felix@example.com"));
		// Only Felix was added, not the profile opened last.
		assertFalse(favourite("elena@example.com", "greta@example.com"));
	}

	@Test
	public void seeMyFavourites() {
		synchronized (api.state) {
			// Seeded before sign-in, so the screen's first load includes both.
			Map<Integer, LocalDateTime> list = api.state.favourites.computeIfAbsent(member("daniel@example.com").id, id -> new java.util.LinkedHashMap<>());
			list.put(member("clara@example.com").id, LocalDateTime.now());
			list.put(member("greta@example.com").id, LocalDateTime.now());
		}
		signIn("daniel@example.com", "secret1");
		FavouritesActivity screen = open(FavouritesActivity.class);
		waitFor("favourites", () -> shows(screen, "Clara") && shows(screen, "Greta"));
		// Anna was never added, so she must not appear.
		assertFalse(shows(screen, "Anna"));
	}
}
