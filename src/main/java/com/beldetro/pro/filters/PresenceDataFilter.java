package com.beldetro.pro.filters;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceDataFilter implements StanzaFilter {
    @Override
    public boolean accept(Stanza stanza) {
        // Presence of users, and the presence-tagged messages MessageDataFilter leaves out. The
        // presence of occupants in a joined room is not a user's presence and is left out.
        return (stanza instanceof Presence && !isRoomPresence(stanza))
                || (stanza instanceof Message && isPresenceStanza(stanza));
    }

    private boolean isPresenceStanza(Stanza stanza){
        // A null stanza id counts as not presence; the id match ignores case.
        return (stanza.getStanzaId() != null && stanza.getStanzaId().equalsIgnoreCase("CC^PRESENCE"));
    }

    private boolean isRoomPresence(Stanza stanza){
        return stanza.hasExtension("x", "http://jabber.org/protocol/muc#user");
    }
}
