package com.beldetro.pro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldetro.pro.core.Settings;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Users, the logged-in user, groups, receipts and settings as the REST API carries them, and what
 * the SDK stores of them. Plain JUnit (android-all's org.json).
 */
public class ModelsJsonTest {

	private static String json(String text) {
		return text.replace('\'', '"');
	}

	@Test
	public void userReadsItsKeysAndLeavesMissingOnesUnset() {
		User user = User.fromJson(json("{'uid': '12', 'name': 'Anna', 'avatar': 'https://x/a.png', 'url': 'https://x/u/12', 'role': 'vip', 'status': 'offline', 'lastActiveAt': 1700000000}"));
		assertEquals("12", user.getUid());
		assertEquals("Anna", user.getName());
		assertEquals("https://x/a.png", user.getAvatar());
		assertEquals("https://x/u/12", user.getLink());
		assertEquals("vip", user.getRole());
		assertEquals("offline", user.getStatus());
		assertEquals(1700000000L, user.getLastActiveAt());

		User bare = User.fromJson(json("{'uid': '13'}"));
		assertEquals("13", bare.getUid());
		assertNull(bare.getName());
		assertNull(bare.getStatus());
		assertEquals(0L, bare.getLastActiveAt());
	}

	@Test
	public void currentUserKeepsSessionKeysThroughItsStoredRow() {
		CurrentUser me = CurrentUser.fromJson(json("{'uid': '12', 'name': 'Anna', 'role': 'default', 'status': 'online', 'lastActiveAt': 1700000000,"
				+ " 'authToken': 'tok', 'identity': 'app_12', 'secret': 'pw'}"));
		assertEquals("tok", me.getAuthToken());
		assertEquals("app_12", me.getIdentity());
		assertEquals("pw", me.getSecret());

		Map<String, String> row = me.toMap();
		assertEquals("12", row.get("uid"));
		assertEquals("tok", row.get("authToken"));
		assertEquals("1700000000", row.get("lastActiveAt"));

		CurrentUser back = CurrentUser.fromMap(row);
		assertEquals("12", back.getUid());
		assertEquals("Anna", back.getName());
		assertNull(back.getAvatar());
		assertEquals("online", back.getStatus());
		assertEquals(1700000000L, back.getLastActiveAt());
		assertEquals("tok", back.getAuthToken());
		assertEquals("app_12", back.getIdentity());
		assertEquals("pw", back.getSecret());
	}

	@Test
	public void groupReadsItsKeys() throws Exception {
		Group group = Group.fromJson(json("{'guid': 'hiking', 'name': 'Hiking', 'type': 'password', 'password': 'pw', 'icon': 'https://x/i.png',"
				+ " 'description': 'Walks', 'owner': '12', 'membersCount': 3, 'createdAt': 1700000000}"));
		assertEquals("hiking", group.getGuid());
		assertEquals("Hiking", group.getName());
		assertEquals("password", group.getGroupType());
		assertEquals("pw", group.getPassword());
		assertEquals("https://x/i.png", group.getIcon());
		assertEquals("Walks", group.getDescription());
		assertEquals("12", group.getOwner());
		assertEquals(3, group.getMembersCount());
		assertEquals(1700000000L, group.getCreatedAt());
		assertNull(Group.fromJson(json("{'guid': 'open', 'type': 'public'}")).getPassword());
	}

	@Test
	public void receiptIsReadOnceReadAtIsSetElseDelivered() throws Exception {
		JSONObject reply = new JSONObject(json("{'data': {'id': 42, 'receiver': '34', 'receiverType': 'user', 'receipts': {'data': ["
				+ "{'sender': {'uid': '34', 'name': 'Bob'}, 'deliveredAt': 1700000001, 'readAt': 1700000009},"
				+ "{'sender': {'uid': '56'}, 'deliveredAt': 1700000002, 'readAt': 0}]}}}"));
		List<MessageReceipt> receipts = MessageReceipt.receiptsFromJSON(reply.getJSONObject("data").getJSONObject("receipts").getJSONArray("data"), "34", "user", 42);

		assertEquals(2, receipts.size());
		MessageReceipt read = receipts.get(0);
		assertEquals("read", read.getReceiptType());
		assertEquals(1700000009L, read.getTimestamp());
		assertEquals(1700000001L, read.getDeliveredAt());
		assertEquals("Bob", read.getSender().getName());
		assertEquals(42, read.getMessageId());
		assertEquals("34", read.getReceiverId());
		assertEquals("user", read.getReceiverType());
		MessageReceipt delivered = receipts.get(1);
		assertEquals("delivered", delivered.getReceiptType());
		assertEquals(1700000002L, delivered.getTimestamp());
		assertEquals(0L, delivered.getReadAt());
		assertEquals("56", delivered.getSender().getUid());
	}

	@Test
	public void settingsSurviveTheirStoredJson() throws Exception {
		Settings settings = Settings.fromJson(json("{'chatHost': 'chat.example', 'chatWSPort': '5222', 'extensions': ['reactions', 'polls']}"));
		Settings back = Settings.fromJson(settings.toJson());
		assertEquals("chat.example", back.getChatHost());
		assertEquals("5222", back.getChatWSPort());
		assertEquals(Arrays.asList("reactions", "polls"), back.getExtensions());
		assertEquals(0, Settings.fromJson(json("{'chatHost': 'h', 'chatWSPort': '1'}")).getExtensions().size());
	}
}
