package com.beldetro.pro.helpers;

import android.util.Log;

/**
 * The SDK's log. Every line goes to logcat at error level under the tag "BeldeTro" (or the tag
 * given), so SDK events show up whatever the app's log level. The XMPP traffic debugger is only
 * switched on when the "BeldeTro" tag is set loggable at DEBUG (adb shell setprop
 * log.tag.BeldeTro DEBUG).
 */
public class Logger {

    private static final String TAG = "BeldeTro";

    // The SDK talks to the production chat service; there is no separate development host.
    private static final boolean DEV = false;

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, CharSequence message) {
        Log.e(tag, String.valueOf(message));
    }

    public static boolean isDev() {
        return DEV;
    }

    public static boolean isLogsEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
