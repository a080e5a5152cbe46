/*
 * Sends kisses from another member's profile and reads them back on the kisses screen, with the
 * stub server's kisses list as the record. sendKiss walks the profile menu into the send form,
 * picks a kiss and waits until the stub holds one more kiss. Kiss messages are stored
 * Java-escaped: the test unescapes what the app sent and escapes what it seeds itself.
 */
package com.obberix.app.modules.kisses;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static com.obberix.app.modules.Social.member;
import static com.obberix.app.modules.Social.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.stub.Social;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KissesJobsTest extends AppTestCase {

	/**
	 * Mixes Cyrillic text, double quotes and an emoticon, so that any wrong escaping changes the
	 * stored text.
	 */
	private static final String TYPED = "Привет, \"Anna\" :*";

	private static Social.Kiss lastKiss() {
		synchronized (api.state) {
			return api.state.kisses.isEmpty() ? null : api.state.kisses.get(api.state.kisses.size() - 1);
		}
	}

	/**
	 * Collects every ImageView under the view, depth first. The list is cleared whenever the walk
	 * reaches the kisses container, so each repeated call from waitFor starts fresh instead of
	 * adding duplicates.
	 */
	private static List<View> images(View view, List<View> found) {
		if (view == view.getRootView().findViewById(R.id.kisses_container)) {
			found.clear();
		}
		if (view instanceof ImageView) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				images(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** From the profile's menu: the second kiss, with a message. */
	private static void sendKiss(String to, String message) {
		ProfileActivity profile = profile(to);
		shadowOf(profile).clickMenuItem(R.id.action_send_kiss);
		SendKissActivity form = opened(SendKissActivity.class);
		List<View> kisses = new ArrayList<>();
		// The form is ready once it shows one image for each of the Social.KISS_KINDS kinds.
		waitFor("kisses", () -> images(form.findViewById(R.id.kisses_container), kisses).size() == Social.KISS_KINDS);
		// Index 1 is the second kiss image, which the stub records as kind 2.
		kisses.get(1).performClick();
		((EditText) form.findViewById(R.id.comment_kiss)).setText(message);
		int before = api.state.kisses.size();
		form.findViewById(R.id.btn_send).performClick();
		// The count taken before the click lets the wait detect exactly one new kiss.
		waitFor("kiss sent", () -> api.state.kisses.size() > before);
	}

	@Test
	public void sendAKissWithAMessage() {
		signIn("boris@example.com", "secret1");
		sendKiss("anna@example.com", TYPED);
		Social.Kiss kiss = lastKiss();
		assertEquals(member("boris@example.com").id, kiss.fromId);
		assertEquals(member("anna@example.com").id, kiss.toId);
		assertEquals(2, kiss.kind);
		// escaped once on the way, as KissesAdapter unescapes it once
		assertEquals(TYPED, StringEscapeUtils.unescapeJava(kiss.message));
	}

	@Test
	public void seeKissesReceivedAndSent() {
		signIn("leon@example.com", "secret1");
		sendKiss("katya@example.com", TYPED);
		synchronized (api.state) {
			Social.Kiss kiss = new Social.Kiss();
			// Seeds the received kiss with the next free id, stored escaped like a kiss sent
			// through the app.
			kiss.id = api.state.kisses.size() + 1;
			kiss.fromId = member("greta@example.com").id;
			kiss.toId = member("leon@example.com").id;
			kiss.kind = 3;
			kiss.message = StringEscapeUtils.escapeJava("Hallo Leon, schön!");
			api.state.kisses.add(kiss);
		}
		KissesActivity screen = open(KissesActivity.class);
		waitFor("received", () -> shows(screen, "Greta") && shows(screen, "Hallo Leon, schön!"));
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		waitFor("sent", () -> shows(screen, "Katya") && shows(screen, TYPED));
		// The last kiss is Greta's received one, and it is marked viewed once the screen has shown
		// it.
		assertTrue(lastKiss().viewed);
	}
}
