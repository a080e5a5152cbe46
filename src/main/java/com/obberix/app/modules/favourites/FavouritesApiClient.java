/*
 * Wraps the favourites endpoints in one shared client: each public method packs its arguments into
 * RequestParams or the request path, posts through ApiClient, and turns the reply into one call on
 * the caller's FavouritesResponseHandler. Every reply handler has the same shape: a success reply
 * that still carries errors is turned into onFailure with the error texts, otherwise the matching
 * onSuccess overload receives the parsed value. The base handler's method runs last in each case.
 * Failure replies always go to onFailure with whatever error texts arrived, possibly none.
 */
package com.obberix.app.modules.favourites;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class FavouritesApiClient {

    /**
     * Created on the first getInstance call and reused afterwards; getInstance is synchronized so
     * two concurrent first calls cannot build two clients.
     */
    private static FavouritesApiClient instance;

    /**
     * Endpoint paths handed to ApiClient.post; add and getList send their arguments as parameters,
     * while deleteMethod and getStatusMethod get the user id appended as a path segment.
     */
    private final static String addMethod = "favourites/add";

    private final static String deleteMethod = "favourites/remove";

    private final static String getCountMethod = "favourites/count";

    private final static String getListMethod = "favourites/index";

    private final static String getStatusMethod = "favourites/get_status";

    public static synchronized FavouritesApiClient getInstance() {
        if (instance == null) {
            instance = new FavouritesApiClient();
        }
        return instance;
    }

    public void add(int id_dest_user, final FavouritesResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The target user goes in the form parameters here, unlike delete and getStatus, which put
        // it in the path.
        params.put("id_dest_user", id_dest_user);
        ApiClient.getInstance().post(addMethod, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A reply that reaches onSuccess can still carry server errors; any error turns
                // the whole call into a failure, so the caller never gets both outcomes.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[0]));
                    errorText.clear();
                } else {
                    handler.onSuccess();
                }
                // The base handler runs after the caller's callback, so whatever it does with the
                // reply happens once the caller has already reacted.
                super.onSuccess(content, errors, messages);
            }

            // Error texts are forwarded as they are, so a failure with no ApiMessage entries
            // reaches the caller as an empty array.
            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> errorText = new ArrayList<>();
                for (ApiMessage error : errors) {
                    errorText.add(error.getText());
                }
                handler.onFailure(errorText.toArray(new String[0]));
                super.onFailure(content, errors, messages);
            }
        });
    }


    public void delete(int id_dest_user, final FavouritesResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The id becomes a path segment, e.g. user 42 posts to favourites/remove/42 with empty
        // parameters.
        ApiClient.getInstance().post(deleteMethod + "/" + id_dest_user, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[0]));
                    errorText.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> errorText = new ArrayList<>();
                for (ApiMessage error : errors) {
                    errorText.add(error.getText());
                }
                handler.onFailure(errorText.toArray(new String[0]));
                super.onFailure(content, errors, messages);
            }
        });
    }


    public void getCount(final FavouritesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getCountMethod, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[0]));
                    errorText.clear();
                } else if (!content.containsKey("data")) {
                    handler.onSuccess(0);
                } else {
                    try {
                        // If Utils.toInt throws, the exception is reported and the caller gets the
                        // generic API error through onFailure instead of a count.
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
                ArrayList<String> errorText = new ArrayList<>();
                for (ApiMessage error : errors) {
                    errorText.add(error.getText());
                }
                handler.onFailure(errorText.toArray(new String[0]));
                super.onFailure(content, errors, messages);
            }
        });
    }


    public void getList(int page, final FavouritesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        // formatted is sent as true on every list request; page is passed through unchanged.
        params.put("formatted", true);
        ApiClient.getInstance().post(getListMethod, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[0]));
                    errorText.clear();
                } else if (!content.containsKey("data")) {
                    handler.onSuccess(new Favourite[0]);
                } else {
                    ArrayList<Map> favlist = null;
                    try {
                        // A failure here is reported and leaves favlist null, which the next check
                        // turns into an empty list, so the caller still gets a success with no
                        // favourites.
                        favlist = (ArrayList<Map>) content.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (favlist == null) {
                        favlist = new ArrayList<>();
                    }
                    if (favlist.isEmpty()) {
                        handler.onSuccess(new Favourite[0]);
                    } else {
                        ArrayList<Favourite> favlistOutput = new ArrayList<>();
                        // Each entry is loaded on its own: an entry whose load throws is reported
                        // and dropped, so 10 entries with one bad map yield 9 favourites.
                        for (Map favMap : favlist) {
                            try {
                                Favourite fav = new Favourite().load(favMap);
                                favlistOutput.add(fav);
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }
                        // toArray builds a new array before the working list is cleared, so
                        // clearing it does not empty what the caller received.
                        handler.onSuccess(favlistOutput.toArray(new Favourite[0]));
                        favlistOutput.clear();
                    }
                    favlist.clear();
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> errorText = new ArrayList<>();
                for (ApiMessage error : errors) {
                    errorText.add(error.getText());
                }
                handler.onFailure(errorText.toArray(new String[0]));
                super.onFailure(content, errors, messages);
            }
        });
    }


    public void getStatus(int id_dest_user, final FavouritesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getStatusMethod + "/" + id_dest_user, params, new ApiResponseHandler() {

            public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[0]));
                    errorText.clear();
                } else if (!content.containsKey("status")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // Starts as false, so a value that Utils.toBoolean cannot convert is reported
                    // and still delivered as false.
                    boolean status = false;
                    try {
                        status = Utils.toBoolean(content.get("status"));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    // The primitive boolean is boxed to reach onSuccess(Boolean), since no
                    // overload takes boolean and boolean cannot widen to int.
                    handler.onSuccess(status);
                }
                super.onSuccess(content, errors, messages);
            }

            public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> errorText = new ArrayList<>();
                for (ApiMessage error : errors) {
                    errorText.add(error.getText());
                }
                handler.onFailure(errorText.toArray(new String[0]));
                super.onFailure(content, errors, messages);
            }
        });
    }
}
