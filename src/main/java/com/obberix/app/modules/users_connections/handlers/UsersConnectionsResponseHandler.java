/*
 * Callback base with empty defaults; callers override only the outcomes they handle.
 */
package com.obberix.app.modules.users_connections.handlers;

public class UsersConnectionsResponseHandler {
    public void onSuccess() {}
    public void onLogin() {}
    public void onRegister() {}
    public void onFailure(String[] errors) {}
}
