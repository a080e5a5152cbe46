package com.beldetro.pro.listeners;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Hands on the XML of each presence update, which UserPresence.fromXml reads.
 */
public abstract class PresenceUpdatedListener implements StanzaListener {

    @Override
    public void processPacket(Stanza packet) {
        onPresenceUpdated(packet.toXML().toString());
    }

    public abstract void onPresenceUpdated(String presence);
}
