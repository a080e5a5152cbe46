/*
 * Holds a fixed seconds value and writes it as the element's text, in the form the two receipt
 * time providers parse back.
 */
package com.beldetro.pro.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * When a receipt's message was delivered or read, in seconds, sent beside the receipt:
 * <deliveredAt>1700000000</deliveredAt>, in the stanza's own namespace (jabber:client).
 */
public abstract class ReceiptTimeExtensionElement implements ExtensionElement {

    /**
     * The element is written without an xmlns attribute, so it takes the enclosing stanza's
     * default namespace, and lookups by this value find it.
     */
    public static final String NAMESPACE = "jabber:client";

    private final String element;
    private final long timestamp;

    protected ReceiptTimeExtensionElement(String element, long timestamp) {
        this.element = element;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        // This is built without this, so halfOpenElement writes only the element name and no
        // namespace.
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(this);
        xml.rightAngleBracket();
        xml.append(String.valueOf(timestamp));
        xml.closeElement(this);
        return xml;
    }
}
