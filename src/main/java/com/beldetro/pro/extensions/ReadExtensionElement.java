package com.beldetro.pro.extensions;

/**
 * The receipt that a message was read by its receiver, as XMPPConnectionService.markAsRead
 * sends it: <read xmlns='urn:xmpp:receipts' id='msg_42' receiverId='12' receiverType='user'/>.
 */
public class ReadExtensionElement extends ReceiptExtensionElement {

    public static final String ELEMENT = "read";

    public ReadExtensionElement() {
        super(ELEMENT, "receiverType");
    }

    public String getReceiverType() {
        return receiverType();
    }

    public void setReceiverType(String receiverType) {
        receiverType(receiverType);
    }
}
