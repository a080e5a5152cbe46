/*
 * Checks virtual gifts between members: sending one from a profile and paying for it from the
 * account, a refusal when the balance is too low, the price shown for a one-digit price, and
 * approving or declining received gifts. Gifts are picked by their position among the catalogue's
 * image views, collected depth first, and the outcome is checked in the API server's gift list and
 * the members' stored balances.
 */
package com.obberix.app.modules.virtual_gifts;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.row;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.application.models.Messages;
import com.obberix.stub.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualGiftsJobsTest extends AppTestCase {

	/**
	 * Collects ImageViews depth first in child order, so positions in the list follow the
	 * catalogue's layout order; views that are neither images nor groups are skipped.
	 */
	private static void images(View view, List<View> found) {
		if (view instanceof ImageView) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				images(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** From the profile's menu: the gift at this place of the catalogue, with a comment. */
	private static GetGiftsActivity sendGift(String to, int place, String comment) {
		ProfileActivity profile = profile(to);
		shadowOf(profile).clickMenuItem(R.id.action_send_gift);
		GetGiftsActivity form = opened(GetGiftsActivity.class);
		List<View> gifts = new ArrayList<>();
		// The list is cleared on every poll so a partly loaded catalogue is never counted twice;
		// the wait ends when there is one image per catalogue entry.
		waitFor("gifts", () -> {
			gifts.clear();
			images(form.findViewById(R.id.gifts_container), gifts);
			return gifts.size() == Social.GIFTS.length;
		});
		// place is a zero-based position in that list.
		gifts.get(place).performClick();
		((EditText) form.findViewById(R.id.comment)).setText(comment);
		form.findViewById(R.id.btn_send_gift).performClick();
		return form;
	}

	@Test
	public void sendAGiftPaidFromTheAccount() {
		signIn("clara@example.com", "secret1");
		api.addMoney("clara@example.com", 7);
		// The gift count before sending; the new gift is then found at that index.
		int before = api.state.gifts.size();
		GetGiftsActivity form = sendGift("nikolai@example.com", 2, "Für dich");
		assertTrue(shows(form, "5 USD"));
		waitFor("gift", () -> api.state.gifts.size() == before + 1);
		Social.Gift gift = api.state.gifts.get(before);
		assertEquals(member("nikolai@example.com").id, gift.toId);
		// Place 2 is catalogue gift id 3, and its price of 5 leaves 7 less 5, so 2, with the gift
		// starting out pending.
		assertEquals(3, gift.giftId);
		assertEquals("pending", gift.status);
		assertEquals(2.0, member("clara@example.com").account, 0.001);

		// too little money left for the next one: refused, nothing paid
		sendGift("nikolai@example.com", 3, "more");
		// The refusal is read from the app's shared messages, not from the form.
		waitFor("refusal", () -> java.util.Arrays.toString(Messages.getInstance().get()).contains("Not enough money"));
		assertEquals(before + 1, api.state.gifts.size());
		assertEquals(2.0, member("clara@example.com").account, 0.001);
	}

	/** A price of one character ("5" cents) opens the gift's form, with its currency. */
	@Test
	public void aOneDigitPriceShowsInTheCatalogue() {
		signIn("irina@example.com", "secret1");
		int price = Social.GIFTS[0][1];
		// The catalogue array is static and shared by every test, so the changed price is put back
		// in finally.
		Social.GIFTS[0][1] = 5;
		try {
			GetGiftsActivity form = sendGift("nikolai@example.com", 0, "");
			assertTrue(((TextView) form.findViewById(R.id.tvPrice)).getText().toString().endsWith(" USD"));
		} finally {
			Social.GIFTS[0][1] = price;
		}
	}

	@Test
	public void approveOrDeclineReceivedGifts() {
		List<Social.Gift> sent = new ArrayList<>();
		synchronized (api.state) {
			for (String from : new String[] {"daniel@example.com", "felix@example.com"}) {
				Social.Gift gift = new Social.Gift();
				// Ids continue from the current size of the gift list.
				gift.id = api.state.gifts.size() + 1;
				gift.fromId = member(from).id;
				gift.toId = member("maria@example.com").id;
				gift.giftId = 1;
				gift.comment = "From " + member(from).nickname;
				api.state.gifts.add(gift);
				sent.add(gift);
			}
		}
		signIn("maria@example.com", "secret1");
		VirtualGiftsActivity screen = open(VirtualGiftsActivity.class);
		waitFor("gifts", () -> shows(screen, "From Daniel") && shows(screen, "From Felix"));
		RecyclerView list = screen.findViewById(R.id.gifts_list);
		// newest first: Felix, then Daniel
		row(list, 0).findViewById(R.id.btn_approve).performClick();
		waitFor("approved", () -> shows(screen, "Gift approved"));
		row(list, 1).findViewById(R.id.btn_decline).performClick();
		waitFor("declined", () -> shows(screen, "Gift declined"));
		// Row 0 was the second seeded gift and row 1 the first, so the gift at index 0 ends
		// declined and the one at index 1 approved.
		assertEquals("declined", sent.get(0).status);
		assertEquals("approved", sent.get(1).status);
	}
}
