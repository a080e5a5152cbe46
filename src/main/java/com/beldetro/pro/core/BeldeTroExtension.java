package com.beldetro.pro.core;

import android.content.Context;

import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.User;

/**
 * A plug-in added by BeldeTro.addExtension. ExtensionManager calls its hooks for every extension
 * in the order they were added: when it is added, on login and logout, before a message is sent
 * (the message it returns is the one sent), after a message was sent and when a message arrives
 * (the message it returns is the one handed on). Each hook does nothing by default.
 */
public abstract class BeldeTroExtension {

    public void onAdded(Context context) {
    }

    public void onLogin(User user) {
    }

    public void onLogout() {
    }

    public BaseMessage beforeMessageSent(BaseMessage message) {
        return message;
    }

    public BaseMessage afterMessageSent(BaseMessage message) {
        return message;
    }

    public BaseMessage onMessageReceived(BaseMessage message) {
        return message;
    }
}
