package com.beldetro.pro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldetro.pro.helpers.Logger;

/**
 * Registered by BeldeTro for CONNECTIVITY_ACTION. When the device gets a network back while a user
 * is logged in, the XMPP connection is set up again (XMPPInit connects only when it is not
 * connected). The sticky broadcast delivered at registration is skipped: init has just done that.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Logger.error(TAG, "Network connected");
            if (BeldeTro.getLoggedInUser() != null) {
                BeldeTro.initBeldeTro();
            }
        } else {
            Logger.error(TAG, "Network disconnected");
        }
    }
}
