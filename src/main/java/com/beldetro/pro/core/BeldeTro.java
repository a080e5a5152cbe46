/*
 * Acts as the static entry point of a chat and calling SDK. Most public methods check their
 * arguments, send the request through ApiConnection, parse the JSON reply and report a model
 * object or a BeldeTroException to a CallbackListener, usually through postOnMainThread. init must
 * run first: it builds the one instance whose constructor stores the application context and sets
 * up ApiConnection, preferences, the SQLite store, a lifecycle observer and a connectivity
 * receiver. Login stores the current user, fetches settings and binds XMPPConnectionService,
 * keeping the bound service in a static field and attaching the message, presence, typing and
 * receipt listeners defined here. Those listeners fan each incoming event out to the
 * ConcurrentHashMap listener registries, and call messages also drive CallManager, which holds the
 * active call; all state is static, so the class is one process-wide session.
 */
package com.beldetro.pro.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.beldetro.pro.exceptions.BeldeTroException;
import com.beldetro.pro.helpers.Logger;
import com.beldetro.pro.helpers.PreferenceHelper;
import com.beldetro.pro.models.Action;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.CurrentUser;
import com.beldetro.pro.models.CustomMessage;
import com.beldetro.pro.models.Group;
import com.beldetro.pro.models.GroupMember;
import com.beldetro.pro.models.MediaMessage;
import com.beldetro.pro.models.MessageReceipt;
import com.beldetro.pro.models.TextMessage;
import com.beldetro.pro.models.TypingIndicator;
import com.beldetro.pro.models.User;
import com.beldetro.pro.repo.CurrentUserRepo;
import com.beldetro.pro.repo.SettingsRepo;
import com.beldetro.pro.utils.BeldeTroUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance state. The one instance made by init exists only for its constructor's side
 * effects, and every field and method used afterwards is static.
 */
final public class BeldeTro {

    /**
     * Application context captured by the constructor. It is used to bind and unbind
     * XMPPConnectionService, to delete the database on logout and to register extensions, so it
     * stays null until the first valid init.
     */
    private static Context context;
    /**
     * Set once by the first valid init. Later init calls find it non-null and skip the
     * constructor, so an appID or AppSettings they pass is not applied, although they still report
     * success.
     */
    private static BeldeTro beldeTroInstance;
    /**
     * AppSettings from the first valid init. The constructor passes them to ApiConnection.init,
     * and both XMPPInit calls in this class reuse them.
     */
    private static AppSettings appSettings;
    /**
     * Bound service instance, assigned only in onServiceConnected and left in place after
     * onServiceDisconnected or logout. Methods that use it without a null check, such as
     * startTyping, createGroup's success path, leaveGroup and startCall, expect the service to
     * have connected at least once.
     */
    private static XMPPConnectionService xmppConnectionService;
    private static final String TAG = "BeldeTro";
    /**
     * Cached logged-in user. getLoggedInUser fills it lazily from CurrentUserRepo, and logout and
     * failed logins set it back to null so the next read goes to the repository again.
     */
    private static User loggedInUser;
    /**
     * Single slot for the login flow that is waiting on XMPP. onServiceConnected installs a bridge
     * to it only if it is non-null when the service connects, and the bridge reads the slot again
     * each time it fires.
     */
    private static BeldeTroLoginListener beldeTroLoginListener;
    /**
     * Listener handed to startCall. It receives onCallEnded both from startCall's own end handling
     * and from an incoming call message whose status is ended.
     */
    private static OngoingCallListener ongoingCallListener;

    /**
     * Listener registries keyed by caller-chosen IDs. ConcurrentHashMap lets listeners be added or
     * removed while an event fan-out iterates, without ConcurrentModificationException. It also
     * rejects null keys and values, so put with a null ID or listener throws NullPointerException.
     */
    private static ConcurrentHashMap<String, MessageListener> messageListeners = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, UserListener> userListeners = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, GroupListener> groupListeners = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, CallListener> callListeners = new ConcurrentHashMap<>();
    /**
     * Last start-typing indicator sent per receiver ID. Its lastTimestamp drives the 5000 ms
     * throttle in startTyping, and endTyping sends only when the receiver has an entry here.
     */
    private static ConcurrentHashMap<String, TypingIndicator> startTypingMap = new ConcurrentHashMap<>();
    /**
     * Last end-typing indicator sent per receiver ID. startTyping removes a receiver's entry here
     * and endTyping removes the matching start entry, so a send in one direction clears the record
     * of the other.
     */
    private static ConcurrentHashMap<String, TypingIndicator> endTypingMap = new ConcurrentHashMap<>();

    /**
     * True from the end of onServiceConnected until an unbind done here or onServiceDisconnected.
     * It guards unbindService, and initBeldeTro uses it together with xmppConnectionService to
     * choose between calling XMPPInit and binding again.
     */
    static boolean serviceBound = false;
    /**
     * Set while a UID login is running. Its own error paths clear it, and so do the completion
     * paths of the auth-token login it hands off to. A second UID login arriving in that window is
     * turned away with ERROR_LOGIN_IN_PROGRESS.
     */
    private static boolean loginWithUIDInProgress = false;
    /**
     * Same guard for the auth-token login. loginWithAuthTokenInternal sets it, and each completion
     * path there clears both this flag and the UID flag.
     */
    private static boolean loginWithAuthTokenInProgress = false;
    /**
     * Set by init once validation passes. No code in this class resets it, so it stays true after
     * logout.
     */
    private static boolean isInitialized = false;

