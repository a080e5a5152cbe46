package com.beldetro.pro.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The receipt that a message was read by its receiver, as XMPPConnectionService.markAsRead
 * sends it: <read xmlns='urn:xmpp:receipts' id='msg_42' receiverId='12' receiverType='user'/>. The id is
 * the message's XMPP id, receiverId and receiverType are the uid or guid the receipt is addressed for
 * and "user" or "group".
 */
public class ReadExtensionElement implements ExtensionElement {

    public static final String ELEMENT = "read";
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private String messageId;
    private String receiverId;
    private String receiverType;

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

    public String getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(String receiverType) {
        this.receiverType = receiverType;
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
        xml.optAttribute("receiverType", receiverType);
        xml.closeEmptyElement();
        return xml;
    }
}
