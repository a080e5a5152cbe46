/*
 * Checks that each stanza filter used by XMPPConnectionService's listeners accepts only its own
 * kind of stanza. STANZAS holds one sample of each kind as raw XML. accepted() parses every sample
 * and runs it through the filter under test. Each test compares the accepted names, in map order,
 * with an exact list, so a filter that takes too much fails just as one that takes too little.
 */
package com.beldetro.pro.filters;

import static org.junit.Assert.assertEquals;

import com.beldetro.pro.core.CarbonGroupJoinIQProvider;
import com.beldetro.pro.extensions.DeliveredExtensionProvider;
import com.beldetro.pro.extensions.ReadExtensionProvider;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each filter of XMPPConnectionService's listeners takes only its own kind of stanza. The stanzas
 * are parsed as they arrive on the client stream (default namespace jabber:client), with the
 * providers XMPPConnectionService registers. Plain JUnit.
 */
public class FiltersTest {

	/**
	 * A LinkedHashMap keeps insertion order, so accepted() returns names in the order they are put
	 * below; the expected lists depend on it.
	 */
	private static final Map<String, String> STANZAS = new LinkedHashMap<>();

	static {
		// After unescaping, the body holds the text "<read>", but the receipts test expects this
		// message to stay out of its list.
		STANZAS.put("message", "<message xmlns='jabber:client' from='app_12@chat.example/tok' to='app_34@chat.example' id='x1' type='chat'>"
				+ "<body>{\"id\": 1, \"category\": \"message\", \"type\": \"text\", \"data\": {\"text\": \"I will read &lt;read&gt; later\"}}</body></message>");
		STANZAS.put("groupMessage", "<message xmlns='jabber:client' from='hiking@conference.chat.example/app_12@chat.example/tok' to='app_34@chat.example' type='groupchat'>"
				+ "<body>{\"id\": 2}</body></message>");
		STANZAS.put("typing", "<message xmlns='jabber:client' from='app_12@chat.example/tok' to='app_34@chat.example' type='chat'>"
				+ "<composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		STANZAS.put("delivered", "<message xmlns='jabber:client' from='app_12@chat.example/tok' to='app_34@chat.example' type='chat'>"
				+ "<delivered xmlns='urn:xmpp:receipts' id='msg_1' receiverId='12' type='user'/><deliveredAt>1700000000</deliveredAt></message>");
		STANZAS.put("read", "<message xmlns='jabber:client' from='app_12@chat.example/tok' to='app_34@chat.example' type='chat'>"
				+ "<read xmlns='urn:xmpp:receipts' id='msg_1' receiverId='12' receiverType='user'/><readAt>1700000000</readAt></message>");
		// It has a body but no type attribute and comes from the bare domain; PresenceDataFilter
		// is expected to take it and MessageDataFilter to skip it.
		STANZAS.put("presenceMessage", "<message xmlns='jabber:client' from='chat.example' to='app_34@chat.example' id='CC^PRESENCE'>"
				+ "<body>presence</body></message>");
		// Carries a presence element inside a pubsub item, yet only PubSubDataFilter is expected
		// to take it.
		STANZAS.put("pubSubEvent", "<message xmlns='jabber:client' from='pubsub.chat.example' to='app_34@chat.example'>"
				+ "<event xmlns='http://jabber.org/protocol/pubsub#event'><items node='app.presence'><item id='12'>"
				+ "<presence xmlns='beldetro'>{\"uid\": \"12\", \"status\": \"available\"}</presence></item></items></event></message>");
		STANZAS.put("presence", "<presence xmlns='jabber:client' from='app_12@chat.example/tok' to='app_34@chat.example' type='unavailable'/>");
		// A MUC room presence with a muc#user child; PresenceDataFilter is expected to skip it,
		// unlike the plain presence above.
		STANZAS.put("roomPresence", "<presence xmlns='jabber:client' from='hiking@conference.chat.example/nick' to='app_34@chat.example'>"
				+ "<x xmlns='http://jabber.org/protocol/muc#user'><item affiliation='member' role='participant'/></x></presence>");
		STANZAS.put("groupJoin", "<iq xmlns='jabber:client' from='chat.example' to='app_34@chat.example/tok' id='j1' type='result'>"
				+ "<muc_join xmlns='beldetro.io.muc.join' jid='hiking@conference.chat.example'/></iq>");
		// An iq result without a muc_join child; CarbonGroupJoinFilter is expected to skip it.
		STANZAS.put("otherIq", "<iq xmlns='jabber:client' from='chat.example' to='app_34@chat.example/tok' id='p1' type='result'/>");
	}

	@BeforeClass
	public static void registerProviders() {
		ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new ReadExtensionProvider());
		ProviderManager.addExtensionProvider("delivered", "urn:xmpp:receipts", new DeliveredExtensionProvider());
		// The empty braces make an anonymous subclass of CarbonGroupJoinIQProvider, registered so
		// the groupJoin iq's muc_join child is parsed by it.
		ProviderManager.addIQProvider("muc_join", "beldetro.io.muc.join", new CarbonGroupJoinIQProvider() {});
	}

	/**
	 * The names of the stanzas the filter accepts, in STANZAS order.
	 */
	private static List<String> accepted(StanzaFilter filter) throws Exception {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, String> entry : STANZAS.entrySet()) {
			// Each sample is parsed afresh on every call, so no filter sees a stanza object
			// another filter has already handled.
			Stanza stanza = PacketParserUtils.parseStanza(entry.getValue());
			if (filter.accept(stanza)) {
				names.add(entry.getKey());
			}
		}
		return names;
	}

	@Test
	public void messageDataTakesOnlyChatAndGroupMessages() throws Exception {
		// The typing, receipt and presenceMessage stanzas are also chat messages without a data
		// body, and none may pass this filter.
		assertEquals(Arrays.asList("message", "groupMessage"), accepted(new MessageDataFilter()));
	}

	@Test
	public void chatStatesTakesOnlyTyping() throws Exception {
		assertEquals(Arrays.asList("typing"), accepted(new ChatStatesFilter()));
	}

	@Test
	public void receiptsTakesOnlyDeliveredAndRead() throws Exception {
		assertEquals(Arrays.asList("delivered", "read"), accepted(new ReceiptsFilter()));
	}

	@Test
	public void presenceDataTakesUserPresenceAndPresenceMessages() throws Exception {
		// The plain presence is taken but the room presence is not, and the presenceMessage stanza
		// counts as presence data.
		assertEquals(Arrays.asList("presenceMessage", "presence"), accepted(new PresenceDataFilter()));
	}

	@Test
	public void pubSubTakesOnlyEvents() throws Exception {
		assertEquals(Arrays.asList("pubSubEvent"), accepted(new PubSubDataFilter()));
	}

	@Test
	public void carbonGroupJoinTakesOnlyTheJoinNotice() throws Exception {
		assertEquals(Arrays.asList("groupJoin"), accepted(new CarbonGroupJoinFilter()));
	}
}
