/*
 * Wraps three kisses endpoints of the shared ApiClient and turns their JSON replies into calls on
 * a KissesResponseHandler. Every request is a POST: getKisses and getKissesList put their
 * arguments in the URL path, while setKisses sends form fields. Each success callback first checks
 * for server messages and reports them through onFailure. It then checks the expected shape of the
 * data map and falls back to an empty result or the generic API error when a field is missing or
 * has the wrong type. Each callback ends by passing the response on to the matching
 * ApiResponseHandler base method.
 */
package com.obberix.app.modules.kisses.api;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.kisses.handlers.KissesResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Map;

public class KissesApiClient {
    /**
     * Endpoint paths given to ApiClient.post. The getKisses and index paths end with a slash
     * because ids and page numbers are appended to them directly.
     */
    private static final String getKissesMethod = "kisses/getKisses/";
    private static final String setKissesMethod = "kisses/setKisses/";
    private static final String getKissesListMethod = "kisses/index/";
    /**
     * Log tag for malformed getKisses replies.
     */
    private static final String ERROR_API_GID = "KISSES_API";

    // Singleton instance
    private static KissesApiClient instance;

    /**
     * Get singleton instance
     */
    public static synchronized KissesApiClient getInstance() {
        // Created lazily on first use. The method is synchronized on the class, so concurrent
        // first calls still share one instance.
        if (instance == null) {
            instance = new KissesApiClient();
        }

        return instance;
    }

