/*
 * Drives the app's chat through the BeldeTro SDK against a ChatServer that is started once for the
 * whole class, with ChatPeer objects as the other members: they send over the REST API through
 * request and sendText, join rooms, send raw stanzas, and collect what reaches them in bodies()
 * and received. Each test signs a seeded member in through the site, then checks either the
 * screens of BeldeTroActivity or SDK callbacks gathered by result and errorOf, which block in
 * waitFor until a listener answers. After each test, forgetChat closes the peers, logs the SDK out
 * and resets its static fields, while the server keeps its data.
 */
package com.beldetro.pro;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static com.obberix.app.TestApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.res.ViewIds;

import com.beldetro.pro.core.BeldeTro;
import com.beldetro.pro.core.Call;
import com.beldetro.pro.core.MessagesRequest;
import com.beldetro.pro.exceptions.BeldeTroException;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.Action;
import com.beldetro.pro.models.CustomMessage;
import com.beldetro.pro.models.Group;
import com.beldetro.pro.models.GroupMember;
import com.beldetro.pro.models.MediaMessage;
import com.beldetro.pro.models.MessageReceipt;
import com.beldetro.pro.models.TextMessage;
import com.beldetro.pro.models.TypingIndicator;
import com.beldetro.pro.models.User;
import com.beldetro.pro.repo.CurrentUserRepo;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inscripts.cometchatpulse.demo.Activity.BeldeTroActivity;
import com.obberix.app.AppTestCase;
import com.obberix.app.ApplicationDating;
import com.obberix.app.MainActivity;
import com.obberix.app.R;
import com.obberix.app.modules.Social;
import com.obberix.app.modules.users.LoginActivity;
import com.obberix.app.modules.users.LogoutActivity;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.stub.chat.ChatServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The chat jobs, with the chat service's stand-ins running (the REST API and prosody): a member
 * signs in to the site and uses the chat through the app; another member (a ChatPeer, on a device
 * of their own) sends and receives. Each test has its own pair of members, as the service keeps
 * its state for the whole class.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppTestCase {

	/** BeldeTro's static state, which a new process starts without. */
	private static final String[] FORGOTTEN = {"context", "beldeTroInstance", "appSettings", "xmppConnectionService", "loggedInUser",
		"beldeTroLoginListener", "serviceBound", "loginWithUIDInProgress", "loginWithAuthTokenInProgress", "isInitialized",
		"messageListeners", "userListeners", "startTypingMap", "endTypingMap", "callListeners", "ongoingCallListener", "groupListeners"};

	/**
	 * Shared by every test: created and started in startChat, stopped in stopChat. Data written by
	 * one test, such as groups, users and messages, stays for the later ones.
	 */
	private static ChatServer chat;
	/**
	 * The other member in the test, and a second one for tests that need three parties. JUnit
	 * makes a new instance for each test, so both start null and forgetChat closes only the ones
	 * that were set.
	 */
	private ChatPeer peer;
	private ChatPeer third;

	@BeforeClass
	public static void startChat() throws Exception {
		chat = new ChatServer();
		chat.start();
	}

	@AfterClass
	public static void stopChat() {
		chat.stop();
	}

	/** Logs the chat out and forgets the SDK's static state, as a new process would start. */
	@After
	public void forgetChat() throws Exception {
		// @After runs even when the test failed, so the peers are closed in every case.
		if (peer != null) {
			peer.close();
		}
		if (third != null) {
			third.close();
		}
		// done is a one-element array because the anonymous listener can only capture effectively
		// final locals. Both callbacks set it, so the wait ends even when the logout fails.
		if (BeldeTro.getLoggedInUser() != null) {
			boolean[] done = {false};
			BeldeTro.logout(new BeldeTro.CallbackListener<String>() {
				@Override
				public void onSuccess(String message) {
					done[0] = true;
				}

				@Override
				public void onError(BeldeTroException e) {
					done[0] = true;
				}
			});
			waitFor("chat logout", () -> done[0]);
		}
		// Maps are cleared in place, boolean fields go to false and every other field to null. The
		// list must hold only maps, booleans and reference fields, because set(null, null) on any
		// other primitive field throws. A name that is not a declared field of BeldeTro makes
		// getDeclaredField throw, which fails the teardown.
		for (String name : FORGOTTEN) {
			Field field = BeldeTro.class.getDeclaredField(name);
			field.setAccessible(true);
			if (Map.class.isAssignableFrom(field.getType())) {
				((Map<?, ?>) field.get(null)).clear();
			} else {
				// The boolean case exists because a primitive field cannot be set to null.
				field.set(null, field.getType() == boolean.class ? (Object) false : null);
			}
		}
	}

	private static ApplicationDating app() {
		return ApplicationDating.getInstance();
	}

	private static String uid(String name) {
		synchronized (api.state) {
			return String.valueOf(api.state.memberByEmail(name.toLowerCase() + "@example.com").id);
		}
	}

	/** Signs the seeded member in to the site and waits for the chat login that follows it. */
	private static String signInToChat(String name) {
		// Every seeded member has the same password.
		signIn(name.toLowerCase() + "@example.com", "secret1");
		// The chat login starts only after the site sign-in and finishes later, so the test waits
		// for the app's flag before it reads the logged-in user.
		waitFor("chat login of " + name, () -> app().beldeTroLogged);
		// This uid is the SDK's own. The first test checks that it matches uid(name).
		return BeldeTro.getLoggedInUser().getUid();
	}

	/** The seeded member on a device of their own. */
	private static ChatPeer peer(String name) throws Exception {
		// Needs the uid lookup, so the member must already exist in api.state.
		return new ChatPeer(chat, uid(name), name);
	}

	/** Whether the service says the user is online (or offline), as the peer asks it. */
	private boolean shownAs(String uid, String status) {
		// Asks through the peer, so peer must be set first. Checked exceptions become an
		// AssertionError so the method fits a waitFor lambda.
		try {
			return status.equals(peer.get(chat, "users/" + uid).getAsJsonObject().get("status").getAsString());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void siteSignInCreatesAndLogsInTheChatUserAndSiteLogoutLogsItOut() throws Exception {
		// The peer is made first because the checks below query the service through it.
		peer = peer("Boris");
		String me = signInToChat("Anna");
		assertEquals(uid("Anna"), me);
		JsonObject user = peer.get(chat, "users/" + me).getAsJsonObject();
		assertEquals("Anna", user.get("name").getAsString());
		// The service must know the member by name and see them online right after the sign-in.
		assertEquals("online", user.get("status").getAsString());

		// The site logout must lead to the login screen, clear the chat flag and leave the member
		// offline at the service.
		open(LogoutActivity.class);
		opened(LoginActivity.class);
		waitFor("chat logout", () -> !app().beldeTroLogged);
		waitFor("Anna offline", () -> shownAs(me, "offline"));
	}

	@Test
	public void chatOpensFromTheDrawerAndFromAProfile() throws Exception {
		String me = signInToChat("Clara");
		peer = peer("Daniel");
		// Sent before the app opens the chat, so it must come from the history that is fetched
		// when the conversation opens.
		peer.sendText(chat, me, "Hi Clara");

		MainActivity main = open(MainActivity.class);
		// performIdentifierAction returns true only when the menu handled the item, so this checks
		// that the drawer entry exists and is acted on.
		assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0));
		BeldeTroActivity chats = opened(BeldeTroActivity.class);
		waitFor("Daniel in the users", () -> shows(chats, "Daniel"));
		// listIn finds the first ListView inside the found view.
		ListView users = listIn(chats.findViewById(ViewIds.id7f090127));
		// Position 0 is taken to be the peer's row, which the wait above showed to be listed.
		users.performItemClick(null, 0, 0);
		BeldeTroActivity conversation = opened(BeldeTroActivity.class);
		waitFor("Daniel's message", () -> says(conversation, "Daniel: Hi Clara"));
		waitFor("title", () -> "Daniel".equals(String.valueOf(conversation.getTitle())));

		// The same conversation, this time opened from the peer's profile, must show the same
		// message.
		conversationWith("Daniel", "Daniel: Hi Clara");
	}

	@Test
	public void textMessagesGoBothWaysAfterTheEarlierOnes() throws Exception {
		String me = signInToChat("Elena");
		peer = peer("Felix");
		peer.sendText(chat, me, "Earlier");
		// Opening the conversation must show the earlier message before the new one is sent.
		BeldeTroActivity conversation = conversationWith("Felix", "Felix: Earlier");

		((EditText) conversation.findViewById(ViewIds.id7f090165)).setText("Hello Felix");
		// The click must send the typed text, as the next wait checks by the line "Me: ...".
		conversation.findViewById(ViewIds.id7f090172).performClick();
		waitFor("sent message", () -> says(conversation, "Me: Hello Felix"));
		waitFor("Felix receives it", () -> peer.bodies().stream().anyMatch(body -> body.contains("Hello Felix")));
		// Index 0 assumes that the app's message is the first body this peer received in the test.
		JsonObject received = JsonParser.parseString(peer.bodies().get(0)).getAsJsonObject();
		// The stored message names the signed-in member as sender and the peer's uid as receiver.
		assertEquals(me, received.getAsJsonObject("sender").get("uid").getAsString());
		assertEquals(peer.uid, received.get("receiver").getAsString());

		// A second message after the exchange must also appear.
		peer.sendText(chat, me, "How are you?");
		waitFor("Felix's answer", () -> says(conversation, "Felix: How are you?"));
	}

	@Test
	public void mediaAndCustomMessagesReachTheOtherSide() throws Exception {
		String me = signInToChat("Greta");
		peer = peer("Hugo");
		// A five-byte file in the app's cache. The download check below counts the same 5 bytes.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
		// Both sends go through result, which waits for the SDK's answer and fails the test on an
		// error.
		MediaMessage media = result(listener -> BeldeTro.sendMediaMessage(new MediaMessage(peer.uid, photo, "image", "user"), listener));
		JSONObject place = new JSONObject().put("city", "Paris");
		CustomMessage custom = result(listener -> BeldeTro.sendCustomMessage(new CustomMessage(peer.uid, "user", "location", place), listener));
		// Two bodies at the peer, in the order sent: media first, then custom.
		waitFor("both at Hugo", () -> peer.bodies().size() == 2);
		// The media body must carry the URL that the SDK returned for the upload.
		assertTrue(peer.bodies().get(0).contains(media.getUrl()));
		assertEquals("Paris", custom.getCustomData().getString("city"));
		assertTrue(peer.bodies().get(1).contains("\"customData\":{\"city\":\"Paris\"}"));
		// Fetching the returned URL and reading exactly 5 bytes shows that the whole file arrived
		// at the service.
		java.net.HttpURLConnection file = (java.net.HttpURLConnection) new java.net.URL(media.getUrl()).openConnection();
		assertEquals(5, file.getInputStream().readAllBytes().length);

		// null means the conversation is opened without waiting for any line.
		BeldeTroActivity conversation = conversationWith("Hugo", null);
		// A custom message of type "wink" built by hand and sent by the peer over the REST API.
		JsonObject back = new JsonObject();
		back.addProperty("receiver", me);
		back.addProperty("receiverType", "user");
		back.addProperty("category", "custom");
		back.addProperty("type", "wink");
		back.add("data", JsonParser.parseString("{\"customData\":{\"eye\":\"left\"}}"));
		peer.send(chat, back);
		// The app shows a custom message as "sender: [type] customData", with the custom data as
		// JSON.
		waitFor("Hugo's wink", () -> says(conversation, "Hugo: [wink] {\"eye\":\"left\"}"));
	}

	@Test
	public void receiptsAndTypingGoBetweenTheTwo() throws Exception {
		String me = signInToChat("Irina");
		peer = peer("Jonas");
		// A thread-safe list, because SDK callbacks may add to it while the test thread reads it
		// in waitFor. Receipts and typing events land here in order of arrival.
		List<Object> heard = new CopyOnWriteArrayList<>();
		BeldeTro.addMessageListener("test", new BeldeTro.MessageListener() {
			@Override
			public void onMessagesDelivered(MessageReceipt receipt) {
				heard.add(receipt);
			}

			@Override
			public void onMessagesRead(MessageReceipt receipt) {
				heard.add(receipt);
			}

			@Override
			public void onTypingStarted(TypingIndicator typing) {
				heard.add(typing);
			}
		});
		// Jonas's message is delivered to Irina's app and read on her conversation screen.
		int id = peer.sendText(chat, me, "Are you there?").get("id").getAsInt();
		conversationWith("Jonas", "Jonas: Are you there?");
		// Both receipts travel back to the peer over XMPP, the delivered one and then the read
		// one, since the conversation shows the message.
		waitFor("delivered receipt at Jonas", () -> peer.received.stream().anyMatch(m -> m.toXML().toString().contains("<delivered xmlns='urn:xmpp:receipts' id='msg_" + id + "'")));
		waitFor("read receipt at Jonas", () -> peer.received.stream().anyMatch(m -> m.toXML().toString().contains("<read xmlns='urn:xmpp:receipts' id='msg_" + id + "'")));
		// The service also stores both times for the message, each above zero.
		JsonObject receipt = peer.get(chat, "messages/" + id + "/receipts").getAsJsonObject().getAsJsonObject("receipts").getAsJsonArray("data").get(0).getAsJsonObject();
		assertTrue(receipt.get("deliveredAt").getAsLong() > 0 && receipt.get("readAt").getAsLong() > 0);

		// Irina's message is read by Jonas: she hears it, and the service tells her.
		TextMessage sent = result(listener -> BeldeTro.sendMessage(new TextMessage(peer.uid, "Yes", "user"), listener));
		// her fetch ends with her own message: she marks it delivered, which gives her no receipt
		conversationWith("Jonas", "Me: Yes");
		// A hand-written read receipt addressed to the member's bare JID, naming the message sent
		// above.
		peer.sendStanza("<message to='" + bareJid(me) + "' type='chat'><read xmlns='urn:xmpp:receipts' id='msg_" + sent.getId() + "' receiverId='" + peer.uid + "' receiverType='user'/><readAt xmlns='jabber:client'>1700000000</readAt></message>");
		// Exactly one entry is expected here, and it is the read receipt; index 0 below depends on
		// that.
		waitFor("read receipt", () -> heard.size() == 1);
		assertEquals(sent.getId(), ((MessageReceipt) heard.get(0)).getMessageId());
		assertEquals("Jonas", ((MessageReceipt) heard.get(0)).getSender().getName());
		// The service's receipt list for the message starts with the read one.
		List<MessageReceipt> receipts = result(listener -> BeldeTro.getMessageReceipts(sent.getId(), listener));
		assertEquals("read", receipts.get(0).getReceiptType());

		// typing, both ways
		BeldeTro.startTyping(new TypingIndicator(peer.uid, "user", null));
		waitFor("composing at Jonas", () -> peer.received.stream().anyMatch(m -> m.toXML().toString().contains("composing")));
		// The peer's composing stanza must reach the SDK as the second entry in heard.
		peer.sendStanza("<message to='" + bareJid(me) + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		waitFor("Jonas typing", () -> heard.size() == 2);
		assertEquals(peer.uid, ((TypingIndicator) heard.get(1)).getSender().getUid());
	}

	@Test
	public void usersOnlineAndOfflineShowInTheUsersTab() throws Exception {
		signInToChat("Katya");
		// The chats screen is opened before the peer exists, so the peer's online status must
		// arrive as a live update.
		BeldeTroActivity chats = open(BeldeTroActivity.class);
		peer = peer("Leon");
		ListView users = listIn(chats.findViewById(ViewIds.id7f090127));
		waitFor("Leon online", () -> shows(users, "Leon") && shows(users, "online"));
		// Closing the peer's connection must turn the member's row to offline.
		peer.close();
		waitFor("Leon offline", () -> shows(users, "offline"));
	}

	@Test
	public void unreadAndUndeliveredCountsFollowTheMessages() throws Exception {
		String me = signInToChat("Maria");
		// Signing out before the peer writes means the two messages are neither delivered nor read
		// when the member comes back.
		open(LogoutActivity.class);
		opened(LoginActivity.class);
		waitFor("chat logout", () -> !app().beldeTroLogged);
		peer = peer("Nikolai");
		peer.sendText(chat, me, "One");
		peer.sendText(chat, me, "Two");
		signInToChat("Maria");

		// Each count maps the peer's uid to 2, for unread and undelivered alike, per user and over
		// all users.
		Map<String, Integer> two = new HashMap<>();
		two.put(peer.uid, 2);
		assertEquals(two, this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUnreadMessageCountForUser(peer.uid, listener)));
		assertEquals(two, this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUndeliveredMessageCountForUser(peer.uid, listener)));
		assertEquals(two, this.<HashMap<String, Integer>>result(BeldeTro::getUnreadMessageCountForAllUsers));
		assertEquals(two, this.<HashMap<String, HashMap<String, Integer>>>result(BeldeTro::getUndeliveredMessageCount).get("user"));
		// No groups are involved, so the group count map is empty.
		assertTrue(this.<HashMap<String, Integer>>result(BeldeTro::getUnreadMessageCountForAllGroups).isEmpty());

		// Opening the conversation reads both messages.
		conversationWith("Nikolai", "Nikolai: Two");
		Map<String, Integer> none = new HashMap<>();
		none.put(peer.uid, 0);
		// Polled, because the read marks reach the service only some time after the conversation
		// shows them.
		waitFor("all read", () -> none.equals(this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUnreadMessageCountForUser(peer.uid, listener))));
		assertEquals(none, this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUndeliveredMessageCountForUser(peer.uid, listener)));
		// The per-user query still lists the peer with 0, while the all-users map leaves out users
		// with nothing unread.
		assertTrue(this.<HashMap<String, Integer>>result(BeldeTro::getUnreadMessageCountForAllUsers).isEmpty());
	}

	@Test
	public void editedAndDeletedMessagesChangeOnTheOtherSide() throws Exception {
		signInToChat("Anna");
		peer = peer("Daniel");
		List<BaseMessage> deleted = new ArrayList<>();
		BeldeTro.addMessageListener("test", new BeldeTro.MessageListener() {
			@Override
			public void onMessageDeleted(BaseMessage message) {
				deleted.add(message);
			}
		});
		// "Helo" is sent and then edited to "Hello"; the peer must receive an "edited" action that
		// carries the new text.
		TextMessage sent = result(listener -> BeldeTro.sendMessage(new TextMessage(peer.uid, "Helo", "user"), listener));
		sent.setText("Hello");
		TextMessage edited = (TextMessage) this.<BaseMessage>result(listener -> BeldeTro.editMessage(sent, listener));
		assertEquals("Hello", edited.getText());
		waitFor("the edit at Daniel", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"action\":\"edited\"") && body.contains("Hello")));

		// The peer writes a message and then deletes it over the REST API.
		int id = peer.sendText(chat, BeldeTro.getLoggedInUser().getUid(), "Oops").get("id").getAsInt();
		peer.request(chat, "DELETE", "messages/" + id, null);
		waitFor("the deletion", () -> deleted.size() == 1);
		// The deletion reaches the app's listener with the same id and a deletedAt above zero.
		assertEquals(id, deleted.get(0).getId());
		assertTrue(deleted.get(0).getDeletedAt() > 0);
	}

	/** Boris's message from before the block is left out where asked; while blocked he cannot write to Clara. */
	@Test
	public void blockedUsersMessagesAreLeftOutWhereAsked() throws Exception {
		String me = signInToChat("Clara");
		peer = peer("Boris");
		List<String> heard = new CopyOnWriteArrayList<>();
		BeldeTro.addMessageListener("test", new BeldeTro.MessageListener() {
			@Override
			public void onTextMessageReceived(TextMessage message) {
				heard.add(message.getText());
			}
		});
		// Sent before the block, so it counts as unread and reaches heard.
		peer.sendText(chat, me, "Still there?");
		List<String> blocked = new ArrayList<>();
		blocked.add(peer.uid);
		// blockUsers answers with a map from each uid to its outcome.
		assertEquals("success", this.<HashMap<String, String>>result(listener -> BeldeTro.blockUsers(blocked, listener)).get(peer.uid));
		// refusal returns the error text, so a send that goes through yields "" and fails the
		// contains check.
		assertTrue(refusal(() -> peer.sendText(chat, me, "Hello?")).contains("ERR_BLOCKED_BY_RECEIVER"));
		Map<String, Integer> one = new HashMap<>();
		one.put(peer.uid, 1);
		// With true the blocked sender's unread message is left out, so the map is empty. With
		// false it counts.
		assertTrue(this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUnreadMessageCountForAllUsers(true, listener)).isEmpty());
		assertEquals(one, this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUnreadMessageCountForAllUsers(false, listener)));

		assertEquals("success", this.<HashMap<String, String>>result(listener -> BeldeTro.unblockUsers(blocked, listener)).get(peer.uid));
		// After the unblock the earlier message counts again, even with blocked users left out.
		assertEquals(one, this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUnreadMessageCountForAllUsers(true, listener)));
		peer.sendText(chat, me, "Hello again");
		waitFor("Boris's message after the unblock", () -> heard.contains("Hello again"));
		// heard holds exactly these two texts, so the message refused during the block never
		// arrived.
		assertEquals(Arrays.asList("Still there?", "Hello again"), heard);
	}

	@Test
	public void callsAreSignalledBetweenTheTwo() throws Exception {
		String me = signInToChat("Elena");
		peer = peer("Jonas");
		List<Call> incoming = new ArrayList<>();
		BeldeTro.addCallListener("test", new BeldeTro.CallListener() {
			@Override
			public void onIncomingCallReceived(Call call) {
				incoming.add(call);
			}

			@Override
			public void onOutgoingCallAccepted(Call call) {
			}

			@Override
			public void onOutgoingCallRejected(Call call) {
			}

			@Override
			public void onIncomingCallCancelled(Call call) {
			}
		});
		// ring starts the call over the REST API and returns its session id, which the incoming
		// call must carry.
		String first = ring(peer, me);
		waitFor("Jonas's call", () -> incoming.size() == 1);
		assertEquals(first, incoming.get(0).getSessionId());
		// Accepting through the SDK makes the call "ongoing", and the peer must see that status.
		assertEquals("ongoing", this.<Call>result(listener -> BeldeTro.acceptCall(first, listener)).getCallStatus());
		waitFor("accepted at Jonas", () -> peer.bodies().stream().anyMatch(body -> body.contains(first) && body.contains("\"ongoing\"")));
		// The first call is ended before the second ring.
		peer.request(chat, "PUT", "calls/" + first, JsonParser.parseString("{\"status\":\"ended\"}").getAsJsonObject());

		String second = ring(peer, me);
		waitFor("Jonas's second call", () -> incoming.size() == 2);
		// Rejecting must give the status "rejected", and the peer must see it too.
		assertEquals("rejected", this.<Call>result(listener -> BeldeTro.rejectCall(second, "rejected", listener)).getCallStatus());
		waitFor("rejected at Jonas", () -> peer.bodies().stream().anyMatch(body -> body.contains(second) && body.contains("\"rejected\"")));
	}

	@Test
	public void publicGroupsAreJoinedAndLeftAndCarryTheirMembersMessages() throws Exception {
		String me = signInToChat("Greta");
		peer = peer("Hugo");
		// The peer creates the public group over REST and joins its room so that group traffic
		// reaches it.
		peer.request(chat, "POST", "groups", JsonParser.parseString("{\"guid\":\"hikers\",\"name\":\"Hikers\",\"type\":\"public\"}").getAsJsonObject());
		peer.joinRoom("hikers");
		List<String> heard = new CopyOnWriteArrayList<>();
		BeldeTro.addMessageListener("test", new BeldeTro.MessageListener() {
			@Override
			public void onTextMessageReceived(TextMessage message) {
				heard.add(message.getSender().getName() + " in " + message.getReceiverUid() + ": " + message.getText());
			}
		});
		Group joined = result(listener -> BeldeTro.joinGroup("hikers", "public", null, listener));
		// Two members after the join: the peer and the signed-in member, as the assertion shows.
		assertEquals(2, joined.getMembersCount());
		waitFor("joined at Hugo", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"action\":\"joined\"") && body.contains(me)));
		// Greta's typing reaches Hugo from her name in the room, which doesn't carry her session's token
		BeldeTro.startTyping(new TypingIndicator("hikers", "group", null));
		waitFor("Greta typing at Hugo", () -> peer.received.stream().anyMatch(m -> m.toXML().toString().contains("composing")));
		String token = CurrentUserRepo.getCurrentUser().getAuthToken();
		// None of the stanzas the peer received may show the member's auth token in their sender
		// address.
		assertTrue(peer.received.stream().noneMatch(m -> String.valueOf(m.getFrom()).contains(token)));

		// This overload sends to a group, giving the receiver type.
		peer.sendText(chat, "hikers", "group", "Sunday?");
		waitFor("Hugo's group message", () -> heard.contains("Hugo in hikers: Sunday?"));
		this.<TextMessage>result(listener -> BeldeTro.sendMessage(new TextMessage("hikers", "Yes", "group"), listener));
		waitFor("Greta's group message at Hugo", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"text\":\"Yes\"")));
		assertEquals("Hikers", this.<Group>result(listener -> BeldeTro.getGroup("hikers", listener)).getName());
		List<String> texts = Collections.synchronizedList(new ArrayList<>());
		// fetchPrevious answers through a callback on its own, so texts is a synchronized list and
		// the test waits until it matches.
		new MessagesRequest.MessagesRequestBuilder().setGUID("hikers").setLimit(30).build().fetchPrevious(new MessagesRequest.MessagesFetchedListener() {
			@Override
			public void onMessagesFetched(List<BaseMessage> messages, String json, BeldeTroException e) {
				messages.stream().filter(message -> message instanceof TextMessage).forEach(message -> texts.add(((TextMessage) message).getText()));
			}
		});
		// The fetched texts come oldest first: the peer's message, then the member's own.
		waitFor("the group's messages", () -> texts.equals(Arrays.asList("Sunday?", "Yes")));
		Map<String, Integer> none = Collections.singletonMap("hikers", 0);
		// The peer's message is counted as delivered but is still unread, and the member's own
		// message is not counted.
		waitFor("delivered", () -> none.equals(this.<HashMap<String, Integer>>result(listener -> BeldeTro.getUndeliveredMessageCountForGroup("hikers", listener))));
		assertEquals(Collections.singletonMap("hikers", 1), this.<HashMap<String, Integer>>result(BeldeTro::getUnreadMessageCountForAllGroups));

		this.<String>result(listener -> BeldeTro.leaveGroup("hikers", listener));
		waitFor("left at Hugo", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"action\":\"left\"")));
		// After leaving, a send to the group fails with ERR_NOT_A_MEMBER.
		assertEquals("ERR_NOT_A_MEMBER", this.<TextMessage>errorOf(listener -> BeldeTro.sendMessage(new TextMessage("hikers", "Bye", "group"), listener)));
	}

	@Test
	public void passwordGroupsTakeTheirPassword() throws Exception {
		signInToChat("Irina");
		peer = peer("Jonas");
		peer.request(chat, "POST", "groups", JsonParser.parseString("{\"guid\":\"club\",\"name\":\"Club\",\"type\":\"password\",\"password\":\"tango\"}").getAsJsonObject());
		// A wrong password is refused with ERR_WRONG_GROUP_PASS before the right one succeeds.
		assertEquals("ERR_WRONG_GROUP_PASS", this.<Group>errorOf(listener -> BeldeTro.joinGroup("club", "password", "salsa", listener)));
		assertEquals("Club", this.<Group>result(listener -> BeldeTro.joinGroup("club", "password", "tango", listener)).getName());
	}

	@Test
	public void groupMembersAreAddedRescopedKickedBannedAndUnbanned() throws Exception {
		String me = signInToChat("Katya");
		peer = peer("Leon");
		third = peer("Maria");
		List<String> heard = new CopyOnWriteArrayList<>();
		BeldeTro.addGroupListener("test", new BeldeTro.GroupListener() {
			@Override
			public void onMemberAddedToGroup(Action action, User by, User added, Group group) {
				heard.add(added.getName() + " added to " + group.getGuid());
			}

			@Override
			public void onGroupMemberScopeChanged(Action action, User by, User on, String from, String to, Group group) {
				heard.add(group.getGuid() + ": " + from + " to " + to);
			}
		});
		// The group made through the SDK belongs to the member who made it.
		assertEquals(me, this.<Group>result(listener -> BeldeTro.createGroup(new Group("walks", "Walks", "public", null), listener)).getOwner());
		assertEquals("Evening walks", this.<Group>result(listener -> BeldeTro.updateGroup(new Group("walks", "Evening walks", "public", null), listener)).getName());
		List<GroupMember> members = new ArrayList<>();
		members.add(new GroupMember(peer.uid, "participant"));
		members.add(new GroupMember(third.uid, "participant"));
		// Each added uid maps to its outcome. Both additions must also reach the member's group
		// listener.
		HashMap<String, String> added = result(listener -> BeldeTro.addMembersToGroup("walks", members, null, listener));
		assertEquals("success", added.get(peer.uid));
		waitFor("both added", () -> heard.contains("Leon added to walks") && heard.contains("Maria added to walks"));
		waitFor("added at Leon", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"action\":\"added\"")));
		// The peer joins the room only after being added, to receive the group's later events.
		peer.joinRoom("walks");

		// a participant may not kick; a moderator may
		assertTrue(refusal(() -> peer.request(chat, "DELETE", "groups/walks/members/" + third.uid, null)).contains("ERR_GROUP_PERMISSION_DENIED"));
		this.<String>result(listener -> BeldeTro.updateGroupMemberScope(peer.uid, "walks", "moderator", listener));
		waitFor("scope at Leon", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"action\":\"scopeChanged\"") && body.contains("\"oldScope\":\"participant\"")));
		waitFor("scope change at Katya", () -> heard.contains("walks: participant to moderator"));
		peer.request(chat, "DELETE", "groups/walks/members/" + third.uid, null);

		// Once kicked, the peer can no longer write to the group. Once banned, the peer cannot
		// join again.
		this.<String>result(listener -> BeldeTro.kickGroupMember(peer.uid, "walks", listener));
		waitFor("kicked at Leon", () -> peer.bodies().stream().anyMatch(body -> body.contains("\"action\":\"kicked\"")));
		assertTrue(refusal(() -> peer.sendText(chat, "walks", "group", "Still here")).contains("ERR_NOT_A_MEMBER"));
		this.<String>result(listener -> BeldeTro.banGroupMember(peer.uid, "walks", listener));
		assertTrue(refusal(() -> peer.request(chat, "POST", "groups/walks/join", new JsonObject())).contains("ERR_GROUP_JOIN_NOT_ALLOWED"));
		this.<String>result(listener -> BeldeTro.unbanGroupMember(peer.uid, "walks", listener));
		// A refusal here would throw and fail the test, so the join after the unban must succeed.
		peer.request(chat, "POST", "groups/walks/join", new JsonObject());
	}

	@Test
	public void anOutgoingCallIsStartedAndEnded() throws Exception {
		String me = signInToChat("Nikolai");
		peer = peer("Anna");
		List<Call> accepted = new ArrayList<>();
		List<Call> cancelled = new ArrayList<>();
		BeldeTro.addCallListener("test", new BeldeTro.CallListener() {
			@Override
			public void onIncomingCallReceived(Call call) {
			}

			@Override
			public void onOutgoingCallAccepted(Call call) {
				accepted.add(call);
			}

			@Override
			public void onOutgoingCallRejected(Call call) {
			}

			@Override
			public void onIncomingCallCancelled(Call call) {
				cancelled.add(call);
			}
		});
		// Call has no public constructor: a call to make is had from its JSON.
		Call outgoing = Call.fromJson("{\"receiver\":\"" + peer.uid + "\",\"receiverType\":\"user\",\"category\":\"call\",\"type\":\"video\"}");
		String session = this.<Call>result(listener -> BeldeTro.initiateCall(outgoing, listener)).getSessionId();
		waitFor("the call at Anna", () -> peer.bodies().stream().anyMatch(body -> body.contains(session) && body.contains("\"initiated\"")));
		// Boris rings Nikolai and gives up while Nikolai's own call still rings: that call goes on
		third = peer("Boris");
		String other = ring(third, me);
		third.request(chat, "PUT", "calls/" + other, JsonParser.parseString("{\"status\":\"cancelled\"}").getAsJsonObject());
		// The cancel must reach the listener, and the outgoing call must stay alive, as the accept
		// below shows.
		waitFor("Boris's call cancelled", () -> cancelled.size() == 1);
		peer.request(chat, "PUT", "calls/" + session, JsonParser.parseString("{\"status\":\"ongoing\"}").getAsJsonObject());
		waitFor("accepted", () -> accepted.size() == 1);

		// A plain activity set up by Robolectric only hosts the layout for startCall.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(activity);
		BeldeTro.startCall(activity, session, layout, new BeldeTro.OngoingCallListener() {
			@Override
			public void onUserJoined(User user) {
			}

			@Override
			public void onUserLeft(User user) {
			}

			@Override
			public void onCallEnded(Call call) {
			}

			@Override
			public void onError(BeldeTroException e) {
				throw new AssertionError(e.getMessage());
			}
		});
		// Starting the call must add exactly one view to the layout.
		assertEquals(1, layout.getChildCount());
		assertEquals("ended", this.<Call>result(listener -> BeldeTro.endCall(session, listener)).getCallStatus());
		// The ended call seen by the peer carries joinedAt, and afterwards the SDK has no active
		// call.
		waitFor("ended at Anna", () -> peer.bodies().stream().anyMatch(body -> body.contains(session) && body.contains("\"ended\"") && body.contains("joinedAt")));
		assertEquals(null, BeldeTro.getActiveCall());
	}

	/** The caller starts an audio call to the user through the REST API; its session id. */
	private static String ring(ChatPeer caller, String receiver) throws Exception {
		JsonObject ring = new JsonObject();
		ring.addProperty("receiver", receiver);
		ring.addProperty("receiverType", "user");
		ring.addProperty("type", "audio");
		// The answer's data.sessionId identifies the call for later PUT requests.
		return caller.request(chat, "POST", "calls", ring).getAsJsonObject().getAsJsonObject("data").get("sessionId").getAsString();
	}

	/** The error of a request the service refuses ("" if it is done). */
	private static String refusal(Callable<?> request) throws Exception {
		// Only IllegalStateException counts as a refusal; any other exception goes on to the test.
		try {
			request.call();
			return "";
		} catch (IllegalStateException e) {
			return e.getMessage();
		}
	}

	/** The bare JID of the user with this uid. */
	private static String bareJid(String uid) {
		// Lowercased app id and uid joined by "_", then the chat host. For an app id "a1" and uid
		// "42" the result is "a1_42@" followed by CHAT_HOST.
		return (chat.appId + "_" + uid).toLowerCase() + "@" + ChatServer.CHAT_HOST;
	}

	/** Opens the chat with the member from their profile, as its menu does, and waits for the text (if any). */
	private static BeldeTroActivity conversationWith(String name, String text) {
		// The profile is found by the same e-mail rule as uid, and the chat is opened through its
		// options menu item.
		ProfileActivity profile = Social.profile(name.toLowerCase() + "@example.com");
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_im_chat));
		BeldeTroActivity conversation = opened(BeldeTroActivity.class);
		// The title names the member once the conversation is set up.
		waitFor("title " + name, () -> name.equals(String.valueOf(conversation.getTitle())));
		if (text != null) {
			waitFor(text, () -> says(conversation, text));
		}
		return conversation;
	}

	/** Whether the conversation's message list holds the line. */
	private static boolean says(BeldeTroActivity conversation, String line) {
		// The adapter's items must be the shown lines as strings, such as "Me: Hello Felix", since
		// each is compared with equals.
		ListView messages = conversation.findViewById(ViewIds.id7f090164);
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			if (line.equals(messages.getAdapter().getItem(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches depth first and returns the first ListView found, or null when there is none, so
	 * callers assume one exists.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The code of the error an SDK call gives its listener. */
	private <T> String errorOf(Consumer<BeldeTro.CallbackListener<T>> call) {
		// A success is recorded as "success", so a test that expects an error code fails with a
		// plain mismatch. Only the first answer is returned.
		List<String> codes = new ArrayList<>();
		call.accept(new BeldeTro.CallbackListener<T>() {
			@Override
			public void onSuccess(T result) {
				codes.add("success");
			}

			@Override
			public void onError(BeldeTroException e) {
				codes.add(e.getCode());
			}
		});
		waitFor("an answer", () -> !codes.isEmpty());
		return codes.get(0);
	}

	/** What an SDK call gives its listener; an error fails the test. */
	private <T> T result(Consumer<BeldeTro.CallbackListener<T>> call) {
		// An error fails the test inside the callback, with the SDK's code and message. The first
		// success is returned after the wait.
		List<T> results = new ArrayList<>();
		call.accept(new BeldeTro.CallbackListener<T>() {
			@Override
			public void onSuccess(T result) {
				results.add(result);
			}

			@Override
			public void onError(BeldeTroException e) {
				throw new AssertionError(e.getCode() + " " + e.getMessage());
			}
		});
		waitFor("an answer", () -> !results.isEmpty());
		return results.get(0);
	}
}
