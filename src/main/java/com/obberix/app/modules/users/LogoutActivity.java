/*
 * Logs out the current user as soon as the activity is created. After the server confirms logout,
 * it asks the server to delete the FCM token, cancels notifications, stops BackendManager, and
 * clears user settings and AuthUser. It then records StartActivity in History, logs out Base and
 * reinitialises it, opening LoginActivity whatever the init result. A failed logout hides progress
 * and shows the messages. Every options menu item is hidden, and setHistory is overridden with an
 * empty body.
 */
package com.obberix.app.modules.users;

import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.MainMenu;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;
import com.obberix.backend.models.BackendManager;

/**
 * User logout activity
 */
public class LogoutActivity extends BaseActivity {

    /**
     * API method path posted by deleteFcmRegToken.
     */
    private static final String deleteFcmTokenMethod = "mobile/deleteFcmRegistrationToken";

    private String userId = "";

    public int getActivityLayout() {
        return R.layout.content_logout;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is captured in onCreate, before AuthUser is cleared on a successful logout, so
        // the token request can still send it.
        userId = Utils.toString(AuthUser.getInstance().getId());

        // Log out the current user
        attemptLogout();
    }

    /**
     * Attempts to log out the current user.
     */
    private void attemptLogout() {

        showProgress(true);

        // Everything that clears local state runs only after the server confirms logout; on
        // failure nothing local is cleared.
        UsersApiClient.getInstance().logout(new UsersResponseHandler() {

            @Override
            public void onSuccess() {

                // Sent without waiting for its response; the default ApiResponseHandler receives
                // the result.
                deleteFcmRegToken();

                // Clear notifications
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Removes every notification this app has posted.
                notificationManager.cancelAll();

                // Stop local services
                BackendManager.getInstance().stop();

                // Clear system user settings
                Settings.getInstance().clearUserData();

                // Clear Auth User
                AuthUser.getInstance().clear();

                // Clear History and Redirect to Start
                History.getInstance().add(Base.getInstance().getApplicationPackageName() + ".StartActivity", new Bundle());

                // Init system activities and logout user
                Base.getInstance().logout();

                // Initialize api and receive new access token from mobile backend
                Base.getInstance().init(new MobileResponseHandler() {

                    // The menu indicators are cleared only when init succeeds, but both outcomes
                    // open LoginActivity, and the progress indicator is never turned off on this
                    // path.
                    @Override
                    public void onSuccess() {
                        MainMenu.getInstance().clearIndicators();

                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }
                });
            }

            @Override
            public void onFailure(String[] uMessages) {
                // The user stays logged in, and the server messages explain why.
                showProgress(false);
                showMessages(uMessages);
            }
        });

    }

    public void deleteFcmRegToken() {

        // No request is sent when the captured id is null or empty.
        if (userId != null && !userId.equals("")) {
            Log.d("LogoutActivity", "deleteFcmRegToken");
            RequestParams params = new RequestParams();
            params.put("user_id", userId);

            ApiClient.getInstance().post(deleteFcmTokenMethod, params, new ApiResponseHandler());
        }
    }

    /**
     * Set language based UI labels and buttons
    */
    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();

        // Set Dashboard Header with Language Settings
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(languages.get("btn_logout", getTitle().toString()));
        }

        return languages;
    }

    /**
     * Here super.onDestroy runs before the delegate's onDestroy, the reverse of LoginActivity.
     */
    public void onDestroy() {
        super.onDestroy();

        getDelegate().onDestroy();
    }

    /**
     * Replaces the base behaviour with no action.
     */
    public void setHistory() { }

    public boolean onPrepareOptionsMenu(Menu menu) {

        // Every menu item is hidden each time the menu is prepared, so no option can be chosen
        // during logout.
        for(int i=0;i < menu.size();i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
