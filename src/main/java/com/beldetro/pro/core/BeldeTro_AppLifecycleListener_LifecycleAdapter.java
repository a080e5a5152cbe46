package com.beldetro.pro.core;

import androidx.lifecycle.d_2;
import androidx.lifecycle.e_2;
import androidx.lifecycle.i_2;
import androidx.lifecycle.n;

public class BeldeTro_AppLifecycleListener_LifecycleAdapter implements d_2 {

    final BeldeTro.AppLifecycleListener mReceiver;

    BeldeTro_AppLifecycleListener_LifecycleAdapter(BeldeTro.AppLifecycleListener receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(i_2 owner, e_2.a_2 event, boolean onAny, n logger) {
        // Without a logger every matching callback is invoked; with one, only those it has not seen yet
        boolean hasLogger = logger != null;
        // Calls flagged onAny do nothing here, so each callback fires only from its own ON_START
        // or ON_STOP dispatch.
        if (onAny) {
            return;
        }
        if (event == e_2.a_2.ON_START) {
            if (!hasLogger || logger.a("onAppEnterForground", 1)) {
                mReceiver.onAppEnterForground();
            }
            return;
        }
        // ON_STOP maps to the background callback; every other event is ignored.
        if (event == e_2.a_2.ON_STOP) {
            if (!hasLogger || logger.a("onAppEnterBackground", 1)) {
                mReceiver.onAppEnterBackground();
            }
        }
    }
}
