package com.beldetro.pro.listeners;

import com.beldetro.pro.extensions.DeliveredAtExtensionElement;
import com.beldetro.pro.extensions.DeliveredExtensionElement;
import com.beldetro.pro.extensions.ReadAtExtensionElement;
import com.beldetro.pro.extensions.ReadExtensionElement;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * Reads a delivered or read receipt as XMPPConnectionService.markAsDelivered and markAsRead send
 * them: the <delivered/> or <read/> element names the message's XMPP id and the receiver and
 * receiver type the receipt was addressed for, and <deliveredAt/> or <readAt/> holds when. The
 * sender is the full JID the receipt came from, or in a group the occupant's nickname, which is
 * the sender's bare JID.
 */
public abstract class ReceiptsListener implements StanzaListener {

    @Override
    public void processPacket(Stanza packet) {
        Message message = (Message) packet;
        String sender = message.getType() == Message.Type.groupchat ? XmppStringUtils.parseResource(message.getFrom()) : message.getFrom().toString();
        DeliveredExtensionElement delivered = message.getExtension(DeliveredExtensionElement.ELEMENT, DeliveredExtensionElement.NAMESPACE);
        if (delivered != null) {
            DeliveredAtExtensionElement deliveredAt = message.getExtension(DeliveredAtExtensionElement.ELEMENT, DeliveredAtExtensionElement.NAMESPACE);
            onMessageReceiptReceived(delivered.getMessageId(), sender, delivered.getReceiverId(), delivered.getType(), deliveredAt.getTimestamp(), "delivered");
        }
        ReadExtensionElement read = message.getExtension(ReadExtensionElement.ELEMENT, ReadExtensionElement.NAMESPACE);
        if (read != null) {
            ReadAtExtensionElement readAt = message.getExtension(ReadAtExtensionElement.ELEMENT, ReadAtExtensionElement.NAMESPACE);
            onMessageReceiptReceived(read.getMessageId(), sender, read.getReceiverId(), read.getReceiverType(), readAt.getTimestamp(), "read");
        }
    }

    public abstract void onMessageReceiptReceived(String id, String sender, String receiverId, String type, long timestamp, String receiptType);
}
