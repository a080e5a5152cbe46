/*
 * Drives the my-guests screen under Robolectric. The test seeds the shared api state under its
 * lock: it gives the viewed member an active premium group and two visitors with timestamps a day
 * apart. It then signs in, opens MyGuestsActivity and checks the row order, the date text and that
 * a card opens the visitor's profile. Finally it signs in as that visitor and checks his guests
 * badge, since the profile visit has made the first member his guest.
 */
package com.obberix.app.modules.my_guests;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.row;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.AppTestCase;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.application.models.MainMenu;
import com.obberix.stub.Money;
import com.obberix.stub.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyGuestsJobsTest extends AppTestCase {

	/** Elena, a premium member, was viewed by Clara a day ago and by Hugo an hour ago: Hugo comes first, with his date; a card opens his profile, and Hugo has a new guest. */
	@Test
	public void seeWhoViewedMyProfile() {
		// Declared outside the lock so the id can still be compared at the end, after the
		// synchronized block has been left.
		State.Member hugo;
		// Every read and write of api.state in these tests happens inside synchronized
		// (api.state), the same lock that the waits and the other test classes take.
		synchronized (api.state) {
			State.Member elena = api.state.memberByEmail("elena@example.com");
			hugo = api.state.memberByEmail("hugo@example.com");
			// The premium group expires thirty days after the current time, so it is still
			// unexpired whenever the screen loads.
			Money.owned(api.state, elena).groups.put("premium", LocalDateTime.now().plusDays(30));
			// computeIfAbsent keeps any visitors already stored for this member. A LinkedHashMap
			// keeps the two visits in the order they are put.
			Map<Integer, LocalDateTime> guests = api.state.guests.computeIfAbsent(elena.id, id -> new LinkedHashMap<>());
			guests.put(hugo.id, LocalDateTime.of(2026, 12, 17, 9, 30));
			guests.put(api.state.memberByEmail("clara@example.com").id, LocalDateTime.of(2026, 12, 16, 9, 30));
		}
		signIn("elena@example.com", "secret1");
		MyGuestsActivity guests = open(MyGuestsActivity.class);
		RecyclerView list = guests.findViewById(R.id.guests_list_rv);
		// waitFor polls until the condition holds. The adapter holds one item beyond the two guest
		// rows, so 2 + 1 means both visits have loaded.
		waitFor("the guests", () -> list.getAdapter().getItemCount() == 2 + 1);
		assertEquals("Hugo", ((android.widget.TextView) row(list, 0).findViewById(R.id.guest_name)).getText().toString());
		assertEquals("Clara", ((android.widget.TextView) row(list, 1).findViewById(R.id.guest_name)).getText().toString());
		// Only checks that some date text is shown. Its format is not checked.
		assertEquals(false, ((android.widget.TextView) row(list, 0).findViewById(R.id.view_date)).getText().toString().isEmpty());

		// Row 0 is the later visitor. Clicking his card should start the profile screen for him.
		row(list, 0).findViewById(R.id.guest_card).performClick();
		ProfileActivity profile = opened(ProfileActivity.class);
		// getIntExtra falls back to 0 when no "id" extra is present. A missing extra therefore
		// fails the comparison rather than passing by accident.
		assertEquals(hugo.id, profile.getIntent().getIntExtra("id", 0));
		waitFor("Hugo's page", () -> shows(profile, "Hugo"));

		// Elena is Hugo's new guest: his guests badge counts her
		signIn("hugo@example.com", "secret1");
		// Signing in as the visited member reloads the main menu. Its "my_guests" indicator must
		// read "1", the single visit just made by the first member.
		waitFor("Hugo's guests badge", () -> "1".equals(MainMenu.getInstance().getIndicator("my_guests")));
	}
}
