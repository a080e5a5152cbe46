/*
 * Passes a stanza on exactly when BeldeTroUtils.isPubSubStanza accepts it, and adds no test of its
 * own.
 */
package com.beldetro.pro.filters;

import com.beldetro.pro.utils.BeldeTroUtils;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public class PubSubDataFilter implements StanzaFilter {
    @Override
    public boolean accept(Stanza stanza) {
        // The pub-sub event messages MessageDataFilter leaves out.
        return BeldeTroUtils.isPubSubStanza(stanza);
    }
}
