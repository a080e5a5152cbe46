package com.beldetro.pro.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses the server's notice that the logged-in user joined a group from another session:
 * <iq type='result'><muc_join xmlns='beldetro.io.muc.join' jid='guid@conference.host'/></iq>.
 * The jid is the group's room, which this session then joins too (CarbonGroupJoinListener).
 */
public abstract class CarbonGroupJoinIQProvider extends IQProvider<CarbonGroupJoinIQProvider.CarbonGroupJoinIQ> {

    @Override
    public CarbonGroupJoinIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        CarbonGroupJoinIQ carbonGroupJoinIQ = new CarbonGroupJoinIQ(parser.getAttributeValue("", "jid"));
        // Skip anything inside the element, up to its end tag.
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            parser.next();
        }
        return carbonGroupJoinIQ;
    }

    public static class CarbonGroupJoinIQ extends IQ {

        public static final String ELEMENT = "muc_join";
        public static final String NAMESPACE = "beldetro.io.muc.join";

        private final String groupJid;

        public CarbonGroupJoinIQ(String groupJid) {
            super(ELEMENT, NAMESPACE);
            this.groupJid = groupJid;
            setType(Type.result);
        }

        public String getGroupJid() {
            return groupJid;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.optAttribute("jid", groupJid);
            xml.setEmptyElement();
            return xml;
        }
    }
}
