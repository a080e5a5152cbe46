/*
 * Plays the like-me cards and checks the matches that result, with the stub's likeMe map from
 * member id to liked ids as the record. Likes are seeded with LikeMe.like before sign-in; a like
 * back on a card opens MatchActivity, and nextStarted shows which activity, if any, was started
 * next.
 */
package com.obberix.app.modules.like_me;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.nextStarted;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.MyProfileActivity;
import com.obberix.stub.LikeMe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class LikeMeJobsTest extends AppTestCase {

	private static int id(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email).id;
		}
	}

	@Test
	public void playSkipsAndLikesCards() {
		signIn("anna@example.com", "secret1");
		LikeMeActivity play = open(LikeMeActivity.class);
		waitFor("first card", () -> shows(play, "Boris"));
		play.findViewById(R.id.skip).performClick();
		// A skip shows the next card at once, with no wait for the server.
		assertTrue(shows(play, "Daniel"));
		play.findViewById(R.id.like).performClick();
		waitFor("next card", () -> shows(play, "Felix"));
		synchronized (api.state) {
			// Anna's set of likes holds only Daniel; the skip of Boris is not recorded as a like.
			assertEquals(new LinkedHashSet<>(Arrays.asList(id("daniel@example.com"))), api.state.likeMe.get(id("anna@example.com")));
		}
		// A one-sided like starts no further activity, so there is no match screen.
		assertEquals(null, nextStarted());
	}

	/** Like me sends a member who is not active in search to their profile at once; the screen never starts. */
	@Test
	public void anInactiveMemberIsSentToTheirProfile() {
		synchronized (api.state) {
			api.state.memberByEmail("greta@example.com").activity = false;
		}
		signIn("greta@example.com", "secret1");
		// The screen finishes at once and MyProfileActivity opens instead.
		assertTrue(open(LikeMeActivity.class).isFinishing());
		opened(MyProfileActivity.class);
	}

	@Test
	public void likeBackIsAMatchThatOpensTheChat() {
		// Boris already likes Clara, so Clara's like on his card makes a match.
		LikeMe.like(api, "boris@example.com", "clara@example.com");
		signIn("clara@example.com", "secret1");
		LikeMeActivity play = open(LikeMeActivity.class);
		waitFor("first card", () -> shows(play, "Boris"));
		play.findViewById(R.id.like).performClick();
		MatchActivity match = opened(MatchActivity.class);
		assertTrue(shows(match, "Boris"));
		match.findViewById(R.id.btnConversation).performClick();
		Intent chat = nextStarted();
		// The conversation button starts the im module's chat with Boris's id as contact_id.
		assertEquals("com.obberix.app.modules.im.ChatActivity", chat.getComponent().getClassName());
		assertEquals(id("boris@example.com"), chat.getIntExtra("contact_id", 0));
	}

	@Test
	public void myMatchesListsWhoLikedBack() {
		LikeMe.like(api, "elena@example.com", "hugo@example.com");
		// Elena and Hugo like each other, so they match, while Elena's like of Jonas is one-sided.
		LikeMe.like(api, "hugo@example.com", "elena@example.com");
		LikeMe.like(api, "elena@example.com", "jonas@example.com");
		signIn("elena@example.com", "secret1");
		MatchesActivity matches = open(MatchesActivity.class);
		waitFor("a match", () -> shows(matches, "Hugo"));
		// A like from one side only is not listed as a match.
		assertFalse(shows(matches, "Jonas"));
	}
}
