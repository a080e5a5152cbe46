/*
 * Sends form POST calls to the API base URL, attaches a stored token, and keeps that token fresh.
 * Every public call goes through post(ApiRequest, int, boolean). While a get_token call is in
 * flight, marked by requestingToken, other requests wait in pendingRequests, and onTokenUpdate
 * replays them once requestToken has saved the new token. A missing token starts requestToken from
 * the saved email and password or social settings. A 401 for a token that is still current starts
 * the same refresh, then resends the call once with repeat set. JSON text responses become maps
 * handed to each request's ApiResponseHandler. The token is kept both in the token field and in
 * shared preferences.
 */
package com.obberix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.application.Base;
import com.obberix.application.database.SettingsDatabaseAdapter;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be used as one shared instance from getInstance; the protected constructor sets up both
 * HTTP clients.
 */
public class ApiClient {
    static private final String REFERENCE_KEY_TOKEN = "token";
    static private final String SHARED_REFERENCE_API = "api";
    /**
     * Post types: 1 sends through syncClient and 2 through asyncClient. Callers pass the literals
     * 1 and 2 rather than these constants.
     */
    static private final int TYPE_ASYNC = 2;
    static private final int TYPE_SYNC = 1;
    /**
     * Assigned only after the constructor returns, so it is still null while the first instance is
     * being built.
     */
    static private ApiClient instance;
    private AsyncHttpClient asyncClient;
    /**
     * Holds requests that arrive while requestingToken is true. onTokenUpdate resends them, or
     * drops them when no token came back.
     */
    private ArrayList<ApiRequest> pendingRequests;
    /**
     * Set when a get_token post starts or when getToken(request) finds no token. Only
     * onTokenUpdate clears it.
     */
    private boolean requestingToken = false;
    private SyncHttpClient syncClient;
    /**
     * In-memory copy of the token. An empty string means there is none yet, and getToken then
     * reads shared preferences.
     */
    private String token = "";

