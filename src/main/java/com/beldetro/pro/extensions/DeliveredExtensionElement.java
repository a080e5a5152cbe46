package com.beldetro.pro.extensions;

/**
 * The receipt that a message was delivered to its receiver, as XMPPConnectionService.markAsDelivered
 * sends it: <delivered xmlns='urn:xmpp:receipts' id='msg_42' receiverId='12' type='user'/>.
 */
public class DeliveredExtensionElement extends ReceiptExtensionElement {

    public static final String ELEMENT = "delivered";

    public DeliveredExtensionElement() {
        super(ELEMENT, "type");
    }

    public String getType() {
        return receiverType();
    }

    public void setType(String type) {
        receiverType(type);
    }
}
