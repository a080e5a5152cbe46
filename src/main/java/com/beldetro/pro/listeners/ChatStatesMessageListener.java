package com.beldetro.pro.listeners;

import com.beldetro.pro.helpers.Logger;
import com.beldetro.pro.repo.CurrentUserRepo;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns "composing" into onTypingStarted and "paused" into onTypingStopped. In a one-to-one chat
 * the sender is the full JID it came from and the receiver is the logged-in user ("user"); in a
 * group the sender is the occupant's nickname, which is the sender's bare JID, and the receiver is
 * the room's guid ("group"). The message body, when there is one, is the typing metadata JSON.
 */
public abstract class ChatStatesMessageListener implements StanzaListener {

    private static final String CHAT_STATES_NAMESPACE = "http://jabber.org/protocol/chatstates";

    @Override
    public void processPacket(Stanza packet) {
        Message message = (Message) packet;
        ExtensionElement chatState = message.getExtension(CHAT_STATES_NAMESPACE);
        // Carbon copies carry the chat state inside the forwarded message; they are not typing
        // addressed to this device.
        if (chatState == null) {
            return;
        }
        String from;
        String receiverId;
        String type;
        if (message.getType() == Message.Type.groupchat) {
            from = XmppStringUtils.parseResource(message.getFrom());
            receiverId = XmppStringUtils.parseLocalpart(message.getFrom());
            type = "group";
        } else {
            from = message.getFrom().toString();
            receiverId = CurrentUserRepo.getCurrentUser().getUid();
            type = "user";
        }
        JSONObject metadata = null;
        if (message.getBody() != null) {
            try {
                metadata = new JSONObject(message.getBody());
            } catch (JSONException e) {
                Logger.error("Typing metadata JSON Exception : " + e.getMessage());
            }
        }
        if ("composing".equals(chatState.getElementName())) {
            onTypingStarted(from, receiverId, type, metadata);
        } else if ("paused".equals(chatState.getElementName())) {
            onTypingStopped(from, receiverId, type, metadata);
        }
    }

    public abstract void onTypingStarted(String from, String receiverId, String type, JSONObject metadata);

    public abstract void onTypingStopped(String from, String receiverId, String type, JSONObject metadata);
}
