/*
 * Callback base whose seven methods all do nothing, so a subclass overrides only the outcomes it
 * needs: success with contacts, messages, status, texts or nothing, failure with error strings,
 * and finish.
 */
package com.obberix.app.modules.im.handlers;

import com.obberix.app.modules.im.models.ChatMessage;
import com.obberix.app.modules.im.models.Contact;
import com.obberix.app.modules.im.models.ImStatus;

public class ImResponseHandler {
    public void onSuccess() {}
    public void onSuccess(Contact[] contacts, ImStatus status) {}
    public void onSuccess(ChatMessage[] messages, ImStatus status) {}
    public void onSuccess(ImStatus status) {}
    public void onSuccess(String[] texts) {}
    public void onFailure(String[] errors) {}
    public void onFinish() {}
}
