/*
 * Walks the parser from the opening <presences> tag to its matching end tag and collects each
 * <presence> child into a result PresenceIQ, which carries no uids.
 */
package com.beldetro.pro.core;

import com.beldetro.pro.models.UserPresence;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the server's <presences xmlns='jabber:client'/> answer: every <presence/> child is read
 * as XML and handed to UserPresence.fromXml.
 */
public class PresenceIQProvider extends IQProvider<PresenceIQ> {

    @Override
    public PresenceIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        List<UserPresence> userPresences = new ArrayList<>();
        outerloop: while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("presence".equals(parser.getName())) {
                        // parseElement consumes the whole <presence> element, so the loop never
                        // sees its inner tags.
                        userPresences.add(UserPresence.fromXml(PacketParserUtils.parseElement(parser).toString()));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the closing </presences> sits at initialDepth, because inner end tags
                    // are deeper.
                    if (parser.getDepth() == initialDepth) {
                        break outerloop;
                    }
                    break;
            }
        }
        // With no <presence> children, the list is empty, not null.
        return new PresenceIQ(userPresences);
    }
}