    protected ApiClient() {
        // Calls running at once each get a context of their own over the shared one: with one context,
        // a call could read another's connection after it was released ("Connection has been shut down").
        this.asyncClient = new AsyncHttpClient(false, 80, 443) {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };
        this.syncClient = new SyncHttpClient(false, 80, 443);
        this.pendingRequests = new ArrayList<ApiRequest>();
        // Lifts StrictMode thread checks, so blocking type-1 posts made on the calling thread are
        // not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        this.syncClient.addHeader("Accept", "text/html");
        // Both clients use a 4 s connect timeout, no retries and a 15 s response timeout. A dead
        // host therefore fails once, quickly, with no hidden resend.
        this.syncClient.setConnectTimeout(4000);
        this.syncClient.setMaxRetriesAndTimeout(0, 15000);
        this.syncClient.setResponseTimeout(15000);
        this.asyncClient.addHeader("Accept", "text/html");
        this.asyncClient.setConnectTimeout(4000);
        this.asyncClient.setMaxRetriesAndTimeout(0, 15000);
        this.asyncClient.setResponseTimeout(15000);
        // During the first getInstance call, instance is still null, so this refresh runs only
        // when a later instance is built. It runs only if no token is stored either.
        if (getToken().isEmpty() && instance != null) {
            final ApiResponseHandler handlerToken = new ApiResponseHandler();
            final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            // Social logins ask for a token with empty credentials. On success they log in through
            // the social connection module with the saved service gid and user id.
            if (settings.getByGid("auth_type").equals("social")) {
                requestToken("", "", new ApiResponseHandler() {
                    public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                        handlerToken.onSuccess(result, messages, usedMessages);
                        String service_gid = settings.getByGid("social_service_gid");
                        String social_user_id = settings.getByGid("social_user_id");
                        ApiClient.this.loginBySocial(service_gid, social_user_id);
                        super.onSuccess(result, messages, usedMessages);
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                        handlerToken.onSuccess(statusCode, headers, result);
                        super.onSuccess(statusCode, headers, result);
                    }
                });
            } else {
                requestToken(settings.getByGid("email"), settings.getByGid("password"), handlerToken);
            }
        }
    }

    /**
     * ApiRequest does not override equals, so contains matches the same object only. A 401 that
     * re-queues the same call still adds a new ApiRequest each time.
     */
    private void addPendingRequest(ApiRequest request) {
        if (!this.pendingRequests.contains(request)) {
            this.pendingRequests.add(request);
        }
    }

    private void clearPendingRequest(ApiRequest request) {
        this.pendingRequests.clear();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Called from both failure callbacks in post, with the token that the failed call carried. A
     * 401 may queue, refresh or resend the call; 403, 404 and 503 open a screen; other codes do
     * nothing here.
     */
    private void handleStatusCode(int statusCode, String url, RequestParams params, String token, ApiResponseHandler handler, boolean repeat) {
        ApiResponseHandler apiResponseHandler = handler;
        switch (statusCode) {
            case 401:
                Log.e("DATINGAPI", "401: " + url);
                // A refresh is already running, so the call waits in the queue and onTokenUpdate
                // replays it with the new token.
                if (this.requestingToken) {
                    addPendingRequest(new ApiRequest(url, params, apiResponseHandler));
                    return;
                } else if (token.equals(getToken())) {
                    // The token we sent is still the current one: refresh it, then retry once
                    final ApiResponseHandler handlerToken = new ApiResponseHandler() {
                        public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                            super.onSuccess(result, messages, usedMessages);
                            Base.getInstance().init(new MobileResponseHandler() {
                                public void onSuccess() {
                                    // repeat belongs to the failed call. A call that was already a
                                    // resend is not posted again, so a second 401 ends the chain.
                                    if (!repeat) {
                                        ApiClient.this.post(new ApiRequest(url, params, handler), 2, true);
                                    }
                                }

                                public void onFailure(String[] errors) {
                                    if (!repeat) {
                                        ApiClient.this.post(new ApiRequest(url, params, handler), 2, true);
                                    }
                                }
                            });
                        }

                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Base.getInstance().init(new MobileResponseHandler() {
                                public void onSuccess() {
                                    if (!repeat) {
                                        ApiClient.this.post(new ApiRequest(url, params, handler), 2, true);
                                    }
                                }

                                public void onFailure(String[] errors) {
                                    if (!repeat) {
                                        ApiClient.this.post(new ApiRequest(url, params, handler), 2, true);
                                    }
                                }
                            });
                        }

                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            super.onSuccess(statusCode, headers, response);
                            Base.getInstance().init(new MobileResponseHandler() {
                                public void onSuccess() {
                                    if (!repeat) {
                                        ApiClient.this.post(new ApiRequest(url, params, handler), 2, true);
                                    }
                                }

                                public void onFailure(String[] errors) {
                                    if (!repeat) {
                                        ApiClient.this.post(new ApiRequest(url, params, handler), 2, true);
                                    }
                                }
                            });
                        }

                        public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                            super.onFailure(statusCode, headers, response, t);
                            handler.onFailure(statusCode, headers, response, t);
                            // The label "api/get_token" only names the request in crash reports
                            // when the text cannot be parsed.
                            handler.onFailure(ApiClient.this.parseJSON(response, "api/get_token"));
                        }

                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, t, errorResponse);
                            handler.onFailure(statusCode, headers, t, errorResponse);
                            handler.onFailure(ApiClient.this.parseJSON(errorResponse.toString(), "api/get_token"));
                        }

                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, t, errorResponse);
                            handler.onFailure(statusCode, headers, t, errorResponse);
                            handler.onFailure(ApiClient.this.parseJSON(errorResponse.toString(), "api/get_token"));
                        }
                    };
                    // Left empty on purpose. For social logins, auth then sends get_token without
                    // credentials.
                    String email = "";
                    String pass = "";
                    final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
                    if (settings.getByGid("auth_type").equals("social")) {
                        requestToken(email, pass, new ApiResponseHandler() {
                            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                                handlerToken.onSuccess(result, messages, usedMessages);
                                String service_gid = settings.getByGid("social_service_gid");
                                String social_user_id = settings.getByGid("social_user_id");
                                ApiClient.this.loginBySocial(service_gid, social_user_id);
                                super.onSuccess(result, messages, usedMessages);
                            }

                            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                                handlerToken.onSuccess(statusCode, headers, result);
                                super.onSuccess(statusCode, headers, result);
                            }
                        });
                        return;
                    }
                    // Email logins reuse the stored credentials. auth saves them again on success
                    // and clears them on failure.
                    requestToken(settings.getByGid("email"), settings.getByGid("password"), handlerToken);
                    return;
                } else if (!repeat) {
                    post(new ApiRequest(url, params, apiResponseHandler), 2, true);
                    return;
                } else {
                    return;
                }
            // Forbidden sends the user to the users module's login screen. The handler's failure
            // is still reported by the calling callback.
            case 403:
                Log.e("DATINGAPI", "403: " + url);
                Base.getInstance().startModuleActivity("users", "LoginActivity");
                return;
            case 404:
                Log.e("DATINGAPI", "404: " + url);
                Base.getInstance().startBaseActivity("ErrorActivity");
                return;
            case 503:
                Log.e("DATINGAPI", "503: " + url);
                Base.getInstance().startBaseActivity("ConnectActivity");
                return;
            // Other codes need no handling here. The calling failure callback still reports an
            // error map to the handler.
            default:
                return;
        }
    }

    /**
     * Does nothing unless both ids are non-empty and the users_connections module is active. It
     * calls the static login(String, String) by reflection on that module's class under the
     * application package. Any lookup or call error is reported and swallowed, so the token
     * refresh that led here is not affected.
     */
    private void loginBySocial(String social_service_gid, String social_user_id) {
        if (!social_service_gid.isEmpty() && !social_user_id.isEmpty()) {
            if (!Arrays.asList(Base.getActiveModules()).contains("users_connections")) {
                return;
            }
            try {
                Class.forName(Base.getInstance().getApplicationPackageName() + ".modules.users_connections.models.UsersConnections").getDeclaredMethod("login", String.class, String.class).invoke(null, social_service_gid, social_user_id);
            } catch (ClassNotFoundException e) {
                Base.reportCrash(e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash(e);
            } catch (IllegalAccessException e) {
                Base.reportCrash(e);
            } catch (InvocationTargetException e) {
                Base.reportCrash(e);
            }
        }
    }

    /**
     * Clears the flag before replaying, so each replayed post is sent instead of being added back
     * to the list being iterated.
     */
    private void onTokenUpdate() {
        this.requestingToken = false;
        if (this.pendingRequests.size() > 0) {
            // An empty token means the refresh failed. Queued requests are then discarded without
            // any callback on their handlers.
            if (!this.token.isEmpty()) {
                Iterator iterator = this.pendingRequests.iterator();
                while (iterator.hasNext()) {
                    post((ApiRequest) iterator.next());
                }
            }
            this.pendingRequests.clear();
        }
    }

    /**
     * Always returns a map. Null, empty or unparseable text gives an empty map and a crash report
     * instead of an exception.
     */
    private Map<String, Object> parseJSON(String response, String urlString) {
        if (response == null || response.isEmpty()) {
            Base.reportCrash("Request " + urlString + " is empty response");
            return new HashMap();
        }
        // A TreeMap keeps the top-level keys sorted. Gson still turns nested objects into
        // LinkedTreeMap, which is why checkPermissions and requestToken test for that type.
        Type type = new TypeToken<TreeMap<String, Object>>() {
        }.getType();
        try {
            Map<String, Object> result = (Map) new Gson().fromJson(response, type);
            // An error list becomes a map keyed by position. For example, {"error":["a","b"]}
            // turns into {"0":"a","1":"b"}, so handlers can read errors the same way whether the
            // server sent a list or an object.
            if (result.containsKey("error") && (result.get("error") instanceof ArrayList)) {
                Map<String, Object> errors = new HashMap();
                int key = 0;
                Iterator iterator = ((ArrayList) result.get("error")).iterator();
                while (iterator.hasNext()) {
                    errors.put(Utils.toString(Integer.valueOf(key)), iterator.next());
                    key++;
                }
                result.put("error", errors);
            }
            return result;
        } catch (IllegalStateException e) {
            Base.reportCrash("Request " + urlString + " failed. Response: " + response, e);
            return new HashMap();
        } catch (Exception e) {
            Base.reportCrash(urlString + " failed. Result: " + response, e);
            return new HashMap();
        }
    }

    /**
     * Returns stored login state to an empty email login and clears the token in both preferences
     * and memory. After this, the next post starts a token request with empty credentials.
     */
    public static void resetLogins() {
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        // An empty read is taken to mean the row is missing, so the code inserts; otherwise it
        // updates. This same pattern repeats for each setting below.
        if (settings.getByGid("auth_type").isEmpty()) {
            settings.insert("auth_type", "email");
        } else {
            settings.update("auth_type", "email");
        }
        if (settings.getByGid("email").isEmpty()) {
            settings.insert("email", "");
        } else {
            settings.update("email", "");
        }
        if (settings.getByGid("password").isEmpty()) {
            settings.insert("password", "");
        } else {
            settings.update("password", "");
        }
        if (settings.getByGid("social_service_gid").isEmpty()) {
            settings.insert("social_service_gid", "");
        } else {
            settings.update("social_service_gid", "");
        }
        if (settings.getByGid("social_user_id").isEmpty()) {
            settings.insert("social_user_id", "");
        } else {
            settings.update("social_user_id", "");
        }
        ApiClient instance = getInstance();
        instance.saveToken("");
    }

    /**
     * Runs only when both values are non-empty. Social token requests, which send empty
     * credentials, leave the stored email login and auth_type untouched.
     */
    private void saveAuth(String email, String password) {
        if (!email.isEmpty() && !password.isEmpty()) {
            SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            if (settings.getByGid("auth_type").isEmpty()) {
                settings.insert("auth_type", "email");
            } else {
                settings.update("auth_type", "email");
            }
            if (settings.getByGid("email").isEmpty()) {
                settings.insert("email", email);
            } else {
                settings.update("email", email);
            }
            if (settings.getByGid("password").isEmpty()) {
                settings.insert("password", password);
            } else {
                settings.update("password", password);
            }
        }
    }

    /**
     * Blanks only the credentials. auth_type and the social ids stay, so a later refresh still
     * picks the same login path.
     */
    private void clearAuth() {
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        if (!settings.getByGid("email").isEmpty()) {
            settings.update("email", "");
        }
        if (!settings.getByGid("password").isEmpty()) {
            settings.update("password", "");
        }
    }

    /**
     * editor.clear removes every key in the api preferences file before the token is written.
     * apply writes to disk in the background, while setToken makes the new value visible at once.
     */
    private void saveToken(String token) {
        SharedPreferences.Editor editor = Base.getApplicationSharedPreferences(SHARED_REFERENCE_API, 0).edit();
        editor.clear();
        editor.putString(REFERENCE_KEY_TOKEN, token);
        editor.apply();
        setToken(token);
    }

    /**
     * Credentials are sent only when both are non-empty; otherwise get_token goes out bare, as the
     * social path needs. Posting get_token sets requestingToken, which holds other calls until
     * onTokenUpdate runs.
     */
    public void auth(final String email, final String password, final ApiResponseHandler handler) {
        RequestParams params = new RequestParams();
        if (!(email.isEmpty() || password.isEmpty())) {
            params.add("email", email);
            params.add("password", password);
        }
        // Only the map and JSONObject success and failure variants are wrapped here, so
        // credentials are saved or cleared only on those paths.
        post(new ApiRequest("get_token", params, new ApiResponseHandler() {
            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                ApiClient.this.saveAuth(email, password);
                handler.onSuccess(result, messages, usedMessages);
                super.onSuccess(result, messages, usedMessages);
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                ApiClient.this.saveAuth(email, password);
                handler.onSuccess(statusCode, headers, result);
                super.onSuccess(statusCode, headers, result);
            }

            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                ApiClient.this.clearAuth();
                handler.onFailure(result, messages, usedMessages);
                super.onFailure(result, messages, usedMessages);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                ApiClient.this.clearAuth();
                handler.onFailure(statusCode, headers, throwable, response);
                super.onFailure(statusCode, headers, throwable, response);
            }
        }), 2, false);
    }

    /**
     * Returns false only when the parsed info object holds access_denied. It stores that text
     * under the access_denied language key, which post's success callback then shows to the user.
     */
    public boolean checkPermissions(Map<String, Object> response) {
        if (response.containsKey("info") && (response.get("info") instanceof LinkedTreeMap)) {
            Map<String, Object> info = (Map) response.get("info");
            if (info.containsKey("access_denied")) {
                LanguagePages.getInstance().set("access_denied", Utils.toString(info.get("access_denied")));
                return false;
            }
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Empty params. post still adds the token, and the response goes straight to the caller's
     * handler.
     */
    public void getCurrencies(ApiResponseHandler handler) {
        RequestParams params = new RequestParams();
        post(new ApiRequest("payments/get_currencies", params, handler), 2, false);
    }

    /**
     * Passes only the "data" object to the caller. A response without it is handed to onFailure
     * whole.
     */
    public void getPaymentSystem(String gid, final ApiResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("system_gid", gid);
        post(new ApiRequest("payments/get_system", params, new ApiResponseHandler() {
            public void onSuccess(Map<String, Object> response) {
                if (response.containsKey("data")) {
                    handler.onSuccess((Map) response.get("data"));
                } else {
                    handler.onFailure(response);
                }
                super.onSuccess(response);
            }
        }));
    }

    public void getProperty(String gid, ApiResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        post(new ApiRequest("properties/get_property", params, handler));
    }

    /**
     * Memory comes first, then shared preferences. The in-memory field is filled only by a
     * non-empty stored value, and the method returns an empty string when no token exists.
     */
    public String getToken() {
        if (!this.token.isEmpty()) {
            return this.token;
        }
        String token = Base.getApplicationSharedPreferences(SHARED_REFERENCE_API, 0).getString(REFERENCE_KEY_TOKEN, "");
        if (!token.isEmpty()) {
            this.token = token;
        }
        return this.token;
    }

    /**
     * Shortcut for an asynchronous first attempt, with type 2 and repeat false.
     */
    public void post(String url, RequestParams params, ApiResponseHandler handler) {
        post(url, params, handler, 2, false);
    }

    /**
     * Wraps auth to pull data.token out of the response. saveToken runs before onTokenUpdate, so
     * replayed requests read the new token.
     */
    public void requestToken(String email, String password, final ApiResponseHandler handler) {
        auth(email, password, new ApiResponseHandler() {
            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                String token = "";
                if (result.containsKey("data") && (result.get("data") instanceof LinkedTreeMap)) {
                    Map<String, Object> data = (Map) result.get("data");
                    if (data != null && data.containsKey("token")) {
                        token = Utils.toString(data.get("token"));
                    }
                }
                // A missing token is reported but still saved as empty. onTokenUpdate then drops
                // the queue instead of replaying calls without a token.
                if (token.isEmpty()) {
                    Base.reportCrash("Can not fetch api token from response. Response: " + result.toString());
                }
                ApiClient.this.saveToken(token);
                handler.onSuccess(result, messages, usedMessages);
                super.onSuccess(result, messages, usedMessages);
                ApiClient.this.onTokenUpdate();
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String token = "";
                try {
                    // A missing data or token key throws JSONException. The token stays empty, so
                    // the outcome is the same as a failed refresh.
                    token = response.getJSONObject("data").getString("token");
                } catch (JSONException e) {
                    Base.reportCrash(e);
                }
                ApiClient.this.saveToken(token);
                handler.onSuccess(statusCode, headers, response);
                super.onSuccess(statusCode, headers, response);
                ApiClient.this.onTokenUpdate();
            }

            // On failure, the token is cleared and onTokenUpdate lowers requestingToken and
            // discards the waiting requests.
            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                handler.onFailure(result, messages, usedMessages);
                super.onFailure(result, messages, usedMessages);
                ApiClient.this.saveToken("");
                ApiClient.this.onTokenUpdate();
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                handler.onFailure(statusCode, headers, throwable, response);
                super.onFailure(statusCode, headers, throwable, response);
                ApiClient.this.saveToken("");
                ApiClient.this.onTokenUpdate();
            }
        });
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void post(String url, RequestParams params, ApiResponseHandler handler, int type, boolean repeat) {
        post(new ApiRequest(url, params, handler), type, repeat);
    }

    protected void post(ApiRequest request) {
        post(request, 2, false);
    }

    /**
     * The context is ignored; this gives the same instance as getInstance().
     */
    public static ApiClient getInstance(Context context) {
        return getInstance();
    }

    /**
     * With no connection, only ConnectActivity opens: nothing is sent and no handler callback
     * runs.
     */
    protected void post(final ApiRequest request, int type, final boolean repeat) {
        if (Utils.isConnectedToInternet()) {
            // get_token itself marks the refresh as running. It is never queued and is sent
            // without a token parameter.
            if ("get_token".equals(request.url)) {
                this.requestingToken = true;
            } else if (this.requestingToken) {
                addPendingRequest(request);
                return;
            } else if (getToken(request).isEmpty()) {
                Base.reportCrash("Can't get token");
                return;
            } else {
                request.params.put("token", getToken());
            }
            // Captured at send time so that, on a 401, handleStatusCode can tell whether another
            // call has already replaced the token.
            final String token = getToken();
            AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Map<String, Object> result = ApiClient.this.parseJSON(responseString, request.url);
                    // Allowed responses give the handler both the parsed map and the raw text. A
                    // denial calls onFailure with an empty map instead.
                    if (ApiClient.this.checkPermissions(result)) {
                        request.handler.onSuccess(result);
                        request.handler.onSuccess(statusCode, headers, responseString);
                        return;
                    }
                    request.handler.onFailure(new HashMap());
                    // The server's access_denied text is preferred, falling back to the app's
                    // string resource. HTML markup is stripped before display.
                    String deniedText = Html.fromHtml(LanguagePages.getInstance().get("access_denied", Base.getInstance().getApplicationContext().getString(R.string.access_denied))).toString();
                    Messages.getInstance().add(deniedText);
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("select_group", true);
                    // The denied user is taken to the payment services screen with group selection
                    // turned on.
                    Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", arguments);
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Map<String, Object> result = new HashMap();
                    // Status handling runs first and may open a screen or resend the call, before
                    // this handler reports the failure to the caller.
                    ApiClient.this.handleStatusCode(statusCode, request.url, request.params, token, request.handler, repeat);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Request ");
                    stringBuilder.append(request.url);
                    stringBuilder.append(" is failed. Response: ");
                    if (responseString == null || responseString.isEmpty()) {
                        responseString = "null";
                    }
                    stringBuilder.append(responseString);
                    Base.reportCrash(stringBuilder.toString());
                    // Each API error is written under the same "error" key, so only the last one
                    // stays. For example, errors x and y leave "error" set to y.
                    for (String err : Base.getApiError()) {
                        result.put("error", err);
                    }
                    request.handler.onFailure((Map) result);
                }

                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable t) {
                    // Opens the connect screen on a connect timeout only when the device still
                    // reports a connection, which means the server did not answer.
                    if ((t instanceof ConnectTimeoutException) && Utils.isConnectedToInternet()) {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                    ApiClient.this.handleStatusCode(statusCode, request.url, request.params, token, request.handler, repeat);
                    Map<String, Object> result = new HashMap();
                    for (String err : Base.getApiError()) {
                        result.put("error", err);
                    }
                    request.handler.onFailure((Map) result);
                }

                // Forwarded on success and on failure alike, so callers can end progress state in
                // one place.
                public void onFinish() {
                    request.handler.onFinish();
                }
            };
            try {
                // Synchronous mode makes the handler's callbacks run on the calling thread before
                // syncClient.post returns. Type 2 runs them on the async client's callback path.
                if (1 == type) {
                    handler.setUseSynchronousMode(true);
                    this.syncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
                } else if (2 == type) {
                    handler.setUseSynchronousMode(false);
                    this.asyncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
                } else {
                    // Any other type is reported, nothing is sent, and the handler is never
                    // called.
                    Base.reportCrash("Wrong request type");
                }
            } catch (Exception ex) {
                Base.reportCrash(ex);
            }
        } else {
            Base.getInstance().startBaseActivity("ConnectActivity");
        }
    }

    /**
     * With no token, this queues the request, marks a refresh as running and starts requestToken
     * from the stored settings. It returns the empty token so post stops, and requestToken's
     * onTokenUpdate later resends the queued request.
     */
    private String getToken(final ApiRequest request) {
        final String token = getToken();
        if (token.isEmpty()) {
            this.requestingToken = true;
            addPendingRequest(request);
            // Adds nothing to the default handling. The replay happens in requestToken through
            // onTokenUpdate.
            final ApiResponseHandler handlerToken = new ApiResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    super.onSuccess(statusCode, headers, result);
                }
            };
            final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            if (settings.getByGid("auth_type").equals("social")) {
                requestToken("", "", new ApiResponseHandler() {
                    public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> usedMessages) {
                        handlerToken.onSuccess(result, messages, usedMessages);
                        String service_gid = settings.getByGid("social_service_gid");
                        String social_user_id = settings.getByGid("social_user_id");
                        ApiClient.this.loginBySocial(service_gid, social_user_id);
                        super.onSuccess(result, messages, usedMessages);
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                        handlerToken.onSuccess(statusCode, headers, result);
                        super.onSuccess(statusCode, headers, result);
                    }
                });
            } else {
                requestToken(settings.getByGid("email"), settings.getByGid("password"), handlerToken);
            }
        }
        return token;
    }
}
