/*
 * Holds an app id, token and token secret for one connected service; each setter returns this so
 * calls can be chained, and getGid returns a fixed class-wide identifier.
 */
package com.obberix.app.modules.users_connections.models.services;

import com.obberix.app.modules.users_connections.models.Service;

public class Google extends Service {
    private static final String gid = "google";

    private String appId;
    private String token;
    private String tokenSecret;

    public Google() {}

    public String getAppId() {
        return appId;
    }

    public String getToken() {
        return (this.token == null) ? "" : this.token;
    }

    /**
     * Like getToken, this maps a null secret to an empty string; only getAppId can return null.
     */
    public String getTokenSecret() {
        return (this.tokenSecret == null) ? "" : this.tokenSecret;
    }

    public Google setAppId(String v) {
        appId = v;
        return this;
    }

    public Google setToken(String v) {
        token = v;
        return this;
    }

    public Google setTokenSecret(String v) {
        tokenSecret = v;
        return this;
    }

    public static String getGid() {
        return gid;
    }
}
