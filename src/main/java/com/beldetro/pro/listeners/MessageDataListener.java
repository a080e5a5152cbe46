package com.beldetro.pro.listeners;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;

/**
 * Hands on the body of each chat message, which holds the message JSON. A carbon copy (a message
 * this user sent or received on another device) is unwrapped first. Messages without a body, such
 * as a room's subject, are skipped.
 */
public abstract class MessageDataListener implements StanzaListener {

    @Override
    public void processPacket(Stanza packet) {
        Message message = (Message) packet;
        CarbonExtension carbonExtension = CarbonExtension.from(message);
        if (carbonExtension != null) {
            message = (Message) carbonExtension.getForwarded().getForwardedPacket();
        }
        if (message.getBody() != null) {
            onMessageReceived(message.getBody());
        }
    }

    public abstract void onMessageReceived(String data);
}
