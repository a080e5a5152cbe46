package com.obberix.app.modules.like_me.handlers;

import com.obberix.app.modules.users.models.User;

/**
 * All callbacks are empty by default. A caller overrides only the overloads its request delivers.
 */
public class LikeMeResponseHandler {
    public void onSuccess(boolean match) {
        // Is called on success response.
    }

    public void onSuccess() {
        // Is called on success response.
    }

    public void onSuccess(User[] users) {
        // Is called on success response.
    }

    public void onSuccess(User[] users, int count) {
        // Is called on success response.
    }

    public void onSuccess(String[] messages) {
        // Is called on success response.
    }

    public void onFailure(String[] messages) {
        // Is called on any failure.
    }
}
