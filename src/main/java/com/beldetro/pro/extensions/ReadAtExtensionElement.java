package com.beldetro.pro.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * When a message was read by its receiver, in seconds, sent beside the <read/> receipt:
 * <readAt>1700000000</readAt>, in the stanza's own namespace (jabber:client). A new element
 * holds the time it was made.
 */
public class ReadAtExtensionElement implements ExtensionElement {

    public static final String ELEMENT = "readAt";
    public static final String NAMESPACE = "jabber:client";

    private long timestamp;

    public ReadAtExtensionElement() {
        this(System.currentTimeMillis() / 1000);
    }

    public ReadAtExtensionElement(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(this);
        xml.rightAngleBracket();
        xml.append(String.valueOf(timestamp));
        xml.closeElement(this);
        return xml;
    }
}
