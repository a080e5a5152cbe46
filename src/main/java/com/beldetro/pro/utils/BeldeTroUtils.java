package com.beldetro.pro.utils;

import com.beldetro.pro.core.Settings;
import com.beldetro.pro.core.XMPPConnectionService;
import com.beldetro.pro.helpers.PreferenceHelper;
import com.beldetro.pro.models.User;
import com.beldetro.pro.repo.CurrentUserRepo;
import com.beldetro.pro.repo.SettingsRepo;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 * How the SDK names things on the XMPP side, all under the chat host of the stored settings:
 * - a user's XMPP username (its identity) is "<app id>_<uid>" in lower case, its bare JID
 *   identity@chatHost, and a session's full JID ends in the session's auth token as resource;
 * - a group is the MUC room guid@conference.chatHost;
 * - presence is published on the pub-sub nodes "<app id>.presence" (all users) and
 *   "<app id>.presence.<role>" (the users of one role) of pubsub.chatHost;
 * - the XMPP id of message 42, which receipts refer to, is "msg_42".
 */
public class BeldeTroUtils {

    private static final String XMPP_ID_PREFIX = "msg_";
    private static final String PUBSUB_EVENT_NAMESPACE = "http://jabber.org/protocol/pubsub#event";

    public static boolean containsSpace(String text) {
        return text.contains(" ");
    }

    /**
     * The identity (XMPP username) of the user with this uid.
     */
    public static String getJidFromId(String uid) {
        return (PreferenceHelper.getAppID() + "_" + uid).toLowerCase();
    }

    public static String getBareJidFromIdentity(String identity) {
        return identity + "@" + SettingsRepo.getSettings().getChatHost();
    }

    /**
     * The full JID of the logged-in session of the service: the bare JID of identity with the
     * auth token the service connects with as resource.
     */
    public static String getFullJid(XMPPConnectionService xmppConnectionService, String identity) {
        return getBareJidFromIdentity(identity) + "/" + CurrentUserRepo.getCurrentUser().getAuthToken();
    }

    public static String getMUCHost() {
        return "conference." + SettingsRepo.getSettings().getChatHost();
    }

    public static String getFullMUCJid(String guid) {
        return guid + "@" + getMUCHost();
    }

    /**
     * The bare JID of a full one: everything before the first "/".
     */
    public static String getJIDWithoutResource(String jid) {
        int resourceStart = jid.indexOf('/');
        return resourceStart < 0 ? jid : jid.substring(0, resourceStart);
    }

    public static String getXmppIdFromMessageId(int messageId) {
        return XMPP_ID_PREFIX + messageId;
    }

    public static int getMessageIdFromXmppId(String xmppId) {
        return Integer.parseInt(xmppId.substring(XMPP_ID_PREFIX.length()));
    }

    public static String getNodeForAllUsers() {
        return PreferenceHelper.getAppID() + ".presence";
    }

    public static String getNodeForRole(String role) {
        return getNodeForAllUsers() + "." + role;
    }

    /**
     * The user a vCard belongs to: the uid from the JID it was loaded from (the reply's sender)
     * and the name from its FN field, or its nickname when it has no FN.
     */
    public static User getuserFromVCard(VCard vCard) {
        User user = new User();
        if (vCard.getFrom() != null && !XmppStringUtils.parseLocalpart(vCard.getFrom()).isEmpty()) {
            String identity = XmppStringUtils.parseLocalpart(vCard.getFrom());
            String prefix = (PreferenceHelper.getAppID() + "_").toLowerCase();
            user.setUid(identity.startsWith(prefix) ? identity.substring(prefix.length()) : identity);
        }
        user.setName(vCard.getField("FN") != null ? vCard.getField("FN") : vCard.getNickName());
        return user;
    }

    public static boolean isExtensionEnabled(Settings settings, String extension) {
        return settings.getExtensions().contains(extension);
    }

    /**
     * A pub-sub event: a message carrying <event xmlns='http://jabber.org/protocol/pubsub#event'/>.
     */
    public static boolean isPubSubStanza(Stanza stanza) {
        return stanza instanceof Message && stanza.hasExtension("event", PUBSUB_EVENT_NAMESPACE);
    }
}
