/*
 * Wraps three media API methods on top of the shared ApiClient: listing one page of a user's
 * gallery, saving an image, and deleting a media item. Each public method builds RequestParams,
 * posts them to a fixed method path, and turns the raw response map and its error and message
 * lists into MediaResponseHandler callbacks. Errors inside a reply routed to onSuccess are still
 * reported to the caller as failures. Missing or badly typed fields are passed to Base.reportCrash
 * and then either treated as empty or turned into the generic Base.getApiError failure. The base
 * handler's own callback is invoked last in each branch.
 */
package com.obberix.app.modules.media.api;

import android.graphics.Bitmap;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.media.R;
import com.obberix.app.modules.media.handlers.MediaResponseHandler;
import com.obberix.app.modules.media.models.GalleryImage;
import com.obberix.app.modules.media.models.Media;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class MediaApiClient {

    private static MediaApiClient instance;
    /**
     * Page number sent when a gallery overload is called without one.
     */
    private static final int pageDefault = 1;
    private static final String getListMethod = "media/get_list";
    private static final String saveImageMethod = "media/save_image";
    private static final String deleteImageMethod = "media/delete_media";

    public static synchronized MediaApiClient getInstance() {
        if( instance == null ) {
            instance = new MediaApiClient();
        }
        return instance;
    }

    /**
     * The gallery overloads all end in the int userId, int page variant; a User contributes only
     * its id, and a missing page becomes pageDefault.
     */
    public void getUserGallery(User user, final MediaResponseHandler handler) {
        getUserGallery(user, pageDefault, handler);
    }

    public void getUserGallery(User user, int page, final MediaResponseHandler handler) {
        getUserGallery(user.getId(), page, handler);
    }

    public void getUserGallery(int userId, final MediaResponseHandler handler) {
        getUserGallery(userId, pageDefault, handler);
    }

    /**
     * Sends the user id and page, asks for order date_add with direction desc, and includes likes;
     * the other listing options are fixed values.
     */
    public void getUserGallery(int userId, int page, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("page", page);
        params.put("param", "all");
        params.put("order", "date_add");
        params.put("direction", "desc");
        params.put("gallery_name", "mediagallery");
        params.put("album_id", 0);
        params.put("place", "user_gallery");
        params.put("get_likes", true);
        ApiClient.getInstance().post(getListMethod, params, new ApiResponseHandler() {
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
                } else if( !response.containsKey("data") || !(response.get("data") instanceof LinkedTreeMap) ){
                    // Both array overloads of onSuccess are called for every successful listing,
                    // so a handler can override either the plain form or the form with a total.
                    handler.onSuccess(new Media[0]);
                    handler.onSuccess(new Media[0], 0);
                } else {
                    Map<String, Object> data = null;
                    try {
                        // If the cast throws, the crash is reported and the empty map put in its
                        // place then fails the media_count check below.
                        data = (Map<String, Object>)response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if( data == null ) {
                        data = new LinkedTreeMap<>();
                    }
                    // media_count is required; if it is absent, the reply fails with the generic
                    // API error even though data was present.
                    if( !data.containsKey("media_count") ) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        int mediaCount = 0;
                        try {
                            // If the conversion throws, the count stays 0, so the reply is handled
                            // as an empty gallery.
                            mediaCount = Utils.toInt(data.get("media_count"));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        // A zero count ends the listing here without reading "media", even if the
                        // reply contained items.
                        if( mediaCount == 0 ) {
                            handler.onSuccess(new Media[0]);
                            handler.onSuccess(new Media[0], 0);
                        } else {
                            // If "media" is missing or is not an ArrayList, the list stays empty,
                            // yet the total still comes from media_count. For example, media_count
                            // 12 with no media key gives an empty array and a total of 12.
                            ArrayList<?> media = null;
                            if (data.containsKey("media")) {
                                try {
                                    media = (ArrayList<?>) data.get("media");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }
                            if( media == null ) {
                                media = new ArrayList<>();
                            }
                            ArrayList<Media> list = new ArrayList<>();
                            // An item whose Media.load throws is reported and skipped, so the
                            // array can be shorter than the page the server sent.
                            for(Map<String, Object> image : (ArrayList<Map<String, Object>>)media) {
                                try {
                                    list.add(new Media().load(image));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }
                            // This empties the list inside the response map itself, so the base
                            // onSuccess below sees no media entries.
                            media.clear();
                            handler.onSuccess(list.toArray(new Media[0]));
                            // total is the server's media_count, not the array length: a page of
                            // 10 items out of 12 passes 12.
                            handler.onSuccess(list.toArray(new Media[0]), mediaCount);
                            list.clear();
                        }
                    }
                }
                super.onSuccess(response, errors, messages);
            }
        });
    }


    /**
     * Uploads the bitmap, compressed as PNG, as the multipart field "multiUpload" together with
     * permissions and description. An id above 0 is appended to the path, so id 42 posts to
     * "media/save_image/42", while 0 or a negative id posts to the bare method.
     */
    public void saveImage(final GalleryImage image, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("permissions", image.getPermissions());
        params.put("description", image.getDescription());
        params.put("multiUpload", Media.asByteArray(image.getBitmap(), Bitmap.CompressFormat.PNG), "multiUpload.png", "image/png");
        String method = saveImageMethod;
        if( image.getId() > 0 ) {
            method += "/"+image.getId();
        }
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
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
                    // a single "form_error" with a zero value counts as success
                    if( errors.size() == 1 && errors.get(0).getName().equals("form_error") && Utils.toInt(errors.get(0).getText()) == 0) {
                        // This accepted case carries no messages, so the handler receives an empty
                        // array.
                        handler.onSuccess(new String[0]);
                    } else {
                        ArrayList<String> list = new ArrayList<>();
                        for(ApiMessage message : errors) {
                            list.add(message.getText());
                        }
                        handler.onFailure(list.toArray(new String[0]));
                        list.clear();
                    }
                } else {
                    // On a reply with no errors, the server's messages become the success payload,
                    // passed through the String[] form of onSuccess.
                    ArrayList<String> list = new ArrayList<>();
                    for(ApiMessage message : messages) {
                        list.add(message.getText());
                    }
                    handler.onSuccess(list.toArray(new String[0]));
                    list.clear();
                }
                super.onSuccess(response, errors, messages);
            }
        });
    }


    /**
     * Deleting succeeds only when the reply has no errors, contains "data", and its status
     * converts to 1; every other outcome is a failure.
     */
    public void deleteImage(Media media, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", media.getId());
        ApiClient.getInstance().post(deleteImageMethod, params, new ApiResponseHandler() {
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
                } else if( !response.containsKey("data") ){
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if( data == null ) {
                        data = new LinkedTreeMap<>();
                    }
                    if( !data.containsKey("status") ) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        int status = 0;
                        try {
                            // A status that cannot be converted stays 0, so it is reported as a
                            // failure.
                            status = Utils.toInt(data.get("status"));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if( status == 1 ) {
                            ArrayList<String> list = new ArrayList<>();
                            // Server messages are preferred; without them a localized default
                            // string from the app resources is sent, so in this branch the handler
                            // gets at least one message.
                            if( messages.size() > 0 ) {
                                for (ApiMessage message : messages) {
                                    list.add(message.getText());
                                }
                            } else {
                                list.add(Base.getInstance().getString(R.string.success_delete_photo));
                            }
                            handler.onSuccess(list.toArray(new String[0]));
                            list.clear();
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                    }
                }
                super.onSuccess(response, errors, messages);
            }
        });
    }
}
