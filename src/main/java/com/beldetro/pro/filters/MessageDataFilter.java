package com.beldetro.pro.filters;

import com.beldetro.pro.utils.BeldeTroUtils;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class MessageDataFilter  implements StanzaFilter{
    @Override
    public boolean accept(Stanza stanza) {
        // Only Message stanzas pass; chat-state notifications, receipts, presence-tagged and
        // pub-sub messages are all rejected.
        return  stanza instanceof Message
                && !isReceiptStanza(stanza)
                && !stanza.toXML().toString().contains("xmlns='http://jabber.org/protocol/chatstates")
                && !isPresenceStanza(stanza)
                && !BeldeTroUtils.isPubSubStanza(stanza);
    }

    private boolean isPresenceStanza(Stanza stanza){
        // A null stanza id counts as not presence; the id match ignores case.
        return (stanza.getStanzaId() != null && stanza.getStanzaId().equalsIgnoreCase("CC^PRESENCE"));
    }

    private boolean isReceiptStanza(Stanza stanza){
        return stanza.toXML().toString().contains("<delivered") || stanza.toXML().toString().contains("<read");
    }
}
