package com.beldetro.pro.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small settings, kept in the "BeldeTroSDK" shared preferences: the app ID given to
 * BeldeTro.init, the uid of the logged-in user and the id of the last message delivered to this
 * device. clearPreferences ends the session: it forgets the user's values and keeps the app ID,
 * which init does not set again for the next login.
 */
public class PreferenceHelper {

    private static final String PREFERENCES_NAME = "BeldeTroSDK";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_LOGGED_IN_UID = "loggedInUid";
    private static final String KEY_LAST_DELIVERED_MESSAGE_ID = "lastDeliveredMessageId";

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAppID(String appID) {
        preferences.edit().putString(KEY_APP_ID, appID).apply();
    }

    public static String getAppID() {
        return preferences.getString(KEY_APP_ID, null);
    }

    public static void saveLoggedInUID(String uid) {
        preferences.edit().putString(KEY_LOGGED_IN_UID, uid).apply();
    }

    public static void saveLastDeliveredMessageId(int messageId) {
        preferences.edit().putInt(KEY_LAST_DELIVERED_MESSAGE_ID, messageId).apply();
    }

    public static int getLastDeliveredMessageId() {
        return preferences.getInt(KEY_LAST_DELIVERED_MESSAGE_ID, 0);
    }

    public static void clearPreferences() {
        preferences.edit().remove(KEY_LOGGED_IN_UID).remove(KEY_LAST_DELIVERED_MESSAGE_ID).apply();
    }
}
