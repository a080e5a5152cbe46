/*
 * Screen for editing one gallery photo. It fetches the photo record by id, downloads its image
 * into a square, fixed-ratio crop view, and lets the user rotate, recrop or delete it. Each
 * rotation is posted to the server first and applied to the local view only on success. Saving
 * maps the crop rectangle back to unrotated image coordinates, using the downloaded bitmap's size
 * and the view's rotation. It posts that rectangle and, on success, queues a notice and goes back
 * through History. The Media loaded in onCreate is shared with the delete action.
 */
package com.obberix.app.modules.media;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.like_me.R;
import com.obberix.app.modules.media.api.MediaApiClient;
import com.obberix.app.modules.media.handlers.MediaResponseHandler;
import com.obberix.app.modules.media.models.GalleryImage;
import com.obberix.app.modules.media.models.Media;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.DownloadImageTask;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class EditImageGalleryActivity extends BaseActivity {
    /**
     * Endpoint that returns one photo's record for the id posted with it.
     */
    private String getPhotoImageMethod = "media/getPhoto";
    /**
     * Path prefix; the photo id and a signed angle are appended, e.g. id 12 with the left button
     * gives media/rotate/12/90.
     */
    private String rotateMethod = "media/rotate/";
    private String recropMethod = "media/recrop";
    private LinearLayout fabContainer;
    private CropImageView photoImageView;

    private int photoId;
    /**
     * Size of the downloaded bitmap; both stay 0 until the download succeeds and are read when the
     * crop is mapped back for 90, 180 or 270 degrees.
     */
    private int imageWidth = 0, imageHeight = 0;
    /**
     * Set from the photo response in onCreate; deleting the photo passes it to the media client.
     */
    private Media media;
    private String userName;

    @Override
    public int getActivityLayout() {
        // API 21 and above get edit_gallery_photo; older releases get the kitkat layout.
        return (android.os.Build.VERSION.SDK_INT >= 21) ? R.layout.edit_gallery_photo : R.layout.edit_gallery_photo_kitkat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id extra gives 0, which is then posted as the photo id.
        photoId = this.getIntent().getIntExtra("id", 0);

        userName = getIntent().getStringExtra("user_name");
        // Defaulting to empty keeps the user_name passed back through History from being null.
        if ( userName == null ) {
            userName = "";
        }

        photoImageView = findViewById(R.id.photoImageView);
        // A fixed 1:1 ratio keeps the crop rectangle square, which is why the save request sends
        // its width as both width and height.
        photoImageView.setAspectRatio(1, 1);
        photoImageView.setFixedAspectRatio(true);

        // get media data
        RequestParams params = new RequestParams();
        params.put("id", photoId);

        // get media from server
        ApiClient.getInstance().post(getPhotoImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> errorResponse) {
                super.onFailure(errorResponse);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors) {
                // Any server message is shown and ends loading here, so the photo is not
                // downloaded in that case.
                if ( ! messages.isEmpty() ) {
                    for (ApiMessage message : messages) {
                        showMessage(message.getText());
                    }

                    return;
                }

                // Only a data value of type LinkedTreeMap is read as a map. A missing or other value leaves
                // the screen without a photo.
                if ( response.containsKey("data") && response.get("data") instanceof LinkedTreeMap ) {
                    Map<String, Object> data;

                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        data = null;
                    }

                    if (data == null) {
                        return;
                    }

                    media = new Media();

                    // A failure in load is only printed; the URL is still read afterward, and if
                    // it comes back null nothing is downloaded.
                    try {
                        media.load(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String imageUrl = media.getFileUrl();

                    if ( imageUrl != null) {
                        // The spinner is turned off in processFinish whether or not a bitmap
                        // arrived.
                        showProgress(true);

                        new DownloadImageTask(new DownloadImageTask.DownloadImageResponse(){
                            @Override
                            public void processFinish(Bitmap bitmap){
                                if ( bitmap != null ) {
                                    photoImageView.setImageBitmap(bitmap);
                                    // The bitmap's dimensions are kept for mapping the crop
                                    // rectangle on save.
                                    imageWidth = bitmap.getWidth();
                                    imageHeight = bitmap.getHeight();
                                }

                                showProgress(false);
                                // fabContainer is assigned further down in onCreate, so this
                                // relies on the callback running after onCreate returns. The
                                // buttons appear only when the bitmap loaded.
                                if ( bitmap != null ) {
                                    fabContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }).execute(imageUrl);
                    }
                }
            }
        });


        fabContainer = findViewById(R.id.fabContainer);
        ImageView fabRotateLeft = findViewById(R.id.fabRotateLeft);
        ImageView fabRotateRight = findViewById(R.id.fabRotateRight);
        ImageView fabSaveImage = findViewById(R.id.fabSaveImage);

        fabRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                RequestParams params = new RequestParams();

                // Posts angle 90 for this button and, only on success, turns the crop view by -90;
                // a failure just hides the spinner and leaves the view as it was.
                ApiClient.getInstance().post(rotateMethod + photoId + "/90", params, new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> errorResponse) {
                        showProgress(false);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        photoImageView.rotateImage(-90);
                        showProgress(false);
                    }
                });
            }
        });

        fabRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                RequestParams params = new RequestParams();

                // Mirrors the left button: posts -90 and, on success, turns the view by 90.
                ApiClient.getInstance().post(rotateMethod + photoId + "/-90", params, new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> errorResponse) {
                        showProgress(false);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        photoImageView.rotateImage(90);
                        showProgress(false);
                    }
                });
            }
        });

        fabSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a loaded image there is no crop rectangle to send.
                if (photoImageView.getCropRect() == null) {
                    return;
                }
                showProgress(true);

                Log.d("orientation", "degrees = " + photoImageView.getRotatedDegrees());

                // The crop rectangle is square, so its width serves as both sides of the request.
                int aspect = photoImageView.getCropRect().width();
                int left, top;

                int degrees = photoImageView.getRotatedDegrees();

                // map the crop rectangle back to the unrotated image coordinates
                switch ( degrees ) {
                    case 0:
                        left = photoImageView.getCropRect().left;
                        top = photoImageView.getCropRect().top;
                        break;

                    // Example with a 400 by 300 bitmap at 90 degrees: a crop with bottom 250 and
                    // left 50 gives left 300 - 250 = 50 and top 50.
                    case 90:
                        left = imageHeight - photoImageView.getCropRect().bottom;
                        top = photoImageView.getCropRect().left;
                        break;

                    case 180:
                        // At 180 degrees both axes flip: on a 400 by 300 bitmap, right 350 and
                        // bottom 280 give left 50 and top 20.
                        left = imageWidth - photoImageView.getCropRect().right;
                        top = imageHeight - photoImageView.getCropRect().bottom;
                        break;

                    case 270:
                        // At 270 degrees the crop's top becomes left, and the gap between its
                        // right edge and the image width becomes top.
                        left = photoImageView.getCropRect().top;
                        top = imageWidth - photoImageView.getCropRect().right;
                        break;

                    default:
                        // Any angle other than 0, 90, 180 or 270 sends the crop coordinates
                        // unchanged.
                        left = photoImageView.getCropRect().left;
                        top = photoImageView.getCropRect().top;
                        break;
                }

                RequestParams params = new RequestParams();
                params.put("data[x1]", left);
                params.put("data[y1]", top);
                params.put("data[width]", aspect);
                params.put("data[height]", aspect);
                // The rectangle fields use the bracketed data[...] keys, and upload_id names the
                // photo being recropped.
                params.put("upload_id", photoId);

                ApiClient.getInstance().post(recropMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> errorResponse) {
                        showProgress(false);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors) {
                        // The spinner is hidden first, whichever outcome follows.
                        showProgress(false);

                        // Server messages are shown together and the save ends here without
                        // leaving the screen.
                        if ( ! messages.isEmpty() ) {
                            ArrayList<String> messagesText = new ArrayList<>();
                            for (ApiMessage message : messages) {
                                messagesText.add(message.getText());
                            }

                            showMessages(messagesText.toArray(new String[0]));
                            messagesText.clear();
                            return;
                        }

                        Map<String, Object> data = null;

                        if ( response.containsKey("data") && response.get("data") instanceof LinkedTreeMap ) {
                            try {
                                data = (Map<String, Object>) response.get("data");
                            } catch (Exception e) {
                            }
                        }

                        ArrayList<String> errorsData = null;

                        // A non-empty errors list under data is shown and keeps the user on this
                        // screen; missing data or no errors counts as success.
                        if ( data != null && data.containsKey("errors") && data.get("errors") instanceof ArrayList) {
                            try {
                                errorsData = (ArrayList<String>) data.get("errors");
                            } catch (Exception e) {
                            }
                        }

                        if ( errorsData != null && ! errorsData.isEmpty() ) {
                            showMessages(errorsData.toArray(new String[0]));
                            errorsData.clear();
                        } else {
                            // The cropped bitmap is fetched only to check that one exists; if it
                            // is null the screen stays put with no notice.
                            Bitmap croppedImage = photoImageView.getCroppedImage();
                            if (croppedImage == null) {
                                return;
                            }

                            // Queues the saved notice in the shared Messages store before leaving;
                            // the LanguagePages key gets the users module string as its second
                            // argument.
                            Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(com.obberix.app.modules.users.R.string.image_saved)));

                            int userId = AuthUser.getInstance().getId();

                            Bundle params = new Bundle();
                            params.putInt("user_id", userId);
                            params.putInt("media_id", photoId);
                            params.putString("user_name", userName);

                            // Goes back through History, passing the signed-in user's id, this
                            // photo's id and the user name.
                            History.getInstance().back(params);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the delete item is handled here, and it just opens a confirmation; deletePhoto runs
        // only from the positive button.
        if (id == R.id.action_photo_delete) {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);

            // Each label looks up a LanguagePages key with a resource string as the second
            // argument.
            alert.setMessage(LanguagePages.getInstance().get("text_confirm_delete", getString(R.string.text_confirm_delete)));
            String positiveTitle = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
            String negativeTitle = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));

            alert.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    deletePhoto();
                }
            });

            alert.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // Back or a tap outside cancels the dialog, which only dismisses it without deleting.
            alert.setCancelable(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            alert.show();

            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLanguages(boolean withAution) {
        // The base class builds the language pages first; the title is then set from them, and a
        // screen without an action bar skips it.
        LanguagePages languagePages = super.setLanguages(withAution);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle( languagePages.get("text_edit_photo", getString(R.string.text_edit_photo)) );
        }

        return languagePages;
    }

    private void deletePhoto() {
        showProgress(true);

        // Deletes the Media loaded in onCreate. On success the server messages go to Messages.set
        // and the screen closes through onBackPressed; on failure the errors are shown and the
        // screen stays.
        MediaApiClient.getInstance().deleteImage(media, new MediaResponseHandler() {
            @Override
            public void onFailure(String[] errorMessages) {
                showProgress(false);
                showMessages(errorMessages);
            }

            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);

                Messages.getInstance().set(messages);
                onBackPressed();
            }
        });
    }

    private void saveImage() {
        Bitmap croppedImage = photoImageView.getCroppedImage();
        if ( croppedImage == null ) {
            return;
        }

        showProgress(true);

        GalleryImage image = new GalleryImage();
        image.setBitmap(croppedImage);
        image.setDescription(media.getDescription());
        image.setPermissions(media.getPermissions());
        image.setId(media.getId());

        MediaApiClient.getInstance().saveImage(image, new MediaResponseHandler() {
            @Override
            public void onFailure(String[] errorMessages) {
                showProgress(false);
                showMessages(errorMessages);
            }

            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);

                Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));

                int userId = AuthUser.getInstance().getId();
                int mediaId = media.getId();

                Bundle params = new Bundle();
                params.putInt("user_id", userId);
                params.putInt("media_id", mediaId);
                params.putString("user_name", userName);

                History.getInstance().back(params);
            }
        });
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