    /**
     * Get list of kisses
     *
     * @param user_id
     * @param kissesResponseHandler
     */
    public void getKisses(int user_id, final KissesResponseHandler kissesResponseHandler) {
        // Collect parameters
        RequestParams params = new RequestParams();

        // Get api client
        ApiClient.getInstance().post(getKissesMethod + user_id, params, new ApiResponseHandler() {
            // The user id is the last path segment (user 42 posts to kisses/getKisses/42) and no
            // form fields are sent. On failure, the texts of the second list are handed to the
            // caller, then the base handler runs; an empty list gives an empty array.
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> info, ArrayList<ApiMessage> messages) {
                ArrayList<String> msg = new ArrayList<>();
                for (ApiMessage message : info) {
                    msg.add(message.getText());
                }
                kissesResponseHandler.onFailure(msg.toArray(new String[0]));

                super.onFailure(response, info, messages);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> info, ArrayList<ApiMessage> messages) {
                // Send messages
                if (!info.isEmpty()) {
                    // A reply that carries messages is reported as a failure even though the
                    // request succeeded, and no kiss list is delivered.
                    ArrayList<String> msg = new ArrayList<>();
                    for (ApiMessage message : info) {
                        msg.add(message.getText());
                    }
                    kissesResponseHandler.onFailure(msg.toArray(new String[0]));
                    msg.clear();
                } else {
                    // The data entry must be a Gson LinkedTreeMap. Anything else, including a
                    // missing key, delivers an empty list, which SendKissActivity treats as there
                    // being no kisses.
                    if (!response.containsKey("data") || !(response.get("data") instanceof LinkedTreeMap)) {
                        Log.e(ERROR_API_GID, "Empty data");
                        kissesResponseHandler.onSuccess(new ArrayList<Map<String, Object>>());
                    } else {
                        // Initialize local values
                        Map<String, Object> data = null;

                        // Try get data
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception ignored) {
                        }

                        // Check that data are correct
                        if (data == null || !data.containsKey("kisses") || !(data.get("kisses") instanceof ArrayList<?>)) {
                            // The reply needs a kisses entry that is a JSON array; otherwise the
                            // same empty-list fallback applies.
                            Log.e(ERROR_API_GID, "Empty kisses");
                            kissesResponseHandler.onSuccess(new ArrayList<Map<String, Object>>());
                        } else {
                            // Initialize kisses
                            ArrayList<Map<String, Object>> kisses = null;

                            // Try cast kisses
                            try {
                                // Only the outer list type is checked; each entry is later read as
                                // a map by the caller.
                                kisses = (ArrayList<Map<String, Object>>) data.get("kisses");
                            } catch (Exception ignored) {
                            }

                            // Send kisses handler
                            kissesResponseHandler.onSuccess(kisses);
                        }
                    }
                }

                // Continue process
                super.onSuccess(response, info, messages);
            }
        });
    }

    /**
     * Get kisses list
     *
     * @param type
     * @param page
     * @param kissesResponseHandler
     */
    public void getKissesList(String type, int page, final KissesResponseHandler kissesResponseHandler) {
        // Get api client
        ApiClient.getInstance().post(getKissesListMethod + type + "/" + page, new RequestParams(), new ApiResponseHandler() {
            // Failures of this request are reported to the caller with the generic API error.
            @Override
            public void onFailure(Map<String, Object> data) {
                // This overload receives only the response map, unlike the three-argument one the
                // other calls override.
                kissesResponseHandler.onFailure(Base.getApiError());

                super.onFailure(data);
            }

            // The path is kisses/index/ followed by type, a slash and the page, so page 2 ends the
            // path with /2.
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> info) {
                // Send messages
                if (!messages.isEmpty()) {
                    // Send messages
                    ArrayList<String> msg = new ArrayList<>();
                    // Server messages in the second list are reported as a failure and stop
                    // further parsing.
                    for (ApiMessage message : messages) {
                        msg.add(message.getText());
                    }
                    kissesResponseHandler.onFailure(msg.toArray(new String[0]));
                    msg.clear();
                } else {
                    // Get info
                    ArrayList<String> infoArray = null;
                    // A non-empty info array inside the body is also reported as a failure, with
                    // its items copied as strings.
                    if (response.containsKey("info") && response.get("info") instanceof ArrayList) {
                        try {
                            infoArray = (ArrayList<String>) response.get("info");
                        } catch (Exception ignored) {
                        }
                    }

                    if (infoArray != null && !infoArray.isEmpty()) {
                        kissesResponseHandler.onFailure(infoArray.toArray(new String[0]));
                    } else {
                        // If data is missing or is not a map, the caller gets an empty list with
                        // count 0.
                        if (!response.containsKey("data") || !(response.get("data") instanceof LinkedTreeMap)) {
                            kissesResponseHandler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                        } else {
                            // Initialize local values
                            Map<String, Object> data = null;

                            // Try get data
                            try {
                                data = (Map<String, Object>) response.get("data");
                            } catch (Exception ignored) {
                            }

                            // Check that data are correct
                            if (data == null || !data.containsKey("count") || !(data.get("count") instanceof String)) {
                                // count must arrive as a JSON string. Gson reads a bare JSON
                                // number as a Double, which fails this check and gives the empty
                                // result.
                                kissesResponseHandler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                            } else if (!data.containsKey("list") || !(data.get("list") instanceof ArrayList<?>)) {
                                // list must be a JSON array, or the same empty result with count 0
                                // is sent.
                                kissesResponseHandler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                            } else {
                                // Initialize kisses
                                ArrayList<Map<String, Object>> kisses = null;

                                // Try cast list
                                try {
                                    // count is converted with Utils.toInt and sent alongside the
                                    // list. For example, a reply with count "12" delivers the list
                                    // and 12. That total comes from the server and is not the size
                                    // of this page.
                                    kisses = (ArrayList<Map<String, Object>>) data.get("list");
                                } catch (Exception ignored) {
                                }

                                // Send kisses handler
                                kissesResponseHandler.onSuccess(kisses, Utils.toInt(data.get("count")));
                            }
                        }
                    }
                }

                // Continue process
                super.onSuccess(response, messages, info);
            }
        });
    }

    /**
     * Send a kiss to a user
     *
     * @param object_id
     * @param kiss
     */
    public void setKisses(int object_id, int kiss, String message, final KissesResponseHandler kissesResponseHandler) {
        // Collect parameters
        RequestParams params = new RequestParams();
        // Sent as the form fields kiss, object_id and message. The message is passed through
        // StringEscapeUtils.escapeJava here.
        params.put("kiss", kiss);
        params.put("object_id", object_id);
        // escapeJava turns a line break into the two characters \n and a double quote into \", so
        // the server receives the escaped form of the comment.
        params.put("message", StringEscapeUtils.escapeJava(message));

        // Get api client
        ApiClient.getInstance().post(setKissesMethod, params, new ApiResponseHandler() {
            // Posts to kisses/setKisses/ with no id in the path; the target user goes in object_id
            // instead.
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> info, ArrayList<ApiMessage> messages) {
                // A String message in the failure body takes precedence over the message list.
                // With neither, the handler gets an empty array.
                if (!response.containsKey("message") || !(response.get("message") instanceof String)) {
                    ArrayList<String> msg = new ArrayList<>();
                    for (ApiMessage _message : info) {
                        msg.add(_message.getText());
                    }
                    kissesResponseHandler.onFailure(msg.toArray(new String[0]));
                } else {
                    kissesResponseHandler.onFailure(new String[]{(String) response.get("message")});
                }

                super.onFailure(response, info, messages);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> info, ArrayList<ApiMessage> messages) {
                // Send messages
                if (!info.isEmpty()) {
                    // Messages on a successful reply are treated as a failure.
                    ArrayList<String> msg = new ArrayList<>();
                    for (ApiMessage message : info) {
                        msg.add(message.getText());
                    }
                    kissesResponseHandler.onFailure(msg.toArray(new String[0]));
                    msg.clear();
                } else {
                    // A successful reply must carry a String message. Without one, the call is
                    // reported as failing with the generic API error, so this call reports success
                    // only through onSuccess(String).
                    if (!response.containsKey("message") || !(response.get("message") instanceof String)) {
                        kissesResponseHandler.onFailure(Base.getApiError());
                    } else {
                        // Get message
                        String message = (String) response.get("message");

                        // Send kisses handler
                        kissesResponseHandler.onSuccess(message);
                    }
                }

                // Continue process
                super.onSuccess(response, info, messages);
            }
        });
    }
}
