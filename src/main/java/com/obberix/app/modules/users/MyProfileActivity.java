/*
 * Profile screen for the signed-in user, built on ProfileActivity. The user id comes from
 * AuthUser, isOwner is true, and actions aimed at other users are hidden from the menu. Avatar and
 * gallery-photo changes start in an ImageFragment choice dialog. handleAvatarChoice or
 * handlePhotoChoice then launches the camera or a picker with a request code. onActivityResult
 * decodes a Bitmap and passes it to onAvatarSelect, which saves it on the user, or to
 * onPhotoSelect, which uploads it through a Media class found by reflection. pictureImagePath
 * links a camera launch to its result and survives activity recreation.
 */
package com.obberix.app.modules.users;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.dialog.ImageFragment;
import com.obberix.application.handlers.GeneralResponseHandler;
import com.obberix.application.models.Language;
import com.obberix.application.models.LanguagePages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyProfileActivity extends ProfileActivity {

    /**
     * Request codes that tell onActivityResult which action returned. The ImageFragment item
     * numbers are a separate scale, even where the values coincide.
     */
    private static final int AVATAR_CHOOSE_FILE = 2;
    private static final int AVATAR_TAKE_PHOTO = 1;
    private static final int PHOTO_CHOOSE_FILE = 4;
    private static final int PHOTO_TAKE_PHOTO = 3;

    private static final boolean isBackNavigation = false;

    /**
     * Set just before the camera is launched and read when the result comes back. It is saved in
     * onSaveInstanceState because the activity may be recreated while the camera app is open.
     */
    private String pictureImagePath;

    /**
     * The signed-in user, loaded in onCreate only after the login check passes. It stays null when
     * that check fails.
     */
    private User user;

    private void handleAvatarChoice(Integer item) {

        // Item values from the dialog: 1 takes a photo (matched through AVATAR_TAKE_PHOTO, which
        // is also 1), 0 picks from the gallery, 2 opens EditPhotoActivity. Any other value does
        // nothing.
        switch (item) {
            case AVATAR_TAKE_PHOTO:

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The file name carries a timestamp to the second, so two captures in the same
                // second would use the same path.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                String imageFileName = "photo" + timeStamp + ".jpg";

                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;

                File file = new File(pictureImagePath);

                // The authority must match a FileProvider declared by the app for this package
                // plus ".provider". getUriForFile throws IllegalArgumentException if the path is
                // not covered by that provider.
                Uri outputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // Grants the receiving camera app read access to the content URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(takePictureIntent, AVATAR_TAKE_PHOTO);

                break;
            case 0:

                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, Language.getInstance().get().get("select_file")), AVATAR_CHOOSE_FILE);
                break;
            case 2:
                Base.getInstance().startModuleActivity("users", "EditPhotoActivity");
                break;
        }
    }
    /**
     * Photo dialog items: 0 picks from the gallery, 1 takes a photo. Other values do nothing.
     */
    private void handlePhotoChoice(Integer item) {

        switch (item) {
            case 0:
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, Language.getInstance().get().get("select_file")), PHOTO_CHOOSE_FILE);
                break;
            case 1:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                String imageFileName = "photo" + timeStamp + ".jpg";

                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;

                File file = new File(pictureImagePath);

                Uri outputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(takePictureIntent, PHOTO_TAKE_PHOTO);
        }
    }

    /**
     * A null bitmap is ignored. Otherwise the bitmap is attached to the user's icon as a pending
     * upload and sent with user.save, and the progress indicator is cleared on both success and
     * failure.
     */
    private void onAvatarSelect(Bitmap bitmap) {

        if (bitmap == null)
            return;

        showProgress(true);

        user.getIcon().setUpload(bitmap);

        user.save(new UsersResponseHandler() {

            @Override
            public void onFailure(String[] errorMessages) {
                showProgress(false);
                showMessages(errorMessages);
            }

            @Override
            public void onSuccess() {

                // On success the profile is reloaded. The cached icon is then cleared so the new
                // image is fetched. isLogo becomes true, so the next changeAvatarDialog passes
                // true to ImageFragment.
                populateData(user.getId());

                user.getIcon().clearCache();
                user.setIsLogo(true);

                Base.getInstance().trackEvent("Event", "Avatar uploaded");

                showProgress(false);

                showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
            }

        });
    }
    private void onPhotoSelect(Bitmap bitmap) {

        if (bitmap == null)
            return;

        showProgress(true);

        // The Media class is looked up at runtime under the application's package name.
        // uploadImage(Bitmap, GeneralResponseHandler) must be static, because it is invoked with a
        // null receiver.
        String mediaClazz = null;
        try {
            mediaClazz = Base.getInstance().getApplicationPackageName() + ".modules.media.models.Media";
            final Method uploadImageMethod = Class.forName(mediaClazz).getDeclaredMethod("uploadImage", Bitmap.class, GeneralResponseHandler.class);
            uploadImageMethod.invoke(null, bitmap, new GeneralResponseHandler() {
                @Override
                public void onFailure(String[] errorMessages) {
                    showProgress(false);
                    showMessages(errorMessages);
                }

                @Override
                public void onSuccess(String[] messages) {
                    showProgress(false);

                    // Refreshes only adapter position 2, the row the uploaded photo is expected to
                    // affect.
                    adapter.notifyItemChanged(2);

                    showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                }
            });

        } catch (ClassNotFoundException e) {
            // Each reflection failure hides the progress indicator and reports the error, but
            // shows no message to the user.
            showProgress(false);

            Base.reportCrash(e);

        } catch (NoSuchMethodException e) {
            showProgress(false);
            Base.reportCrash(e);

        } catch (IllegalAccessException e) {
            showProgress(false);
            Base.reportCrash(e);

        } catch (InvocationTargetException e) {
            showProgress(false);
            Base.reportCrash(e);
        }
    }

    public void changeAvatarDialog() {

        // Passes whether the user already has an avatar, so the dialog can adjust its options.
        boolean isLogo = user.getIsLogo();

        try {
            ImageFragment.newInstance(isLogo, item -> handleAvatarChoice(item))
                    .show(getFragmentManager(), "image");
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_profile;
    }

    @Override
    public int getUserId() {

        // Always the signed-in user's id, whatever id the launching intent carries.
        return AuthUser.getInstance().load().getId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri choosedImageUri;

        // The camera branches do not check resultCode. They decode whatever is at
        // pictureImagePath, and decode errors are reported. The picker branches require RESULT_OK
        // and a non-empty URI before loading the image through the content resolver.
        switch (requestCode) {
            case AVATAR_TAKE_PHOTO:
                if (pictureImagePath != null && !pictureImagePath.isEmpty()) {
                    try {
                        Bitmap bitmap = Base.getBitmapFromFile(pictureImagePath);

                        onAvatarSelect(bitmap);
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                }
                break;
            case AVATAR_CHOOSE_FILE:

                if (resultCode == RESULT_OK && data != null) {
                    choosedImageUri = data.getData();
                    if (choosedImageUri != null && !Uri.EMPTY.equals(choosedImageUri)) {

                        Bitmap bitmap = null;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), choosedImageUri);

                            onAvatarSelect(bitmap);
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                }
                break;
            case PHOTO_TAKE_PHOTO:
                if (pictureImagePath != null && !pictureImagePath.isEmpty()) {
                    try {
                        Bitmap bitmap = Base.getBitmapFromFile(pictureImagePath);

                        onPhotoSelect(bitmap);
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                }
                break;
            case PHOTO_CHOOSE_FILE:

                if (resultCode == RESULT_OK && data != null) {
                    choosedImageUri = data.getData();
                    if (choosedImageUri != null && !Uri.EMPTY.equals(choosedImageUri)) {

                        Bitmap bitmap = null;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), choosedImageUri);

                            onPhotoSelect(bitmap);
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // pictureImagePath is restored before the login check, so a pending camera result can
        // still find its file.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            pictureImagePath = savedInstanceState.getString("pictureImagePath");
        }

        // When the user is not signed in, onCreate returns early and leaves user null.
        if (!checkUserLogin(true)) {
            return;
        }

        user = AuthUser.getInstance().load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pictureImagePath", pictureImagePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Left empty so the user's name does not replace the title set in setLanguages.
     */
    @Override

    public void setProfileTitle(String name) {

    }


    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    protected boolean isOwner() {
        return true;
    }

    /**
     * Hides the chat, friend, spam, call, kiss, gift, file and blacklist actions, since none apply
     * to the user's own profile. Each id must exist in the menu inflated by the parent class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem item;

        item = menu.findItem(R.id.action_im_chat);
        item.setVisible(false);

        item = menu.findItem(R.id.action_friend_request);
        item.setVisible(false);
        item = menu.findItem(R.id.action_friend_accept);
        item.setVisible(false);
        item = menu.findItem(R.id.action_friend_decline);
        item.setVisible(false);
        item = menu.findItem(R.id.action_friend_delete);
        item.setVisible(false);
        item = menu.findItem(R.id.action_request_delete);
        item.setVisible(false);

        item = menu.findItem(R.id.action_spam_mark);
        item.setVisible(false);

        item = menu.findItem(R.id.action_video_chat);
        item.setVisible(false);
        item = menu.findItem(R.id.action_send_kiss);
        item.setVisible(false);
        item = menu.findItem(R.id.action_send_gift);
        item.setVisible(false);
        item = menu.findItem(R.id.action_send_file);
        item.setVisible(false);

        item = menu.findItem(R.id.action_add_to_blacklist);
        item.setVisible(false);
        item = menu.findItem(R.id.action_remove_from_blacklist);
        item.setVisible(false);

        return true;
    }

    @Override
    protected LanguagePages setLanguages(boolean isJustPopulate) {
        LanguagePages pages = super.setLanguages(isJustPopulate);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Uses the translated "page_my_profile" text, falling back to the bundled string
            // resource.
            actionBar.setTitle(pages.get("page_my_profile", getString(R.string.title_activity_my_profile)));
        }

        return pages;
    }

    /**
     * Opens the choice dialog without the avatar flag and routes the chosen item to
     * handlePhotoChoice.
     */
    public void uploadPhoto() {

        try {
            ImageFragment.newInstance(item -> handlePhotoChoice(item))
                    .show(getFragmentManager(), "image");
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }
}
