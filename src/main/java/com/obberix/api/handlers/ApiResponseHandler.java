package com.obberix.api.handlers;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.application.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Callback of ApiClient.post. ApiClient hands over the reply parsed by Gson into a map
 * (onSuccess(Map)), or a map holding the generic API error on a transport failure
 * (onFailure(Map)). These split the envelope into its errors ("error", "errors", "info") and
 * messages ("messages") and call onSuccess(map, errors, messages) or
 * onFailure(map, errors, messages). A reply can carry errors and still arrive at onSuccess; the
 * callers decide. All callbacks are no-ops by default.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler {

    private static final String[] ERROR_KEYS = {"error", "errors", "info"};
    private static final String[] MESSAGE_KEYS = {"messages"};

    public void onSuccess(Map<String, Object> response) {
        onSuccess(response, getMessages(response, ERROR_KEYS), getMessages(response, MESSAGE_KEYS));
    }

    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
    }

    public void onFailure(Map<String, Object> response) {
        onFailure(response, getMessages(response, ERROR_KEYS), getMessages(response, MESSAGE_KEYS));
    }

    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
    }

    /**
     * ApiClient calls this with the raw text after onSuccess(Map) has delivered the reply, so
     * there is nothing left to do here.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
    }

    /**
     * A value may be a text, a list of texts (named by position) or an object of name: text.
     */
    private static ArrayList<ApiMessage> getMessages(Map<String, Object> response, String[] keys) {
        ArrayList<ApiMessage> result = new ArrayList<>();
        for (String key : keys) {
            Object value = response.get(key);
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    add(result, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    add(result, Utils.toString(i), list.get(i));
                }
            } else {
                add(result, key, value);
            }
        }
        return result;
    }

    private static void add(ArrayList<ApiMessage> result, String name, Object value) {
        if (value == null) {
            return;
        }
        String text = (value instanceof Map || value instanceof List) ? String.valueOf(value) : Utils.toString(value);
        if (!text.isEmpty()) {
            result.add(new ApiMessage(name, text));
        }
    }
}
