/*
 * Sends the social login and social registration requests through the shared ApiClient and turns
 * each reply into a call on a UsersConnectionsResponseHandler. Both methods build RequestParams
 * from a Service and post them to a fixed method path. The reply arrives on an anonymous
 * ApiResponseHandler, which forwards to the caller's handler before calling its superclass. An
 * accepted reply must carry a data map with a token, which is stored on ApiClient. Login also
 * records the linked service locally, while register leaves that to its caller.
 */
package com.obberix.app.modules.users_connections.api;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.obberix.app.modules.users_connections.models.Service;
import com.obberix.app.modules.users_connections.models.UsersConnections;
import com.obberix.application.Base;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lazily created singleton; the method-path fields are read through getInstance() rather than
 * through this.
 */
public class UsersConnectionsApiClient {
    private static UsersConnectionsApiClient instance;

    private final String oauthLoginMethod = "users_connections/oauth_login";
    private final String oauthRegisterMethod = "users_connections/oauth_register";

    public static synchronized UsersConnectionsApiClient getInstance() {
        if (UsersConnectionsApiClient.instance == null) {
            UsersConnectionsApiClient.instance = new UsersConnectionsApiClient();
        }

        return UsersConnectionsApiClient.instance;
    }

    /**
     * Asks for a session for an already linked account, identified only by the service gid and the
     * user id at that service; no access token is sent. The caller gets onSuccess, onRegister when
     * no account is linked yet, or onFailure.
     */
    public void login(Service service, final UsersConnectionsResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("service_gid", service.getGID());
        params.put("service_user_id", service.getUserId());

        ApiClient.getInstance().post(UsersConnectionsApiClient.getInstance().oauthLoginMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> json, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // On a transport or server failure, only the message texts are passed on, in
                // server order, and warnings are dropped.
                ArrayList<String> errorsItems = new ArrayList<String>();
                for (ApiMessage message : errors) {
                    errorsItems.add(message.getText());
                }

                handler.onFailure(errorsItems.toArray(new String[0]));

                // The superclass callback runs after the caller's handler has already reacted.
                super.onFailure(json, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> json, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // A reply can reach onSuccess and still carry errors, so the errors list is
                // checked first.
                if (!errors.isEmpty()) {
                    // No account is linked to this service user yet
                    if (errors.get(0).getText().equals("connection_not_found")) {
                        // Only errors[0] is compared: for [connection_not_found, x] this branch
                        // runs and x never reaches the caller.
                        handler.onRegister();
                    } else {
                        ArrayList<String> errorsItems = new ArrayList<String>();
                        for (ApiMessage message : errors) {
                            errorsItems.add(message.getText());
                        }

                        handler.onFailure(errorsItems.toArray(new String[0]));
                        errorsItems.clear();
                    }
                } else {
                    // An error-free reply without data is reported as a generic API error, not as
                    // a missing account.
                    if (!json.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<Object, Object> response = null;

                        // If data is not a map, the cast throws, the crash is reported, and
                        // response stays null.
                        try {
                            response = (Map<Object, Object>) json.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        // Falling back to an empty map means that a null or unreadable data object
                        // ends in onRegister rather than onFailure.
                        if (response == null) {
                            response = new LinkedTreeMap<Object, Object>();
                        }

                        if (response.containsKey("token")) {
                            // The token is stored before saveAuth and onSuccess, so whatever the
                            // handler starts already uses the new session.
                            ApiClient.getInstance().setToken(Utils.toString(response.get("token")));
                            UsersConnections.saveAuth(service);
                            handler.onSuccess();
                        } else {
                            handler.onRegister();
                        }

                        // The map is cleared in place, so it is also empty inside json by the time
                        // the superclass sees it.
                        response.clear();
                    }
                }
                super.onSuccess(json, errors, warnings);
            }
        });
    }

    /**
     * Creates an account linked to the service from its gid, access token, secret and user id plus
     * the profile fields in data. The keys fname, sname, password, country_code, region_id and
     * city_id are sent only when present. email, user_type, birth_date and nickname are always
     * put, with whatever data.get returns for them.
     */
    public void register(Service service, HashMap<String, String> data, final UsersConnectionsResponseHandler handler) {
        RequestParams params = new RequestParams();

        SimpleDateFormat SQLDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        params.put("service_gid", service.getGID());
        params.put("access_token", service.getToken());
        params.put("access_token_secret", service.getTokenSecret());
        params.put("date_end", "0000-00-00 00:00:00");
        params.put("service_user_id", service.getUserId());
        
        if (data.containsKey("fname")) {
            params.put("service_user_fname", data.get("fname"));
        }

        if (data.containsKey("sname")) {
            params.put("service_user_sname", data.get("sname"));
        }
        
        params.put("service_user_email", data.get("email"));
        params.put("user_type", data.get("user_type"));
        params.put("birth_date", data.get("birth_date"));
        params.put("nickname", data.get("nickname"));

        if (data.containsKey("password")) {
            params.put("password", data.get("password"));
        }

        if (data.containsKey("country_code")) {
            params.put("country_code", data.get("country_code"));
        }

        if (data.containsKey("region_id")) {
            params.put("region_id", data.get("region_id"));
        }

        if (data.containsKey("city_id")) {
            params.put("city_id", data.get("city_id"));
        }

        // Reply handling matches login, except that connection_not_found gets no special case and
        // the linked service is not saved here.
        ApiClient.getInstance().post(UsersConnectionsApiClient.getInstance().oauthRegisterMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> json, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> errorsItems = new ArrayList<String>();
                for (ApiMessage message : errors) {
                    errorsItems.add(message.getText());
                }

                handler.onFailure(errorsItems.toArray(new String[0]));

                super.onFailure(json, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> json, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                Log.d("Oauth register", "Oauth register response received");
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsItems = new ArrayList<String>();
                    for (ApiMessage message : errors) {
                        errorsItems.add(message.getText());
                    }

                    handler.onFailure(errorsItems.toArray(new String[0]));
                    errorsItems.clear();
                } else {
                    // Server messages are queued on the Messages singleton before data is checked,
                    // so they are kept even if the reply then fails for lack of data or a token.
                    if (json.containsKey("messages")) {
                        if (json.get("messages") instanceof ArrayList<?>) {

                            ArrayList<String> messages = null;

                            // The generic cast is unchecked, so element types are only checked as
                            // each element is read in the loop below.
                            try {
                                messages = (ArrayList<String>) json.get("messages");
                            } catch (Exception e) {}

                            if (messages != null) {
                                for (String message : messages) {
                                    Messages.getInstance().add(message);
                                }
                            }
                        }
                    }

                    if (!json.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        // A non-map data makes the cast throw and leaves this empty map in place,
                        // which has no token and gives "No token". A null data passes the cast and
                        // gives the generic API error. Unlike login, neither case leads to
                        // onRegister.
                        Map<Object, Object> response = new LinkedTreeMap<Object, Object>();

                        try {
                            response = (Map<Object, Object>) json.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (response != null) {
                            if (response.containsKey("token")) {
                                ApiClient.getInstance().setToken(Utils.toString(response.get("token")));
                                handler.onSuccess();
                            } else {
                                handler.onFailure(new String[]{"No token"});
                            }

                            response.clear();
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                    }
                }

                super.onSuccess(json, errors, warnings);
            }
        });
    }
}
