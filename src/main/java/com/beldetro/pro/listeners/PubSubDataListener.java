package com.beldetro.pro.listeners;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

/**
 * Hands on the payload of every item a pub-sub event publishes. A presence node's item holds the
 * user's JSON in a JSON container element,
 * <item id='12'><json xmlns='urn:xmpp:json:0'>{"uid": "12", "status": "available"}</json></item>,
 * and the text of that element is what onPubSubDataReceived gets. Smack keeps an item's payload
 * as the XML it read, with its text unescaped, so the text is what lies between the payload's
 * start and end tags. Events without items, such as purges, hand on nothing.
 */
public abstract class PubSubDataListener implements StanzaListener {

    @Override
    public void processPacket(Stanza packet) {
        EventElement eventElement = packet.getExtension("event", PubSubNamespace.EVENT.getXmlns());
        if (!(eventElement.getEvent() instanceof ItemsExtension)) {
            return;
        }
        for (NamedElement item : ((ItemsExtension) eventElement.getEvent()).getItems()) {
            if (item instanceof PayloadItem) {
                String payload = ((PayloadItem<?>) item).getPayload().toXML().toString();
                onPubSubDataReceived(payload.substring(payload.indexOf('>') + 1, payload.lastIndexOf('<')));
            }
        }
    }

    public abstract void onPubSubDataReceived(String data);
}
