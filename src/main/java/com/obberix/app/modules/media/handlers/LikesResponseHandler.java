/*
 * Callbacks with empty bodies; subclasses override only the outcomes they handle.
 */
package com.obberix.app.modules.media.handlers;

public class LikesResponseHandler {
    public void onSuccess() {
    }
    public void onSuccess(String[] messages) {
    }
    public void onFailure(String[] errors) {
    }

}
