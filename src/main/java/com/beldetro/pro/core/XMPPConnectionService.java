/*
 * Runs one XMPP (Smack over TCP) session for a bound Android client: it opens and logs in the
 * connection, turns incoming stanzas into app models for callback interfaces, and sends typing
 * states, receipts, group joins and leaves. onBind must run first, since it builds the connection
 * that every other method reads from the shared `connection` field; XMPPInit then connects, logs
 * in and, once authenticated, registers the stanza listeners, announces presence and starts
 * subscriptions and group joins on a background thread. Methods called while the server does not
 * answer a ping park themselves in connectedListenerMap and rerun when the connection listener
 * reports authentication. When the connection is closed by an error, setup runs again from
 * XMPPInit.
 */
package com.beldetro.pro.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.beldetro.pro.exceptions.BeldeTroException;
import com.beldetro.pro.extensions.DeliveredAtExtensionElement;
import com.beldetro.pro.extensions.DeliveredAtExtensionProvider;
import com.beldetro.pro.extensions.DeliveredExtensionElement;
import com.beldetro.pro.extensions.DeliveredExtensionProvider;
import com.beldetro.pro.extensions.ReadAtExtensionElement;
import com.beldetro.pro.extensions.ReadAtExtensionProvider;
import com.beldetro.pro.extensions.ReadExtensionElement;
import com.beldetro.pro.extensions.ReadExtensionProvider;
import com.beldetro.pro.filters.CarbonGroupJoinFilter;
import com.beldetro.pro.filters.ChatStatesFilter;
import com.beldetro.pro.filters.MessageDataFilter;
import com.beldetro.pro.filters.PresenceDataFilter;
import com.beldetro.pro.filters.PubSubDataFilter;
import com.beldetro.pro.filters.ReceiptsFilter;
import com.beldetro.pro.helpers.Logger;
import com.beldetro.pro.helpers.PreferenceHelper;
import com.beldetro.pro.listeners.CarbonGroupJoinListener;
import com.beldetro.pro.listeners.ChatStatesMessageListener;
import com.beldetro.pro.listeners.MessageDataListener;
import com.beldetro.pro.listeners.PresenceUpdatedListener;
import com.beldetro.pro.listeners.PubSubDataListener;
import com.beldetro.pro.listeners.ReceiptsListener;
import com.beldetro.pro.models.Action;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.CurrentUser;
import com.beldetro.pro.models.Group;
import com.beldetro.pro.models.MessageReceipt;
import com.beldetro.pro.models.TypingIndicator;
import com.beldetro.pro.models.User;
import com.beldetro.pro.models.UserPresence;
import com.beldetro.pro.repo.CurrentUserRepo;
import com.beldetro.pro.repo.SettingsRepo;
import com.beldetro.pro.utils.BeldeTroUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;

public class XMPPConnectionService extends Service {

    /**
     * Used as the log tag and also as the only key under which deferred actions are parked in
     * connectedListenerMap.
     */
    private static final String TAG = XMPPConnectionService.class.getSimpleName();
    /**
     * Holds null until onBind runs createXMPPConnection, and again after disconnect; most senders
     * below dereference it without a null check.
     */
    private AbstractXMPPConnection connection;
    /**
     * Set to the bound instance in onBind.
     */
    private static XMPPConnectionService xmppConnectionService;
    /**
     * Actions waiting for authentication, keyed by tag and guarded by synchronizing on the map
     * itself. Every deferred call uses TAG as its key, so a second deferral while the first is
     * pending replaces it and only the latest runs.
     */
    private HashMap<String, SmackConnectedListener> connectedListenerMap = new HashMap<>();
    /**
     * Kept from the last XMPPInit call so that connectionClosedOnError can rerun setup with the
     * same settings.
     */
    private AppSettings appSettings;

    ///////////////////////////////////////////
    //  Message Received Listener
    //////////////////////////////////////////

    interface MessageReceivedListener {
        /**
         * Receives each parsed chat or action message from messageDataListener, after delivery has
         * been acknowledged for messages sent by others.
         */
        void onMessageReceived (BaseMessage baseMessage);
    }

    /**
     * Holds one listener; addMessageReceivedListener replaces it rather than adding to it.
     */
    private MessageReceivedListener messageReceivedListener;

    ///////////////////////////////////////////
    //  Presence Received Listener
    //////////////////////////////////////////

    interface PresenceReceivedListener {
        /**
         * Given either the list of presences with a null error, or a null list with the error, as
         * getPresence calls it.
         */
        void onPresenceReceived (List<UserPresence> userPresences, BeldeTroException e);
    }

    ///////////////////////////////////////////
    //  Presence Changed Listener
    //////////////////////////////////////////

    interface PresenceChangedListener {
        /**
         * Called with the error always null by both presence paths in this class.
         */
        void onUserPresenceChanged (User user, BeldeTroException e);
    }

    /**
     * Shared by the FRIENDS path (presenceUpdatedListener) and the ROLES and ALL_USERS paths
     * (pubSubDataListener).
     */
    private PresenceChangedListener presenceChangedListener;

