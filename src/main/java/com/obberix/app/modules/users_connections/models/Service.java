/*
 * Holds one social service account as passed to the users-connections API: gid, user id, access
 * token and secret, and an expiry date. Each setter returns this so that calls can be chained, as
 * UsersConnections.register does when copying OAuth data. The API client reads only the getters
 * that each request needs.
 */
package com.obberix.app.modules.users_connections.models;

import java.util.Date;

public class Service {
    private String gid;
    private String token;
    private String tokenSecret;
    private Date expired;
    private String userId;

    public Date getDateExpired() {
        return expired;
    }

    public String getGID() {
        return gid;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getUserId() {
        return userId;
    }

    public Service setDateExpired(Date expired) {
        this.expired = expired;
        return this;
    }

    public Service setGID(String gid) {
        this.gid = gid;
        return this;
    }

    public Service setToken(String token) {
        this.token = token;
        return this;
    }

    public Service setTokenSecret(String secret) {
        this.tokenSecret = secret;
        return this;
    }

    public Service setUserId(String id) {
        this.userId = id;
        return this;
    }
}
