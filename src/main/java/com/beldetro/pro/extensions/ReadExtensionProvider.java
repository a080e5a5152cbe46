/*
 * Rebuilds a read receipt from its attributes.
 */
package com.beldetro.pro.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads <read xmlns='urn:xmpp:receipts'/> back into a ReadExtensionElement.
 */
public class ReadExtensionProvider extends ExtensionElementProvider<ReadExtensionElement> {

    @Override
    public ReadExtensionElement parse(XmlPullParser parser, int initialDepth) {
        ReadExtensionElement element = new ReadExtensionElement();
        // Each absent attribute stays null, and toXML omits null attributes when the element is
        // written again.
        element.setMessageId(parser.getAttributeValue("", "id"));
        element.setReceiverId(parser.getAttributeValue("", "receiverId"));
        // Read receipts carry the type under "receiverType", the name ReadExtensionElement writes.
        element.setReceiverType(parser.getAttributeValue("", "receiverType"));
        return element;
    }
}
