/*
 * Drives social sign-in and sign-up from the app side and keeps the chosen login method in the
 * settings database. login and register build a Service, hand it to UsersConnectionsApiClient, and
 * on success re-run Base initialisation before opening the next activity. register also persists
 * the service through saveAuth. If the server rejects registration, it sets the stored credentials
 * back to email mode. The instance only carries the Facebook and Google service objects; the
 * static methods work through the settings rows they write.
 */
package com.obberix.app.modules.users_connections.models;

import android.os.Bundle;
import android.util.Patterns;

import com.obberix.app.modules.users_connections.api.UsersConnectionsApiClient;
import com.obberix.app.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.obberix.app.modules.users_connections.models.services.Facebook;
import com.obberix.app.modules.users_connections.models.services.Google;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.database.SettingsDatabaseAdapter;
import com.obberix.application.handlers.MobileResponseHandler;

import java.util.Date;
import java.util.HashMap;

public class UsersConnections {
    private static UsersConnections instance;

    private Facebook facebook = null;
    private Google google = null;

    public static synchronized UsersConnections getInstance() {
        if (UsersConnections.instance == null) {
            UsersConnections.instance = new UsersConnections();
        }

        return UsersConnections.instance;
    }

    private static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Logs in with an already linked service; only the gid and user id are set, which is all the
     * API login sends. Once the token is stored, Base is initialised and MainActivity opens
     * whether that init succeeds or fails.
     */
    public static void login(String serviceGID, String serviceUserId) {
        Service service = new Service();
        service.setGID(serviceGID);
        service.setUserId(serviceUserId);

        UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
            @Override
            public void onSuccess() {
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onFailure(String[] errors) {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }

                    @Override
                    public void onSuccess() {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }
                });
            }

            @Override
            public void onRegister() {}
        });
    }

    /**
     * Registers with the backend using the form fields in data, which this method modifies when
     * oauthData is given. The activity's progress indicator is turned off on each outcome path
     * below.
     */
    public static void register(final BaseActivity activity, HashMap<String, String> data, Bundle oauthData) {

        // Expiry defaults to now; without oauthData the service has no gid, token or user id.
        final Service service = new Service()
            .setDateExpired(new Date());

        if (oauthData != null) {
            Date date = new Date();
            // A missing service_token_expires gives -1, which is one millisecond before the epoch.
            date.setTime(oauthData.getLong("service_token_expires", -1));

            service.setGID(oauthData.getString("service_gid"))
                .setToken(oauthData.getString("service_token"))
                .setTokenSecret(oauthData.getString("service_token_secret"))
                .setDateExpired(date)
                .setUserId(oauthData.getString("service_user_id"));

            // Overwrites any fname or sname already in data, with null when the bundle lacks them,
            // so the API client then finds the key present.
            data.put("fname", oauthData.getString("first_name"));
            data.put("sname", oauthData.getString("second_name"));
        }

        UsersConnectionsApiClient.getInstance().register(service, data, new UsersConnectionsResponseHandler() {
            @Override
            public void onSuccess() {
                // Runs only after the server issued a token, so auth_type becomes social only for
                // an account the server accepted.
                saveAuth(service);

                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onFailure(String[] errors) {
                        activity.showProgress(false);
                        // If init fails after registration, the user is sent to LoginActivity; on
                        // success they go to EditActivity of the users module.
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }

                    @Override
                    public void onSuccess() {
                        activity.showProgress(false);
                        Base.getInstance().startModuleActivity("users", "EditActivity");
                    }
                });
            }

            @Override
            public void onFailure(String[] errors) {
                // Stored auth is reset to email with a blank email and password before the
                // server's error texts are shown.
                resetAuth();
                activity.showProgress(false);
                activity.showMessages(errors);
            }
        });
    }

    /**
     * Each setting is written as an upsert: it is updated when getByGid returns a non-empty result
     * and inserted otherwise. The social rows are left untouched.
     */
    private static void resetAuth() {
        SettingsDatabaseAdapter dbAdapter = new SettingsDatabaseAdapter();

        if (!dbAdapter.getByGid("auth_type").isEmpty()) {
            dbAdapter.update("auth_type", "email");
        } else {
            dbAdapter.insert("auth_type", "email");
        }

        if (!dbAdapter.getByGid("email").isEmpty()) {
            dbAdapter.update("email", "");
        } else {
            dbAdapter.insert("email", "");
        }

        if (!dbAdapter.getByGid("password").isEmpty()) {
            dbAdapter.update("password", "");
        } else {
            dbAdapter.insert("password", "");
        }
    }

    /**
     * Uses the same upsert pattern as resetAuth, recording social as the auth type along with the
     * gid and user id that login later sends. The token and secret are not stored.
     */
    public static void saveAuth(Service service) {
        SettingsDatabaseAdapter dbAdapter = new SettingsDatabaseAdapter();

        if (!dbAdapter.getByGid("auth_type").isEmpty()) {
            dbAdapter.update("auth_type", "social");
        } else {
            dbAdapter.insert("auth_type", "social");
        }

        if (!dbAdapter.getByGid("social_service_gid").isEmpty()) {
            dbAdapter.update("social_service_gid", service.getGID());
        } else {
            dbAdapter.insert("social_service_gid", service.getGID());
        }

        if (!dbAdapter.getByGid("social_user_id").isEmpty()) {
            dbAdapter.update("social_user_id", service.getUserId());
        } else {
            dbAdapter.insert("social_user_id", service.getUserId());
        }
    }

    public Facebook getFacebook() {
        return facebook;
    }

    public Google getGoogle() {
        return google;
    }

    public UsersConnections setFacebook(Facebook facebook) {
        this.facebook = facebook;
        return this;
    }

    public UsersConnections setGoogle(Google google) {
        this.google = google;
        return this;
    }
}
