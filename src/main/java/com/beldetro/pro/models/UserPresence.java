package com.beldetro.pro.models;

import com.beldetro.pro.helpers.Logger;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

/**
 * One user's presence read from an XMPP <presence/> element: the JID it came from, "offline" for
 * type='unavailable' and "online" otherwise, and when the user was last active: the stamp of a
 * <delay xmlns='urn:xmpp:delay'/> child (a presence the server kept) or else the time it was
 * parsed, in seconds.
 */
public class UserPresence {

    private String jid;
    private String status;
    private long lastActiveAt;

    /**
     * Reads the first <presence/> element of xml, which may also sit inside another element. A
     * text that cannot be parsed is logged and gives whatever was read up to that point.
     */
    public static UserPresence fromXml(String xml) {
        UserPresence userPresence = new UserPresence();
        userPresence.lastActiveAt = System.currentTimeMillis() / 1000;
        try {
            XmlPullParser parser = PacketParserUtils.getParserFor(xml);
            while (!(parser.getEventType() == XmlPullParser.START_TAG && "presence".equals(parser.getName()))) {
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    return userPresence;
                }
            }
            int presenceDepth = parser.getDepth();
            userPresence.jid = parser.getAttributeValue("", "from");
            userPresence.status = "unavailable".equals(parser.getAttributeValue("", "type")) ? User.STATUS_OFFLINE : User.STATUS_ONLINE;
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == presenceDepth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "delay".equals(parser.getName())) {
                    String stamp = parser.getAttributeValue("", "stamp");
                    if (stamp != null) {
                        userPresence.lastActiveAt = XmppDateTime.parseXEP0082Date(stamp).getTime() / 1000;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("UserPresence parsing Exception : " + e.getMessage());
        }
        return userPresence;
    }

    public String getJid() {
        return jid;
    }

    public String getStatus() {
        return status;
    }

    public long getLastActiveAt() {
        return lastActiveAt;
    }
}
