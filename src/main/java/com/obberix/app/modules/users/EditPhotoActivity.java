/*
 * Avatar editor. On creation it asks the API for the current avatar URL, downloads the bitmap into
 * a square, fixed-ratio crop view and records the bitmap's size. The rotate buttons post a
 * rotation to the server and turn the local view after a successful reply. The save button maps
 * the crop rectangle through the view's current rotation and posts a recrop. The options menu
 * deletes the avatar after confirmation, and each button action shows progress and hides it on
 * success and on failure.
 */
package com.obberix.app.modules.users;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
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
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.DownloadImageTask;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class EditPhotoActivity extends BaseActivity {

    private User user;
    private LinearLayout fabContainer;
    private CropImageView avatarImageView;

    // API methods
    private String getAvatarImageMethod = "users/load_avatar";
    /**
     * Rotation endpoint prefix; the click handlers append "90" or "-90" as the last path segment.
     */
    private String rotateMethod = "users/photoRotate/";
    private String recropMethod = "users/recropAvatar";

    /**
     * Size of the downloaded bitmap. Both stay 0 until an image loads, and the save handler uses
     * them to map crop coordinates in rotated views.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Deletes the avatar by saving the user with the icon-delete flag set. The flag is cleared on
     * either outcome, so a later save of the same user does not carry it.
     */
    private void deleteAvatar() {
        showProgress(true);
        user.setIconDelete(true);
        user.save(new UsersResponseHandler() {
            @Override
            public void onFailure(String[] messages) {
                user.setIconDelete(false);
                showProgress(false);
                showMessages(messages);
            }

            @Override
            public void onSuccess() {
                // Disable delete option after avatar was successfully deleted
                user.setIconDelete(false);

                // Mark user as having no logo
                AuthUser.getInstance().setIsLogo(false);

                // Update user avatar icons in header of main layout
                Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(),
                        R.drawable.user_logo_dummy), 100, 100);
                userLogo.setImageBitmap(Settings.mUserLogoBitmap);

                AuthUser.getInstance().setActivity(false);
                AuthUser.getInstance().getIcon().reset();

                showProgress(false);
                final LanguagePages languages = LanguagePages.getInstance();
                Messages.getInstance().add(languages.get("text_saved", getString(R.string.message_profile_saved)));
                onBackPressed();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        // API 21 and later use edit_photo; older devices get the kitkat layout.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.edit_photo;
        } else {
            return R.layout.edit_photo_kitkat;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = AuthUser.getInstance().load();

        // Set avatar image
        avatarImageView = (CropImageView) findViewById(R.id.avatarImageView);
        // The fixed 1:1 ratio keeps the crop square, which is why the save handler sends the crop
        // width as the height as well.
        avatarImageView.setAspectRatio(1, 1);
        avatarImageView.setFixedAspectRatio(true);

        // Get avatar image
        RequestParams params = new RequestParams();
        // fabContainer is made visible only in the download callback below, so if there is no
        // usable image URL this flow never shows the buttons.
        ApiClient.getInstance().post(getAvatarImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response) {
                super.onFailure(response);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // API errors are shown one by one and stop processing; warnings are not used.
                if (!errors.isEmpty()) {
                    for (ApiMessage message : errors) {
                        showMessage(message.getText());
                    }
                    return;
                }

                // The data must be a Gson LinkedTreeMap (the map type Gson builds for JSON
                // objects) holding a non-empty string image_url; otherwise the callback returns
                // without loading any image.
                if (response.containsKey("data") && (response.get("data") instanceof LinkedTreeMap)) {
                    Map<String, Object> mData = null;
                    try {
                        mData = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        // Do nothing
                    }

                    if ((mData != null) && (mData.containsKey("image_url")) && (mData.get("image_url") instanceof String)) {
                        final String imageURL = Utils.toString(mData.get("image_url"));
                        if (imageURL.isEmpty()) {
                            return;
                        }
                        showProgress(true);
                        DownloadImageTask downloadImageTask = new DownloadImageTask(new DownloadImageTask.DownloadImageResponse() {
                            @Override
                            public void processFinish(Bitmap bitmap) {
                                // A null bitmap leaves the view empty and both sizes at 0, but
                                // progress is still hidden and the buttons are still shown.
                                if (bitmap != null) {
                                    avatarImageView.setImageBitmap(bitmap);
                                    imageWidth = bitmap.getWidth();
                                    imageHeight = bitmap.getHeight();
                                }
                                showProgress(false);
                                fabContainer.setVisibility(View.VISIBLE);
                            }
                        });
                        downloadImageTask.execute(imageURL);
                    }
                }
            }
        });

        fabContainer = (LinearLayout) findViewById(R.id.fabContainer);
        ImageView fabRotateLeft = (ImageView) findViewById(R.id.fabRotateLeft);
        ImageView fabRotateRight = (ImageView) findViewById(R.id.fabRotateRight);
        ImageView fabSaveImage = (ImageView) findViewById(R.id.fabSaveImage);

        fabRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                RequestParams params = new RequestParams();
                // The left button posts "90" and then turns the local view by -90; the right
                // button posts "-90" and turns it by 90. In both cases the local turn happens only
                // after the server replies with success.
                ApiClient.getInstance().post(rotateMethod + "90", params, new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        avatarImageView.rotateImage(-90);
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
                ApiClient.getInstance().post(rotateMethod + "-90", params, new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        avatarImageView.rotateImage(90);
                        showProgress(false);
                    }
                });
            }
        });


        fabSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a loaded image there is no crop rectangle to send.
                if (avatarImageView.getCropRect() == null) {
                    return;
                }
                showProgress(true);

                Log.d("orientation", "degrees = " + avatarImageView.getRotatedDegrees());
                int cropWidth = avatarImageView.getCropRect().width();
                int cropX = 0;
                int cropY = 0;
                // Converts the crop rectangle into a top-left corner according to the view's
                // rotation. With a 400x300 bitmap and a crop of left 50, top 20, right 250, bottom
                // 220: 0 gives (50,20); 90 gives (300-220, 50) = (80,50); 180 gives (400-250,
                // 300-220) = (150,80); 270 gives (20, 400-250) = (20,150). Any value other than
                // 90, 180 or 270 uses the unrotated corner.
                switch (avatarImageView.getRotatedDegrees()) {
                    case 90:
                        cropX = imageHeight - avatarImageView.getCropRect().bottom;
                        cropY = avatarImageView.getCropRect().left;
                        break;
                    case 180:
                        cropX = imageWidth - avatarImageView.getCropRect().right;
                        cropY = imageHeight - avatarImageView.getCropRect().bottom;
                        break;
                    case 270:
                        cropX = avatarImageView.getCropRect().top;
                        cropY = imageWidth - avatarImageView.getCropRect().right;
                        break;
                    default:
                        cropX = avatarImageView.getCropRect().left;
                        cropY = avatarImageView.getCropRect().top;
                        break;
                }

                RequestParams params = new RequestParams();
                params.put("x1", cropX);
                params.put("y1", cropY);
                params.put("width", cropWidth);
                params.put("height", cropWidth);
                ApiClient.getInstance().post(recropMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // Clear user avatar cache
                        AuthUser.getInstance().getIcon().clearCache();
                        showProgress(false);
                        final LanguagePages languages = LanguagePages.getInstance();
                        Messages.getInstance().add(languages.get("image_saved", getString(R.string.image_saved)));
                        onBackPressed();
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

        // Only the delete item is handled here: it opens a cancelable confirmation dialog and
        // returns false. Deletion starts only from the positive button, and every other item goes
        // to the base class.
        if (id == R.id.action_photo_delete) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setMessage(LanguagePages.getInstance().get("text_confirm_delete", getString(R.string.text_confirm_delete)));
            String okButtonText = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
            String cancelButtonText = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));

            builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteAvatar();
                }
            });
            builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected LanguagePages setLanguages(boolean forceReload) {
        // Overrides the boolean variant and only sets the action bar title, when an action bar
        // exists.
        final LanguagePages languages = super.setLanguages(forceReload);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(languages.get("text_edit_photo", getString(R.string.text_edit_photo)));
        }
        return languages;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