    /**
     * Registered only for the FRIENDS subscription type. It turns a presence payload into a User
     * by fetching the sender's vCard, so each update costs a blocking round trip to the server on
     * Smack's async listener thread.
     */
    private PresenceUpdatedListener presenceUpdatedListener = new PresenceUpdatedListener() {
        @Override
        public void onPresenceUpdated(String presenceJson) {
            try {
                // The vCard is looked up by the JID without its resource, because profiles belong
                // to the account and not to a single session.
                UserPresence userPresence = UserPresence.fromXml(presenceJson);
                VCard publicProfile = VCardManager.getInstanceFor(connection).loadVCard(BeldeTroUtils.getJIDWithoutResource(userPresence.getJid()));
                User user = BeldeTroUtils.getuserFromVCard(publicProfile);
                user.setStatus(userPresence.getStatus());
                user.setLastActiveAt(userPresence.getLastActiveAt());
                // Status and last-active time come from the presence, not the vCard, so they
                // overwrite whatever the vCard supplied. Only the three Smack exceptions are
                // caught, and on any of them no callback is made.
                presenceChangedListener.onUserPresenceChanged(user, null);
            } catch (SmackException.NoResponseException e) {
                Logger.error("onPresenceUpdated Exception : " + e.getMessage());
            } catch (XMPPException.XMPPErrorException e) {
                Logger.error("onPresenceUpdated Exception : " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                Logger.error("onPresenceUpdated Exception : " + e.getMessage());
            }
        }
    };

    ///////////////////////////////////////////
    //  Message Data Listener
    //////////////////////////////////////////

    private MessageDataListener messageDataListener = new MessageDataListener() {
        @Override
        public void onMessageReceived (String data) {
            // Receives the payload of stanzas accepted by MessageDataFilter as a JSON string. All
            // steps share one try block, so any exception, including one from the listener call,
            // is logged and the remaining steps are skipped.
            Logger.error("Message Received : " + data);
            try {
                JSONObject jsonObject = new JSONObject(data);
                BaseMessage baseMessage = MessageHelper.processMessage(jsonObject);
                // The id is saved before any further handling, so a message that fails later in
                // this block still counts as the last delivered one.
                PreferenceHelper.saveLastDeliveredMessageId(baseMessage.getId());

                // check if message is action message and its added - if so then join the group.
                if(baseMessage instanceof Action
                        && ((Action) baseMessage).getAction().equalsIgnoreCase("added")
                        && ((User)((Action) baseMessage).getActionOn()).getUid().equalsIgnoreCase(BeldeTro.getLoggedInUser().getUid()))
                {
                    // An "added" action whose target is the logged-in user means this user was
                    // just put into a group, so the group's room is joined at once with the
                    // group's guid turned into its MUC JID.
                    String mucJid = BeldeTroUtils.getFullMUCJid(((Group)(((Action) baseMessage).getActionFor())).getGuid());
                    joinGroup(mucJid);
                }
                // Messages from the logged-in user itself (for example carbons from another
                // session) are not acknowledged. For a group message the receipt goes to the
                // group, so the group's uid is used; otherwise it goes back to the sender.
                // Example: a user message from uid "u7" is sent a receipt addressed to "u7", while
                // a group message to group "g3" gets one addressed to "g3".
                if(!baseMessage.getSender().getUid().equalsIgnoreCase(BeldeTro.getLoggedInUser().getUid())) {
                    markAsDelivered(baseMessage.getId(), baseMessage.getReceiverType().equalsIgnoreCase("group")?baseMessage.getReceiverUid():baseMessage.getSender().getUid(), baseMessage.getReceiverType());
                }
                messageReceivedListener.onMessageReceived(baseMessage);
            } catch (Exception e) {
                Logger.error("Message parsing Exception : " + e.getMessage());
            }
        }
    };

    ///////////////////////////////////////////
    //  PubSub Data Listener
    //////////////////////////////////////////

    private PubSubDataListener pubSubDataListener = new PubSubDataListener() {
        @Override
        public void onPubSubDataReceived(String data) {
            Logger.error(TAG, data);
            // Used for the ROLES and ALL_USERS subscription types; the pubsub item payload is
            // parsed straight into a User with no vCard lookup.
            User user = User.fromJson(data);
            // A pubsub status of "available" is renamed to "online" before notifying; any other
            // status is passed on unchanged.
            if(user.getStatus().equalsIgnoreCase("available")) {
                user.setStatus("online");
                presenceChangedListener.onUserPresenceChanged(user, null);
            } else {
                presenceChangedListener.onUserPresenceChanged(user, null);
            }
        }
    };


    ///////////////////////////////////////////
    //  Chat States Listener
    //////////////////////////////////////////

    interface TypingListener {
        /**
         * Called for the composing chat state, with the sender filled in from the vCard.
         */
        void onUserTypingStart (TypingIndicator typingIndicator);
        void onUserTypingEnd (TypingIndicator typingIndicator);
    }

    /**
     * Single slot set by addTypingListener.
     */
    private TypingListener typingListener;
    /**
     * Both callbacks fetch the sender's vCard with a blocking request before notifying; if that
     * request fails, the failure is only logged and no typing event is delivered.
     */
    private ChatStatesMessageListener chatStatesMessageListener = new ChatStatesMessageListener() {
        @Override
        public void onTypingStarted(String from, String receiverId, String type, JSONObject body) {
            Logger.error(TAG, "Typing started...!!!");
            try {
                VCard publicProfile = VCardManager.getInstanceFor(connection).loadVCard(BeldeTroUtils.getJIDWithoutResource(from));
                User user = BeldeTroUtils.getuserFromVCard(publicProfile);
                // The receiver id, receiver type and JSON body come from the incoming stanza as
                // parsed by ChatStatesFilter's side, and are carried into the indicator unchanged.
                TypingIndicator typingIndicator = new TypingIndicator(receiverId, type, body);
                typingIndicator.setSender(user);
                typingListener.onUserTypingStart(typingIndicator);
            } catch (SmackException.NoResponseException e) {
                Logger.error("Chat States Listener Exception onTypingStarted : " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                Logger.error("Chat States Listener Exception onTypingStarted : " + e.getMessage());
            } catch (XMPPException.XMPPErrorException e) {
                Logger.error("Chat States Listener Exception onTypingStarted : " + e.getMessage());
            }
        }

        @Override
        public void onTypingStopped(String from, String receiverId, String type, JSONObject body) {
            Logger.error(TAG, "Typing stopped...!!!");
            try {
                VCard publicProfile = VCardManager.getInstanceFor(connection).loadVCard(BeldeTroUtils.getJIDWithoutResource(from));
                User user = BeldeTroUtils.getuserFromVCard(publicProfile);
                TypingIndicator typingIndicator = new TypingIndicator(receiverId, type, body);
                typingIndicator.setSender(user);
                typingListener.onUserTypingEnd(typingIndicator);
            } catch (SmackException.NoResponseException e) {
                Logger.error("Chat States Exception onTypingStopped : " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                Logger.error("Chat States Exception onTypingStopped : " + e.getMessage());
            } catch (XMPPException.XMPPErrorException e) {
                Logger.error("Chat States Exception onTypingStopped : " + e.getMessage());
            }
        }
    };

    ///////////////////////////////////////////
    //  Message Receipts Listener
    //////////////////////////////////////////

    interface MessageReceiptsListener {
        /**
         * Called once for each delivered or read receipt stanza accepted by ReceiptsFilter.
         */
        void onMessageReceiptReceived(MessageReceipt messageReceipt);
    }

    /**
     * Single slot set by addReceiptsListener.
     */
    private MessageReceiptsListener messageReceiptsListener;
    /**
     * Builds a MessageReceipt from the parsed receipt fields and always notifies, even when the
     * sender lookup fails.
     */
    private ReceiptsListener receiptsListener = new ReceiptsListener() {
        @Override
        public void onMessageReceiptReceived(String id, String sender, String receiverId, String type, long timestamp, String receiptType) {
            MessageReceipt messageReceipt = new MessageReceipt();
            // The stanza id is converted back to the app's message id, the reverse of the
            // conversion markAsDelivered and markAsRead apply when sending.
            messageReceipt.setMessageId(BeldeTroUtils.getMessageIdFromXmppId(id));
            messageReceipt.setReceivertype(type);
            messageReceipt.setReceiverId(receiverId);

            // Only "delivered" and "read" (compared case-insensitively) set a timestamp. A receipt
            // of any other type is still passed on, but with no timestamp fields set.
            if(receiptType.equalsIgnoreCase("delivered")) {
                messageReceipt.setTimestamp(timestamp);
                messageReceipt.setDeliveredAt(timestamp);
            } else if(receiptType.equalsIgnoreCase("read")) {
                messageReceipt.setTimestamp(timestamp);
                messageReceipt.setReadAt(timestamp);
            }

            // The raw receipt type is stored as received, whatever its case.
            messageReceipt.setReceiptType(receiptType);

            // A failed vCard fetch leaves the receipt without a sender; it is still delivered
            // below.
            try {
                VCard publicProfile = VCardManager.getInstanceFor(connection).loadVCard(BeldeTroUtils.getJIDWithoutResource(sender));
                messageReceipt.setSender(BeldeTroUtils.getuserFromVCard(publicProfile));
            } catch (SmackException.NoResponseException e) {
                Logger.error("onMessageReceiptsReceived Exception " + e.getMessage());
            } catch (XMPPException.XMPPErrorException e) {
                Logger.error("onMessageReceiptsReceived Exception " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                Logger.error("onMessageReceiptsReceived Exception " + e.getMessage());
            }

            // Reached on every path, including after a failed vCard lookup.
            messageReceiptsListener.onMessageReceiptReceived(messageReceipt);
        }
    };

    ///////////////////////////////////////////
    //  Carbons Group Join Listener
    //////////////////////////////////////////

    private CarbonGroupJoinListener carbonGroupJoinListener = new CarbonGroupJoinListener() {
        @Override
        public void onCarbonGroupJoined(String groupJid) {
            // A carbon telling another session of this user that it joined a group makes this
            // session join the same room, so all sessions stay in the room.
            joinGroup(groupJid);
        }
    };

    ///////////////////////////////////////////
    //  XMPP Login Listener
    //////////////////////////////////////////

    interface XMPPLoginListener {
        /**
         * Both callbacks may run on the background thread started by XMPPInit, or on a Smack
         * thread when login succeeds after a reconnection.
         */
        void onLoginSuccessful ();
        void onLoginError (BeldeTroException e);
    }

    /**
     * Single slot set and cleared by setXMPPLoginListener and removeXMPPLoginListener. Every use
     * is null-checked, so clearing it simply silences login results.
     */
    private XMPPLoginListener xmppLoginListener;

    ///////////////////////////////////////////
    //  Smack Connected Listener
    //////////////////////////////////////////

    interface SmackConnectedListener {
        /**
         * Run from the authenticated callback of XMPPConnectionListener, on whichever thread Smack
         * uses to report authentication.
         */
        void onConnected ();
    }

    ///////////////////////////////////////////
    //  XMPP Connection Listener
    //////////////////////////////////////////

    private class XMPPConnectionListener implements ConnectionListener {
        // called when the authentication of the login is successful.
        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            // Fires on each authentication, including one after an automatic reconnection, so
            // parked actions are retried whenever the session comes back.
            Logger.error("XMPP Authentication success");
            if (xmppLoginListener != null) {
                xmppLoginListener.onLoginSuccessful();
            }

            // The entries are copied under the lock and run outside it. Each parked action removes
            // itself from the map while it runs, and iterating a copy keeps that removal from
            // breaking the loop.
            List<Map.Entry<String, SmackConnectedListener>> entries;
            synchronized (connectedListenerMap) {
                entries = new ArrayList<>(connectedListenerMap.entrySet());
            }
            for (Map.Entry<String, SmackConnectedListener> entry : entries) {
                // addConnectedListener does not reject a null value, so null entries are skipped
                // here.
                if(entry.getValue() == null) continue;
                entry.getValue().onConnected();
            }
        }

        // called when the connection is made.
        @Override
        public void connected(XMPPConnection connection) {
            Logger.error("XMPP Connection made");
        }

        // called when the connection is closed.
        @Override
        public void connectionClosed() {
            Logger.error("XMPP connectionClosed");
        }

        // called when the connection is closed because of an error.
        @Override
        public void connectionClosedOnError(Exception e) {
            Logger.error("XMPP connectionClosedOnError : " + e.getMessage());
            // Here `connection` is the service's field, so after disconnect has set it to null, an
            // error close no longer starts a new connect and login. Setup is also skipped once no
            // user is logged in.
            if(connection != null && BeldeTro.getLoggedInUser() != null) {
                // Reruns the whole connect, login and listener setup on a new thread with the
                // settings from the last XMPPInit call.
                XMPPInit(appSettings);
            }
        }

        // called with the seconds left before the next reconnection attempt.
        @Override
        public void reconnectingIn(int seconds) {
            Logger.error("XMPP reconnectingIn : " + seconds);
        }

        // called when the reconnection task fails.
        @Override
        public void reconnectionFailed(Exception e) {
            Logger.error("XMPP reconnectionFailed : " + e.getMessage());
        }

        // called when the reconnection task is successful.
        @Override
        public void reconnectionSuccessful() {
            Logger.error("XMPP reconnectionSuccessful");
        }
    }

    /**
     * Logs in with the stored current user's identity and secret. This must run after connect,
     * because Smack's login requires an open connection.
     */
    private void XMPPLogin(){
        CurrentUser currentuser = CurrentUserRepo.getCurrentUser();
        XMPPLogin(currentuser.getIdentity(), currentuser.getSecret());
    }

    /**
     * Replaces any action already stored under the same tag.
     */
    private void addConnectedListener (String tag, SmackConnectedListener setupSmackConnectedListener) {
        synchronized (connectedListenerMap) {
            connectedListenerMap.put(tag, setupSmackConnectedListener);
        }
    }

    /**
     * Builds the connection object without connecting. Any failure, including a non-numeric port
     * string that makes parseInt throw, is only logged and leaves `connection` as it was (null on
     * first bind), which later makes XMPPInit do nothing.
     */
    private void createXMPPConnection () {
        try {
            Settings settings = SettingsRepo.getSettings();
            XMPPTCPConnectionConfiguration.Builder tcpConfigBuilder = XMPPTCPConnectionConfiguration.builder();
            // TLS is required, so the connection fails rather than falling back to plain text when
            // the server does not offer it.
            tcpConfigBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            // The chat host serves both as the XMPP domain and as the network host to dial.
            tcpConfigBuilder.setServiceName(settings.getChatHost());
            tcpConfigBuilder.setSendPresence(true);
            tcpConfigBuilder.setHost(settings.getChatHost());
            // The session's auth token becomes the XMPP resource, so it appears in the full JID
            // returned by connection.getUser(). This is why joinGroup and leaveGroup use the bare
            // JID as the room nickname.
            tcpConfigBuilder.setResource(CurrentUserRepo.getCurrentUser().getAuthToken());
            // The port comes from the setting named for the WebSocket port, although this builds a
            // TCP connection.
            tcpConfigBuilder.setPort(Integer.parseInt(settings.getChatWSPort()));
            tcpConfigBuilder.setDebuggerEnabled(Logger.isLogsEnabled());
            // Sets the keystore type to Bouncy Castle's BKS format, the keystore format Android
            // supports.
            tcpConfigBuilder.setKeystoreType("BKS");
            XMPPTCPConnectionConfiguration config = tcpConfigBuilder.build();
            connection = new XMPPTCPConnection(config);
            // Synchronous requests such as vCard loads, pings and room joins give up after 10000
            // ms (10 seconds) with a NoResponseException.
            connection.setPacketReplyTimeout(10000);
            // FromMode.USER makes Smack stamp outgoing stanzas with the logged-in user's JID as
            // the from address.
            connection.setFromMode(XMPPConnection.FromMode.USER);
            connection.addConnectionListener(new XMPPConnectionListener());
            Roster roster = Roster.getInstanceFor(connection);
            // The roster is not fetched at login.
            roster.setRosterLoadedAtLogin(false);

            // Providers are registered in Smack's static ProviderManager, so they apply to every
            // connection in the process and are registered again on each bind. This one parses the
            // "presences" IQ that answers getPresence into a PresenceIQ.
            ProviderManager.addIQProvider("presences", "jabber:client", new PresenceIQProvider());

            // Parsers for the receipt elements that markAsDelivered and markAsRead send and that
            // ReceiptsFilter picks up: the timestamp elements in jabber:client and the read and
            // delivered elements in urn:xmpp:receipts.
            ProviderManager.addExtensionProvider("deliveredAt", "jabber:client", new DeliveredAtExtensionProvider());
            ProviderManager.addExtensionProvider("readAt", "jabber:client", new ReadAtExtensionProvider());
            ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new ReadExtensionProvider());
            ProviderManager.addExtensionProvider("delivered", "urn:xmpp:receipts", new DeliveredExtensionProvider());

            // Forwarded and carbon (sent and received) parsers, so that copies of this account's
            // messages from other sessions can be unwrapped.
            ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
            ProviderManager.addExtensionProvider("sent", "urn:xmpp:carbons:2", new CarbonManagerProvider());
            ProviderManager.addExtensionProvider("received", "urn:xmpp:carbons:2", new CarbonManagerProvider());

            // Parses the custom join notice that CarbonGroupJoinFilter and carbonGroupJoinListener
            // act on.
            ProviderManager.addIQProvider("muc_join", "beldetro.io.muc.join",  new CarbonGroupJoinIQProvider() {});

        } catch (Exception e) {
            // Logged only; callers are not told that the connection was not built.
            Logger.error("Exception " + e.getMessage());
        }
    }

    /**
     * Picks how presence updates reach presenceChangedListener. "ROLES" and "ALL_USERS" subscribe
     * to pubsub nodes and listen for pubsub items; "FRIENDS" listens for presence data; "NONE" and
     * any unmatched value add nothing.
     */
    private void handlePresenceSubscriptions(AppSettings appSettings) {
        if(isConnected()) {
            // Switching on a null subscription type would throw a NullPointerException.
            switch (appSettings.getSubscriptionType()) {
                case "NONE":
                    break;
                case "ROLES":
                    subscribeToRoles(appSettings.getRoles());
                    connection.addAsyncStanzaListener(pubSubDataListener, new PubSubDataFilter());
                    break;
                case "FRIENDS":
                    connection.addAsyncStanzaListener(presenceUpdatedListener, new PresenceDataFilter());
                    break;
                case "ALL_USERS":
                    subscribeToNode(BeldeTroUtils.getNodeForAllUsers());
                    connection.addAsyncStanzaListener(pubSubDataListener, new PubSubDataFilter());
                    break;
            }
        } else {
            // Not connected: the same call is parked under TAG and retried after the next
            // authentication, then removed.
            addConnectedListener(TAG, new SmackConnectedListener() {
                @Override
                public void onConnected() {
                    handlePresenceSubscriptions(appSettings);
                    removeConnectedListener(TAG);
                }
            });
        }

    }

    /**
     * Fetches the rooms hosted on the MUC service and joins each one, one blocking join at a time.
     */
    private void joinGroups () {
        if(isConnected()) {

            MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            List<HostedRoom> hostedRooms = null;
            try {
                // Any of the three exceptions ends the loop, so rooms after a failed lookup are
                // not joined; a failure inside joinGroup is caught there and the loop continues.
                hostedRooms = multiUserChatManager.getHostedRooms(BeldeTroUtils.getMUCHost());
                for (HostedRoom hostedRoom : hostedRooms) {
                    Logger.error(TAG, "Joining room : " + hostedRoom.getJid());
                    joinGroup(hostedRoom.getJid());
                }
            } catch (SmackException.NoResponseException e) {
                Logger.error("Join Groups Exception : " + e.getMessage());
            } catch (XMPPException.XMPPErrorException e) {
                Logger.error("Join Groups Exception : " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                Logger.error("Join Groups Exception : " + e.getMessage());
            }

        } else {
            addConnectedListener(TAG, new SmackConnectedListener() {
                @Override
                public void onConnected() {
                    joinGroups();
                    removeConnectedListener(TAG);
                }
            });
        }
    }

    /**
     * Called by each parked action after it has run, so that it does not run again on the next
     * authentication.
     */
    private void removeConnectedListener (String tag) {
        synchronized (connectedListenerMap) {
            connectedListenerMap.remove(tag);
        }
    }

    /**
     * Subscribes the session's full JID to one node on the pubsub service at "pubsub." plus the
     * chat host. Nothing happens without a connection, and failures are only printed.
     */
    private void subscribeToNode (String nodeId) {
        AbstractXMPPConnection connection = getConnection();
        Settings settings = SettingsRepo.getSettings();
        if(connection !=null) {
            try {
                // Both branches of the Logger.isDev() choice build the same service address.
                PubSubManager pubSubManager = new PubSubManager(connection, Logger.isDev()?String.format("pubsub.%s", settings.getChatHost()):String.format("pubsub.%s", settings.getChatHost()));
                Node node = pubSubManager.getNode(nodeId);
                // The subscription is for connection.getUser(), the full JID including the
                // auth-token resource.
                node.subscribe(connection.getUser());
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One node per role, subscribed in list order; a failure for one role does not stop the
     * others.
     */
    private void subscribeToRoles (List<String> roles) {
        for (String role : roles) {
            subscribeToNode(BeldeTroUtils.getNodeForRole(role));
        }
    }

    /**
     * Gives in-process clients that bind to the service a direct reference to it.
     */
    class XMPPBinder extends Binder {
        XMPPConnectionService getService () {
            return XMPPConnectionService.this;
        }
    }


    /**
     * A single binder instance is returned to every client.
     */
    private IBinder xmppBinder = new XMPPBinder();

    /**
     * Each bind creates a new, unconnected connection, replacing the field, so XMPPInit must be
     * called after binding to connect it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        createXMPPConnection();
        // Publishes this instance in the static field after the connection has been built.
        xmppConnectionService = this;
        return xmppBinder;
    }

    /**
     * Does nothing unless a user is logged in. The network steps run on a new thread because
     * connect, login and the requests that follow block.
     */
    void XMPPInit (AppSettings appSettings) {
        if (BeldeTro.getLoggedInUser() != null) {
            this.appSettings = appSettings;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Connect is skipped when already connected, so a rerun after an error
                        // close only redoes the steps that are still needed.
                        if (connection != null && !connection.isConnected()) {
                            connection.connect();
                        }

                        // XMPPLogin reports its own errors and does not rethrow them, so a failed
                        // login simply leaves isAuthenticated false below and skips the session
                        // setup.
                        if(connection != null && connection.isConnected()) {
                            XMPPLogin();
                        }

                        if(connection != null && connection.isAuthenticated()) {
                            // Automatic receipts are turned off because this service sends its own
                            // delivered and read receipts through markAsDelivered and markAsRead.
                            DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
                            CarbonManager carbonManager = CarbonManager.getInstanceFor(connection);
                            // Carbons are enabled only when the server advertises support, asked
                            // with a blocking discovery request.
                            if (carbonManager.isSupportedByServer()) {
                                carbonManager.setCarbonsEnabled(true);
                            }
                            // Smack's reconnection manager then reconnects dropped connections on
                            // its own; the reconnect callbacks above only log.
                            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
                            reconnectionManager.enableAutomaticReconnection();
                            // The four data listeners are added on each successful setup,
                            // including a rerun after an error close.
                            connection.addAsyncStanzaListener(messageDataListener, new MessageDataFilter());
                            connection.addAsyncStanzaListener(chatStatesMessageListener, new ChatStatesFilter());
                            connection.addAsyncStanzaListener(receiptsListener, new ReceiptsFilter());
                            connection.addAsyncStanzaListener(carbonGroupJoinListener, new CarbonGroupJoinFilter());
                            // An available presence with priority 1 is sent only after the
                            // listeners are in place, so stanzas that the server pushes in reply
                            // are not missed.
                            Presence presence = new Presence(Presence.Type.available);
                            presence.setPriority(1);
                            connection.sendStanza(presence);
                            // Both calls run only when authenticated, so they run now instead of
                            // being parked.
                            handlePresenceSubscriptions(appSettings);
                            joinGroups();
                        }
                    } catch(SmackException e) {
                        // Connect and setup failures reach the login listener as ERROR_XMPP, just
                        // as login failures do in XMPPLogin.
                        Logger.error("SmackException " + e.getMessage());
                        if (xmppLoginListener != null) {
                            xmppLoginListener.onLoginError(new BeldeTroException("ERROR_XMPP", e.getMessage()));
                        }
                    } catch (IOException e) {
                        Logger.error("IOException " + e.getMessage());
                        if (xmppLoginListener != null) {
                            xmppLoginListener.onLoginError(new BeldeTroException("ERROR_XMPP", e.getMessage()));
                        }
                    } catch (XMPPException e) {
                        Logger.error("XMPPException " + e.getMessage());
                        if (xmppLoginListener != null) {
                            xmppLoginListener.onLoginError(new BeldeTroException("ERROR_XMPP", e.getMessage()));
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Replaces the previous listener; only one is held.
     */
    void addMessageReceivedListener (MessageReceivedListener messageReceivedListener) {
        this.messageReceivedListener = messageReceivedListener;
    }

    /**
     * Replaces the previous listener; only one is held.
     */
    void addPresenceChangedListener (PresenceChangedListener presenceChangedListener) {
        this.presenceChangedListener = presenceChangedListener;
    }

    /**
     * Replaces the previous listener; only one is held.
     */
    void addReceiptsListener (MessageReceiptsListener messageReceiptsListener) {
        this.messageReceiptsListener = messageReceiptsListener;
    }

    /**
     * Replaces the previous listener; only one is held.
     */
    void addTypingListener (TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    /**
     * Safe to call more than once, because the second call finds the field already null.
     */
    void disconnect () {
        if (connection != null) {
            connection.disconnect();
            // Clearing the field stops the error-close handler from starting a new connection, and
            // makes methods that check for null treat the service as offline.
            connection = null;
        }
    }

    // escapes the characters that would break the hand-built stanza markup
    private static String escapeXml(String text) {
        // The "&" must be replaced first, or the ampersands in the later entities would be escaped
        // again. Example: a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Sends a paused chat state to a user or a group, with optional JSON metadata as the message
     * body.
     */
    void endTyping(final String receiverid, final String receiverType, final JSONObject metaData) {
        // Only "user" (in any case) maps to a one-to-one chat; every other receiver type is sent
        // as groupchat to the room JID. markAsDelivered and markAsRead test for "group" instead.
        Message.Type messageType = receiverType.equalsIgnoreCase("user")?Message.Type.chat:Message.Type.groupchat;
        // Example: receiver type "user" with id "u5" goes to that user's bare JID, while type
        // "group" with id "g2" goes to that group's full MUC JID.
        String to = receiverType.equalsIgnoreCase("user")?BeldeTroUtils.getBareJidFromIdentity(BeldeTroUtils.getJidFromId(receiverid)):BeldeTroUtils.getFullMUCJid(receiverid);
        final String messageStanza;
        // The metadata is XML-escaped because it is put into hand-built markup, and JSON text can
        // contain quotes, ampersands and angle brackets.
        if (metaData != null) {
            messageStanza = String.format("<message from='%s' to='%s' type='%s'><body>%s</body><paused xmlns='http://jabber.org/protocol/chatstates'/></message>", connection.getUser(), to, messageType, escapeXml(metaData.toString()));
        } else {
            messageStanza = String.format("<message from='%s' to='%s' type='%s'><paused xmlns='http://jabber.org/protocol/chatstates'/></message>", connection.getUser(), to, messageType);
        }

        // A bare Stanza whose toXML returns the prebuilt string, so Smack sends the markup exactly
        // as formatted above.
        Stanza messageStanzaObj = new Stanza() {
            @Override
            public CharSequence toXML() {
                return messageStanza;
            }
        };

        // When not connected, the chat state is dropped after logging; nothing is retried.
        try {
            connection.sendStanza(messageStanzaObj);
        } catch (SmackException.NotConnectedException e) {
            Logger.error("End Typing Exception " + e.getMessage());
        }
    }

    /**
     * May return null before onBind or after disconnect.
     */
    AbstractXMPPConnection getConnection () {
        return connection;
    }

    /**
     * Requests the presence of the given uids with a custom IQ and reports the result
     * asynchronously, on Smack's thread, through the supplied listener.
     */
    void getPresence(final String uids, final PresenceReceivedListener presenceReceivedListener) {
        if(isConnected()) {
            // The uids string is passed to PresenceIQ as given; its format is left to that class.
            final PresenceIQ presenceIQ = new PresenceIQ(connection.getUser(), uids);
            try {
                // Smack removes this one-time callback after the first matching stanza or after
                // the reply timeout, whichever comes first.
                connection.sendStanzaWithResponseCallback(presenceIQ, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza stanza) {
                        // A reply is matched by being an IQ whose stanza id equals "CC^PRESENCE"
                        // ignoring case, not by the id of the request that was sent.
                        return "CC^PRESENCE".equalsIgnoreCase(stanza.getStanzaId()) && stanza instanceof IQ;
                    }
                }, new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        // An IQ that matches but did not parse into a PresenceIQ (for example an
                        // error IQ) is dropped without calling the listener.
                        if (packet instanceof PresenceIQ) {
                            presenceReceivedListener.onPresenceReceived(((PresenceIQ) packet).getUserPresences(), null);
                        }
                    }
                }, new ExceptionCallback() {
                    @Override
                    public void processException(Exception e) {
                        Logger.error(TAG, "Presene Response Exception : " + e.getMessage());
                        // Reports a timeout or other failure as a null list with an ERROR_XMPP
                        // error.
                        presenceReceivedListener.onPresenceReceived(null, new BeldeTroException("ERROR_XMPP", e.getMessage()));
                    }
                });
            } catch (SmackException.NotConnectedException e) {
                // A send failure is reported through the same listener, on the calling thread.
                presenceReceivedListener.onPresenceReceived(null, new BeldeTroException("ERROR_XMPP", e.getMessage()));
            }
        } else {
            // Not connected: the request is parked under TAG and resent after the next
            // authentication. Parking replaces any other pending deferred action.
            addConnectedListener(TAG, new SmackConnectedListener() {
                @Override
                public void onConnected() {
                    getPresence(uids, presenceReceivedListener);
                    removeConnectedListener(TAG);
                }
            });
        }
    }


    /**
     * Connection state is decided by a live ping to the server rather than a local flag, so this
     * blocks the calling thread for up to the reply timeout.
     */
    boolean isConnected () {
        boolean isConnected = false;
        if (connection != null) {
            PingManager pingManager = PingManager.getInstanceFor(connection);
            try {
                // pingMyServer returns false when the server does not answer; a
                // NotConnectedException leaves the result false.
                isConnected = pingManager.pingMyServer();
            } catch (SmackException.NotConnectedException e) {

            }
        }
        // Also false when no connection has been built.
        return isConnected;
    }


    /**
     * Joins with the user's bare JID as the nickname, which leaveGroup later addresses: the full JID
     * would show the session's auth token (its resource) to the room. Errors are only logged.
     */
    void joinGroup (String roomJid) {
        // Errors while joining are only logged here, so joinGroups keeps going after a room that
        // fails.
        try {
            MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
            String nickName = BeldeTroUtils.getJIDWithoutResource(connection.getUser());
            Logger.error(TAG, multiUserChat.getRoom());
            multiUserChat.join(nickName);
        } catch (SmackException e) {
            Logger.error("Login Error : " + e.getMessage());
        } catch (XMPPException e) {
            Logger.error("Login Error : " + e.getMessage());
        }
    }

    /**
     * Leaves a room by sending an unavailable presence to the occupant address, or parks the call
     * under TAG until the next authentication if the server does not answer a ping.
     */
    void leaveGroup (final String roomJid) {
        if(isConnected()) {
            try {
                Presence presence = new Presence(Presence.Type.unavailable);
                presence.setTo(roomJid + "/" + BeldeTroUtils.getJIDWithoutResource(connection.getUser()));
                // The from address is built from the stored identity; FromMode.USER may stamp over
                // it when the stanza is sent.
                presence.setFrom(BeldeTroUtils.getFullJid(this, CurrentUserRepo.getCurrentUser().getIdentity()));
                connection.sendStanza(presence);
            } catch (SmackException.NotConnectedException e) {

            }
        } else {
            addConnectedListener(TAG, new SmackConnectedListener() {
                @Override
                public void onConnected() {
                    leaveGroup(roomJid);
                    removeConnectedListener(TAG);
                }
            });
        }
    }

    /**
     * Reports every login failure both to the login listener, when one is set, and to the log.
     * Nothing is rethrown, so the caller has to check isAuthenticated to learn the result.
     */
    private void XMPPLogin (String username, String password) {
        try {
            // Needs an open connection; XMPPInit calls this only after isConnected() returns true.
            connection.login(username, password);
        } catch (SmackException e) {
            if (xmppLoginListener != null) {
                xmppLoginListener.onLoginError(new BeldeTroException("ERROR_XMPP", e.getMessage()));
            }
            Logger.error("Login Error : " + e.getMessage());
        } catch (IOException e) {
            if (xmppLoginListener != null) {
                xmppLoginListener.onLoginError(new BeldeTroException("ERROR_XMPP", e.getMessage()));
            }
            Logger.error("Login Error : " + e.getMessage());
        } catch (XMPPException e) {
            if (xmppLoginListener != null) {
                xmppLoginListener.onLoginError(new BeldeTroException("ERROR_XMPP", e.getMessage()));
            }
            Logger.error("Login Error : " + e.getMessage());
        }
    }

    /**
     * Sends a delivered receipt for a message id to a user or a group, carrying the ids and type
     * that ReceiptsListener reads on the other side.
     */
    void markAsDelivered (final int deliveredMessageId, final String receiverId, final String receiverType) {
        // Only "group" (in any case) maps to groupchat; every other receiver type is treated as a
        // one-to-one chat.
        final org.jivesoftware.smack.packet.Message.Type messagetype = receiverType.equalsIgnoreCase("group") ? org.jivesoftware.smack.packet.Message.Type.groupchat : org.jivesoftware.smack.packet.Message.Type.chat;
        // Example: type "group" with receiverId "g3" addresses the group's full MUC JID, while
        // type "user" with "u7" addresses that user's bare JID.
        String to = receiverType.equalsIgnoreCase("group")?BeldeTroUtils.getFullMUCJid(receiverId):BeldeTroUtils.getBareJidFromIdentity(BeldeTroUtils.getJidFromId(receiverId));
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setFrom(connection.getUser());
        message.setTo(to);
        message.setType(messagetype);
        DeliveredExtensionElement deliveredExtElement = new DeliveredExtensionElement();
        // The app's integer id is turned into the XMPP stanza id form; the incoming receipt path
        // reverses this with getMessageIdFromXmppId.
        deliveredExtElement.setMessageId(BeldeTroUtils.getXmppIdFromMessageId(deliveredMessageId));
        deliveredExtElement.setReceiverId(receiverId);
        deliveredExtElement.setType(receiverType);
        message.addExtension(deliveredExtElement);
        // A separate deliveredAt element is added, built with no fields set here.
        message.addExtension(new DeliveredAtExtensionElement());
        try {
            // When not connected, the receipt is dropped after logging; nothing is retried.
            connection.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            Logger.error("Mark As Delivered Exception : " + e.getMessage());
        }
    }

    /**
     * Mirrors markAsDelivered with read and readAt elements, using the same rule of "group" versus
     * anything else for addressing.
     */
    void markAsRead(final int messageId, final String receiverId, final String receiverType) {
        final org.jivesoftware.smack.packet.Message.Type messagetype = receiverType.equalsIgnoreCase("group")?org.jivesoftware.smack.packet.Message.Type.groupchat: org.jivesoftware.smack.packet.Message.Type.chat;
        String to = receiverType.equalsIgnoreCase("group")?BeldeTroUtils.getFullMUCJid(receiverId):BeldeTroUtils.getBareJidFromIdentity(BeldeTroUtils.getJidFromId(receiverId));
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setFrom(connection.getUser());
        message.setTo(to);// JID or Group JID
        message.setType(messagetype);
        ReadExtensionElement readExtensionElement = new ReadExtensionElement();
        readExtensionElement.setMessageId(BeldeTroUtils.getXmppIdFromMessageId(messageId));
        readExtensionElement.setReceiverId(receiverId);
        readExtensionElement.setReceiverType(receiverType);
        message.addExtension(readExtensionElement);
        // The readAt element is added with no fields set here.
        message.addExtension(new ReadAtExtensionElement());
        try {
            connection.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            Logger.error("Mark As Read Exception : " + e.getMessage());
        }
    }

    /**
     * Delegates to Service, whose default return value of false means onRebind is not called when
     * clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Later login results are then dropped, since every use of the listener is null-checked.
     */
    void removeXMPPLoginListener () {
        xmppLoginListener = null;
    }

    /**
     * Replaces any earlier login listener; only one is held.
     */
    void setXMPPLoginListener (XMPPLoginListener loginListener) {
        this.xmppLoginListener = loginListener;
    }

    /**
     * Sends a composing chat state; apart from the element name it builds the same stanza as
     * endTyping and follows the same rules for receiver type and metadata escaping.
     */
    void startTyping (final String receiverId, final String receiverType, final JSONObject metaData) {
        final org.jivesoftware.smack.packet.Message.Type messageType = receiverType.equalsIgnoreCase("user")? org.jivesoftware.smack.packet.Message.Type.chat: org.jivesoftware.smack.packet.Message.Type.groupchat;
        String to = receiverType.equalsIgnoreCase("user")?BeldeTroUtils.getBareJidFromIdentity(BeldeTroUtils.getJidFromId(receiverId)):BeldeTroUtils.getFullMUCJid(receiverId);
        final String messageStanza;
        if (metaData != null) {
            messageStanza = String.format("<message from='%s' to='%s' type='%s'><body>%s</body><composing xmlns='http://jabber.org/protocol/chatstates'/></message>", connection.getUser(), to, messageType, escapeXml(metaData.toString()));
        } else {
            messageStanza = String.format("<message from='%s' to='%s' type='%s'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>", connection.getUser(), to, messageType);
        }

        // Sent verbatim through toXML, as in endTyping, so the stanza carries no id assigned by
        // Smack.
        Stanza messageStanzaobj = new Stanza() {
            @Override
            public CharSequence toXML() {
                return messageStanza;
            }
        };

        try {
            connection.sendStanza(messageStanzaobj);
        } catch (SmackException.NotConnectedException e) {
            Logger.error("Start Typing Exception : " + e.getMessage());
        }
    }

}
