package com.beldetro.pro.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A receipt for a message, as XMPPConnectionService sends it: <delivered/> or <read/> in
 * urn:xmpp:receipts with the message's XMPP id, the uid or guid the receipt is addressed for
 * (receiverId), and whether that is a "user" or a "group" under the attribute each receipt names.
 */
public abstract class ReceiptExtensionElement implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String element;
    private final String receiverTypeAttribute;
    private String messageId;
    private String receiverId;
    private String receiverType;

    protected ReceiptExtensionElement(String element, String receiverTypeAttribute) {
        this.element = element;
        this.receiverTypeAttribute = receiverTypeAttribute;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    protected String receiverType() {
        return receiverType;
    }

    protected void receiverType(String receiverType) {
        this.receiverType = receiverType;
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
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", messageId);
        xml.optAttribute("receiverId", receiverId);
        xml.optAttribute(receiverTypeAttribute, receiverType);
        xml.closeEmptyElement();
        return xml;
    }
}
