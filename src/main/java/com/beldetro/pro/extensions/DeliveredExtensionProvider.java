/*
 * Rebuilds a delivered receipt from its attributes.
 */
package com.beldetro.pro.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads <delivered xmlns='urn:xmpp:receipts'/> back into a DeliveredExtensionElement.
 */
public class DeliveredExtensionProvider extends ExtensionElementProvider<DeliveredExtensionElement> {

    @Override
    public DeliveredExtensionElement parse(XmlPullParser parser, int initialDepth) {
        DeliveredExtensionElement element = new DeliveredExtensionElement();
        // An absent attribute gives null, and toXML leaves that attribute out again.
        element.setMessageId(parser.getAttributeValue("", "id"));
        element.setReceiverId(parser.getAttributeValue("", "receiverId"));
        // The attribute is "type" here, matching the name DeliveredExtensionElement writes, unlike
        // the read receipt's "receiverType".
        element.setType(parser.getAttributeValue("", "type"));
        return element;
    }
}
