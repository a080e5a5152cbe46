/*
 * Represents the signed-in user as a lazily created singleton whose activity flag is read from and
 * written to the Settings user data instead of the inherited field.
 */
package com.obberix.app.modules.users.models;

import android.util.Log;

import com.obberix.application.models.Settings;

import java.util.Map;

public class AuthUser extends User {

    private static AuthUser sInstance;
    /**
     * sInstance is assigned before load runs because User.load(Map) calls getInstance again, and
     * that nested call must return this same instance.
     */
    public static synchronized AuthUser getInstance() {
        if (sInstance == null) {
            sInstance = new AuthUser();
            sInstance.load();
        }
        return sInstance;
    }

    @Override
    public boolean getActivity() {
        String activity = (String) Settings.getInstance().getUserData().get("activity");
        Log.d("Activity", "Get activity = " + activity);
        // Active unless the stored value is exactly "0", so a missing value counts as active.
        return activity == null || !activity.equals("0");
    }

    @Override
    public User setActivity(boolean activity) {
        Map userData = Settings.getInstance().getUserData();
        // Only an existing key is rewritten, as the string "1" or "0".
        if (userData != null && userData.containsKey("activity")) {
            if (activity) {
                userData.remove("activity");
                userData.put("activity", "1");
                Settings.getInstance().saveUserData(userData);
            } else {
                userData.remove("activity");
                userData.put("activity", "0");
                Settings.getInstance().saveUserData(userData);
            }
            Log.d("Activity", "User settings = " + userData);
        }
        return this;
    }

}