    /**
     * @param authToken
     * @param listener <ul><li>onSuccess returns the User object when the login is successful</li><li>onError returns the BeldeTroException object when login does not succeeds</li></ul>
     *
     */
    public static void login(String authToken, final CallbackListener<User> listener){
        // Rejects an overlapping auth-token login. Like the other argument errors in this method
        // it is posted, so the listener runs on the main thread after this method has returned.
        if (loginWithAuthTokenInProgress){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_LOGIN_IN_PROGRESS", "Login in progress. Please wait for the login request to finish"));
                }
            });
            return;
        }
        // TextUtils.isEmpty is true for null as well as for an empty string, so a missing token is
        // reported here instead of failing later at trim.
        if (TextUtils.isEmpty(authToken)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_BLANK_AUTHTOKEN", "Auth Token cannot be empty. Please provide a valid auth token."));
                }
            });
        } else {
            // Three outcomes. A token equal, ignoring case, to the stored user's token reports
            // that user at once with no request. A different token logs out first and then logs
            // in. No stored token goes straight to the request. For example, stored token "AbC"
            // and argument "abc" count as the same session.
            if (CurrentUserRepo.getCurrentUser() != null && CurrentUserRepo.getCurrentUser().getAuthToken() != null){
                if (authToken.equalsIgnoreCase(CurrentUserRepo.getCurrentUser().getAuthToken())){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Returns the user through getLoggedInUser, which may serve the cached
                            // object instead of rereading the repository.
                            listener.onSuccess(BeldeTro.getLoggedInUser());
                        }
                    });
                } else {
                    // logout clears preferences, the database and the XMPP binding before the new
                    // session is built, so state from the previous user is gone when the new login
                    // starts.
                    logout(new CallbackListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Runs on whatever thread ApiConnection delivers logout's response on,
                            // because logout calls onSuccess directly without posting.
                            loginWithAuthTokenInternal(authToken, listener);
                        }

                        @Override
                        public void onError(BeldeTroException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The underlying logout error is replaced by a fixed
                                    // ERROR_LOGOUT_FAIL. With the logout shown in this class
                                    // onError is not reached, since both of its branches report
                                    // success.
                                    listener.onError(new BeldeTroException("ERROR_LOGOUT_FAIL", "Error while logging out"));
                                }
                            });
                        }
                    });
                }
            } else {
                // With no stored auth token there is no session to close, so the request starts
                // without a logout.
                loginWithAuthTokenInternal(authToken, listener);
            }
        }
    }

    /**
     * Runs the auth-token login in stages, each started from the previous callback. The REST login
     * returns the user, who is stored in CurrentUserRepo with the UID saved in preferences.
     * getSettings then fetches and stores app settings. After that XMPPConnectionService is bound
     * and initialised, and the listener is answered only when the XMPP login reports back through
     * beldeTroLoginListener. Any failure clears the stored user and both in-progress flags before
     * the error reaches the listener.
     */
    private static void loginWithAuthTokenInternal(String authToken, final CallbackListener<User> listener){
        // Set before the request, so a second auth-token login arriving while this one is pending
        // is rejected.
        loginWithAuthTokenInProgress = true;
        ApiConnection.getInstance().login(authToken.trim(), new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                // The flags are cleared inside the posted runnable, so they stay set until the
                // main thread runs it. A retry made from the listener's onError therefore already
                // sees them cleared.
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loginWithAuthTokenInProgress = false;
                            loginWithUIDInProgress = false;
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        // The user object sits under the reply's data key. A missing key or a
                        // malformed body throws JSONException and ends in the catch below.
                        final CurrentUser user = CurrentUser.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                        // Stored before settings are fetched, because onServiceConnected starts
                        // XMPP only when CurrentUserRepo holds a user with an auth token.
                        CurrentUserRepo.insertCurrentUser(user.toMap());
                        PreferenceHelper.saveLoggedInUID(user.getUid());
                        // getSettings stores the settings before calling onSuccess, so
                        // isExtensionEnabled has data by the time the session is live.
                        getSettings(new CallbackListener<Settings>() {
                            @Override
                            public void onSuccess(Settings settings) {
                                // This onSuccess is posted by getSettings and so runs on the main
                                // thread. Android also delivers ServiceConnection callbacks on the
                                // main thread, so the login listener registered below is already
                                // in its slot when onServiceConnected reads it.
                                Intent intent = new Intent(context, XMPPConnectionService.class);
                                context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                                // If the service is already bound this calls XMPPInit at once.
                                // Otherwise it issues a second bind with the same connection
                                // object.
                                initBeldeTro();
                                // The listener receives the XMPP login outcome that
                                // onServiceConnected forwards. It is removed on either outcome, so
                                // a later connect cannot report to a login that has finished.
                                addBeldeTroLoginListener(new BeldeTroLoginListener() {
                                    @Override
                                    public void onLoginSuccessful() {
                                        postOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // removeBeldeTroLoginListener also detaches the XMPP
                                                // login listener from the service, so this bridge
                                                // fires once per login.
                                                removeBeldeTroLoginListener();
                                                // Extensions hear about the login before the
                                                // caller's onSuccess. Both receive the user as
                                                // CurrentUserRepo returns it, not the parsed
                                                // CurrentUser.
                                                ExtensionManager.callOnLogin(CurrentUserRepo.getLoggedInUser());
                                                loginWithAuthTokenInProgress = false;
                                                loginWithUIDInProgress = false;
                                                listener.onSuccess(CurrentUserRepo.getLoggedInUser());
                                            }
                                        });
                                    }

                                    @Override
                                    public void onLoginError(BeldeTroException exception) {
                                        // Runs on the thread the service reports the error on. The
                                        // teardown below happens right away, and only the call to
                                        // the listener is posted.
                                        removeBeldeTroLoginListener();
                                        loggedInUser = null;
                                        CurrentUserRepo.clearUser();
                                        // Uses xmppConnectionService without a null check. This
                                        // callback is reachable only through the bridge set in
                                        // onServiceConnected, after the reference was assigned.
                                        xmppConnectionService.disconnect();
                                        // Unbinding is guarded because Android throws
                                        // IllegalArgumentException when unbindService is given a
                                        // connection that is not registered.
                                        if (serviceBound) {
                                            context.unbindService(mConnection);
                                            serviceBound = false;
                                        }
                                        loginWithAuthTokenInProgress = false;
                                        loginWithUIDInProgress = false;
                                        postOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onError(exception);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onError(BeldeTroException e) {
                                // A settings failure undoes the stored user so no half-built
                                // session remains. The service has not been bound yet on this
                                // path, so there is nothing to unbind.
                                loggedInUser = null;
                                CurrentUserRepo.clearUser();
                                loginWithAuthTokenInProgress = false;
                                loginWithUIDInProgress = false;
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(e);
                                    }
                                });
                            }
                        });
                    } catch (final JSONException e) {
                        // Clears the stored user, the cache and both flags before reporting the
                        // parse failure as ERROR_JSON_EXCEPTION with the parser's message.
                        loggedInUser = null;
                        CurrentUserRepo.clearUser();
                        loginWithAuthTokenInProgress = false;
                        loginWithUIDInProgress = false;
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * @param uid
     * @param apiKey API key used to log the user in
     * @param listener <ul><li>onSuccess returns the User object when the login is successful</li><li>onError returns the BeldeTroException object when login does not succeeds</li></ul>
     *
     */
    public static void login(final String uid, final String apiKey, final CallbackListener<User> listener){
        // Checks run in order: login in progress, blank UID, UID containing a space, blank API
        // key; the first failure wins. The API-key error is delivered synchronously on the calling
        // thread, while the other three are posted.
        if (loginWithUIDInProgress){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_LOGIN_IN_PROGRESS", "Login in progress. Please wait for the login request to finish"));
                }
            });
            return;
        }
        if (TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
                }
            });
        } else if (BeldeTroUtils.containsSpace(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_UID_WITH_SPACE", "UID cannot contain spaces. Please provide a valid UID"));
                }
            });
        } else if (TextUtils.isEmpty(apiKey)){
            // Unlike the checks above, this error is not posted, so the listener runs before login
            // returns.
            listener.onError(new BeldeTroException("ERROR_API_KEY_NOT_FOUND", "API Key is missing.."));
        } else {
            // A logged-in user with the same UID, ignoring case, and a stored auth token is
            // reported at once without a request. Any other logged-in user is logged out first.
            // For example, logged in as "alice" and asked for "ALICE", the existing user is
            // returned.
            if (getLoggedInUser() != null){
                if (getLoggedInUser().getUid().equalsIgnoreCase(uid) && CurrentUserRepo.getCurrentUser() != null && CurrentUserRepo.getCurrentUser().getAuthToken() != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(BeldeTro.getLoggedInUser());
                        }
                    });
                } else {
                    logout(new CallbackListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // The UID login starts only after logout has reported, on the thread
                            // that delivered logout's response.
                            loginWithUIDinternal(uid, apiKey, listener);
                        }

                        @Override
                        public void onError(BeldeTroException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_LOGOUT_FAIL", "Error while logging out"));
                                }
                            });
                        }
                    });
                }
            } else {
                // With no logged-in user the exchange starts at once.
                loginWithUIDinternal(uid, apiKey, listener);
            }
        }
    }

    /**
     * Exchanges a UID and API key for an auth token. It then hands off to the public auth-token
     * login, which finishes the session setup and answers the same listener.
     */
    private static void loginWithUIDinternal(final String uid, final String apiKey, final CallbackListener<User> listener){
        // Stays set across the hand-off. loginWithAuthTokenInternal clears it along with its own
        // flag when the token stage completes.
        loginWithUIDInProgress = true;
        ApiConnection.getInstance().login(uid.trim(), apiKey, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only this flag is cleared, since the auth-token stage has not
                            // started.
                            loginWithUIDInProgress = false;
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // A reply without data is reported as a generic JSON error. When data is
                        // present, the UID is saved to preferences before the token login starts.
                        if (jsonObject.has("data")) {
                            JSONObject response = jsonObject.getJSONObject("data");
                            if (response.has("uid")){
                                PreferenceHelper.saveLoggedInUID(response.getString("uid"));
                            }
                            if (response.has("authToken")){
                                // Goes through the public auth-token login, so its same-token
                                // check and in-progress guard apply to the token returned here. If
                                // data carries no authToken, nothing further happens and the
                                // listener is not called.
                                login(response.getString("authToken"), listener);
                            }
                        } else {
                            loginWithUIDInProgress = false;
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", "Something went wrong"));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Only the UID flag is cleared; the token stage has not begun when parsing
                        // fails.
                        loginWithUIDInProgress = false;
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method destroys the user session
     * @param listener
     */
    public static void logout(final CallbackListener<String> listener){
        // Both branches perform the same teardown and report success, so the local session is
        // cleared whether or not the server call failed. The listener is called directly on the
        // response thread, not posted.
        ApiConnection.getInstance().logout(new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(String response, BeldeTroException exception) {
                if (exception != null){
                    // The service may never have connected, so the reference is checked before
                    // disconnecting. Unbinding is further gated by serviceBound, because the
                    // binding can already be gone while the reference remains.
                    if (xmppConnectionService != null) {
                        xmppConnectionService.disconnect();
                        if (serviceBound) {
                            context.unbindService(mConnection);
                            serviceBound = false;
                        }
                    }
                    // Extensions are told about the logout before preferences and the database are
                    // wiped.
                    ExtensionManager.callOnLogout();
                    PreferenceHelper.clearPreferences();
                    // The database is deleted through the application context stored at init. Any
                    // data held in it for the old user goes with it.
                    SQLiteManager.getInstance().deleteDatabase(context);
                    // Nulling the cache makes the next getLoggedInUser read CurrentUserRepo again.
                    loggedInUser = null;
                    listener.onSuccess("User logged out successfully.");
                } else {
                    // Same teardown as the error branch: disconnect, guarded unbind, extension
                    // callback, wipe and cache reset.
                    if (xmppConnectionService != null) {
                        xmppConnectionService.disconnect();
                        if (serviceBound) {
                            context.unbindService(mConnection);
                            serviceBound = false;
                        }
                    }
                    ExtensionManager.callOnLogout();
                    PreferenceHelper.clearPreferences();
                    SQLiteManager.getInstance().deleteDatabase(context);
                    loggedInUser = null;
                    listener.onSuccess("User logged out successfully.");
                }
            }
        });
    }

    /**
     * This method let's you fetch the User data from the original UID passed by you
     * @param uid
     * @param listener <ul><li>onSuccess returns the User object when the fetch is successful</li><li>onError returns the BeldeTroException object when fetch does not succeeds</li></ul>
     *
     */
    public static void getUser(final String uid, final CallbackListener<User> listener){
        // A null or empty UID goes to the else branch below. A UID containing a space is rejected
        // before any request, and the API receives the trimmed UID.
        if (!TextUtils.isEmpty(uid)){
            if (BeldeTroUtils.containsSpace(uid)){
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new BeldeTroException("ERROR_UID_WITH_SPACE", "UID cannot contain spaces. Please provide a valid UID"));
                    }
                });
            } else {
                // No login check is made here; whether the request succeeds without a session is
                // up to ApiConnection and the server.
                ApiConnection.getInstance().getUser(uid.trim(), new ApiConnection.ConnectionListener() {
                    @Override
                    public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                        if (exception != null){
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(exception);
                                }
                            });
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonResponse);
                                // If the reply has no data key, neither callback is called.
                                if (jsonObject.has("data")){
                                    // get("data") is turned back into JSON text with toString, and
                                    // User.fromJson parses that string.
                                    final User userObject = User.fromJson(jsonObject.get("data").toString());
                                    postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(userObject);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            // Blank UIDs are reported on the main thread like the other errors in this method.
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
                }
            });
        }
    }

    /**
     * This method is used to get logged in user information without making any API call to the BeldeTro server
     * @return
     */
    public static User getLoggedInUser(){
        // Lazy load. The first call after startup, or after the cache was cleared, reads
        // CurrentUserRepo; later calls return the cached object, which is null when nobody is
        // logged in.
        if (loggedInUser == null){
            loggedInUser = CurrentUserRepo.getLoggedInUser();
        }
        return loggedInUser;
    }

    /**
     * Reads from preferences the id the three send methods save after each successful send.
     */
    public static int getLastDeliveredMessageId(){
        return PreferenceHelper.getLastDeliveredMessageId();
    }

    /**
     * This method is used to create the BeldeTro SDK instance which will be used for all the further interaction.
     *
     * @param context
     * @param appID Your AppID
     * @param appSettings
     * @param listener <ul><li>onSuccess returns "Init Successful" message when the initialization is successful</li><li>onError returns the BeldeTroException object when initialization does not succeeds</li></ul>
     *
     */
    public static void init(Context context, String appID, AppSettings appSettings, final CallbackListener<String> listener){
        // The three validation errors are delivered synchronously on the calling thread, unlike
        // most errors in this class. The region must be non-empty in the AppSettings passed in.
        if (appID == null || TextUtils.isEmpty(appID)){
            listener.onError(new BeldeTroException("ERROR_EMPTY_APPID", "AppID cannot be empty. Please specify a valid appID"));
        } else if (appSettings == null){
            listener.onError(new BeldeTroException("ERROR_APP_SETTINGS_NULL", "The AppSettings cannot be null"));
        } else if (appSettings.getRegion() == null || TextUtils.isEmpty(appSettings.getRegion())){
            listener.onError(new BeldeTroException("ERROR_REGION_MISSING", "Region not specified. Please specify the region in the AppSettingsBuilder class using the `setRegion()` method"));
        } else {
            // appSettings is assigned before the constructor runs because the constructor passes
            // it to ApiConnection.init; reversing the two lines would hand ApiConnection a null on
            // the first init.
            if (beldeTroInstance == null) {
                BeldeTro.appSettings = appSettings;
                beldeTroInstance = new BeldeTro(appID, context);
            }
            // An app that restarts with a stored session reconnects XMPP here without a new login,
            // provided CurrentUserRepo has a logged-in user whose current-user record carries an
            // auth token.
            if (CurrentUserRepo.getLoggedInUser() != null && CurrentUserRepo.getCurrentUser().getAuthToken() != null) {
                initBeldeTro();
            }
            // Set on every call that passes validation, including repeated calls that reuse the
            // existing instance.
            isInitialized = true;
            listener.onSuccess("Init Successful");
        }
    }

    /**
     * Runs once per process, from the first valid init. In order: ApiConnection and
     * PreferenceHelper receive the context, the appID is saved, the SQLite helper is created for
     * "BeldeTroSDK.db" at schema version 1, an observer is attached to the process lifecycle and a
     * receiver is registered for connectivity broadcasts.
     */
    private BeldeTro(String appID, Context context){
        // The application context is stored instead of the caller's context, so the static field
        // does not hold on to an Activity.
        BeldeTro.context = context.getApplicationContext();
        ApiConnection.init(context, appSettings);
        PreferenceHelper.init(context);
        PreferenceHelper.saveAppID(appID);
        SQLiteManager.init(new SQLiteHelper(context, "BeldeTroSDK.db", 1));
        // ProcessLifecycleOwner reports start and stop for the whole app rather than for a single
        // Activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
        // Registered on the application context and not unregistered in this class, so the
        // receiver stays registered for the life of the process.
        BeldeTro.context.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Starts or restarts the XMPP side of a session. With a bound service it calls XMPPInit now.
     * Otherwise it binds, and onServiceConnected calls XMPPInit once a user with an auth token is
     * stored.
     */
    static void initBeldeTro(){
        if (xmppConnectionService != null && serviceBound){
            // Both conditions are needed: a reference alone may be left over from a binding that
            // has since been lost.
            xmppConnectionService.XMPPInit(appSettings);
        } else {
            Intent intent = new Intent(context, XMPPConnectionService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to start it.
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Observes process-wide foreground and background transitions; both handlers only write a log
     * entry.
     */
    static class AppLifecycleListener implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onAppEnterForground(){
            Logger.error(TAG, "onAppEnterForground");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onAppEnterBackground(){
            Logger.error(TAG, "onAppEnterBackground");
        }
    }

    /**
     * Replaces any earlier listener, because there is a single slot.
     */
    static void addBeldeTroLoginListener(BeldeTroLoginListener loginListener){
        beldeTroLoginListener = loginListener;
    }

    /**
     * Bridge between the service's XMPP login outcome and the login flow waiting for it;
     * loginWithAuthTokenInternal is its only implementer in this class.
     */
    interface BeldeTroLoginListener {
        void onLoginSuccessful();
        void onLoginError(BeldeTroException exception);
    }

    /**
     * Clears both ends of the bridge: the service's XMPP login listener, when a service reference
     * exists, and the static slot.
     */
    static void removeBeldeTroLoginListener(){
        if (xmppConnectionService != null) {
            xmppConnectionService.removeXMPPLoginListener();
        }
        beldeTroLoginListener = null;
    }

    /**
     * This method is used to check if the BeldeTro SDK instance has been created using the init() method or not.
     * @return
     */
    public static boolean isInitialized(){
        // Reflects only whether init has succeeded; it says nothing about whether a user is logged
        // in.
        return isInitialized;
    }

    /**
     * Binding callbacks for XMPPConnectionService. On connect it keeps the service, starts XMPP
     * when a user with an auth token is stored, attaches the four event listeners defined below,
     * and bridges the XMPP login result to beldeTroLoginListener if a login is waiting.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.error(TAG, "XMPP Service Bound");
            // The cast requires the service's onBind to return an XMPPBinder; any other binder
            // would throw ClassCastException here.
            XMPPConnectionService.XMPPBinder binder= (XMPPConnectionService.XMPPBinder) iBinder;
            xmppConnectionService = binder.getService();
            // A bind made by init for a stored session, or by a login after the user was stored,
            // reaches XMPPInit here.
            if (CurrentUserRepo.getLoggedInUser() != null && CurrentUserRepo.getCurrentUser().getAuthToken() != null){
                xmppConnectionService.XMPPInit(appSettings);
            }
            // The listener fields are static and were created during class initialisation, so the
            // same objects are attached again on every connect.
            xmppConnectionService.addMessageReceivedListener(messageReceivedListener);
            xmppConnectionService.addPresenceChangedListener(presenceChangedListener);
            xmppConnectionService.addTypingListener(typingListener);
            xmppConnectionService.addReceiptsListener(messageReceiptsListener);
            if (beldeTroLoginListener != null){
                // The bridge reads beldeTroLoginListener when the service reports, not at connect
                // time, so it calls whichever listener is registered at that moment.
                xmppConnectionService.setXMPPLoginListener(new XMPPConnectionService.XMPPLoginListener() {
                    @Override
                    public void onLoginSuccessful() {
                        Logger.error(TAG, "XMPP Login Successful..!!!");
                        beldeTroLoginListener.onLoginSuccessful();
                    }

                    @Override
                    public void onLoginError(BeldeTroException exception) {
                        Logger.error(TAG, "XMPP Login Fail..!!!");
                        beldeTroLoginListener.onLoginError(exception);
                    }
                });
            }
            // Set after the listeners are attached, at the end of the connect handling.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. xmppConnectionService keeps the old reference, so null
            // checks on it do not detect a lost connection.
            serviceBound = false;
            Logger.error(TAG, "XMPP Service Unbound");
        }
    };

    /**
     * Reads the settings getSettings stored during login; the lookup itself is done by
     * BeldeTroUtils.
     */
    public static boolean isExtensionEnabled(String extension){
        return BeldeTroUtils.isExtensionEnabled(SettingsRepo.getSettings(), extension);
    }

    /**
     * This method is used to add a listener class for all receiving different message related events.
     * @param listenerID Specify the unique ID for the listener
     * @param messageListener <ul><li>{@link MessageListener#onMediaMessageReceived(MediaMessage)}</li><li>{@link MessageListener#onTextMessageReceived(TextMessage)}</li><li>{@link MessageListener#onCustomMessageReceived(CustomMessage)}</li><li>{@link MessageListener#onMessagesDelivered(MessageReceipt)}</li><li>{@link MessageListener#onMessagesRead(MessageReceipt)}</li><li>{@link MessageListener#onMessageEdited(BaseMessage)}</li><li>{@link MessageListener#onMessageDeleted(BaseMessage)}</li><li>{@link MessageListener#onTypingStarted(TypingIndicator)}</li><li>{@link MessageListener#onTypingEnded(TypingIndicator)}</li></ul>
     *
     */
    public static void addMessageListener(String listenerID, MessageListener messageListener){
        // Null or empty IDs are ignored silently. Adding with an ID already in use replaces that
        // listener, since the map holds one value per key.
        if (!TextUtils.isEmpty(listenerID)){
            messageListeners.put(listenerID, messageListener);
        }
    }

    /**
     * This method is used to remove the listener which has been added to listen to the message events. Please use the same listenerID which was used while adding the listener.
     * @param listenerID ListenerID with which the listener was added
     */
    public static void removeMessageListener(String listenerID){
        // Null or empty IDs are ignored; removing an unknown ID does nothing.
        if (!TextUtils.isEmpty(listenerID)) {
            messageListeners.remove(listenerID);
        }
    }

    /**
     * Puts listener code on the main looper's thread, where Android views may be touched. The task
     * runs directly on the caller's thread only while mainThreadHandler has not been assigned.
     */
    static void postOnMainThread(Runnable runnable){
        if (mainThreadHandler != null){
            mainThreadHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Built during class initialisation from Looper.getMainLooper, so it targets the main thread
     * whichever thread first loads the class.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Forwards each receipt to every registered message listener. Type "delivered" in any case
     * goes to onMessagesDelivered and "read" to onMessagesRead; any other type is dropped. Each
     * listener gets its own posted runnable.
     */
    private static XMPPConnectionService.MessageReceiptsListener messageReceiptsListener = new XMPPConnectionService.MessageReceiptsListener() {
        @Override
        public void onMessageReceiptReceived(final MessageReceipt messageReceipt) {
            for (final Map.Entry pair : messageListeners.entrySet()){
                if (pair.getValue() != null) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (messageReceipt.getReceiptType().equalsIgnoreCase("delivered")) {
                                ((MessageListener) pair.getValue()).onMessagesDelivered(messageReceipt);
                            } else if (messageReceipt.getReceiptType().equalsIgnoreCase("read")) {
                                ((MessageListener) pair.getValue()).onMessagesRead(messageReceipt);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Central dispatcher for incoming XMPP messages. Each message first passes through
     * ExtensionManager.callOnMessageReceived, and the returned message, not the original, is
     * routed by category: call, action, custom, or the rest.
     */
    private static XMPPConnectionService.MessageReceivedListener messageReceivedListener = new XMPPConnectionService.MessageReceivedListener() {
        @Override
        public void onMessageReceived(BaseMessage message) {
            final BaseMessage extMessage = ExtensionManager.callOnMessageReceived(message);
            final String category = extMessage.getCategory();
            // Call messages do two things in order: update CallManager's call state from the
            // status, then notify call listeners.
            if (category.equalsIgnoreCase("call")){
                // The cast assumes the extension hook returns a Call object for the call category.
                final Call call = (Call) extMessage;
                // switch on a String compares with equals, so these statuses must match exactly in
                // case, while the listener dispatch below uses equalsIgnoreCase. A status such as
                // "Ongoing" would reach listeners without updating CallManager. Statuses not
                // listed leave CallManager unchanged.
                switch (call.getCallStatus()){
                    case "ongoing":
                        CallManager.getInstance().onCallJoined();
                        break;
                    case "cancelled":
                        CallManager.getInstance().onCallCancelled(call);
                        break;
                    case "unanswered":
                        CallManager.getInstance().onCallUnanswered(call);
                        break;
                    case "busy":
                        CallManager.getInstance().onCallBusy(call);
                        break;
                    case "rejected":
                        CallManager.getInstance().onCallRejected(call);
                        break;
                    case "initiated":
                        CallManager.getInstance().onCallInitiated();
                        break;
                    case "ended":
                        // ended hands CallManager the service's current XMPP connection.
                        CallManager.getInstance().onCallEnded(xmppConnectionService.getConnection());
                        break;
                }

                // Listener mapping by status, ignoring case. initiated gives
                // onIncomingCallReceived. ongoing gives onOutgoingCallAccepted, for group calls
                // only when this user started the call. cancelled gives onIncomingCallCancelled.
                // ended goes to ongoingCallListener. unanswered gives onOutgoingCallRejected to
                // the initiator and onIncomingCallCancelled to others. Any other status gives
                // onOutgoingCallRejected, for group calls only to the initiator.
                for (final Map.Entry pair : callListeners.entrySet()){
                    if (pair.getValue() != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (call.getCallStatus().equalsIgnoreCase("initiated")){
                                    ((CallListener) pair.getValue()).onIncomingCallReceived(call);
                                } else if (call.getCallStatus().equalsIgnoreCase("ongoing")){
                                    if (call.getReceiverType().equalsIgnoreCase("group")){
                                        // The initiator test compares UIDs, ignoring case, against
                                        // the stored current user. In a group call only the
                                        // caller's device is told the call was accepted.
                                        if (call.getCallInitiator().getUid().equalsIgnoreCase(CurrentUserRepo.getCurrentUser().getUid())){
                                            ((CallListener) pair.getValue()).onOutgoingCallAccepted(call);
                                        }
                                    } else {
                                        ((CallListener) pair.getValue()).onOutgoingCallAccepted(call);
                                    }
                                } else if (call.getCallStatus().equalsIgnoreCase("cancelled")){
                                    ((CallListener) pair.getValue()).onIncomingCallCancelled(call);
                                } else if (call.getCallStatus().equalsIgnoreCase("ended")){
                                    // This branch sits inside the loop over call listeners, so
                                    // ongoingCallListener.onCallEnded runs once per registered
                                    // call listener, and not at all when none is registered.
                                    if (ongoingCallListener != null) {
                                        ongoingCallListener.onCallEnded(call);
                                    }
                                } else if (call.getCallStatus().equalsIgnoreCase("unanswered")){
                                    // Example: for an unanswered call started by this user the
                                    // caller's device gets onOutgoingCallRejected, while the
                                    // callee's device gets onIncomingCallCancelled for the same
                                    // message.
                                    if (call.getCallInitiator().getUid().equalsIgnoreCase(CurrentUserRepo.getCurrentUser().getUid())){
                                        ((CallListener) pair.getValue()).onOutgoingCallRejected(call);
                                    } else {
                                        ((CallListener) pair.getValue()).onIncomingCallCancelled(call);
                                    }
                                } else {
                                    // Covers rejected, busy and any other status not matched
                                    // above, with the same group-initiator rule as ongoing.
                                    if (call.getReceiverType().equalsIgnoreCase("group")){
                                        if (call.getCallInitiator().getUid().equalsIgnoreCase(CurrentUserRepo.getCurrentUser().getUid())){
                                            ((CallListener) pair.getValue()).onOutgoingCallRejected(call);
                                        }
                                    } else {
                                        ((CallListener) pair.getValue()).onOutgoingCallRejected(call);
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                // Action messages are split by type. groupMember events go to group listeners,
                // message events such as edits and deletes go to message listeners, and other
                // action types are dropped.
                if (extMessage.getCategory().equalsIgnoreCase("action")) {
                    if (extMessage.getType().equalsIgnoreCase("groupMember")) {
                        for (final Map.Entry pair : groupListeners.entrySet()) {
                            if (pair.getValue() != null) {
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The cast to Action is done per listener inside the
                                        // runnable, and the action string, ignoring case, picks
                                        // the callback; unknown actions are dropped. The argument
                                        // order differs by callback: kicked, banned and unbanned
                                        // pass actionOn before actioBy, while scopeChanged and
                                        // added pass actioBy first, and joined and left pass only
                                        // actioBy.
                                        Action action = (Action) extMessage;
                                        if (action.getAction().equalsIgnoreCase("joined")) {
                                            ((GroupListener) pair.getValue()).onGroupMemberJoined(action, (User) action.getActioBy(), (Group) action.getActionFor());
                                        } else if (action.getAction().equalsIgnoreCase("left")) {
                                            ((GroupListener) pair.getValue()).onGroupMemberLeft(action, (User) action.getActioBy(), (Group) action.getActionFor());
                                        } else if (action.getAction().equalsIgnoreCase("kicked")) {
                                            ((GroupListener) pair.getValue()).onGroupMemberKicked(action, (User) action.getActionOn(), (User) action.getActioBy(), (Group) action.getActionFor());
                                        } else if (action.getAction().equalsIgnoreCase("banned")) {
                                            ((GroupListener) pair.getValue()).onGroupMemberBanned(action, (User) action.getActionOn(), (User) action.getActioBy(), (Group) action.getActionFor());
                                        } else if (action.getAction().equalsIgnoreCase("unbanned")) {
                                            ((GroupListener) pair.getValue()).onGroupMemberUnbanned(action, (User) action.getActionOn(), (User) action.getActioBy(), (Group) action.getActionFor());
                                        } else if (action.getAction().equalsIgnoreCase("scopeChanged")) {
                                            ((GroupListener) pair.getValue()).onGroupMemberScopeChanged(action, (User) action.getActioBy(), (User) action.getActionOn(), action.getOldScope(), action.getNewScope(), (Group) action.getActionFor());
                                        } else if (action.getAction().equalsIgnoreCase("added")) {
                                            ((GroupListener) pair.getValue()).onMemberAddedToGroup(action, (User) action.getActioBy(), (User) action.getActionOn(), (Group) action.getActionFor());
                                        }
                                    }
                                });
                            }
                        }
                    } else if (extMessage.getType().equalsIgnoreCase("message")) {
                        for (final Map.Entry pair : messageListeners.entrySet()) {
                            if (pair.getValue() != null) {
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The edited or deleted message is the action's actionOn
                                        // entity, cast to BaseMessage; other action strings are
                                        // dropped.
                                        Action action = (Action) extMessage;
                                        if (action.getAction().equalsIgnoreCase("edited")) {
                                            ((MessageListener) pair.getValue()).onMessageEdited((BaseMessage) ((Action) extMessage).getActionOn());
                                        } else if (action.getAction().equalsIgnoreCase("deleted")) {
                                            ((MessageListener) pair.getValue()).onMessageDeleted((BaseMessage) ((Action) extMessage).getActionOn());
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else if (extMessage.getCategory().equalsIgnoreCase("custom")){
                    // A custom-category message goes straight to onCustomMessageReceived without a
                    // type check.
                    for (final Map.Entry pair : messageListeners.entrySet()){
                        if (pair.getValue() != null) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MessageListener) pair.getValue()).onCustomMessageReceived((CustomMessage) extMessage);
                                }
                            });
                        }
                    }
                } else {
                    // Remaining categories reach this loop, but only category "message" leads to a
                    // callback. Type text goes to onTextMessageReceived, custom to
                    // onCustomMessageReceived, and any other type is cast to MediaMessage. Other
                    // categories are posted to each listener and then do nothing.
                    for (final Map.Entry pair : messageListeners.entrySet()) {
                        if (pair.getValue() != null) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (category.equalsIgnoreCase("message")) {
                                        if (extMessage.getType().equalsIgnoreCase("text")) {
                                            ((MessageListener) pair.getValue()).onTextMessageReceived((TextMessage) extMessage);
                                        } else if (extMessage.getType().equalsIgnoreCase("custom")) {
                                            ((MessageListener) pair.getValue()).onCustomMessageReceived((CustomMessage) extMessage);
                                        } else {
                                            ((MessageListener) pair.getValue()).onMediaMessageReceived((MediaMessage) extMessage);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    /**
     * Fans typing start and end events out to every registered message listener, one posted
     * runnable each, passing the indicator unchanged.
     */
    private static XMPPConnectionService.TypingListener typingListener = new XMPPConnectionService.TypingListener() {
        @Override
        public void onUserTypingEnd(final TypingIndicator typingIndicator) {
            for (final Map.Entry pair : messageListeners.entrySet()){
                if (pair.getValue() != null) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MessageListener) pair.getValue()).onTypingEnded(typingIndicator);
                        }
                    });
                }
            }
        }

        @Override
        public void onUserTypingStart(final TypingIndicator typingIndicator) {
            for (final Map.Entry pair : messageListeners.entrySet()){
                if (pair.getValue() != null) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MessageListener) pair.getValue()).onTypingStarted(typingIndicator);
                        }
                    });
                }
            }
        }
    };

    /**
     * Fans presence changes to user listeners. Status offline or online, in any case, picks the
     * callback, and other statuses are dropped. When the service reports an exception it is logged
     * once per registered listener and no callback runs.
     */
    private static XMPPConnectionService.PresenceChangedListener presenceChangedListener = new XMPPConnectionService.PresenceChangedListener() {
        @Override
        public void onUserPresenceChanged(final User user, final BeldeTroException exception) {
            for (final Map.Entry pair : userListeners.entrySet()){
                if (pair.getValue() != null) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (exception != null){
                                Logger.error(TAG, "Exception when presence updated");
                            } else {
                                if (user.getStatus().equalsIgnoreCase("offline")) {
                                    ((UserListener) pair.getValue()).onUserOffline(user);
                                } else if (user.getStatus().equalsIgnoreCase("online")) {
                                    ((UserListener) pair.getValue()).onUserOnline(user);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Registered with CallManager by initiateCall and acceptCall. When CallManager reports an
     * unanswered call, that status is sent to the server and the returned call is fed into
     * messageReceivedListener as if it had arrived over XMPP, so CallManager and call listeners
     * handle it like a received unanswered message. A failed request is dropped.
     */
    private static CallManager.CallEventListener callEventListener = new CallManager.CallEventListener() {
        @Override
        public void onCallUnanswered(Call call) {
            sendUnansweredResponse(call.getSessionId(), new CallbackListener<Call>() {
                @Override
                public void onSuccess(Call call) {
                    messageReceivedListener.onMessageReceived(call);
                }

                @Override
                public void onError(BeldeTroException e) {

                }
            });
        }
    };

    /**
     * This method is used to send a message from the logged in user to another user i.e 1:1 chat
     * @param textMessage {@link TextMessage} - Specify the message details using this class, such as the message type, receiver ID, receiver type
     * @param listener <ul><li>onSuccess returns the {@link TextMessage} object when the message is sent successfully</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void sendMessage(TextMessage textMessage, final CallbackListener<TextMessage> listener){
        // Validation errors here are delivered synchronously on the calling thread, unlike the
        // posted results below. The type must equal "text" exactly. getText and getReceiverUid
        // must be non-null because they are trimmed, and whitespace-only text counts as empty.
        if (!textMessage.getType().equals("text")){
            listener.onError(new BeldeTroException("ERROR_INVALID_MESSAGE_TYPE", "The Message type you have entered is invalid for following Action."));
        } else if (TextUtils.isEmpty(textMessage.getText().trim())){
            listener.onError(new BeldeTroException("ERROR_MESSAGE_TEXT_EMPTY", "Message text cannot be empty."));
        } else if (TextUtils.isEmpty(textMessage.getReceiverUid().trim())){
            listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
        } else {
            // Extensions may rewrite the outgoing message. What is sent is the returned object,
            // which must still be a TextMessage for the cast.
            final TextMessage textMsg = (TextMessage) ExtensionManager.callBeforeMessageSent(textMessage);
            ApiConnection.getInstance().sendMessage(textMsg, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // The server's copy of the sent message is parsed from data. Its id
                            // becomes the last delivered message id before the after-send
                            // extensions run.
                            final BaseMessage message = TextMessage.fromJson(jsonObject.getJSONObject("data"));
                            PreferenceHelper.saveLastDeliveredMessageId(message.getId());
                            // The after-send hook's result, not the parsed message, is what the
                            // listener receives.
                            final TextMessage textMessage = (TextMessage) ExtensionManager.callAfterMessageSent(message);
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(textMessage);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is used to send a message from the logged in user to another user i.e 1:1 chat
     * @param mediaMessage {@link MediaMessage} - Specify the message details using this class, such as the message type, receiver ID, receiver type
     * @param listener <ul><li>onSuccess returns the {@link MediaMessage} object when the message is sent successfully</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void sendMediaMessage(MediaMessage mediaMessage, final CallbackListener<MediaMessage> listener){
        // Accepted types, compared case-sensitively: audio, file, video, image. For example
        // "Image" fails with ERROR_INVALID_MESSAGE_TYPE. All errors in this method are
        // synchronous.
        boolean isValid = (mediaMessage.getType().equals("audio") || mediaMessage.getType().equals("file") || mediaMessage.getType().equals("video") || mediaMessage.getType().equals("image"));
        if (!isValid){
            listener.onError(new BeldeTroException("ERROR_INVALID_MESSAGE_TYPE", "The Message type you have entered is invalid for following Action."));
        } else if (TextUtils.isEmpty(mediaMessage.getReceiverUid().trim())){
            listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
        } else if (mediaMessage.getFile() == null){
            listener.onError(new BeldeTroException("ERROR_FILE_OBJECT_INVALID", "File object cannot be null or File path doesnt exist"));
        } else if (mediaMessage.getFile() != null && !mediaMessage.getFile().exists()){
            listener.onError(new BeldeTroException("ERROR_FILE_OBJECT_INVALID", "File object cannot be null or File path doesnt exist"));
        } else {
            // Same before-send, parse, save-id, after-send sequence as sendMessage, with
            // MediaMessage casts.
            final MediaMessage mediaMsg = (MediaMessage) ExtensionManager.callBeforeMessageSent(mediaMessage);
            ApiConnection.getInstance().sendMessage(mediaMsg, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            final BaseMessage message = MediaMessage.fromJson(jsonObject.getJSONObject("data"));
                            PreferenceHelper.saveLastDeliveredMessageId(message.getId());
                            final MediaMessage mediaMsg = (MediaMessage) ExtensionManager.callAfterMessageSent(message);
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(mediaMsg);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is used to send a custom message from the logged in user to another user i.e 1:1 chat
     * @param customMessage {@link CustomMessage} - Specify the custom message details using this class, such as create your own custom message type, receiver ID, receiver type, custom json data
     * @param listener <ul><li>onSuccess returns the {@link CustomMessage} object when the message is sent successfully</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void sendCustomMessage(CustomMessage customMessage, final CallbackListener<CustomMessage> listener){
        // No type check is made for custom messages. Only a non-blank receiver and non-null custom
        // data are required, and both errors are synchronous.
        if (TextUtils.isEmpty(customMessage.getReceiverUid().trim())){
            listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
        } else if (customMessage.getCustomData() == null){
            listener.onError(new BeldeTroException("ERROR_EMPTY_CUSTOM_DATA", "Custom data field cannot be null or empty."));
        }  else {
            // Same hook and id-saving sequence as sendMessage, with CustomMessage casts.
            final CustomMessage cMsg = (CustomMessage) ExtensionManager.callBeforeMessageSent(customMessage);
            ApiConnection.getInstance().sendMessage(cMsg, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            final BaseMessage message = CustomMessage.fromJson(jsonObject.getJSONObject("data"));
                            PreferenceHelper.saveLastDeliveredMessageId(message.getId());
                            final CustomMessage cMsg = (CustomMessage) ExtensionManager.callAfterMessageSent(message);
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(cMsg);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is used to allow logged in user to block other users so that users who are blocked cannot send messages to the logged in user.
     * @param uids List of UIDs of users who are to be blocked
     * @param listener <ul><li>onSuccess returns the map object with key-value pair of UID and "success"/"fail" if the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void blockUsers(final List<String> uids, final CallbackListener<HashMap<String, String>> listener){
        // An empty list is rejected synchronously; the list must be non-null because size is
        // called on it.
        if (uids.size() == 0){
            listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
        } else {
            ApiConnection.getInstance().blockUsers(uids, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            final HashMap<String, String> map = new HashMap<>();
                            // Builds the result by looking up each requested UID in data. For
                            // example, uids [a, b, c] with data {a:{success:true},
                            // b:{success:false}} gives {a=success, b=fail}, and c is left out. A
                            // reply without data gives an empty map, still reported as success.
                            if (jsonObject.has("data")){
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                for (String uid:uids){
                                    if (dataObject.has(uid)){
                                        map.put(uid, (dataObject.getJSONObject(uid).getBoolean("success")) ? "success" : "fail");
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(map);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is used to allow logged in user to unblock other users so that users who are unblocked can send messages to the logged in user.
     * @param uids List of UIDs of users who are to be unblocked
     * @param listener <ul><li>onSuccess returns the map object with key-value pair of UID and "success"/"fail" if the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void unblockUsers(final List<String> uids, final CallbackListener<HashMap<String, String>> listener){
        // Same contract and synchronous empty-list check as blockUsers, against the unblock
        // endpoint.
        if (uids.size() == 0){
            listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
        } else {
            ApiConnection.getInstance().unblockUsers(uids, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            final HashMap<String, String> map = new HashMap<>();
                            // Same per-UID parsing as blockUsers: a UID missing from data is left
                            // out, and a missing data key gives an empty map reported as success.
                            if (jsonObject.has("data")){
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                for (String uid:uids){
                                    if (dataObject.has(uid)){
                                        map.put(uid, (dataObject.getJSONObject(uid).getBoolean("success")) ? "success" : "fail");
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(map);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is used to create a group
     * @param group {@link Group} object with all the group details
     * @param listener <ul><li>onSuccess returns the {@link Group} object with al the details of the group if the operation succeeds</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void createGroup(Group group, final CallbackListener<Group> listener){
        // Checks in order: GUID, name, type, then a password when the type is "password" in any
        // case. Errors are synchronous. For example, type "PASSWORD" with an empty password fails
        // with ERROR_PASSWORD_MISSING.
        if (TextUtils.isEmpty(group.getGuid())){
            listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
        } else if (TextUtils.isEmpty(group.getName())){
            listener.onError(new BeldeTroException("ERROR_EMPTY_GROUP_NAME", "Group Name cannot be null or empty."));
        } else if (TextUtils.isEmpty(group.getGroupType())){
            listener.onError(new BeldeTroException("ERROR_EMPTY_GROUP_TYPE", "Group Type cannot be null or empty"));
        } else if (group.getGroupType().equalsIgnoreCase("password") && (group.getPassword() == null || TextUtils.isEmpty(group.getPassword()))){
            listener.onError(new BeldeTroException("ERROR_PASSWORD_MISSING", "Password is mandatory for a protected group"));
        } else {
            ApiConnection.getInstance().createGroup(group, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        // Parsing and the XMPP join run inside a posted runnable, so they happen
                        // on the main thread. The result is then posted again and reaches the
                        // listener one main-loop turn later.
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Group group = Group.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                                    // The room JID is built from the GUID in the server's reply,
                                    // not from the argument.
                                    xmppConnectionService.joinGroup(BeldeTroUtils.getFullMUCJid(group.getGuid()));
                                    postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(group);
                                        }
                                    });
                                } catch (JSONException e) {
                                    postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * This method is used to fetch a particular group
     * @param guid GUID of the Group which is fetched
     * @param listener <ul><li>onSuccess returns the {@link Group} object with all the details when the operation is successful</li><li>onError returns the {@link BeldeTroException} object when the operation fails</li></ul>
     *
     */
    public static void getGroup(String guid, final CallbackListener<Group> listener){
        // The API receives the trimmed GUID. A null or empty GUID is reported as
        // ERROR_INVALID_GUID on the main thread.
        if (!TextUtils.isEmpty(guid)){
            ApiConnection.getInstance().getGroup(guid.trim(), new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            final Group group = Group.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(group);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        }
    }

    /**
     * This method is used to update the details of the group
     * @param group {@link Group} object containing the new details
     * @param listener <ul><li>onSuccess returns the updated {@link Group} object when the operation is successful</li><li>onError returns the {@link BeldeTroException} object when the operation fails</li></ul>
     *
     */
    public static void updateGroup(Group group, final CallbackListener<Group> listener){
        // getGroupType must be non-null here, because equalsIgnoreCase is called on it. Unlike
        // createGroup, name and type are not required to be non-empty. Errors are synchronous.
        if (TextUtils.isEmpty(group.getGuid())){
            listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
        } else if (group.getGroupType().equalsIgnoreCase("password") && (group.getPassword() == null || TextUtils.isEmpty(group.getPassword()))){
            listener.onError(new BeldeTroException("ERROR_PASSWORD_MISSING", "Password is mandatory for a protected group"));
        } else {
            ApiConnection.getInstance().updateGroup(group, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            // The updated group is parsed from the reply, not copied from the
                            // argument, so fields the server changed are reflected.
                            final Group group = Group.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(group);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is used to allow the logged in user to join a particular group
     * @param guid GUID of the group to be joined
     * @param groupType <ul><li>Type of the group</li><li>A password is required when the type is "password"</li></ul>
     * @param password Specify the password if the group type is "password"
     * @param listener <ul><li>onSuccess returns the joined {@link Group} object when the operation is successful</li><li>onError returns the {@link BeldeTroException} object when the operation fails</li></ul>
     *
     */
    public static void joinGroup(String guid, String groupType, String password, final CallbackListener<Group> listener){
        // A null or empty GUID fails synchronously. groupType must be non-null, and type
        // "password" in any case needs a non-empty password. The API receives the trimmed GUID.
        if (TextUtils.isEmpty(guid)){
            listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
        } else if (guid == null || TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else if (groupType.equalsIgnoreCase("password") && (password == null || TextUtils.isEmpty(password))){
            listener.onError(new BeldeTroException("ERROR_PASSWORD_MISSING", "Password is mandatory for a protected group"));
        } else {
            ApiConnection.getInstance().joinGroup(guid.trim(), groupType, password, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // Success requires data to parse as an Action whose actionFor is a
                            // Group. The listener then gets that group after the XMPP room for its
                            // GUID is joined. A reply without data, or with another actionFor
                            // type, calls neither callback.
                            if (jsonObject.has("data")) {
                                final Action action = Action.fromJson(jsonObject.getJSONObject("data"));
                                if (action.getActionFor() instanceof Group) {
                                    final Group groupJoined = (Group) action.getActionFor();
                                    // The join runs on the response thread, before the success is
                                    // posted.
                                    xmppConnectionService.joinGroup(BeldeTroUtils.getFullMUCJid(groupJoined.getGuid()));
                                    postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(groupJoined);
                                        }
                                    });
                                }
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                        // Runs after the try block whether parsing succeeded or failed.
                        Logger.error("Groupd Joined : " + guid);

                    }
                }
            });
        }
    }

    /**
     * This method is used to allow the logged in user to leave a particular group
     * @param guid GUID of the group which is to be left by the user
     * @param listener <ul><li>onSuccess returns the successful message when the user has successfully left the group</li><li>onError returns the {@link BeldeTroException} object when the operation fails</li></ul>
     *
     */
    public static void leaveGroup(String guid, final CallbackListener<String> listener){
        // A null or empty GUID fails synchronously with ERROR_INVALID_GUID.
        if (TextUtils.isEmpty(guid)){
            listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
        } else if (guid == null || TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else {
            ApiConnection.getInstance().leaveGroup(guid.trim(), new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        // The server call received guid.trim(), but the room JID is built from
                        // guid as given, so the two match only when the GUID has no surrounding
                        // spaces.
                        xmppConnectionService.leaveGroup(BeldeTroUtils.getFullMUCJid(guid));
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess("Group left successfully.");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * This method is used to edit a particular message. You can only edit messages which were sent by the user.
     * @param message
     * @param listener <ul><li>onSuccess returns the {@link BaseMessage} object with all the necessary details when the operation is successful</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void editMessage(BaseMessage message, final CallbackListener<BaseMessage> listener){
        // Only positive message ids are sent; zero or negative ids fail with
        // ERROR_INVALID_MESSAGEID on the main thread.
        if (message.getId() > 0){
            ApiConnection.getInstance().editMessage(message, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject result = new JSONObject(jsonResponse);
                            // The edited message is nested at data.data.entities.on.entity and is
                            // converted by MessageHelper.processMessage. If any level is missing,
                            // neither callback is called.
                            if (result.has("data")){
                                JSONObject dataObject = result.getJSONObject("data");
                                if (dataObject.has("data")){
                                    JSONObject innerData = dataObject.getJSONObject("data");
                                    if (innerData.has("entities")){
                                        JSONObject entitiesObject = innerData.getJSONObject("entities");
                                        if (entitiesObject.has("on")){
                                            JSONObject onObject = entitiesObject.getJSONObject("on");
                                            if (onObject.has("entity")){
                                                final BaseMessage baseMessage = MessageHelper.processMessage(onObject.getJSONObject("entity"));
                                                postOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.onSuccess(baseMessage);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_MESSAGEID", "The message ID provided is invalid. Please provide a valid Message ID"));
                }
            });
        }
    }

    /**
     * This method is used to delete a particular message. You can only delete messages which were sent by the user.
     * @param messageID Message ID of the message which you want to delete
     * @param listener <ul><li>onSuccess returns the deleted {@link BaseMessage} when the operation is successful</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void deleteMessage(int messageID, final CallbackListener<BaseMessage> listener){
        // Same id rule as editMessage: only ids above zero reach the server.
        if (messageID > 0){
            ApiConnection.getInstance().deleteMessage(messageID, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject result = new JSONObject(jsonResponse);
                            // Reads the deleted message from the same nested path as editMessage,
                            // data.data.entities.on.entity; a missing level calls neither
                            // callback.
                            if (result.has("data")){
                                JSONObject dataObject = result.getJSONObject("data");
                                if (dataObject.has("data")){
                                    JSONObject innerData = dataObject.getJSONObject("data");
                                    if (innerData.has("entities")){
                                        JSONObject entitiesObject = innerData.getJSONObject("entities");
                                        if (entitiesObject.has("on")){
                                            JSONObject onObject = entitiesObject.getJSONObject("on");
                                            if (onObject.has("entity")){
                                                final BaseMessage baseMessage = MessageHelper.processMessage(onObject.getJSONObject("entity"));
                                                postOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.onSuccess(baseMessage);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_MESSAGEID", "The message ID provided is invalid. Please provide a valid Message ID"));
                }
            });
        }
    }

    /**
     * This method is used to ban a particular user in a particular group.
     * @param uid
     * @param guid
     * @param listener <ul><li>onSuccess returns a successful string message when the operation is successful</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void banGroupMember(String uid, String guid, final CallbackListener<String> listener){
        // GUID is checked before UID and both errors are posted. ApiConnection takes guid first,
        // while this method takes uid first.
        if (TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else if (TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_UID", "Please provide a valid UID"));
                }
            });
        } else {
            ApiConnection.getInstance().banUser(guid, uid, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server reply is not parsed; any non-error response counts as
                                // success.
                                listener.onSuccess("Group member banned successfully");
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * This method is used to unban a particular user in a particular group.
     * @param uid
     * @param guid
     * @param listener <ul><li>onSuccess returns a successful string message when the operation is successful</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void unbanGroupMember(String uid, String guid, final CallbackListener<String> listener){
        // Mirrors banGroupMember against the unban endpoint, with the same check order and the
        // same swapped argument order toward ApiConnection.
        if (TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else if (TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_UID", "Please provide a valid UID"));
                }
            });
        } else {
            ApiConnection.getInstance().unbanUser(guid, uid, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess("Group member unbanned successfully.");
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * This method is used to change the scope of a particular user in a particular group.
     * @param uid
     * @param guid
     * @param scope 
     * @param listener <ul><li>onSuccess returns a successful string message when the operation is successful</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void updateGroupMemberScope(String uid, String guid, String scope, final CallbackListener<String> listener){
        // scope is not checked and is passed through as given; only GUID and UID are validated,
        // GUID first.
        if (TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else if (TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_UID", "Please provide a valid UID"));
                }
            });
        } else {
            ApiConnection.getInstance().changeMemberScope(guid, uid, scope, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess("Group member scope changed successfully.");
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * This method is used to add members or ban users to a particular group.
     * @param guid
     * @param members Members to be added to the group
     * @param toBan UIDs of the users to be banned from the group
     * @param listener <ul><li>onSuccess returns a map object with either "success" or the error message in the value part, with the key being the corresponding UID of the member to which the above result(key) corresponds to.</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void addMembersToGroup(final String guid, final List<GroupMember> members, List<String> toBan, final CallbackListener<HashMap<String, String>> listener){
        // members must be non-null and non-empty. toBan is passed on without checks.
        if (TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else if (members.size() > 0){
            addMembersToGroupInternal(guid, members, toBan, listener);
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_LIST_EMPTY", "The list provided is empty. Please provide a valid list."));
                }
            });
        }
    }

    /**
     * Parses a reply whose data holds up to four sections, admins, moderators, participants and
     * usersToBan, each mapping a UID to a result object. All four are read the same way into one
     * map. success true gives "success", success false with an error gives the error's message,
     * and an entry lacking success, or false without error, is left out.
     */
    private static void addMembersToGroupInternal(final String guid, final List<GroupMember> members, final List<String> toBan, final CallbackListener<HashMap<String, String>> listener){
        ApiConnection.getInstance().addMembersToGroup(guid, members, toBan, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                try {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        // Sections are read in the order listed, and a UID present in two sections
                        // keeps the later value. For example, u1 as a failed admin and a
                        // successful participant ends as "success".
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        HashMap<String, String> map = new HashMap<>();
                        if (jsonObject.has("data")) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            JSONObject subDataObject;
                            String uid;
                            if (dataObject.has("admins")) {
                                subDataObject = dataObject.getJSONObject("admins");
                                Iterator<String> adminIterator = subDataObject.keys();
                                while (adminIterator.hasNext()) {
                                    uid = adminIterator.next();
                                    JSONObject dataJSONObject = subDataObject.getJSONObject(uid);
                                    if (dataJSONObject.has("success")) {
                                        if (dataJSONObject.getBoolean("success")) {
                                            map.put(uid, "success");
                                        } else if (dataJSONObject.has("error")) {
                                            map.put(uid, dataJSONObject.getJSONObject("error").getString("message"));
                                        }
                                    }
                                }
                            }
                            if (dataObject.has("moderators")) {
                                subDataObject = dataObject.getJSONObject("moderators");
                                Iterator<String> adminIterator = subDataObject.keys();
                                while (adminIterator.hasNext()) {
                                    uid = adminIterator.next();
                                    JSONObject dataJSONObject = subDataObject.getJSONObject(uid);
                                    if (dataJSONObject.has("success")) {
                                        if (dataJSONObject.getBoolean("success")) {
                                            map.put(uid, "success");
                                        } else if (dataJSONObject.has("error")) {
                                            map.put(uid, dataJSONObject.getJSONObject("error").getString("message"));
                                        }
                                    }
                                }
                            }
                            if (dataObject.has("participants")) {
                                subDataObject = dataObject.getJSONObject("participants");
                                Iterator<String> adminIterator = subDataObject.keys();
                                while (adminIterator.hasNext()) {
                                    uid = adminIterator.next();
                                    JSONObject dataJSONObject = subDataObject.getJSONObject(uid);
                                    if (dataJSONObject.has("success")) {
                                        if (dataJSONObject.getBoolean("success")) {
                                            map.put(uid, "success");
                                        } else if (dataJSONObject.has("error")) {
                                            map.put(uid, dataJSONObject.getJSONObject("error").getString("message"));
                                        }
                                    }
                                }
                            }
                            if (dataObject.has("usersToBan")) {
                                subDataObject = dataObject.getJSONObject("usersToBan");
                                Iterator<String> adminIterator = subDataObject.keys();
                                while (adminIterator.hasNext()) {
                                    uid = adminIterator.next();
                                    JSONObject dataJSONObject = subDataObject.getJSONObject(uid);
                                    if (dataJSONObject.has("success")) {
                                        if (dataJSONObject.getBoolean("success")) {
                                            map.put(uid, "success");
                                        } else if (dataJSONObject.has("error")) {
                                            map.put(uid, dataJSONObject.getJSONObject("error").getString("message"));
                                        }
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(map);
                                }
                            });
                        } else {
                            // A reply without data is reported as a JSON error with a fixed
                            // message.
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", "Error while parsing JSON."));
                                }
                            });
                        }
                    }
                } catch (final JSONException e) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    /**
     * This method is used to kick a particular group member from the group
     * @param uid
     * @param guid
     * @param listener <ul><li>onSuccess returns The successful message when the operation is successful</li><li>onError returns the {@link BeldeTroException} when the operation fails</li></ul>
     *
     */
    public static void kickGroupMember(String uid, String guid, final CallbackListener<String> listener){
        // Same checks as banGroupMember, GUID first, with both errors posted; the server reply is
        // not parsed.
        if (guid == null || TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else if (uid == null || TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_UID", "Please provide a valid UID"));
                }
            });
        } else {
            ApiConnection.getInstance().kickUser(guid, uid, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess("Group member kicked successfully");
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Package-private fetch that reports through a MessagesRequest.MessagesFetchedListener. Every
     * fetched message is marked delivered before the listener gets the list. A group message is
     * marked against the group, its receiverUid; any other is marked against the sender's UID.
     * Example: a group message to g1 from u2 is marked against g1, and a direct message from u2
     * against u2.
     */
    static void getAllMessages(int limit, String sortOrder, long messageId, int momentType, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, final MessagesRequest.MessagesFetchedListener messagesFetchedListener){
        ApiConnection.getInstance().getAllMessages(limit, sortOrder, messageId, momentType, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only this request-error result is posted. The success and
                            // parse-error results below call the listener directly on the response
                            // thread.
                            messagesFetchedListener.onMessagesFetched(null, null, exception);
                        }
                    });
                } else {
                    try {
                        List<BaseMessage> messages = BaseMessage.getMessagesFromJSON(jsonResponse);
                        for (BaseMessage message:messages){
                            // markAsDelivered does nothing while the service reference is null, so
                            // messages fetched before the service connects are not marked.
                            markAsDelivered(message.getId(), (message.getReceiverType().equalsIgnoreCase("group") ? message.getReceiverUid() : message.getSender().getUid()), message.getReceiverType());
                        }
                        // The raw response is passed along with the parsed list.
                        messagesFetchedListener.onMessagesFetched(messages, jsonResponse, null);
                    } catch (JSONException e) {
                        messagesFetchedListener.onMessagesFetched(null, null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Same as getAllMessages except that only the list's last element is marked delivered, using
     * the same group-or-sender target rule. A null or empty list marks nothing.
     */
    static void getUserConversations(String name, int momentType, String sortOrder, long messageId, int limit, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, final MessagesRequest.MessagesFetchedListener messagesFetchedListener){
        ApiConnection.getInstance().getUserConversations(name, momentType, sortOrder, messageId, limit, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            messagesFetchedListener.onMessagesFetched(null, null, exception);
                        }
                    });
                } else {
                    try {
                        List<BaseMessage> messages = BaseMessage.getMessagesFromJSON(jsonResponse);
                        if (messages != null && messages.size() > 0) {
                            markAsDelivered(messages.get(messages.size() - 1).getId(), (messages.get(messages.size() - 1).getReceiverType().equalsIgnoreCase("group") ? messages.get(messages.size() - 1).getReceiverUid() : messages.get(messages.size() - 1).getSender().getUid()), messages.get(messages.size() - 1).getReceiverType());
                        }
                        messagesFetchedListener.onMessagesFetched(messages, jsonResponse, null);
                    } catch (JSONException e) {
                        messagesFetchedListener.onMessagesFetched(null, null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Group-scoped variant of getUserConversations, with the same parsing, last-message marking
     * and split between posted and direct results.
     */
    static void getUserConversationsInGroup(String name, String guid, int momentType, String sortOrder, long messageId, int limit, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, final MessagesRequest.MessagesFetchedListener messagesFetchedListener){
        ApiConnection.getInstance().getUserConversationsInGroup(name, guid, momentType, sortOrder, messageId, limit, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            messagesFetchedListener.onMessagesFetched(null, null, exception);
                        }
                    });
                } else {
                    try {
                        List<BaseMessage> messages = BaseMessage.getMessagesFromJSON(jsonResponse);
                        if (messages != null && messages.size() > 0) {
                            markAsDelivered(messages.get(messages.size() - 1).getId(), (messages.get(messages.size() - 1).getReceiverType().equalsIgnoreCase("group") ? messages.get(messages.size() - 1).getReceiverUid() : messages.get(messages.size() - 1).getSender().getUid()), messages.get(messages.size() - 1).getReceiverType());
                        }
                        messagesFetchedListener.onMessagesFetched(messages, jsonResponse, null);
                    } catch (JSONException e) {
                        messagesFetchedListener.onMessagesFetched(null, null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Same parsing and last-message marking as getUserConversations. Its parameter order differs:
     * limit comes before sortOrder and momentType after messageId.
     */
    static void getGroupConversations(String name, int limit, String sortOrder, long messageId, int momentType, boolean unread, boolean hideMessagesFromBlockedUsers, boolean hideDeletedMessage, String messageType, long timestamp, boolean isThreaded, String onlyCategories, String tags, final MessagesRequest.MessagesFetchedListener messagesFetchedListener){
        ApiConnection.getInstance().getGroupConversations(name, limit, sortOrder, messageId, momentType, unread, hideMessagesFromBlockedUsers, hideDeletedMessage, messageType, timestamp, isThreaded, onlyCategories, tags, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            messagesFetchedListener.onMessagesFetched(null, null, exception);
                        }
                    });
                } else {
                    try {
                        List<BaseMessage> messages = BaseMessage.getMessagesFromJSON(jsonResponse);
                        if (messages != null && messages.size() > 0) {
                            markAsDelivered(messages.get(messages.size() - 1).getId(), (messages.get(messages.size() - 1).getReceiverType().equalsIgnoreCase("group") ? messages.get(messages.size() - 1).getReceiverUid() : messages.get(messages.size() - 1).getSender().getUid()), messages.get(messages.size() - 1).getReceiverType());
                        }
                        messagesFetchedListener.onMessagesFetched(messages, jsonResponse, null);
                    } catch (JSONException e) {
                        messagesFetchedListener.onMessagesFetched(null, null, new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * This method is used to add a listener which helps us to get different real time events related to Call
     * @param listenerID Specify the unique ID for the listener
     * @param callListener <ul><li>{@link CallListener#onIncomingCallReceived(Call)}</li><li>{@link CallListener#onOutgoingCallAccepted(Call)}</li><li>{@link CallListener#onOutgoingCallRejected(Call)}</li><li>{@link CallListener#onIncomingCallCancelled(Call)}</li></ul>
     *
     */
    public static void addCallListener(String listenerID, CallListener callListener){
        // No ID check, unlike addMessageListener. A null ID or listener makes put throw
        // NullPointerException, and an empty ID is accepted as a key.
        callListeners.put(listenerID, callListener);
    }

    /**
     * This method is used to remove the listener which has been added to listen to the call events. Please use the same listenerID which was used while adding the listener.
     * @param listenerID ListenerID with which the listener was added
     */
    public static void removeCallListener(String listenerID){
        // A null ID makes ConcurrentHashMap.remove throw NullPointerException.
        callListeners.remove(listenerID);
    }

    /**
     * This method is used to add a listener class for all receiving different user related events.
     * @param listenerID Specify the unique ID for the listener
     * @param userListener <ul><li>{@link UserListener#onUserOnline(User)}</li><li>{@link UserListener#onUserOffline(User)}</li></ul>
     *
     */
    public static void addUserListener(String listenerID, UserListener userListener){
        // Null and empty IDs are ignored; an ID already in use is replaced.
        if (!TextUtils.isEmpty(listenerID)) {
            userListeners.put(listenerID, userListener);
        }
    }

    /**
     * This method is used to remove the listener which has been added to listen to the user events. Please use the same listenerID which was used while adding the listener.
     * @param listenerID ListenerID with which the listener was added
     */
    public static void removeUserListener(String listenerID){
        if (!TextUtils.isEmpty(listenerID)) {
            userListeners.remove(listenerID);
        }
    }

    /**
     * This method is used to add a listener class for all receiving different group related events.
     * @param listenerID Specify the unique ID for the listener
     * @param groupListener <ul><li>{@link GroupListener#onGroupMemberLeft(Action, User, Group)}</li><li>{@link GroupListener#onGroupMemberJoined(Action, User, Group)}</li><li>{@link GroupListener#onGroupMemberBanned(Action, User, User, Group)}</li><li>{@link GroupListener#onGroupMemberKicked(Action, User, User, Group)}</li><li>{@link GroupListener#onMemberAddedToGroup(Action, User, User, Group)}</li><li>{@link GroupListener#onGroupMemberUnbanned(Action, User, User, Group)}</li><li>{@link GroupListener#onGroupMemberScopeChanged(Action, User, User, String, String, Group)}</li></ul>
     *
     */
    public static void addGroupListener(String listenerID, GroupListener groupListener){
        // As with addCallListener, the ID is not checked before put.
        groupListeners.put(listenerID, groupListener);
    }

    /**
     * This method is used to remove the listener which has been added to listen to the group events. Please use the same listenerID which was used while adding the listener.
     * @param listenerID ListenerID with which the listener was added
     */
    public static void removeGroupListener(String listenerID){
        // A null ID makes remove throw NullPointerException.
        groupListeners.remove(listenerID);
    }

    /**
     * This method is used to initiate a call by providing the {@link Call} object details
     * @param call {@link Call} object details
     * @param callbackListener <ul><li>onSuccess returns the {@link Call} object when the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void initiateCall(final Call call, final CallbackListener<Call> callbackListener){
        // The status is set on the caller's Call object before the request, so that object reads
        // initiated even if the request fails.
        call.setCallStatus("initiated");
        ApiConnection.getInstance().initiateConference(call, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onError(exception);
                        }
                    });
                } else {
                    try {
                        // The server's Call, not the argument, becomes CallManager's active call
                        // and is returned to the caller. callEventListener is registered first so
                        // CallManager's unanswered report reaches sendUnansweredResponse.
                        final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                        CallManager.setCallEventListener(callEventListener);
                        CallManager.getInstance().initiateCall(receivedCall);
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onSuccess(receivedCall);
                            }
                        });
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * This method is used to cancel a call by providing the session ID of the Call object
     * @param sessionID Session ID of the call
     * @param callbackListener <ul><li>onSuccess returns the {@link Call} object when the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     * @see #rejectCall(String, String, CallbackListener)
     */
    private static void cancelCall(String sessionID, final CallbackListener<Call> callbackListener){
        // Cancelling requires an active call in CallManager. The server update uses status
        // cancelled, and CallManager's local state changes only after the reply parses.
        if (CallManager.call != null){
            // -1 fills the position where endCallInternal passes the call's join time.
            ApiConnection.getInstance().updateCallStatus(sessionID, "cancelled", -1, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                            CallManager.getInstance().cancelCall();
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callbackListener.onSuccess(receivedCall);
                                }
                            });
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callbackListener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callbackListener.onError(new BeldeTroException("ERROR_CALL_NOT_INITIATED", "Call not cannot be cancelled without initiating a call"));
                }
            });
        }
    }

    /**
     * This method is used to reject/busy/cancel a call with a particular status
     * @param sessionID
     * @param status "rejected", "busy" or "cancelled"
     * @param callbackListener <ul><li>onSuccess returns the {@link Call} object when the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void rejectCall(String sessionID, String status, final CallbackListener<Call> callbackListener){
        // Dispatches on exact, case-sensitive status strings. Any other status, for example
        // "Busy", matches no case, and the listener is never called.
        switch (status){
            case "busy":
                sendBusyResponse(sessionID, callbackListener);
                break;
            case "cancelled":
                cancelCall(sessionID, callbackListener);
                break;
            case "rejected":
                // Resolves to the private two-argument overload, not to this method again.
                rejectCall(sessionID, callbackListener);
                break;
        }
    }

    /**
     * Sends status busy. On a parsed reply CallManager.sendBusyResponse updates local state before
     * the listener gets the server's Call. Unlike cancelCall, it does not require an active call.
     */
    private static void sendBusyResponse(String sessionID, final CallbackListener<Call> callbackListener){
        ApiConnection.getInstance().updateCallStatus(sessionID, "busy", -1, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onError(exception);
                        }
                    });
                } else {
                    try {
                        final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                        CallManager.getInstance().sendBusyResponse();
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onSuccess(receivedCall);
                            }
                        });
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends status rejected; CallManager.rejectCall runs only once the reply parses, and the
     * server's Call is returned.
     */
    private static void rejectCall(String sessionID, final CallbackListener<Call> callbackListener){
        ApiConnection.getInstance().updateCallStatus(sessionID, "rejected", -1, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onError(exception);
                        }
                    });
                } else {
                    try {
                        final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                        CallManager.getInstance().rejectCall();
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onSuccess(receivedCall);
                            }
                        });
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends status unanswered on behalf of callEventListener. CallManager.unanswerCall runs after
     * the reply parses and before the returned Call is replayed as an incoming message.
     */
    private static void sendUnansweredResponse(String sessionID, final CallbackListener<Call> callbackListener){
        ApiConnection.getInstance().updateCallStatus(sessionID, "unanswered", -1, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onError(exception);
                        }
                    });
                } else {
                    try {
                        final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                        CallManager.getInstance().unanswerCall();
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onSuccess(receivedCall);
                            }
                        });
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * This method is used to accept a call by providing the session ID of the Call object
     * @param sessionID Session ID of the call
     * @param callbackListener <ul><li>onSuccess returns the {@link Call} object when the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void acceptCall(String sessionID, final CallbackListener<Call> callbackListener){
        // Sends status ongoing, then registers callEventListener and has CallManager join the Call
        // the server returned; the listener receives that same Call.
        ApiConnection.getInstance().updateCallStatus(sessionID, "ongoing", -1, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onError(exception);
                        }
                    });
                } else {
                    try {
                        final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                        CallManager.setCallEventListener(callEventListener);
                        CallManager.getInstance().joinCall(receivedCall);
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onSuccess(receivedCall);
                            }
                        });
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackListener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * This method is used to start an audio/video call session.
     * @param activity Specify the activity
     * @param sessionID Session ID of which the session needs to be started
     * @param fragmentLayout Specify the relative layout in which the call screen should be added
     * @param ongoingCallListener <ul><li>{@link OngoingCallListener#onUserJoined(User)}</li><li>{@link OngoingCallListener#onUserLeft(User)}</li><li>{@link OngoingCallListener#onCallEnded(Call)}</li><li>{@link OngoingCallListener#onError(BeldeTroException)}</li></ul>
     *
     */
    public static void startCall(final Activity activity, String sessionID, RelativeLayout fragmentLayout, final OngoingCallListener ongoingCallListener){
        // Requires an active call in CallManager and a service that has connected, since the XMPP
        // connection is read from xmppConnectionService without a null check. The listener is also
        // stored statically so ended-call messages in messageReceivedListener can reach it.
        if (CallManager.call != null) {
            BeldeTro.ongoingCallListener = ongoingCallListener;
            CallManager.getInstance().startCall(activity, sessionID, fragmentLayout, xmppConnectionService.getConnection(), new CallManager.CallListener() {
                @Override
                public void onCallEnded(final Call endedCall) {
                    // When CallManager reports the end, the session is closed on the server
                    // through endCallInternal with disconnect true. The caller hears onCallEnded
                    // only if that succeeds; a failure is only logged.
                    endCallInternal(endedCall.getSessionId(), true, new CallbackListener<Call>() {
                        @Override
                        public void onSuccess(final Call call) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ongoingCallListener.onCallEnded(call);
                                }
                            });
                        }

                        @Override
                        public void onError(BeldeTroException e) {
                            Logger.error(TAG, "End Call Exception : " + e.getMessage());
                        }
                    });
                }

                // Events about this device joining or leaving are not forwarded.
                @Override
                public void onYouJoined() {

                }

                @Override
                public void onYouLeft() {

                }

                @Override
                public void onUserJoined(final User user) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ongoingCallListener.onUserJoined(user);
                        }
                    });
                }

                @Override
                public void onUserDisconnected(final User user) {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ongoingCallListener.onUserLeft(user);
                        }
                    });
                }

                // CallManager's error carries no detail, so a fixed ERROR_CALL exception is built.
                @Override
                public void onError() {
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ongoingCallListener.onError(new BeldeTroException("ERROR_CALL", "Something went wrong while connecting."));
                        }
                    });
                }
            });
        } else {
            // Without an active call nothing starts and the listener's onError gets
            // ERROR_CALL_NOT_INITIATED on the main thread.
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ongoingCallListener.onError(new BeldeTroException("ERROR_CALL_NOT_INITIATED", "Call not cannot be cancelled without initiating a call"));
                }
            });
        }
    }

    /**
     * This method is used to end the ongoing audio/video call session.
     * @param sessionID
     * @param listener <ul><li>onSuccess returns the {@link Call} object if the operation is successful</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void endCall(String sessionID, final CallbackListener<Call> listener){
        // The public end passes disconnect false; only the end that CallManager reports inside
        // startCall passes true.
        endCallInternal(sessionID, false, listener);
    }

    /**
     * Ends the active call if sessionID matches it ignoring case, sending status ended with the
     * call's join time. When the server call fails the call is still ended locally and the error
     * is reported. When the reply fails to parse, local state is left as is and a JSON error is
     * reported.
     */
    private static void endCallInternal(String sessionID, final boolean disconnect, final CallbackListener<Call> listener){
        if (CallManager.call != null){
            // Example: active session "S1" and argument "s1" match; "S2" gives
            // ERROR_CALL_SESSION_MISMATCH without contacting the server.
            if (CallManager.call.getSessionId().equalsIgnoreCase(sessionID)){
                ApiConnection.getInstance().updateCallStatus(sessionID, "ended", CallManager.call.getJoinedAt(), new ApiConnection.ConnectionListener() {
                    @Override
                    public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                        if (exception != null){
                            // Local teardown uses the service's current XMPP connection, and
                            // disconnect is passed to CallManager.endCall unchanged.
                            final AbstractXMPPConnection connection = xmppConnectionService.getConnection();
                            CallManager.getInstance().endCall(connection, disconnect);
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(exception);
                                }
                            });
                        } else {
                            try {
                                final Call receivedCall = Call.fromJson(new JSONObject(jsonResponse).getJSONObject("data").toString());
                                final AbstractXMPPConnection connection = xmppConnectionService.getConnection();
                                CallManager.getInstance().endCall(connection, disconnect);
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(receivedCall);
                                    }
                                });
                            } catch (final JSONException e) {
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new BeldeTroException("ERROR_CALL_SESSION_MISMATCH", "Call Session Mismatch. Please check the session ID"));
                    }
                });
            }
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_CALL_NOT_INITIATED", "Call not cannot be cancelled without initiating a call"));
                }
            });
        }
    }

    /**
     * This method is used to get the active call
     * @return
     */
    public static Call getActiveCall(){
        // Returns CallManager.call itself, the same field the call methods here test for null
        // before acting.
        return CallManager.call;
    }

    /**
     * This method is used to mark a particular delivery receipt as "Delivered"
     * @param messageID Message ID of the message for which the delivery receipt needs to be marked as delivered
     * @param sender UID/GUID of the user/group who sent the message
     * @param receiverType "user" or "group"
     */
    public static void markAsDelivered(int messageID, String sender, String receiverType){
        // Does nothing until the service has connected at least once, because the reference is
        // null before then. It is not cleared on disconnect or logout.
        if (xmppConnectionService != null){
            xmppConnectionService.markAsDelivered(messageID, sender, receiverType);
        }
    }

    /**
     * This method is used to mark a particular delivery receipt as "Read"
     * @param messageID Message ID of the message for which the delivery receipt needs to be marked as read
     * @param sender UID/GUID of the user/group who sent the message
     * @param receiverType "user" or "group"
     */
    public static void markAsRead(int messageID, String sender, String receiverType){
        // Same null guard as markAsDelivered.
        if (xmppConnectionService != null){
            xmppConnectionService.markAsRead(messageID, sender, receiverType);
        }
    }

    /**
     * @param listener <ul><li>onSuccess returns the {@link List} object with {@link MessageReceipt} objects, which contains detail information about the delivered/read receipts of a particular message.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     * @param messageID
     */
    public static void getMessageReceipts(int messageID, final CallbackListener<List<MessageReceipt>> listener){
        // Only positive ids are queried. From data it reads receiver, receiverType and id, which
        // default to null, null and 0 when absent, and passes them with receipts.data to
        // MessageReceipt.receiptsFromJSON. A reply without data or without receipts calls neither
        // callback.
        if (messageID > 0) {
            ApiConnection.getInstance().getMessageReceipts(messageID, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null){
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            if (jsonObject.has("data")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                String receiver = null, receiverType = null;
                                int messageId = 0;
                                if (dataObject.has("receiver")) {
                                    receiver = dataObject.getString("receiver");
                                }
                                if (dataObject.has("receiverType")) {
                                    receiverType = dataObject.getString("receiverType");
                                }
                                if (dataObject.has("id")) {
                                    messageId = dataObject.getInt("id");
                                }
                                if (dataObject.has("receipts")) {
                                    JSONObject receiptsObject = dataObject.getJSONObject("receipts");
                                    final List<MessageReceipt> receipts = MessageReceipt.receiptsFromJSON(receiptsObject.getJSONArray("data"), receiver, receiverType, messageId);
                                    postOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(receipts);
                                        }
                                    });
                                }
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        } else {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_MESSAGEID", "The message ID provided is invalid. Please provide a valid Message ID"));
                }
            });
        }
    }

    /**
     * @param listener <ul><li>onSuccess returns the {@link Settings} object containing the app settings, after storing them locally</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    private static void getSettings(final CallbackListener<Settings> listener){
        // Fetches app settings and stores them through SettingsRepo before reporting, so
        // isExtensionEnabled reads the fresh values. In this class only the auth-token login calls
        // it.
        ApiConnection.getInstance().getSettings(new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String response, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        Settings settings = Settings.fromJson(new JSONObject(response).getJSONObject("data").toString());
                        SettingsRepo.insertSettings(settings);
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(settings);
                            }
                        });
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method is used to add a message extension which can either be the sender extension or the receiver extension as per your requirement.
     * @param messageExtension
     */
    public static void addExtension(BeldeTroExtension messageExtension){
        // Passes the application context saved by the first init, which is null before init has
        // run.
        ExtensionManager.addBeldeTroExtension(context, messageExtension);
    }

    /**
     * This method is used to start typing when a particular user is sending a message
     * @param startTypingIndicator
     */
    public static void startTyping(TypingIndicator startTypingIndicator){
        // Throttles start-typing per receiver. The first call sends at once, and repeated calls
        // send again only once 5000 ms have passed since the last send. Example: calls at t=0,
        // 3000 and 6000 ms send at 0 and 6000, and the 3000 ms call is dropped. Each send records
        // the new indicator and clears the receiver's end-typing entry, so a following endTyping
        // goes through.
        if (BeldeTro.startTypingMap.containsKey(startTypingIndicator.getReceiverId())){
            long curTime = System.currentTimeMillis();
            if ((curTime - BeldeTro.startTypingMap.get(startTypingIndicator.getReceiverId()).getLastTimestamp()) >= 5000){
                startTypingIndicator.setLastTimestamp(System.currentTimeMillis());
                BeldeTro.startTypingMap.put(startTypingIndicator.getReceiverId(), startTypingIndicator);
                BeldeTro.endTypingMap.remove(startTypingIndicator.getReceiverId());
                // Requires a service that has connected, since the reference is used without a
                // null check.
                xmppConnectionService.startTyping(startTypingIndicator.getReceiverId(), startTypingIndicator.getReceiverType(), startTypingIndicator.getMetadata());
            }
        } else {
            startTypingIndicator.setLastTimestamp(System.currentTimeMillis());
            BeldeTro.startTypingMap.put(startTypingIndicator.getReceiverId(), startTypingIndicator);
            BeldeTro.endTypingMap.remove(startTypingIndicator.getReceiverId());
            xmppConnectionService.startTyping(startTypingIndicator.getReceiverId(), startTypingIndicator.getReceiverType(), startTypingIndicator.getMetadata());
        }
    }

    /**
     * This method is used to end typing when a particular user has stopped sending a message
     * @param endTypingIndicator
     */
    public static void endTyping(TypingIndicator endTypingIndicator){
        // An end is sent only if a start is recorded for this receiver, so an end with no prior
        // start, or a second end after one was already sent, is dropped. When an earlier end is
        // still recorded it must be at least 5000 ms old. Each send records the end and removes
        // the start entry.
        if (BeldeTro.startTypingMap.containsKey(endTypingIndicator.getReceiverId())){
            if (BeldeTro.endTypingMap.containsKey(endTypingIndicator.getReceiverId())){
                long curTime = System.currentTimeMillis();
                if ((curTime - BeldeTro.endTypingMap.get(endTypingIndicator.getReceiverId()).getLastTimestamp()) >= 5000){
                    endTypingIndicator.setLastTimestamp(System.currentTimeMillis());
                    BeldeTro.endTypingMap.put(endTypingIndicator.getReceiverId(), endTypingIndicator);
                    BeldeTro.startTypingMap.remove(endTypingIndicator.getReceiverId());
                    xmppConnectionService.endTyping(endTypingIndicator.getReceiverId(), endTypingIndicator.getReceiverType(), endTypingIndicator.getMetadata());
                }
            } else {
                endTypingIndicator.setLastTimestamp(System.currentTimeMillis());
                BeldeTro.endTypingMap.put(endTypingIndicator.getReceiverId(), endTypingIndicator);
                BeldeTro.startTypingMap.remove(endTypingIndicator.getReceiverId());
                xmppConnectionService.endTyping(endTypingIndicator.getReceiverId(), endTypingIndicator.getReceiverType(), endTypingIndicator.getMetadata());
            }
        }
    }

    /**
     * This method will fetch the details of all the undelivered messages for all the users and groups.
     * @param listener <ul><li>onSuccess returns the map object with key as either "user" or "group" and value as another map with {@link Group} / {@link User} and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCount(CallbackListener<HashMap<String, HashMap<String, Integer>>> listener){
        // Convenience overload that passes false for hideMessagesFromBlockedUsers.
        getUndeliveredMessageCount(false, listener);
    }

    /**
     * This method will fetch the undelivered message counts for all the groups.
     * @param listener <ul><li>onSuccess returns map of {@link Group} and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForAllGroups(CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload that passes false for hideMessagesFromBlockedUsers.
        getUndeliveredMessageCountForAllGroups(false, listener);
    }

    /**
     * This method will fetch the undelivered message counts for all the users.
     * @param listener <ul><li>onSuccess returns map of {@link User} and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForAllUsers(CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload that passes false for hideMessagesFromBlockedUsers.
        getUndeliveredMessageCountForAllUsers(false, listener);
    }

    /**
     * This method will fetch the undelivered messages count for the group specified.
     * @param guid
     * @param listener <ul><li>onSuccess returns map of Group's GUID and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForGroup(String guid, CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload; the GUID check happens in the three-argument version.
        getUndeliveredMessageCountForGroup(guid, false, listener);
    }

    /**
     * This method will fetch the undelivered messages count for the user specified.
     * @param uid
     * @param listener <ul><li>onSuccess returns map of User's UID and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForUser(String uid, CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload; the UID check happens in the three-argument version.
        getUndeliveredMessageCountForUser(uid, false, listener);
    }

    /**
     * This method will fetch the details of all the undelivered messages for all the users and groups.
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns the map object with key as either "user" or "group" and value as another map with {@link Group} / {@link User} and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCount(boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, HashMap<String, Integer>>> listener){
        // Splits the server's list by entityType into user and group maps keyed by entityId.
        // Example: data
        // [{entityId:u1,count:3,entityType:user},{entityId:g1,count:5,entityType:group}] gives
        // {user={u1=3}, group={g1=5}}. Entries missing entityId, count or entityType, or with
        // another type, are skipped, and a repeated id keeps its last count.
        ApiConnection.getInstance().getUndeliveredMessageCount(hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        HashMap<String, Integer> userHashmap = new HashMap<>();
                        HashMap<String, Integer> groupHashmap = new HashMap<>();
                        String id, entityType;
                        Integer count;
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                if (dataJSONObject.has("entityId")) {
                                    id = dataJSONObject.getString("entityId");
                                    if (dataJSONObject.has("count")) {
                                        count = dataJSONObject.getInt("count");
                                        if (dataJSONObject.has("entityType")) {
                                            entityType = dataJSONObject.getString("entityType");
                                            if (entityType.equalsIgnoreCase("user")) {
                                                userHashmap.put(id, count);
                                            } else if (entityType.equalsIgnoreCase("group")) {
                                                groupHashmap.put(id, count);
                                            }
                                        }
                                    }
                                }
                            }
                            // Both keys are put in the result even when a map is empty. A reply
                            // without data calls neither callback.
                            final HashMap<String, HashMap<String, Integer>> map = new HashMap<>();
                            map.put("user", userHashmap);
                            map.put("group", groupHashmap);
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(map);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method will fetch the undelivered message counts for all the groups.
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of {@link Group} and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForAllGroups(boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // Every entry is taken as a group without checking entityType; an entry needs entityId and
        // count to be kept.
        ApiConnection.getInstance().getUndeliveredMessageCountForAllGroups(hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        HashMap<String, Integer> groupHashmap = new HashMap<>();
                        String id;
                        Integer count;
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                if (dataJSONObject.has("entityId")) {
                                    id = dataJSONObject.getString("entityId");
                                    if (dataJSONObject.has("count")) {
                                        count = dataJSONObject.getInt("count");
                                        groupHashmap.put(id, count);
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(groupHashmap);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method will fetch the undelivered message counts for all the users.
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of {@link User} and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForAllUsers(boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // Same parsing as the all-groups variant, filling a map keyed by user UIDs.
        ApiConnection.getInstance().getUndeliveredMessageCountForAllUsers(hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        HashMap<String, Integer> userHashmap = new HashMap<>();
                        String id;
                        Integer count;
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                if (dataJSONObject.has("entityId")) {
                                    id = dataJSONObject.getString("entityId");
                                    if (dataJSONObject.has("count")) {
                                        count = dataJSONObject.getInt("count");
                                        userHashmap.put(id, count);
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(userHashmap);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method will fetch the undelivered messages count for the group specified.
     * @param guid
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of Group's GUID and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForGroup(final String guid, boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // A blank GUID is reported on the main thread. Otherwise the reply's list is read into
        // entityId-to-count pairs like the all-groups variant, keyed by whatever ids the server
        // returns.
        if (TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else {
            ApiConnection.getInstance().getUndeliveredMessageCountForGroup(guid, hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            HashMap<String, Integer> groupCountMap = new HashMap<>();
                            String groupId;
                            Integer count;
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            if (jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                    if (dataJSONObject.has("entityId")) {
                                        groupId = dataJSONObject.getString("entityId");
                                        if (dataJSONObject.has("count")) {
                                            count = dataJSONObject.getInt("count");
                                            groupCountMap.put(groupId, count);
                                        }
                                    }
                                }
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(groupCountMap);
                                    }
                                });
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method will fetch the undelivered messages count for the user specified.
     * @param uid
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of User's UID and their undelivered message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUndeliveredMessageCountForUser(final String uid, boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // A blank UID is rejected on the main thread, then the reply is read into
        // entityId-to-count pairs. A missing data key calls neither callback.
        if (TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
                }
            });
        } else {
            ApiConnection.getInstance().getUndeliveredMessageCountForUser(uid, hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            HashMap<String, Integer> userCountMap = new HashMap<>();
                            String userId;
                            Integer count;
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            if (jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                    if (dataJSONObject.has("entityId")) {
                                        userId = dataJSONObject.getString("entityId");
                                        if (dataJSONObject.has("count")) {
                                            count = dataJSONObject.getInt("count");
                                            userCountMap.put(userId, count);
                                        }
                                    }
                                }
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(userCountMap);
                                    }
                                });
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method will fetch the details of all the unread messages for all the users and groups.
     * @param listener <ul><li>onSuccess returns the map object with key as either "user" or "group" and value as another map with {@link Group} / {@link User} and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCount(CallbackListener<HashMap<String, HashMap<String, Integer>>> listener){
        // Convenience overload that passes false for hideMessagesFromBlockedUsers.
        getUnreadMessageCount(false, listener);
    }

    /**
     * This method will fetch the unread message counts for all the groups.
     * @param listener <ul><li>onSuccess returns map of {@link Group} and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForAllGroups(CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload that passes false for hideMessagesFromBlockedUsers.
        getUnreadMessageCountForAllGroups(false, listener);
    }

    /**
     * This method will fetch the unread message counts for all the users.
     * @param listener <ul><li>onSuccess returns map of {@link User} and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForAllUsers(CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload that passes false for hideMessagesFromBlockedUsers.
        getUnreadMessageCountForAllUsers(false, listener);
    }

    /**
     * This method will fetch the unread messages count for the group specified.
     * @param guid
     * @param listener <ul><li>onSuccess returns map of Group's GUID and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForGroup(String guid, CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload; the GUID check happens in the three-argument version.
        getUnreadMessageCountForGroup(guid, false, listener);
    }

    /**
     * This method will fetch the unread messages count for the user specified.
     * @param uid
     * @param listener <ul><li>onSuccess returns map of User's UID and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForUser(String uid, CallbackListener<HashMap<String, Integer>> listener){
        // Convenience overload; the UID check happens in the three-argument version.
        getUnreadMessageCountForUser(uid, false, listener);
    }

    /**
     * This method will fetch the details of all the unread messages for all the users and groups.
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns the map object with key as either "user" or "group" and value as another map with {@link Group} / {@link User} and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCount(boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, HashMap<String, Integer>>> listener){
        // Same parsing as getUndeliveredMessageCount against the unread endpoint: user and group
        // maps split by entityType, both keys present, and no callback when data is missing.
        ApiConnection.getInstance().getUnreadMessageCount(hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        HashMap<String, Integer> userHashmap = new HashMap<>();
                        HashMap<String, Integer> groupHashmap = new HashMap<>();
                        String id, entityType;
                        Integer count;
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                if (dataJSONObject.has("entityId")) {
                                    id = dataJSONObject.getString("entityId");
                                    if (dataJSONObject.has("count")) {
                                        count = dataJSONObject.getInt("count");
                                        if (dataJSONObject.has("entityType")) {
                                            entityType = dataJSONObject.getString("entityType");
                                            if (entityType.equalsIgnoreCase("user")) {
                                                userHashmap.put(id, count);
                                            } else if (entityType.equalsIgnoreCase("group")) {
                                                groupHashmap.put(id, count);
                                            }
                                        }
                                    }
                                }
                            }
                            final HashMap<String, HashMap<String, Integer>> map = new HashMap<>();
                            map.put("user", userHashmap);
                            map.put("group", groupHashmap);
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(map);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method will fetch the unread message counts for all the groups.
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of {@link Group} and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForAllGroups(boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // Unread counts with every entry taken as a group; entries need entityId and count to be
        // kept.
        ApiConnection.getInstance().getUnreadMessageCountForAllGroups(hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        HashMap<String, Integer> groupHashmap = new HashMap<>();
                        String id;
                        Integer count;
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                if (dataJSONObject.has("entityId")) {
                                    id = dataJSONObject.getString("entityId");
                                    if (dataJSONObject.has("count")) {
                                        count = dataJSONObject.getInt("count");
                                        groupHashmap.put(id, count);
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(groupHashmap);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method will fetch the unread message counts for all the users.
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of {@link User} and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForAllUsers(boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // Unread counts for users, parsed like getUnreadMessageCountForAllGroups.
        ApiConnection.getInstance().getUnreadMessageCountForAllUsers(hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
            @Override
            public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                if (exception != null){
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                } else {
                    try {
                        HashMap<String, Integer> userHashmap = new HashMap<>();
                        String id;
                        Integer count;
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                if (dataJSONObject.has("entityId")) {
                                    id = dataJSONObject.getString("entityId");
                                    if (dataJSONObject.has("count")) {
                                        count = dataJSONObject.getInt("count");
                                        userHashmap.put(id, count);
                                    }
                                }
                            }
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(userHashmap);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * This method will fetch the unread messages count for the group specified.
     * @param guid
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of Group's GUID and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForGroup(final String guid, boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // A blank GUID fails on the main thread. The reply is parsed into entityId-to-count pairs,
        // and a missing data key calls neither callback.
        if (TextUtils.isEmpty(guid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_INVALID_GUID", "Please provide a valid GUID"));
                }
            });
        } else {
            ApiConnection.getInstance().getUnreadMessageCountForGroup(guid, hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            HashMap<String, Integer> groupCountMap = new HashMap<>();
                            String groupId;
                            Integer count;
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            if (jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                    if (dataJSONObject.has("entityId")) {
                                        groupId = dataJSONObject.getString("entityId");
                                        if (dataJSONObject.has("count")) {
                                            count = dataJSONObject.getInt("count");
                                            groupCountMap.put(groupId, count);
                                        }
                                    }
                                }
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(groupCountMap);
                                    }
                                });
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * This method will fetch the unread messages count for the user specified.
     * @param uid
     * @param hideMessagesFromBlockedUsers Will not include the details of the messages from the blocked users, if the value is set to true
     * @param listener <ul><li>onSuccess returns map of User's UID and their unread message counts as a Key-Value pair.</li><li>onError returns the {@link BeldeTroException} object if the operation fails</li></ul>
     *
     */
    public static void getUnreadMessageCountForUser(final String uid, boolean hideMessagesFromBlockedUsers, final CallbackListener<HashMap<String, Integer>> listener){
        // A blank UID fails on the main thread with ERROR_BLANK_UID. The reply is parsed into
        // entityId-to-count pairs, and a missing data key calls neither callback.
        if (TextUtils.isEmpty(uid)){
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new BeldeTroException("ERROR_BLANK_UID", "UID cannot be blank. Please provide a valid UID"));
                }
            });
        } else {
            ApiConnection.getInstance().getUnreadMessageCountForUser(uid, hideMessagesFromBlockedUsers, new ApiConnection.ConnectionListener() {
                @Override
                public void onResponse(final String jsonResponse, final BeldeTroException exception) {
                    if (exception != null) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(exception);
                            }
                        });
                    } else {
                        try {
                            HashMap<String, Integer> userCountMap = new HashMap<>();
                            String userId;
                            Integer count;
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            if (jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataJSONObject = dataArray.getJSONObject(i);
                                    if (dataJSONObject.has("entityId")) {
                                        userId = dataJSONObject.getString("entityId");
                                        if (dataJSONObject.has("count")) {
                                            count = dataJSONObject.getInt("count");
                                            userCountMap.put(userId, count);
                                        }
                                    }
                                }
                                postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(userCountMap);
                                    }
                                });
                            }
                        } catch (final JSONException e) {
                            postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new BeldeTroException("ERROR_JSON_EXCEPTION", e.getMessage()));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Every callback has an empty default, so a subclass overrides only the events it needs. The
     * class declares no abstract method, yet it is abstract, so callers pass a subclass.
     */
    public static abstract class MessageListener {
        public void onTextMessageReceived(TextMessage textMessage){

        }
        public void onMediaMessageReceived(MediaMessage mediaMessage){

        }
        public void onCustomMessageReceived(CustomMessage customMessage){

        }
        public void onMessagesDelivered(MessageReceipt messageReceipt){

        }
        public void onMessagesRead(MessageReceipt messageReceipt){

        }
        public void onMessageEdited(BaseMessage message){

        }
        public void onMessageDeleted(BaseMessage message){

        }
        public void onTypingStarted(TypingIndicator typingIndicator){

        }
        public void onTypingEnded(TypingIndicator typingIndicator){

        }
    }

    /**
     * Unlike the other listener classes, all four callbacks are abstract and must be implemented.
     */
    public static abstract class CallListener {
        public abstract void onIncomingCallReceived(Call incomingCall);
        public abstract void onOutgoingCallAccepted(Call acceptedCall);
        public abstract void onOutgoingCallRejected(Call rejectedCall);
        public abstract void onIncomingCallCancelled(Call canceledCall);
    }

    /**
     * Empty defaults for the two presence callbacks fired by presenceChangedListener.
     */
    public static abstract class UserListener {
        public void onUserOnline(User onlineUser){

        }
        public void onUserOffline(User offlineUser){

        }
    }

    /**
     * Empty defaults for the member events that messageReceivedListener maps from groupMember
     * actions; see the argument-order note there for which User is the actor.
     */
    public static abstract class GroupListener {
        public void onGroupMemberJoined(Action action, User joinedUser, Group joinedGroup){

        }
        public void onGroupMemberLeft(Action action, User leftUser, Group leftGroup){

        }
        public void onGroupMemberKicked(Action action, User kickedUser, User user, Group kickedFrom){

        }
        public void onGroupMemberBanned(Action action, User bannedUser, User user, Group bannedFrom){

        }
        public void onGroupMemberUnbanned(Action action, User unbannedUser, User user, Group unbannedFrom){

        }
        public void onGroupMemberScopeChanged(Action action, User scopeChangedUser, User user, String scopeChangedFrom, String scopeChangedTo, Group group){

        }
        public void onMemberAddedToGroup(Action action, User user, User userAddedBy, Group userAddedIn){

        }
    }

    /**
     * Result contract for one-shot requests. Most results are posted to the main thread, while
     * early validation errors in several methods and logout's success arrive on the calling or
     * response thread.
     */
    public static abstract class CallbackListener<T> {
        public abstract void onSuccess(T object);
        public abstract void onError(BeldeTroException e);
    }

    /**
     * Receives events for the call started with startCall. onCallEnded can arrive both from
     * startCall's own end handling and from an ended message in messageReceivedListener.
     */
    public interface OngoingCallListener {
        void onUserJoined(User joinedUser);
        void onUserLeft(User leftUser);
        void onCallEnded(Call call);
        void onError(BeldeTroException e);
    }
}
