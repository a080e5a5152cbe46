package com.obberix.app.modules.friendlist.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.friendlist.handlers.FriendlistResponseHandler;
import com.obberix.app.modules.friendlist.models.Friend;
import com.obberix.app.modules.friendlist.models.Request;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps ApiClient for the friendlist endpoints. Each response reaches the caller's
 * FriendlistResponseHandler as one onSuccess overload or as onFailure, never both. The other user
 * is always given by user id.
 */
public class FriendlistApiClient {

    private static FriendlistApiClient instance;

    private final static String acceptMethod = "friendlist/accept";

    private final static String declineMethod = "friendlist/decline";

    private final static String deleteMethod = "friendlist/delete";

    private final static String deleteListMethod = "friendlist/delete_list";

    private final static String getCountMethod = "friendlist/count";

    private final static String getListMethod = "friendlist/index";

    private final static String getRequestsCountMethod = "friendlist/requests_count";

    private final static String getRequestsMethod = "friendlist/requests";

    private final static String getStatusesMethod = "friendlist/statuses";

    private final static String requestMethod = "friendlist/request";

    public static synchronized FriendlistApiClient getInstance() {
        if (instance == null) {
            instance = new FriendlistApiClient();
        }
        return instance;
    }

    /**
     * Accepts the friend request that the given user sent.
     */
    public void acceptFriend(int id_dest_user, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id_dest_user);
        postAction(acceptMethod, params, handler);
    }

    /**
     * Declines the friend request that the given user sent.
     */
    public void declineFriend(int id_dest_user, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id_dest_user);
        postAction(declineMethod, params, handler);
    }

    /**
     * Removes a friend, or withdraws the request sent to that user.
     */
    public void deleteFriend(int id_dest_user, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id_dest_user);
        postAction(deleteMethod, params, handler);
    }

    /**
     * Removes several friends at once. The user ids go out as "id_dest_users[]" values.
     */
    public void deleteFriendlist(Integer[] id_dest_users, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_users", id_dest_users);
        postAction(deleteListMethod, params, handler);
    }

    /**
     * Reports the number of friends through onSuccess(int).
     */
    public void getFriendlistCount(final FriendlistResponseHandler handler) {
        postCount(getCountMethod, handler);
    }

    /**
     * Reports the number of incoming requests through onSuccess(int).
     */
    public void getRequestsCount(final FriendlistResponseHandler handler) {
        postCount(getRequestsCountMethod, handler);
    }

    /**
     * Requests one page of friends and reports it through onSuccess(Friend[]).
     */
    public void getFriendlist(int page, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        ApiClient.getInstance().post(getListMethod, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    handler.onFailure(getTexts(errors));
                } else {
                    ArrayList<Friend> friends = new ArrayList<>();
                    // An entry that fails to load is reported and skipped.
                    for (Map<String, Object> data : getList(content)) {
                        try {
                            friends.add(new Friend().load(data));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                    handler.onSuccess(friends.toArray(new Friend[0]));
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(getTexts(errors));
                super.onFailure(content, errors, messages);
            }
        });
    }

    /**
     * Requests one page of incoming friend requests and reports it through onSuccess(Request[]).
     */
    public void getRequests(int page, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        ApiClient.getInstance().post(getRequestsMethod, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    handler.onFailure(getTexts(errors));
                } else {
                    ArrayList<Request> requests = new ArrayList<>();
                    for (Map<String, Object> data : getList(content)) {
                        try {
                            requests.add(new Request().load(data));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                    handler.onSuccess(requests.toArray(new Request[0]));
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(getTexts(errors));
                super.onFailure(content, errors, messages);
            }
        });
    }

    /**
     * Reports the relation between the visitor and the given user as the five flags of
     * onSuccess(boolean, boolean, boolean, boolean, boolean). A response without "data" is a
     * failure.
     */
    public void getStatuses(int id_dest_user, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id_dest_user);
        ApiClient.getInstance().post(getStatusesMethod, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    handler.onFailure(getTexts(errors));
                } else if (!(content.get("data") instanceof Map)) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> data = (Map<String, Object>) content.get("data");
                    handler.onSuccess(
                            Utils.toBoolean(data.get("is_blocked_visitor")),
                            Utils.toBoolean(data.get("is_friend_of_visitor")),
                            Utils.toBoolean(data.get("is_waiting_for_visitor_confirmation")),
                            Utils.toBoolean(data.get("is_visitor_waiting_for_confirmation")),
                            Utils.toBoolean(data.get("is_blocked")));
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(getTexts(errors));
                super.onFailure(content, errors, messages);
            }
        });
    }

    /**
     * Sends a friend request with an optional comment to the given user.
     */
    public void requestFriend(int id_dest_user, String comment, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id_dest_user);
        params.put("comment", comment);
        postAction(requestMethod, params, handler);
    }

    /**
     * Posts a call whose only result is success, reported through onSuccess().
     */
    private void postAction(String method, RequestParams params, final FriendlistResponseHandler handler) {
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A response delivered as success can still carry errors; it then goes to
                // onFailure instead.
                if (!errors.isEmpty()) {
                    handler.onFailure(getTexts(errors));
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(getTexts(errors));
                super.onFailure(content, errors, messages);
            }
        });
    }

    /**
     * Posts a call that answers with a number under "data", reported through onSuccess(int). A
     * missing value means zero.
     */
    private void postCount(String method, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    handler.onFailure(getTexts(errors));
                } else if (!content.containsKey("data")) {
                    handler.onSuccess(0);
                } else {
                    try {
                        int count = Utils.toInt(content.get("data"));
                        handler.onSuccess(count);
                    } catch (Exception e) {
                        Base.reportCrash(e);
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(getTexts(errors));
                super.onFailure(content, errors, messages);
            }
        });
    }

    /**
     * The entries of the "data" list. A missing or non-list "data" gives an empty list.
     */
    private static ArrayList<Map<String, Object>> getList(Map<String, Object> content) {
        ArrayList<Map<String, Object>> list = null;
        try {
            list = (ArrayList<Map<String, Object>>) content.get("data");
        } catch (Exception e) {
            Base.reportCrash(e);
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    private static String[] getTexts(ArrayList<ApiMessage> errors) {
        ArrayList<String> errorText = new ArrayList<>();
        for (ApiMessage error : errors) {
            errorText.add(error.getText());
        }
        return errorText.toArray(new String[0]);
    }
}
