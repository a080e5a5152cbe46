package com.beldetro.pro.filters;

import com.beldetro.pro.core.CarbonGroupJoinIQProvider;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public class CarbonGroupJoinFilter implements StanzaFilter {
    @Override
    public boolean accept(Stanza stanza) {
        // The server's notice that this user joined a group from another session: the
        // <muc_join xmlns='beldetro.io.muc.join'/> result IQ CarbonGroupJoinIQProvider parses.
        // (Smack hands get and set IQs only to IQ request handlers, never to stanza listeners.)
        return stanza instanceof CarbonGroupJoinIQProvider.CarbonGroupJoinIQ;
    }
}
