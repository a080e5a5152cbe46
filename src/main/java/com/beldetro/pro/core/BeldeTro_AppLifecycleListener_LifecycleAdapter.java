/*
 * Routes lifecycle events to one BeldeTro.AppLifecycleListener: ON_START calls
 * onAppEnterForground, ON_STOP calls onAppEnterBackground, and any other event does nothing.
 */
package com.beldetro.pro.core;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BeldeTro_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {

    /**
     * Fixed at construction; every forwarded callback goes to this receiver.
     */
    final BeldeTro.AppLifecycleListener mReceiver;

    BeldeTro_AppLifecycleListener_LifecycleAdapter(BeldeTro.AppLifecycleListener receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // Without a logger every matching callback is invoked; with one, only those it has not seen yet
        boolean hasLogger = logger != null;
        // The any-event pass has no matching callback here, so it exits before event checks.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppEnterForground", 1)) {
                mReceiver.onAppEnterForground();
            }
            // ON_START is handled, so the ON_STOP check is skipped.
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppEnterBackground", 1)) {
                mReceiver.onAppEnterBackground();
            }
        }
    }
}
