/*
 * Lazily created singleton that posts a map of request parts to the backend endpoint and turns
 * ApiClient callbacks into BackendResponseHandler calls. A non-empty map under the response's data
 * key reaches onSuccess with that map, an empty one becomes onFailure with Base.getApiError, and a
 * response without such a map reaches the no-argument onSuccess. Error texts are flattened to a
 * string array, and onFinish is passed on, each before the ApiClient handler's own method runs.
 */
package com.obberix.backend.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.application.Base;
import com.obberix.backend.handlers.BackendResponseHandler;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class BackendApiClient{
    private static final String backendMethod = "start/backend";
    private static BackendApiClient instance;

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized BackendApiClient getInstance() {
        if (instance == null)
            instance = new BackendApiClient();

        return instance;
    }

    public void backend(Map<String, Object> map, final BackendResponseHandler handler) {
        RequestParams params = new RequestParams();

        // The caller's whole map is sent as the single data parameter.
        params.put("data", map);

        ApiClient.getInstance().post(backendMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> responseBody) {
                // Only a "data" value of type LinkedTreeMap counts as payload. A missing or differently
                // typed value ends in the no-argument onSuccess.
                if (responseBody.containsKey("data") && responseBody.get("data") instanceof LinkedTreeMap) {
                    Map<String, Object> data = null;

                    try {
                        data = (Map <String, Object>) responseBody.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (data == null)
                        data = new LinkedTreeMap<>();

                    if (!data.isEmpty())
                        handler.onSuccess(data);
                    else
                        handler.onFailure(Base.getApiError());
                }
                else {
                    handler.onSuccess();
                }

                super.onSuccess(responseBody);
            }

            @Override
            public void onFailure(Map<String, Object> errorResponse, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> messages = new ArrayList();

                // Only error texts are passed on and warnings are dropped; errors with texts "a"
                // and "b" reach the handler as {"a", "b"}.
                for(ApiMessage err: errors) {
                    messages.add(err.getText());
                }

                handler.onFailure(messages.toArray(new String[messages.size()]));
                messages.clear();
                super.onFailure(errorResponse, errors, warnings);
            }

            @Override
            public void onFinish() {
                handler.onFinish();
                super.onFinish();
            }
        });
    }
}
