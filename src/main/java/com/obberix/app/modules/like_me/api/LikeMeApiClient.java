/*
 * Wraps three like_me API endpoints: fetching the paged list of matches, fetching users to play
 * with, and liking a user. Each method builds RequestParams, posts through the shared ApiClient
 * and turns the reply into calls on a LikeMeResponseHandler. Server error messages become
 * onFailure with their texts. A well-formed reply becomes the onSuccess overload that suits the
 * endpoint: users with a total for matches, users alone for play, and a boolean for like. Every
 * callback then passes the raw reply on to the ApiResponseHandler superclass.
 */
package com.obberix.app.modules.like_me.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.like_me.handlers.LikeMeResponseHandler;
import com.obberix.app.modules.like_me.models.PlayType;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class LikeMeApiClient {

    /**
     * Created lazily on first getInstance call; the class holds no other state, so all callers
     * share this one client.
     */
    private static LikeMeApiClient instance;

    private static final String getUsersMethod = "like_me/play";

    private static final String likeUserMethod = "like_me/like";

    private static final String matchesMethod = "like_me/matches";

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static LikeMeApiClient getInstance() {
        if (instance == null) {
            instance = new LikeMeApiClient();
        }
        return instance;
    }

    public void getMatches(int page, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The page number is sent as a string parameter named "page".
        params.put("page", Utils.toString(page));

        ApiClient.getInstance().post(matchesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> alerts) {
                // An error list that is not empty wins even if the reply also carries data; the
                // handler gets only the error texts.
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[]{}));
                    messages.clear();
                } else if (response.containsKey("count") && response.containsKey("users")) {
                    int count = Utils.toInt(response.get("count"));
                    // A total of zero skips parsing the users entirely and reports an empty array.
                    // super.onSuccess is called here before returning because the return skips the
                    // call at the end of the method.
                    if (count == 0) {
                        handler.onSuccess(new User[]{}, 0);
                        super.onSuccess(response, errors, alerts);
                        return;
                    }

                    ArrayList<Map<String, Object>> users = null;
                    // If "users" is not an ArrayList the cast throws, the crash is reported and
                    // parsing goes on with an empty list.
                    try {
                        users = (ArrayList<Map<String, Object>>) response.get("users");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (users == null) users = new ArrayList<>();
                    ArrayList<User> usersArray = new ArrayList<>();
                    // A user map that fails to load is reported and skipped, so the array passed
                    // on can be shorter than the server's list.
                    for (Map<String, Object> user : users) {
                        try {
                            usersArray.add(new User().load(user));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                    users.clear();
                    // The count is passed through as the server sent it, independent of how many
                    // users parsed.
                    handler.onSuccess(usersArray.toArray(new User[]{}), count);
                    usersArray.clear();
                } else {
                    // Reached when there were no errors but "count" or "users" was missing.
                    handler.onFailure(Base.getApiError());
                }
                super.onSuccess(response, errors, alerts);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> alerts) {
                ArrayList<String> messages = new ArrayList<>();
                for (ApiMessage message : errors) {
                    messages.add(message.getText());
                }
                handler.onFailure(messages.toArray(new String[]{}));
                super.onFailure(response, errors, alerts);
            }
        });
    }


    /**
     * Shorthand overloads that use the global play type.
     */
    public void getUsers(int fromId, Boolean reload, final LikeMeResponseHandler handler) {
        getUsers(fromId, reload, PlayType.PLAY_GLOBAL, handler);
    }

    public void likeUser(User user, final LikeMeResponseHandler handler) {
        likeUser(PlayType.PLAY_GLOBAL, user, handler);
    }

    public void getUsers(int fromId, Boolean reload, PlayType playType, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        // reload and from_id are passed through unchanged; from_id presumably marks where the next
        // batch starts, as read from its name.
        params.put("reload", reload);
        params.put("from_id", fromId);

        // The play type's string form is appended as a path segment after "like_me/play/".
        ApiClient.getInstance().post(getUsersMethod + "/" + playType.toString(), params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> alerts) {
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[]{}));
                    messages.clear();
                } else if (!response.containsKey("users")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<Map<String, Object>> users = null;
                    try {
                        users = (ArrayList<Map<String, Object>>) response.get("users");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (users == null) users = new ArrayList<>();
                    ArrayList<User> usersArray = new ArrayList<>();
                    for (Map<String, Object> user : users) {
                        try {
                            usersArray.add(new User().load(user));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                    users.clear();
                    // Uses the onSuccess overload without a count, so handlers for this endpoint
                    // must override onSuccess(User[]).
                    handler.onSuccess(usersArray.toArray(new User[]{}));
                    usersArray.clear();
                }
                super.onSuccess(response, errors, alerts);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> alerts) {
                ArrayList<String> messages = new ArrayList<>();
                for (ApiMessage message : errors) {
                    messages.add(message.getText());
                }
                handler.onFailure(messages.toArray(new String[]{}));
                super.onFailure(response, errors, alerts);
            }
        });
    }

    public void likeUser(PlayType playType, User user, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The play type goes in the "type" parameter rather than the path, and "action" is always
        // "like".
        params.put("type", playType.toString());
        params.put("action", "like");
        params.put("profile_id", user.getId());

        ApiClient.getInstance().post(likeUserMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> alerts) {
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[]{}));
                    messages.clear();
                } else {
                    // Stays false when "match" is missing or cannot be converted; the conversion
                    // error is reported and onSuccess is still called.
                    boolean match = false;
                    try {
                        match = Utils.toBoolean(response.get("match"));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    handler.onSuccess(match);
                }
                super.onSuccess(response, errors, alerts);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> alerts) {
                ArrayList<String> messages = new ArrayList<>();
                for (ApiMessage message : errors) {
                    messages.add(message.getText());
                }
                handler.onFailure(messages.toArray(new String[]{}));
                super.onFailure(response, errors, alerts);
            }
        });
    }
}
