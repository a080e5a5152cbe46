/*
 * Holds an app id and access token for one connected service; setters return this for chaining,
 * and getGid returns a fixed class-wide identifier.
 */
package com.obberix.app.modules.users_connections.models.services;

import com.obberix.app.modules.users_connections.models.Service;

public class Facebook extends Service {
    private static final String gid = "facebook";

    private String appId;
    private String token;

    public Facebook() {}

    public String getAppId() {
        return appId;
    }

    /**
     * A null or never-set token reads as an empty string, while appId is returned as stored.
     */
    public String getToken() {
        return (this.token == null) ? "" : this.token;
    }

    public Facebook setAppId(String v) {
        appId = v;
        return this;
    }

    public Facebook setToken(String v) {
        token = v;
        return this;
    }

    public static String getGid() {
        return gid;
    }
}
