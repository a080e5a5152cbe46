/*
 * Holds an app id, app secret and token for one connected service, with chainable setters and a
 * fixed class-wide identifier from getGid.
 */
package com.obberix.app.modules.users_connections.models.services;

import com.obberix.app.modules.users_connections.models.Service;

public class Vkontakte extends Service {
    private static final String gid = "vkontakte";

    private String appId;
    private String appSecret;
    private String token;

    public Vkontakte() {}

    public String getAppId() {
        return appId;
    }

    /**
     * Returned as stored, so it may be null, unlike getToken, which maps null to an empty string.
     */
    public String getAppSecret() {
        return appSecret;
    }

    public String getToken() {
        return (this.token == null) ? "" : this.token;
    }

    public Vkontakte setAppId(String v) {
        appId = v;
        return this;
    }

    public Vkontakte setAppSecret(String v) {
        appSecret = v;
        return this;
    }

    public Vkontakte setToken(String v) {
        token = v;
        return this;
    }

    public static String getGid() {
        return gid;
    }
}
