package com.beldetro.pro.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the app hands to BeldeTro.init: the region of the chat service (it picks the REST host
 * api-<region>.beldetro.io) and whose presence the XMPP connection subscribes to. The subscription
 * type is one of "NONE", "ROLES", "FRIENDS" and "ALL_USERS", as XMPPConnectionService switches on it.
 */
public class AppSettings {

    private String region;
    private String subscriptionType;
    private List<String> roles;

    private AppSettings(AppSettingsBuilder builder) {
        this.region = builder.region;
        this.subscriptionType = builder.subscriptionType;
        this.roles = builder.roles;
    }

    public String getRegion() {
        return region;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public List<String> getRoles() {
        return roles;
    }

    public static class AppSettingsBuilder {

        private String region;
        // Without a subscribe call no presence is subscribed to.
        private String subscriptionType = "NONE";
        private List<String> roles = new ArrayList<>();

        public AppSettingsBuilder subscribePresenceForAllUsers() {
            this.subscriptionType = "ALL_USERS";
            return this;
        }

        public AppSettingsBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        public AppSettings build() {
            return new AppSettings(this);
        }
    }
}
