/*
 * Checks delivered and read receipts end to end. A Message gets a receipt element and a timestamp
 * element, is written to XML and parsed back through the registered providers. The parsed message
 * then goes to an anonymous ReceiptsListener whose callback arguments are recorded. The typed
 * getExtension calls rely on registerProviders having run first.
 */
package com.beldetro.pro.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldetro.pro.listeners.ReceiptsListener;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Delivered and read receipts: built as XMPPConnectionService.markAsDelivered and markAsRead build
 * them, sent as XML, read back through the providers it registers and handed on by
 * ReceiptsListener. Plain JUnit.
 */
public class ReceiptExtensionsTest {

	/**
	 * Registered once for the class: the timestamps under jabber:client and the receipts under
	 * urn:xmpp:receipts, matching where each element sits in the parsed XML.
	 */
	@BeforeClass
	public static void registerProviders() {
		ProviderManager.addExtensionProvider("deliveredAt", "jabber:client", new DeliveredAtExtensionProvider());
		ProviderManager.addExtensionProvider("readAt", "jabber:client", new ReadAtExtensionProvider());
		ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new ReadExtensionProvider());
		ProviderManager.addExtensionProvider("delivered", "urn:xmpp:receipts", new DeliveredExtensionProvider());
	}

	/**
	 * The message as the receiver's stream carries it: the stream's default namespace is
	 * jabber:client, which the <deliveredAt/> and <readAt/> elements are in.
	 */
	private static Message overTheWire(Message sent) throws Exception {
		// The anchored replaceFirst changes only the opening message tag; nested elements keep
		// their own attributes.
		String xml = sent.toXML().toString().replaceFirst("^<message ", "<message xmlns='jabber:client' ");
		return (Message) PacketParserUtils.parseStanza(xml);
	}

	/**
	 * What ReceiptsListener hands on, one list per receipt.
	 */
	private static List<List<Object>> heard(Message message) {
		// One entry per callback, in the order the listener calls it.
		final List<List<Object>> heard = new ArrayList<>();
		new ReceiptsListener() {
			@Override
			public void onMessageReceiptReceived(String id, String sender, String receiverId, String type, long timestamp, String receiptType) {
				// The timestamp is boxed as a Long, so expected lists must use long literals such
				// as 1700000000L; an Integer would not be equal.
				heard.add(Arrays.<Object>asList(id, sender, receiverId, type, timestamp, receiptType));
			}
		}.processPacket(message);
		return heard;
	}

	@Test
	public void deliveredReceiptComesBackWhole() throws Exception {
		Message sent = new Message("app_12@chat.example", Message.Type.chat);
		// The full from JID, resource included, is what the listener is expected to report as
		// sender.
		sent.setFrom("app_34@chat.example/tok34");
		DeliveredExtensionElement delivered = new DeliveredExtensionElement();
		delivered.setMessageId("msg_42");
		delivered.setReceiverId("12");
		delivered.setType("user");
		sent.addExtension(delivered);
		sent.addExtension(new DeliveredAtExtensionElement(1700000000L));

		Message received = overTheWire(sent);
		DeliveredExtensionElement element = received.getExtension(DeliveredExtensionElement.ELEMENT, DeliveredExtensionElement.NAMESPACE);
		assertEquals("msg_42", element.getMessageId());
		assertEquals("12", element.getReceiverId());
		assertEquals("user", element.getType());
		DeliveredAtExtensionElement deliveredAt = received.getExtension(DeliveredAtExtensionElement.ELEMENT, DeliveredAtExtensionElement.NAMESPACE);
		assertEquals(1700000000L, deliveredAt.getTimestamp());
		assertNull(received.getExtension(ReadExtensionElement.ELEMENT, ReadExtensionElement.NAMESPACE));

		// Exactly one receipt is expected: the id, sender, receiverId and type from the delivered
		// element, the timestamp from deliveredAt, and receipt type "delivered".
		assertEquals(Arrays.asList(Arrays.<Object>asList("msg_42", "app_34@chat.example/tok34", "12", "user", 1700000000L, "delivered")), heard(received));
	}

	@Test
	public void readReceiptInAGroupNamesTheOccupant() throws Exception {
		Message sent = new Message("hiking@conference.chat.example", Message.Type.groupchat);
		// The occupant's nick inside the room JID is itself a full user JID.
		sent.setFrom("hiking@conference.chat.example/app_34@chat.example/tok34");
		ReadExtensionElement read = new ReadExtensionElement();
		read.setMessageId("msg_7");
		read.setReceiverId("hiking");
		read.setReceiverType("group");
		sent.addExtension(read);
		sent.addExtension(new ReadAtExtensionElement(1700000123L));

		Message received = overTheWire(sent);
		ReadExtensionElement element = received.getExtension(ReadExtensionElement.ELEMENT, ReadExtensionElement.NAMESPACE);
		assertEquals("msg_7", element.getMessageId());
		assertEquals("hiking", element.getReceiverId());
		assertEquals("group", element.getReceiverType());
		assertNull(received.getExtension(DeliveredExtensionElement.ELEMENT, DeliveredExtensionElement.NAMESPACE));

		assertEquals(Arrays.asList(Arrays.<Object>asList("msg_7", "app_34@chat.example/tok34", "hiking", "group", 1700000123L, "read")), heard(received));
	}
}
