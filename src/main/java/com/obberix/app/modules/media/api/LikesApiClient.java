/*
 * Sends like and unlike requests to the same "likes/like" API method through the shared ApiClient;
 * the two calls differ only in the "action" parameter. Each call builds the request parameters,
 * posts them, and turns the ApiResponseHandler callbacks into calls on a LikesResponseHandler. The
 * text of each error message is collected into a String array for onFailure, and a reply with no
 * errors triggers the no-argument onSuccess. In every branch the caller's handler is notified
 * before the base handler's own callback runs.
 */
package com.obberix.app.modules.media.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.media.handlers.LikesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class LikesApiClient  {

    /**
     * Created lazily on the first getInstance call; the method is synchronized, so two threads
     * calling it for the first time cannot each build an instance.
     */
    private static LikesApiClient instance;
    private static final String likeMethod = "likes/like";

    public static synchronized LikesApiClient getInstance() {
        if( instance == null ) {
            instance = new LikesApiClient();
        }
        return instance;
    }

    /**
     * Posts like_id with action "like"; whichever callback the post invokes reports to the handler
     * once.
     */
    public void like(String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        params.put("action", "like");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String,Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> list = new ArrayList<>();
                // Only the text of each error is passed on; an empty errors list gives an empty
                // array, not null.
                for(ApiMessage message : errors) {
                    list.add(message.getText());
                }
                handler.onFailure(list.toArray(new String[0]));
                super.onFailure(response, errors, messages);
            }

            @Override
            public void onSuccess(Map<String,Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A reply routed to onSuccess can still carry errors, and any error makes it a
                // failure for the caller, so handler.onSuccess means the errors list was empty.
                if( !errors.isEmpty() ) {
                    ArrayList<String> list = new ArrayList<>();
                    for(ApiMessage message : errors) {
                        list.add(message.getText());
                    }
                    handler.onFailure(list.toArray(new String[0]));
                    list.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, messages);
            }
        });
    }

    /**
     * Works the same as like, but sends action "unlike"; both callbacks follow the same rules.
     */
    public void unlike(String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        params.put("action", "unlike");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String,Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> list = new ArrayList<>();
                for(ApiMessage message : errors) {
                    list.add(message.getText());
                }
                handler.onFailure(list.toArray(new String[0]));
                super.onFailure(response, errors, messages);
            }

            @Override
            public void onSuccess(Map<String,Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if( !errors.isEmpty() ) {
                    ArrayList<String> list = new ArrayList<>();
                    for(ApiMessage message : errors) {
                        list.add(message.getText());
                    }
                    handler.onFailure(list.toArray(new String[0]));
                    list.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, messages);
            }
        });
    }
}
