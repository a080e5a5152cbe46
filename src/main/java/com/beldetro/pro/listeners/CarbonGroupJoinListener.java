package com.beldetro.pro.listeners;

import com.beldetro.pro.core.CarbonGroupJoinIQProvider;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Hands on the room JID of the server's notice that this user joined a group from another
 * session, as CarbonGroupJoinIQProvider parsed it.
 */
public abstract class CarbonGroupJoinListener implements StanzaListener {

    @Override
    public void processPacket(Stanza packet) {
        onCarbonGroupJoined(((CarbonGroupJoinIQProvider.CarbonGroupJoinIQ) packet).getGroupJid());
    }

    public abstract void onCarbonGroupJoined(String groupJid);
}
