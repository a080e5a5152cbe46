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

/**
 * Singleton wrapper for the spam endpoints that turns API responses into SpamResponseHandler
 * callbacks.
 */
public class SpamApiClient {

    private final static String getReasonsMethod = "spam/get_reasons";
    private final static String markAsSpamMethod = "spam/mark_as_spam";

    private static SpamApiClient instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SpamApiClient getInstance() {
        if (instance == null)
            instance = new SpamApiClient();

        return instance;
    }

    public void getReasons(final SpamResponseHandler handler) {
        RequestParams requestParams = new RequestParams();

        ApiClient.getInstance().post(getReasonsMethod, requestParams,
                new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> mData,
                                          ArrayList<ApiMessage> mMessages,
                                          ArrayList<ApiMessage> mErrors) {
                        // A successful response that still carries messages is passed to onFailure
                        // with those message texts.
                        if (!mMessages.isEmpty()) {
                            List<String> mMessageStrings = new ArrayList<String>();
                            for (ApiMessage mMessage : mMessages) {
                                mMessageStrings.add(mMessage.getText());
                            }

                            handler.onFailure(mMessageStrings.toArray(new String[0]));
                            mMessageStrings.clear();
                        } else if (!mData.containsKey("reasons")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            // A "reasons" value that is not a Map is reported and then treated as
                            // empty. The handler still gets onSuccess, with an empty array.
                            Map<String, Object> objReasons = null;
                            try {
                                objReasons = (Map<String, Object>) mData
                                        .get("reasons");
                            } catch (Exception exp) {
                                Base.reportCrash(exp);
                            }

                            if (objReasons == null)
                                objReasons = new LinkedTreeMap<String, Object>();

                            // Reasons are read from reasons.option as a key-to-name map. For
                            // example, {"option": {"3": "Spam"}} gives one Reason whose id comes
                            // from "3" through Utils.toInt and whose name is "Spam".
                            Map<String, Object> items = null;
                            if (objReasons.containsKey("option")) {
                                try {
                                    items = (Map<String, Object>) objReasons.get("option");
                                } catch (Exception exp) {
                                    Base.reportCrash(exp);
                                }
                            }

                            if (items == null)
                                items = new LinkedTreeMap<>();

                            List<Reason> reasons = new ArrayList<Reason>();
                            // Iteration order becomes the spinner order. An entry whose value is
                            // not a String is reported and skipped, and the rest still load.
                            for (Map.Entry<String, Object> item : items.entrySet()) {
                                try {
                                    Reason reason = new Reason().load(item.getKey(),
                                            (String) item.getValue());

                                    reasons.add(reason);
                                } catch (Exception exp) {
                                    Base.reportCrash(exp);
                                }
                            }


                            // These maps come from mData itself, so clearing them also empties
                            // them inside mData before super.onSuccess receives it.
                            objReasons.clear();
                            items.clear();

                            // The handler gets its own array, so clearing the list afterwards does
                            // not change it.
                            handler.onSuccess(reasons.toArray(new Reason[0]));
                            reasons.clear();
                        }

                        // The base handler runs after the spam handler in every branch.
                        super.onSuccess(mData, mMessages, mErrors);
                    }

                    @Override
                    public void onFailure(Map<String, Object> mData,
                                          ArrayList<ApiMessage> mMessages,
                                          ArrayList<ApiMessage> mErrors) {
                        // Message texts are forwarded in order. If there are no messages the
                        // handler gets an empty array.
                        List<String> mMessageStrings = new ArrayList<String>();
                        for (ApiMessage mMessage : mMessages) {
                            mMessageStrings.add(mMessage.getText());
                        }

                        handler.onFailure(mMessageStrings.toArray(new String[0]));
                        super.onFailure(mData, mMessages, mErrors);
                    }

                });
    }

    /**
     * Type and object id go at the top level, while the reason id and message are nested under
     * "data".
     */
    public void markAsSpam(String typeGid, int objectId, int reasonId,
                           String message, final SpamResponseHandler handler) {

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
                    public void onSuccess(Map<String, Object> mData,
                                          ArrayList<ApiMessage> mMessages,
                                          ArrayList<ApiMessage> mErrors) {
                        // As in getReasons, any messages on a successful response turn it into a
                        // failure.
                        if (!mMessages.isEmpty()) {
                            List<String> mMessageStrings = new ArrayList<String>();
                            for (ApiMessage mMessage : mMessages) {
                                mMessageStrings.add(mMessage.getText());
                            }

                            handler.onFailure(mMessageStrings.toArray(new String[0]));
                            mMessageStrings.clear();
                        } else if (!mData.containsKey("data")) {
                            List<String> mMessageStrings = new ArrayList<String>();
                            for (ApiMessage mMessage : mMessages) {
                                mMessageStrings.add(mMessage.getText());
                            }

                            handler.onFailure(Base.getApiError());
                        } else {
                            // Stays "" if the value is not a String, and is null if the key is
                            // absent. Either way the handler gets a one-element array.
                            String mMessage = "";

                            try {
                                mMessage = (String) mData.get("messages");
                            } catch (Exception exp) {
                                Base.reportCrash(exp);
                            }

                            String[] mMessages2 = new String[1];
                            mMessages2[0] = mMessage;
                            handler.onSuccess(mMessages2);
                        }

                        super.onSuccess(mData, mMessages, mErrors);
                    }

                    @Override
                    public void onFailure(Map<String, Object> mData,
                                          ArrayList<ApiMessage> mMessages,
                                          ArrayList<ApiMessage> mErrors) {
                        List<String> mMessageStrings = new ArrayList<String>();
                        for (ApiMessage mMessage : mMessages) {
                            mMessageStrings.add(mMessage.getText());
                        }

                        handler.onFailure(mMessageStrings.toArray(new String[0]));
                        super.onFailure(mData, mMessages, mErrors);
                    }

                });
    }
}
