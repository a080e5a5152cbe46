/*
 * Builds message JSON as the REST API and XMPP bodies carry it and checks that
 * MessageHelper.processMessage and BaseMessage.getMessagesFromJSON return the expected models.
 * Test strings use single quotes, which json() swaps for double quotes before parsing. message()
 * wraps a data object in a fixed envelope, so each case varies only id, category, type and data.
 */
package com.beldetro.pro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetro.pro.models.Action;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.CustomMessage;
import com.beldetro.pro.models.Group;
import com.beldetro.pro.models.MediaMessage;
import com.beldetro.pro.models.TextMessage;
import com.beldetro.pro.models.User;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/**
 * Messages as the REST API and the XMPP bodies carry them, read through MessageHelper. Plain JUnit:
 * org.json is android-all's real one on the test class path.
 */
public class MessageHelperTest {

	/**
	 * The sender of every envelope, also reused as a call initiator and as an action's "by"
	 * entity; the assertions check its uid, 12.
	 */
	private static final String ANNA = "{'uid': '12', 'name': 'Anna', 'avatar': 'https://x/a.png', 'url': 'https://x/users/view/12', 'role': 'default', 'status': 'online', 'lastActiveAt': 1700000005}";

	/**
	 * Every single quote becomes a double quote, so no value in these strings may contain an
	 * apostrophe.
	 */
	static JSONObject json(String text) throws Exception {
		return new JSONObject(text.replace('\'', '"'));
	}

	/**
	 * data is spliced in as raw JSON text, so it must be a complete object in the same
	 * single-quote form; category and type land inside quotes.
	 */
	static String message(int id, String category, String type, String data) {
		return "{'id': " + id + ", 'sender': " + ANNA + ", 'receiver': '34', 'receiverType': 'user', 'category': '" + category + "', 'type': '" + type
				+ "', 'sentAt': 1700000000, 'deliveredAt': 1700000001, 'readAt': 1700000002, 'editedAt': 0, 'deletedAt': 0, 'metadata': {'lang': 'en'}, 'data': " + data + "}";
	}

	@Test
	public void categoryAndTypePickTheModel() throws Exception {
		// The image case checks both the MediaMessage type and its url; the file case checks only
		// the type.
		BaseMessage image = MessageHelper.processMessage(json(message(1, "message", "image", "{'url': 'https://x/p.jpg'}")));
		assertTrue(image instanceof MediaMessage);
		assertEquals("https://x/p.jpg", ((MediaMessage) image).getUrl());
		assertTrue(MessageHelper.processMessage(json(message(2, "message", "file", "{'url': 'https://x/f.pdf'}"))) instanceof MediaMessage);

		BaseMessage customType = MessageHelper.processMessage(json(message(3, "message", "custom", "{'customData': {'lat': 1}}")));
		assertTrue(customType instanceof CustomMessage);
		assertEquals(1, ((CustomMessage) customType).getCustomData().getInt("lat"));

		// Category custom gives CustomMessage whatever the type, and the type, here location, is
		// kept as given.
		BaseMessage customCategory = MessageHelper.processMessage(json(message(4, "custom", "location", "{'customData': {'lat': 2}}")));
		assertTrue(customCategory instanceof CustomMessage);
		assertEquals("location", customCategory.getType());
		assertEquals(2, ((CustomMessage) customCategory).getCustomData().getInt("lat"));

		// Call comes from this package, so it needs no import; the initiator is checked as a user
		// by uid, and joinedAt as a long.
		BaseMessage call = MessageHelper.processMessage(json(message(5, "call", "video",
				"{'sessionId': 's1', 'status': 'initiated', 'initiator': " + ANNA + ", 'joinedAt': 1700000003}")));
		assertTrue(call instanceof Call);
		assertEquals("s1", ((Call) call).getSessionId());
		assertEquals("initiated", ((Call) call).getCallStatus());
		assertEquals("12", ((Call) call).getCallInitiator().getUid());
		assertEquals(1700000003L, ((Call) call).getJoinedAt());
		assertEquals("video", call.getType());
	}

	@Test
	public void actionEntitiesComeBackAsTheirModels() throws Exception {
		// A full text-message envelope, nested as the "on" entity, so the action's target is
		// expected back as a TextMessage.
		String edited = message(7, "message", "text", "{'text': 'edited text'}");
		String data = "{'action': 'kicked', 'oldScope': 'participant', 'entities': {"
				+ "'by': {'entityType': 'user', 'entity': " + ANNA + "},"
				+ "'on': {'entityType': 'message', 'entity': " + edited + "},"
				+ "'for': {'entityType': 'group', 'entity': {'guid': 'hiking', 'name': 'Hiking', 'type': 'public'}}}}";
		BaseMessage message = MessageHelper.processMessage(json(message(8, "action", "groupMember", data)));

		assertTrue(message instanceof Action);
		Action action = (Action) message;
		assertEquals("kicked", action.getAction());
		assertEquals("participant", action.getOldScope());
		assertEquals("12", ((User) action.getActioBy()).getUid());
		assertEquals("edited text", ((TextMessage) action.getActionOn()).getText());
		assertEquals("hiking", ((Group) action.getActionFor()).getGuid());

		// With no entities in data, the action is expected to come back with null by and on.
		Action bare = (Action) MessageHelper.processMessage(json(message(9, "action", "message", "{'action': 'deleted'}")));
		assertEquals("deleted", bare.getAction());
		assertNull(bare.getActioBy());
		assertNull(bare.getActionOn());
	}

	@Test
	public void listReplyKeepsOrderAndKinds() throws Exception {
		// The quote swap is done by hand here because getMessagesFromJSON takes a string, not a
		// JSONObject.
		String reply = "{'data': [" + message(1, "message", "text", "{'text': 'a'}") + ", " + message(2, "message", "audio", "{'url': 'u'}")
				+ ", " + message(3, "custom", "poll", "{'customData': {}}") + "]}";
		List<BaseMessage> messages = BaseMessage.getMessagesFromJSON(reply.replace('\'', '"'));

		assertEquals(3, messages.size());
		assertEquals(1, messages.get(0).getId());
		assertTrue(messages.get(0) instanceof TextMessage);
		assertTrue(messages.get(1) instanceof MediaMessage);
		assertTrue(messages.get(2) instanceof CustomMessage);
		assertTrue(BaseMessage.getMessagesFromJSON("{\"data\": []}").isEmpty());
	}
}
