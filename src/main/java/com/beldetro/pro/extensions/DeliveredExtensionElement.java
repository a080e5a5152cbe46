package com.beldetro.pro.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The receipt that a message was delivered to its receiver, as XMPPConnectionService.markAsDelivered
 * sends it: <delivered xmlns='urn:xmpp:receipts' id='msg_42' receiverId='12' type='user'/>. The id is
 * the message's XMPP id, receiverId and type are the uid or guid the receipt is addressed for
 * and "user" or "group".
 */
public class DeliveredExtensionElement implements ExtensionElement {

    public static final String ELEMENT = "delivered";
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private String messageId;
    private String receiverId;
    private String type;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", messageId);
        xml.optAttribute("receiverId", receiverId);
        xml.optAttribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }
}
