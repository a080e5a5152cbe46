/*
 * Adapts two server calls, listing spam reasons and filing a spam report, to the small
 * SpamResponseHandler callback set. Each call posts through the shared ApiClient. An anonymous
 * ApiResponseHandler then turns the raw response map and error list into either onFailure with
 * error texts or an onSuccess overload with parsed reasons or a server message. Afterwards it
 * passes the original arguments on to the superclass callback. A response with no errors still
 * fails when it lacks the expected key.
 */
package com.obberix.app.modules.spam.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.spam.handlers.SpamResponseHandler;
import com.obberix.app.modules.spam.models.Reason;
import com.obberix.application.Base;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpamApiClient {

    private final static String getReasonsMethod = "spam/get_reasons";
    private final static String markAsSpamMethod = "spam/mark_as_spam";

    private static SpamApiClient instance = null;

    /**
     * Lazily creates the single shared client; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized SpamApiClient getInstance() {
        if (instance == null)
            instance = new SpamApiClient();

        return instance;
    }

    public void getReasons(final SpamResponseHandler handler) {
        // The reason list needs no parameters, so an empty parameter set is posted.
        RequestParams requestParams = new RequestParams();

        ApiClient.getInstance().post(getReasonsMethod, requestParams,
                new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> response,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> messages) {
                        // A successful response that still carries errors is passed to onFailure
                        // with those error texts.
                        if (!errors.isEmpty()) {
                            List<String> errorTexts = new ArrayList<String>();
                            for (ApiMessage error : errors) {
                                errorTexts.add(error.getText());
                            }

                            handler.onFailure(errorTexts.toArray(new String[0]));
                            errorTexts.clear();
                        } else if (!response.containsKey("reasons")) {
                            // A response without errors but with no reasons key counts as failed,
                            // and the handler gets Base.getApiError() instead of server texts.
                            handler.onFailure(Base.getApiError());
                        } else {
                            Map<String, Object> objReasons = null;
                            try {
                                // The generic cast only checks that the value is a Map. Any other
                                // type throws ClassCastException, which is reported and leaves
                                // objReasons null, so the empty map below takes over.
                                objReasons = (Map<String, Object>) response
                                        .get("reasons");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            if (objReasons == null)
                                objReasons = new LinkedTreeMap<String, Object>();

                            Map<String, Object> items = null;
                            // Reasons sit in reasons.option as an id-to-name map. A missing or
                            // non-map option yields an empty map and so an empty reasons array,
                            // not a failure.
                            if (objReasons.containsKey("option")) {
                                try {
                                    items = (Map<String, Object>) objReasons.get("option");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }

                            if (items == null)
                                items = new LinkedTreeMap<>();

                            List<Reason> reasons = new ArrayList<Reason>();
                            // Each entry becomes one Reason in the map's iteration order. Example:
                            // option {"2":"Spam","5":"Offensive"} yields ids 2 and 5 with those
                            // names. An entry whose value is not a String throws on the cast, is
                            // reported and skipped, and the other reasons still load.
                            for (Map.Entry<String, Object> item : items.entrySet()) {
                                try {
                                    Reason reason = new Reason().load(item.getKey(),
                                            (String) item.getValue());

                                    reasons.add(reason);
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }


                            // These maps come from response itself, so clearing them also empties
                            // them inside response before super.onSuccess receives it.
                            objReasons.clear();
                            items.clear();

                            handler.onSuccess(reasons.toArray(new Reason[0]));
                            reasons.clear();
                        }

                        // The superclass callback runs after the handler on every path, with the
                        // response as modified above.
                        super.onSuccess(response, errors, messages);
                    }

                    @Override
                    public void onFailure(Map<String, Object> response,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> messages) {
                        // Error texts are forwarded in order. If there are no errors the
                        // handler gets an empty array.
                        List<String> errorTexts = new ArrayList<String>();
                        for (ApiMessage error : errors) {
                            errorTexts.add(error.getText());
                        }

                        handler.onFailure(errorTexts.toArray(new String[0]));
                        super.onFailure(response, errors, messages);
                    }

                });
    }

    public void markAsSpam(String typeGid, int objectId, int reasonId,
                           String message, final SpamResponseHandler handler) {

        // Parameters are type_gid and object_id at the top level, plus a nested data map holding
        // id_reason and message.
        RequestParams requestParams = new RequestParams();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id_reason", reasonId);
        data.put("message", message);

        requestParams.put("type_gid", typeGid);
        requestParams.put("object_id", objectId);
        requestParams.put("data", data);

        ApiClient.getInstance().post(markAsSpamMethod, requestParams,
                new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> response,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> messages) {
                        // As in getReasons, any errors on a successful response turn it into a
                        // failure.
                        if (!errors.isEmpty()) {
                            List<String> errorTexts = new ArrayList<String>();
                            for (ApiMessage error : errors) {
                                errorTexts.add(error.getText());
                            }

                            handler.onFailure(errorTexts.toArray(new String[0]));
                            errorTexts.clear();
                        } else if (!response.containsKey("data")) {
                            List<String> errorTexts = new ArrayList<String>();
                            for (ApiMessage error : errors) {
                                errorTexts.add(error.getText());
                            }

                            // Without a data key the report counts as failed, and the handler gets
                            // Base.getApiError().
                            handler.onFailure(Base.getApiError());
                        } else {
                            // Success only requires the data key, but the text passed on is taken
                            // from messages. A non-String value is reported and leaves the empty
                            // string. A missing key makes the cast yield null, so the array then
                            // holds null.
                            String serverMessage = "";

                            try {
                                serverMessage = (String) response.get("messages");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            // The single server message is wrapped in a one-element array to fit
                            // the onSuccess(String[]) overload.
                            String[] messageArray = new String[1];
                            messageArray[0] = serverMessage;
                            handler.onSuccess(messageArray);
                        }

                        super.onSuccess(response, errors, messages);
                    }

                    @Override
                    public void onFailure(Map<String, Object> response,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> messages) {
                        // Same conversion as the failure path of getReasons: error texts in order,
                        // or an empty array.
                        List<String> errorTexts = new ArrayList<String>();
                        for (ApiMessage error : errors) {
                            errorTexts.add(error.getText());
                        }

                        handler.onFailure(errorTexts.toArray(new String[0]));
                        super.onFailure(response, errors, messages);
                    }

                });
    }
}
