package com.beldetro.pro.filters;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ReceiptsFilter implements StanzaFilter {
    @Override
    public boolean accept(Stanza stanza) {
        // The receipts MessageDataFilter leaves out: messages carrying a <delivered/> or <read/>
        // receipt.
        return stanza instanceof Message
                && (stanza.toXML().toString().contains("<delivered") || stanza.toXML().toString().contains("<read"));
    }
}
