package com.beldetro.pro.core;

import com.beldetro.pro.models.UserPresence;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat server's presence query. Sent as
 * <iq type='get' id='CC^PRESENCE'><presences xmlns='jabber:client'>uid1,uid2</presences></iq>;
 * the server answers with the same id and a <presences/> element holding one <presence/> per
 * user, which PresenceIQProvider turns into a PresenceIQ carrying the parsed presences.
 */
public class PresenceIQ extends IQ {

    public static final String ELEMENT = "presences";
    public static final String NAMESPACE = "jabber:client";
    public static final String STANZA_ID = "CC^PRESENCE";

    private String uids;
    private List<UserPresence> userPresences = new ArrayList<>();

    /**
     * The request: the presences of the comma separated uids, asked by from.
     */
    public PresenceIQ(String from, String uids) {
        super(ELEMENT, NAMESPACE);
        this.uids = uids;
        setType(Type.get);
        setStanzaId(STANZA_ID);
        setFrom(from);
    }

    /**
     * The answer, as parsed by PresenceIQProvider.
     */
    PresenceIQ(List<UserPresence> userPresences) {
        super(ELEMENT, NAMESPACE);
        this.userPresences = userPresences;
        setType(Type.result);
    }

    public List<UserPresence> getUserPresences() {
        return userPresences;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        if (uids == null) {
            xml.setEmptyElement();
        } else {
            xml.rightAngleBracket();
            xml.escape(uids);
        }
        return xml;
    }
}
