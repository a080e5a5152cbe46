/*
 * Exercises the messaging screens, push handling and ads against the stub server's state. Messages
 * are put into api.state with Im.send under its lock, either before a screen opens or while it is
 * open, so that only polling can show them. The chat screen is reached through the module launcher
 * with contact extras, or by a tap on a conversation row. Pushes go through AppHost.push as string
 * maps, and the resulting notifications are read back from Robolectric's shadow of the
 * NotificationManager by id.
 */
package com.obberix.app.modules.im;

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

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.models.Settings;
import com.obberix.host.AppHost;
import com.obberix.stub.Im;
import com.obberix.stub.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImJobsTest extends AppTestCase {

	private static State.Member member(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email);
		}
	}

	private static void send(String from, String to, String text) {
		synchronized (api.state) {
			Im.send(api.state, member(from).id, member(to).id, text);
		}
	}

	/**
	 * Starts the chat the way the app's modules do, with the contact's id and nickname as extras,
	 * and returns the opened activity.
	 */
	private static ChatActivity chat(State.Member contact) {
		Bundle extras = new Bundle();
		extras.putInt("contact_id", contact.id);
		extras.putString("contact_name", contact.nickname);
		Base.getInstance().startModuleActivity("im", "ChatActivity", extras);
		return opened(ChatActivity.class);
	}

	@Test
	public void chatSendsAndTheReplyArrivesByPolling() {
		signIn("anna@example.com", "secret1");
		send("boris@example.com", "anna@example.com", "Hi Anna");
		ChatActivity chat = chat(member("boris@example.com"));
		waitFor("history", () -> shows(chat, "Hi Anna"));

		((EditText) chat.findViewById(R.id.message)).setText("Hello Boris");
		chat.findViewById(R.id.send).performClick();
		// The input field clears once the message is sent, which is the cue to inspect the stub.
		waitFor("sent", () -> ((EditText) chat.findViewById(R.id.message)).getText().length() == 0);
		synchronized (api.state) {
			// The newest message is the last entry of imMessages.
			Im.Message sent = api.state.imMessages.get(api.state.imMessages.size() - 1);
			assertEquals("Hello Boris", sent.text);
			assertEquals(member("boris@example.com").id, sent.toId);
		}

		// Boris's reply lands in the stub while the chat is open, so only polling can bring it to
		// the screen.
		send("boris@example.com", "anna@example.com", "How are you?");
		waitFor("reply by polling", () -> shows(chat, "How are you?"));
		// Three items: the earlier "Hi Anna", Anna's "Hello Boris" and the reply.
		assertEquals(3, ((RecyclerView) chat.findViewById(R.id.chat)).getAdapter().getItemCount());
	}

	/** The server's dates of earlier days name the month in English: a device in Russian reads them too. */
	@Test
	public void anEarlierDaysMessageShowsItsTimeOnADeviceInRussian() {
		synchronized (api.state) {
			// The message is backdated seven days to 14:05, so it is shown with an earlier day's
			// date and not as today's.
			Im.send(api.state, member("clara@example.com").id, member("felix@example.com").id, "Last week").dateAdd = LocalDateTime.now().minusDays(7).withHour(14).withMinute(5);
		}
		signIn("felix@example.com", "secret1");
		Locale device = Locale.getDefault();
		// The device locale becomes Russian for the duration of the check; the finally block
		// restores it so later tests run under the original locale.
		Locale.setDefault(new Locale("ru"));
		try {
			ChatActivity chat = chat(member("clara@example.com"));
			waitFor("the message", () -> shows(chat, "Last week"));
			assertTrue(shows(chat, "14:05"));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void conversationsOpenAChat() {
		send("clara@example.com", "daniel@example.com", "See you at eight");
		send("elena@example.com", "daniel@example.com", "Thanks!");
		signIn("daniel@example.com", "secret1");
		ImActivity im = open(ImActivity.class);
		RecyclerView contacts = im.findViewById(R.id.contacts);
		// Two conversations plus one extra row.
		waitFor("contacts", () -> contacts.getAdapter().getItemCount() == 2 + 1);
		// Elena's conversation, the one with the later message, is listed first, and Clara's shows
		// its last message in row 1.
		assertTrue(shows(row(contacts, 0), "Elena"));
		assertTrue(shows(row(contacts, 1), "See you at eight"));

		row(contacts, 1).findViewById(R.id.contact).performClick();
		ChatActivity chat = opened(ChatActivity.class);
		waitFor("dialog", () -> shows(chat, "See you at eight"));
		synchronized (api.state) {
			for (Im.Message message : api.state.imMessages) {
				if (message.toId == member("daniel@example.com").id) {
					// Opening Clara's chat marks only her messages to Daniel as read; Elena's stay
					// unread.
					assertEquals(message.fromId == member("clara@example.com").id, message.read);
				}
			}
		}
	}

	/** Signed in as the app's screens leave it: the signed-in user loaded (MainActivity and the profile screens load it). */
	private static void signedIn(String email) {
		signIn(email, "secret1");
		AuthUser.getInstance().load();
	}

	/** A push of Hugo's chat message to Greta, without its counts. */
	private static Map<String, String> messageFromHugoToGreta() {
		// Carries the receiver, the target module and activity, and the contact extras the
		// notification's intent is built from.
		Map<String, String> data = new HashMap<>();
		data.put("receiver_id", String.valueOf(member("greta@example.com").id));
		data.put("title", "New message");
		data.put("message", "Hugo: hello");
		data.put("module", "im");
		data.put("activity", "ChatActivity");
		data.put("contact_id", String.valueOf(member("hugo@example.com").id));
		data.put("contact_name", "Hugo");
		return data;
	}

	@Test
	public void pushOfAMessageOpensTheChat() throws Exception {
		signedIn("greta@example.com");
		State.Member hugo = member("hugo@example.com");
		Map<String, String> data = messageFromHugoToGreta();
		// msg_count is the per-chat unread count and all_msg_count the total.
		data.put("msg_count", "2");
		data.put("all_msg_count", "3");
		AppHost.push(data);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id this test expects for a chat push from Hugo.
		Notification notification = shadowOf(manager).getNotification(10000000 + hugo.id);
		assertNotNull(notification);
		// The notification's number comes from msg_count.
		assertEquals(2, notification.number);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(hugo.id, opens.getIntExtra("contact_id", 0));
		// The intent is flagged as coming from a notification.
		assertTrue(opens.getBooleanExtra("from_notification", false));

		// the messages switch off: no notification
		manager.cancelAll();
		// With message pushes switched off in Settings, the same push posts nothing.
		Settings.getInstance().setPushMessages("false");
		AppHost.push(data);
		assertNull(shadowOf(manager).getNotification(10000000 + hugo.id));
	}

	@Test
	public void pushOfAMessageWithoutCountsStillOpensTheChat() throws Exception {
		signedIn("greta@example.com");
		State.Member hugo = member("hugo@example.com");
		Map<String, String> data = messageFromHugoToGreta();
		AppHost.push(data);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Without the counts, the notification still opens the chat with both contact extras.
		Intent opens = shadowOf(shadowOf(manager).getNotification(10000000 + hugo.id).contentIntent).getSavedIntent();
		assertEquals(hugo.id, opens.getIntExtra("contact_id", 0));
		assertEquals("Hugo", opens.getStringExtra("contact_name"));
	}

	@Test
	public void repeatedProfileViewsWithinFiveMinutesNotifyOnce() throws Exception {
		signedIn("irina@example.com");
		Map<String, String> data = new HashMap<>();
		data.put("receiver_id", String.valueOf(member("irina@example.com").id));
		data.put("title", "Profile view");
		data.put("message", "Jonas viewed your profile");
		data.put("module", "users");
		data.put("activity", "ProfileActivity");
		// viewer_id also fixes the notification id checked below, at 100000000 + 10.
		data.put("viewer_id", "10");
		AppHost.push(data);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(100000000 + 10));
		manager.cancelAll();
		// A second view by the same viewer, sent right after the first, posts no new notification.
		AppHost.push(data);
		assertNull(shadowOf(manager).getNotification(100000000 + 10));
	}

	@Test
	public void adsLoadNothingAndTheScreenGoesOn() {
		signIn("katya@example.com", "secret1");
		// Sets up one banner and one interstitial with an interstitial count of 1. Under
		// Robolectric the ads load nothing, and the screen must carry on without them.
		Settings.getInstance().setAdMobAppId("ca-app-pub-test");
		ArrayList<Map<String, String>> banners = new ArrayList<>();
		Map<String, String> banner = new HashMap<>();
		banner.put("type", "banner");
		banner.put("code", "ca-app-pub-test/banner");
		banners.add(banner);
		Map<String, String> interstitial = new HashMap<>();
		interstitial.put("type", "interstitial");
		interstitial.put("code", "ca-app-pub-test/interstitial");
		banners.add(interstitial);
		Settings.getInstance().setAdMobBanners(banners);
		Settings.getInstance().setInterstitialCount(1);
		send("leon@example.com", "katya@example.com", "Ads or not");

		ImActivity im = open(ImActivity.class);
		ViewGroup bottom = im.findViewById(R.id.user_bottom_box);
		// The banner's AdView is added as the last child of the bottom box.
		assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof AdView);
		RecyclerView contacts = im.findViewById(R.id.contacts);
		waitFor("contacts despite ads", () -> contacts.getAdapter().getItemCount() == 1 + 1);
		assertTrue(shows(row(contacts, 0), "Ads or not"));
		// The contacts load and the activity is not finishing, although no ad arrived.
		assertFalse(im.isFinishing());
	}
}
