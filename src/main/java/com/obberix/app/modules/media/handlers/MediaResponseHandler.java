/*
 * Callback base for media requests; each method is empty, so a subclass overrides only the success
 * or failure forms it needs.
 */
package com.obberix.app.modules.media.handlers;

import com.obberix.app.modules.media.models.Media;

public class MediaResponseHandler {

    public void onSuccess() {
    }
    public void onSuccess(Media[] mediaImages) {
    }
    public void onSuccess(Media[] mediaImages, int total) {
    }
    public void onSuccess(String[] messages) {
    }
    public void onFailure(String[] errors) {
    }

}
