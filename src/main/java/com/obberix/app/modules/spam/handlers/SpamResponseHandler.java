/*
 * Callback base with empty default methods, so callers override only the outcomes they need.
 */
package com.obberix.app.modules.spam.handlers;

import com.obberix.app.modules.spam.models.Reason;

public class SpamResponseHandler {

    public void onFailure(String[] mMessages) {
    }

    public void onSuccess(Reason[] reasons) {
    }

    public void onSuccess(String[] mMessages) {
    }

    public void onSuccess() {
    }

}
