/*
 * Starts BackendService for every broadcast this receiver gets; the intent's action is not
 * checked.
 */
package com.obberix.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, BackendService.class);
        context.startService(startServiceIntent);
    }
}
