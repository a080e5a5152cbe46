package com.beldetro.pro.core;

import android.content.Context;

import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the extensions added through BeldeTro.addExtension and runs their hooks in the order they
 * were added. The message hooks pass each extension's result on to the next one, and the last
 * result is what BeldeTro uses.
 */
public class ExtensionManager {

    private static final List<BeldeTroExtension> extensions = new CopyOnWriteArrayList<>();

    static void addBeldeTroExtension(Context context, BeldeTroExtension extension) {
        extensions.add(extension);
        extension.onAdded(context);
    }

    static void callOnLogin(User user) {
        for (BeldeTroExtension extension : extensions) {
            extension.onLogin(user);
        }
    }

    static void callOnLogout() {
        for (BeldeTroExtension extension : extensions) {
            extension.onLogout();
        }
    }

    static BaseMessage callBeforeMessageSent(BaseMessage message) {
        for (BeldeTroExtension extension : extensions) {
            message = extension.beforeMessageSent(message);
        }
        return message;
    }

    static BaseMessage callAfterMessageSent(BaseMessage message) {
        for (BeldeTroExtension extension : extensions) {
            message = extension.afterMessageSent(message);
        }
        return message;
    }

    static BaseMessage callOnMessageReceived(BaseMessage message) {
        for (BeldeTroExtension extension : extensions) {
            message = extension.onMessageReceived(message);
        }
        return message;
    }
}
