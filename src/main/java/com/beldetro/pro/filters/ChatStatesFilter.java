/*
 * Finds chat-state messages by searching their XML.
 */
package com.beldetro.pro.filters;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ChatStatesFilter implements StanzaFilter {
    /**
     * Each call serializes the stanza. The match needs the xmlns written with single quotes, as in
     * the string.
     */
    @Override
    public boolean accept(Stanza stanza) {
        // The chat-state notifications MessageDataFilter leaves out.
        return stanza instanceof Message
                && stanza.toXML().toString().contains("xmlns='http://jabber.org/protocol/chatstates");
    }
}
