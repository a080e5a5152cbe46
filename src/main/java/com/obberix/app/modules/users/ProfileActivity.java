/*
 * Shows another member's profile as sections in a RecyclerView, with an options menu whose actions
 * depend on which modules are active. onCreate reads the "id" extra, cancels that profile's
 * notification and calls populateData. populateData loads the user through UsersApiClient and asks
 * the friendlist and favourites modules, through reflection, for status flags. Each callback
 * stores flags in fields (some static and shared by every instance) and calls
 * invalidateOptionsMenu, so onPrepareOptionsMenu rebuilds item visibility from them.
 * onOptionsItemSelected matches items by ids looked up by name at runtime. For request code 1,
 * onActivityResult turns a picked Uri into a path that sendFile uploads.
 */
package com.obberix.app.modules.users;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users.adapters.ProfileAdapter;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.OnSectionClickListener;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.fieldeditor.Section;
import com.obberix.application.handlers.GeneralResponseHandler;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Notifications;
import com.obberix.application.util.Utils;
import com.obberix.backend.models.BackendManager;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * isOwner is protected and returns false here, so populateData always requests friend and
 * favourite status, and the favourite items depend only on isFavourite.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * These static fields are shared by every instance. isBlocked and youBlocked hold the values
     * from the last profile that loaded successfully or resumed. userId is the id last read in
     * onCreate.
     * active is true only between onResume and onPause.
     */
    public static HashMap<Integer, Long> profileIdsForNotify;
    /**
     * Added to a user id to form that profile's notification id. For example, user 42 gives
     * 100000042 and a missing id (0) gives 100000000. Any id above 2047483647 wraps the int sum to
     * a negative value.
     */
    private static final int notifyStartIdsForProfile = 100000000;
    public static boolean isBlocked;
    public static boolean youBlocked;
    public static boolean active = false;
    public static int userId;

    /**
     * The five friend flags are reset to false in onCreate and filled in order from the
     * five-element array in getFriendlistStatus. Each one shows or hides the friendlist menu item
     * of the same meaning.
     */
    public boolean canFriendRequest = false;
    public boolean canFriendAccept = false;
    public boolean canFriendDecline = false;
    public boolean canFriendDelete = false;
    public boolean canRequestDelete = false;
    /**
     * Set from getFavouriteStatus and by the add and delete callbacks. It chooses which favourite
     * item onPrepareOptionsMenu shows.
     */
    public boolean isFavourite = false;

    /**
     * Holds the menu last passed to onPrepareOptionsMenu. showMenuItems writes through it, so it
     * may only run after a prepare has stored a menu.
     */
    private Menu mMenu;

    /**
     * Built with the activity as soon as the instance exists. onCreate attaches the section click
     * listener, populateData fills it, the friend menu actions are delegated to it, and onDestroy
     * clears it.
     */
    ProfileAdapter adapter = new ProfileAdapter(this);
    private RecyclerView mRecyclerView;
    /**
     * Null until populateData succeeds, and null again after onDestroy. onOptionsItemSelected
     * returns false while it is null, so no action runs before the profile has loaded.
     */
    private User mUser;
    /**
     * Created by the send-file menu action. sendFile later reads its allowed extensions, dialog
     * and progress state, so an upload needs this dialog to exist first.
     */
    private OpenFileDialog fileDialog;

    /**
     * Returns at once unless the "favourites" module is active. Otherwise it calls getStatus(int,
     * GeneralResponseHandler) on the favourites Module class, found by name under the application
     * package. results[0] becomes isFavourite. A failure callback leaves the previous value in
     * place.
     */
    private void getFavouriteStatus(int userId) {
        final List activeModules = Arrays.asList(Base.getActiveModules());
        if (!activeModules.contains("favourites")) return;
        try {
            Base base = Base.getInstance();
            String apiPath = "getStatus";
            Class<?> cls = Class.forName(base.getApplicationPackageName() + ".modules.favourites.Module");
            Method method = cls.getDeclaredMethod(apiPath, int.class, GeneralResponseHandler.class);
            // The null receiver means getStatus must be static. Method.invoke throws
            // NullPointerException for an instance method, and that exception is not among the
            // ones caught below.
            method.invoke(null, userId, new GeneralResponseHandler() {
                @Override
                public void onSuccess(boolean[] results) {
                    isFavourite = results[0];
                    invalidateOptionsMenu();
                }

                @Override
                public void onFailure(String[] messages) {

                }
            });
        } catch (ClassNotFoundException e ) {
            // Each reflection failure is only reported, so isFavourite and the menu stay as they
            // were.
            Base.reportCrash(e);
        } catch (NoSuchMethodException e ) {
            Base.reportCrash(e);
        } catch (IllegalAccessException e ) {
            Base.reportCrash(e);
        } catch (InvocationTargetException e ) {
            Base.reportCrash(e);
        }
    }

    /**
     * Works like getFavouriteStatus, but on the friendlist models class. It runs only when
     * "friendlist" is active.
     */
    private void getFriendlistStatus(int userId) {
        final List activeModules = Arrays.asList(Base.getActiveModules());
        if (activeModules.contains("friendlist")) {
            try {
                Base base = Base.getInstance();
                String apiPath = base.getApplicationPackageName() + ".modules.friendlist.models.Friendlist";
                Class<?> cls = Class.forName(apiPath);
                Method method = cls.getDeclaredMethod("getStatus", int.class, GeneralResponseHandler.class);
                method.invoke(null, userId, new GeneralResponseHandler() {
                    @Override
                    public void onSuccess(boolean[] results) {
                        // The result array must hold at least five entries in this order: request,
                        // accept, decline, delete friend, delete request. A shorter array throws
                        // inside the callback before invalidateOptionsMenu runs.
                        canFriendRequest = results[0];
                        canFriendAccept = results[1];
                        canFriendDecline = results[2];
                        canFriendDelete = results[3];
                        canRequestDelete = results[4];
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onFailure(String[] messages) {

                    }
                });
            } catch (ClassNotFoundException e ) {
                Base.reportCrash(e);
            } catch (NoSuchMethodException e ) {
                Base.reportCrash(e);
            } catch (IllegalAccessException e ) {
                Base.reportCrash(e);
            } catch (InvocationTargetException e ) {
                Base.reportCrash(e);
            }
        }
    }

    @Override
    public int getActivityLayout() {
        // The layout returned here must contain the rvProfile view that onCreate looks up.
        return R.layout.content_profile;
    }

    public int getUserId() {
        // Returns 0 when the intent has no extras or no "id" int. That 0 then flows into the
        // notification id and populateData.
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return 0;
        else
            return extras.getInt("id", 0);
    }

    /**
     * Rejects the file with the localized "not allowed format" toast when the dialog has no
     * extension list or the list lacks the file's extension. Otherwise it posts the profile's id
     * and the file, with its MIME type, to file_uploads/upload.
     */
    private void sendFile(File file) {
        final LanguagePages language = LanguagePages.getInstance();
        // The LanguagePages entry takes precedence, and the bundled string is only the fallback.
        String tooltip = language.get("error_not_allowed_format", getString(R.string.error_not_allowed_format));
        String format = UploadsAdapter.getFileExtension(file.getName());
        Log.d("App", "fileExtension = " + format);
        ArrayList<String> formats = fileDialog.allowedExtensions;
        if (formats != null) {
            if (!formats.contains(format)) {
                Notifications.getInstance().toast(tooltip);
                return;
            }
            // user_id is the id of the profile being viewed, not the signed-in member.
            RequestParams params = new RequestParams();
            params.put("user_id", mUser.getId());

            try {
                params.put("file", file, UploadsAdapter.getMimeType(file.getName()));
            } catch (FileNotFoundException e) {
                // A missing file is only reported. The request below is still sent, just without
                // the file part.
                Base.reportCrash(e);
            }

            // Progress is shown before the post. Both callbacks dismiss the dialog and hide
            // progress first, so the dialog closes whatever the outcome.
            fileDialog.showProgress(true);
            ApiClient.getInstance().post("file_uploads/upload", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(Map<String, Object> responseMap) {
                    fileDialog.dialog.dismiss();
                    fileDialog.showProgress(false);
                    Map<String, Object> data = null;
                    // The data entry is treated as a map only when it is a LinkedTreeMap instance.
                    // Otherwise data stays null and no message is shown.
                    if (responseMap.containsKey("data") && responseMap.get("data") instanceof LinkedTreeMap)
                        try {
                            data = (Map<String, Object>) responseMap.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    // descr stays empty when data has no "message", and the empty check then
                    // suppresses the toast.
                    String descr = "";
                    if (data != null && data.containsKey("message")) {
                        descr = Utils.toString(data.get("message"));
                    }
                    if (!descr.isEmpty()) {
                        Notifications.getInstance().toast(descr);
                    }

                }
                @Override
                public void onFailure(Map<String, Object> responseMap) {
                    fileDialog.dialog.dismiss();
                    fileDialog.showProgress(false);
                    Map<String, Object> data = null;
                    if (responseMap.containsKey("data") && responseMap.get("data") instanceof LinkedTreeMap)
                        try {
                            data = (Map<String, Object>) responseMap.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    String descr = "";
                    if (data != null && data.containsKey("message")) {
                        descr = Utils.toString(data.get("message"));
                    }
                    if (!descr.isEmpty()) {
                        Notifications.getInstance().toast(descr);
                    }
                }
            });
        } else {
            Notifications.getInstance().toast(tooltip);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri targetUri = data.getData();
                    if (targetUri != null) {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(targetUri,filePathColumn, null, null, null);
                        if (cursor != null) {
                            String filePath = null;
                            try {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                // An empty cursor or a missing column (index -1) leaves filePath
                                // null, and then nothing is sent.
                                if (cursor.moveToFirst() && columnIndex >= 0)
                                    filePath = cursor.getString(columnIndex);
                            } finally {
                                // The cursor is closed in finally before the path is used, so it
                                // is released even if reading fails.
                                cursor.close();
                            }
                            if (filePath != null) {
                                File file = new File(filePath);

                                sendFile(file);
                            }
                        }
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the login check fails, onCreate stops here. The RecyclerView is then never set up and
        // no data is loaded.
        if (!checkUserLogin(true)) return;

        BackendManager.getInstance().start();
        // These resets make the friend items start hidden until getFriendlistStatus answers.
        canFriendRequest = false;
        canFriendAccept = false;
        canFriendDecline = false;
        canFriendDelete = false;
        canRequestDelete = false;
        // A click on a section opens the users EditActivity with that section's gid as sectionCode
        // and its name as sectionName. The no-argument click opens the same screen with no bundle.
        adapter.setOnSectionClickListener(new OnSectionClickListener() {
            @Override
            public void onClick(Section section) {
            Bundle bundle = new Bundle();
            bundle.putString("sectionCode", section.getGid());
            bundle.putString("sectionName", section.getName());
            Base.getInstance().startModuleActivity("users", "EditActivity", bundle);
            }

            @Override
            public void onClick() {
            Base.getInstance().startModuleActivity("users", "EditActivity");
            }
        });
        // The adapter and layout manager are attached before populateData, so the async result
        // lands in a view that is already configured.
        mRecyclerView = (RecyclerView) findViewById(R.id.rvProfile);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);
        setRecyclerViewLayout();

        // Stores the id in the shared static field and derives the notification id from it.
        // Example: id 7 cancels notification 100000007, but only if that key is in
        // profileIdsForNotify.
        userId = getUserId();
        int notifyId = notifyStartIdsForProfile + userId;
        if (profileIdsForNotify != null && profileIdsForNotify.containsKey(notifyId)) {
            android.app.NotificationManager mNotifyMgr =
                    (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(notifyId);
        }

        populateData(userId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        // Both menus are inflated into the same Menu. onPrepareOptionsMenu then hides every item
        // and reveals only the applicable ones.
        getMenuInflater().inflate(R.menu.spam_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Drops the user and the adapter's data before the base class tears down.
        mUser = null;
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int apiVersion = Build.VERSION.SDK_INT;
        final List activeModules = Arrays.asList(Base.getActiveModules());
        int itemId;

        if (mUser == null) return false;

        itemId = item.getItemId();

        if (activeModules.contains("im")) {
            int id = getApplicationContext().getResources().getIdentifier("action_im_chat", "id", getPackageName());
            if (id == itemId) {
                // Hands this activity and the profile id to Base.beldetroLaunch.
                Base.getInstance().beldetroLaunch(this, mUser.getId());
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("videochat")) {
            int id = getApplicationContext().getResources().getIdentifier("action_video_chat", "id", getPackageName());
            if (id == itemId) {
                // On API 23 and later, if CAMERA or RECORD_AUDIO is not granted, only the missing
                // permissions are requested. The video chat start is passed as a Runnable to
                // getPermissions. Otherwise it starts at once, with the same bundle marking this
                // side as initiator.
                if (apiVersion >= 23 && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                    ArrayList<String> permissions = new ArrayList<>();
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        permissions.add(Manifest.permission.CAMERA);
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    getPermissions(permissions, new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("initiator", true);
                            bundle.putInt("user_id", mUser.getId());
                            Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", bundle);
                        }
                    });
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("initiator", true);
                    bundle.putInt("user_id", mUser.getId());
                    Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", bundle);
                }
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("kisses")) {
            int id = getApplicationContext().getResources().getIdentifier("action_send_kiss", "id", getPackageName());
            if (id == itemId) {
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", mUser.getId());
                Base.getInstance().startModuleActivity("kisses", "SendKissActivity", bundle);
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("virtual_gifts")) {
            int id = getApplicationContext().getResources().getIdentifier("action_send_gift", "id", getPackageName());
            if (id == itemId) {
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", mUser.getId());
                Base.getInstance().startModuleActivity("virtual_gifts", "GetGiftsActivity", bundle);
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("users")) {
            int id = getApplicationContext().getResources().getIdentifier("action_send_file", "id", getPackageName());
            if (id == itemId) {
                // Sending a file is gated on the "users" module. On API 23 and later it first
                // requests READ_EXTERNAL_STORAGE and creates the dialog in the Runnable. Either
                // way fileDialog is built with the profile id, ready for sendFile.
                if (apiVersion >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    getPermissions(permissions, new Runnable() {
                        @Override
                        public void run() {
                            fileDialog = new OpenFileDialog(ProfileActivity.this, ProfileActivity.this, mUser.getId());
                        }
                    });
                } else {
                    fileDialog = new OpenFileDialog(this, this, mUser.getId());
                }
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("friendlist")) {
            int id = getApplicationContext().getResources().getIdentifier("action_friend_request", "id", getPackageName());
            if (id == itemId) {
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", mUser.getId());
                bundle.putString("user_name", mUser.getName());
                Base.getInstance().startModuleActivity("friendlist", "RequestActivity", bundle);
                invalidateOptionsMenu();
                return true;
            }

            id = getApplicationContext().getResources().getIdentifier("action_friend_delete", "id", getPackageName());
            if (id == itemId) {
                // The friend delete, accept and decline actions are handed to the adapter, and no
                // menu refresh is made here.
                adapter.deleteFriend();
                return true;
            }

            id = getApplicationContext().getResources().getIdentifier("action_request_delete", "id", getPackageName());
            if (id == itemId) {
                adapter.deleteRequest();
                return true;
            }

            id = getApplicationContext().getResources().getIdentifier("action_friend_accept", "id", getPackageName());
            if (id == itemId) {
                adapter.acceptFriend();
                return true;
            }

            id = getApplicationContext().getResources().getIdentifier("action_friend_decline", "id", getPackageName());
            if (id == itemId) {
                adapter.declineFriend();
                return true;
            }
        }

        if (activeModules.contains("favourites")) {
            int id = getApplicationContext().getResources().getIdentifier("action_favourite_add", "id", getPackageName());
            if (id == itemId) {
                // Calls the favourites Module's static create through reflection. A success sets
                // isFavourite and shows a localized confirmation, and a failure shows the returned
                // messages.
                try {
                    Base base = Base.getInstance();
                    String apiPath = "create";
                    Class<?> cls = Class.forName(base.getApplicationPackageName() + ".modules.favourites.Module");
                    Method method = cls.getDeclaredMethod(apiPath, int.class, GeneralResponseHandler.class);
                    // This passes the id of the loaded profile, mUser.getId().
                    method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                        @Override
                        public void onSuccess(boolean[] results) {
                            isFavourite = true;
                            invalidateOptionsMenu();
                            String tooltip = LanguagePages.getInstance().get("success_favourite_add", "User was added to favorites successfully");
                            showMessage(tooltip);
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            showMessages(messages);
                        }
                    });
                } catch (ClassNotFoundException e ) {
                    Base.reportCrash(e);
                } catch (NoSuchMethodException e ) {
                    Base.reportCrash(e);
                } catch (IllegalAccessException e ) {
                    Base.reportCrash(e);
                } catch (InvocationTargetException e ) {
                    Base.reportCrash(e);
                }
                // This refresh runs right after invoke, before the callback has answered. The
                // success callback refreshes the menu again with the new flag.
                invalidateOptionsMenu();
                return true;
            }

            id = getApplicationContext().getResources().getIdentifier("action_favourite_delete", "id", getPackageName());
            if (id == itemId) {
                // Same reflective pattern with delete. A success clears isFavourite so the add
                // item shows again.
                try {
                    Base base = Base.getInstance();
                    String apiPath = "delete";
                    Class<?> cls = Class.forName(base.getApplicationPackageName() + ".modules.favourites.Module");
                    Method method = cls.getDeclaredMethod(apiPath, int.class, GeneralResponseHandler.class);
                    method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                        @Override
                        public void onSuccess(boolean[] results) {
                            isFavourite = false;
                            invalidateOptionsMenu();
                            String tooltip = LanguagePages.getInstance().get("success_favourite_delete", "User was removed from favorites successfully");
                            showMessage(tooltip);
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            showMessages(messages);
                        }
                    });
                } catch (ClassNotFoundException e ) {
                    Base.reportCrash(e);
                } catch (NoSuchMethodException e ) {
                    Base.reportCrash(e);
                } catch (IllegalAccessException e ) {
                    Base.reportCrash(e);
                } catch (InvocationTargetException e ) {
                    Base.reportCrash(e);
                }
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("spam")) {
            int id = getApplicationContext().getResources().getIdentifier("action_spam_mark", "id", getPackageName());
            if (id == itemId) {
                Bundle bundle = new Bundle();
                // The spam screen gets the object type "users_object" and the profile id as
                // object_id.
                bundle.putString("type_gid", "users_object");
                bundle.putInt("object_id", mUser.getId());
                Base.getInstance().startModuleActivity("spam", "SpamActivity", bundle);
                invalidateOptionsMenu();
                return true;
            }
        }

        if (activeModules.contains("blacklist")) {
            int id = getApplicationContext().getResources().getIdentifier("action_add_to_blacklist", "id", getPackageName());
            if (id == itemId) {
                RequestParams params = new RequestParams();
                // Posts to blacklist/add/<id> with empty parameters. Failures are ignored.
                ApiClient.getInstance().post("blacklist/add/" + mUser.getId(), params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> responseMap) {
                        String descr = "";
                        if (responseMap.containsKey("messages"))
                            try {
                                descr = Utils.toString(responseMap.get("messages"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        if (!descr.isEmpty()) {
                            Messages.getInstance().add(descr);
                        }
                        // Re-launches this screen with the same intent after finishing it, so the
                        // profile reloads and picks up the new blocked state.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                    @Override
                    public void onFailure(Map<String, Object> responseMap) {

                    }
                });
                return true;
            }

            id = getApplicationContext().getResources().getIdentifier("action_remove_from_blacklist", "id", getPackageName());
            if (id == itemId) {
                RequestParams params = new RequestParams();
                // Same flow as adding, against blacklist/remove/<id>. Any "messages" text is
                // queued in Messages before the screen restarts.
                ApiClient.getInstance().post("blacklist/remove/" + mUser.getId(), params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> responseMap) {
                        String descr = "";
                        if (responseMap.containsKey("messages"))
                            try {
                                descr = Utils.toString(responseMap.get("messages"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        if (!descr.isEmpty()) {
                            Messages.getInstance().add(descr);
                        }
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                    @Override
                    public void onFailure(Map<String, Object> responseMap) {

                    }
                });
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared active flag that onResume set, so it is true only while some profile
        // screen is in the foreground.
        active = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mMenu = menu;
        int itemId;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }

        final LanguagePages language = LanguagePages.getInstance();
        final List activeModules = Arrays.asList(Base.getActiveModules());

        if (activeModules.contains("file_uploads")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_send_file", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_send_file", getString(R.string.action_send_file)));
        }

        if (activeModules.contains("im")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_im_chat", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_im_chat", getString(R.string.action_im_chat)));
        }

        if (activeModules.contains("videochat")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_video_chat", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_video_chat", getString(R.string.action_video_chat)));
        }

        if (activeModules.contains("kisses")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_send_kiss", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_send_kiss", getString(R.string.action_send_kiss)));
        }

        if (activeModules.contains("virtual_gifts")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_send_gift", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_send_gift", getString(R.string.action_send_gift)));
        }

        if (activeModules.contains("users")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_send_file", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_send_file", getString(R.string.action_send_file)));
        }

        if (activeModules.contains("friendlist")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_friend_request", "id", getPackageName());
            // The friend items follow the five flags exactly. With only canFriendAccept and
            // canFriendDecline true, just accept and decline show.
            mMenu.findItem(itemId).setVisible(canFriendRequest).setTitle(language.get("action_friend_request", getString(R.string.action_friend_request)));
            itemId = getApplicationContext().getResources().getIdentifier("action_friend_accept", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(canFriendAccept).setTitle(language.get("action_friend_accept", getString(R.string.action_friend_accept)));
            itemId = getApplicationContext().getResources().getIdentifier("action_friend_decline", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(canFriendDecline).setTitle(language.get("action_friend_decline", getString(R.string.action_friend_decline)));
            itemId = getApplicationContext().getResources().getIdentifier("action_friend_delete", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(canFriendDelete).setTitle(language.get("action_friend_delete", getString(R.string.action_friend_delete)));
            itemId = getApplicationContext().getResources().getIdentifier("action_request_delete", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(canRequestDelete).setTitle(language.get("action_request_delete", getString(R.string.action_request_delete)));
        }

        if (activeModules.contains("favourites")) {
            // With isFavourite false, only "add" shows. With it true, only "delete" shows. isOwner
            // hides both.
            boolean isOwner = isOwner();
            itemId = getApplicationContext().getResources().getIdentifier("action_favourite_add", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(!isFavourite && !isOwner ).setTitle(language.get("action_favourite_add", getString(R.string.action_favourite_add)));
            itemId = getApplicationContext().getResources().getIdentifier("action_favourite_delete", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(isFavourite && !isOwner ).setTitle(language.get("action_favourite_delete", getString(R.string.action_favourite_delete)));
        }

        if (activeModules.contains("spam")) {
            itemId = getApplicationContext().getResources().getIdentifier("action_spam_mark", "id", getPackageName());
            mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_spam_mark", getString(R.string.action_spam_mark)));
        }

        // When the viewed member has blocked you, chat, video, kiss, gift, file and friend-request
        // items are hidden again.
        if (youBlocked) {
            showMenuItems(false);
        }

        if (activeModules.contains("blacklist")) {
            // isBlocked picks which of the two blacklist items is visible. Their titles are looked
            // up under the keys action_blacklist_remove and action_blacklist_add rather than under
            // the item names.
            if (isBlocked) {
                itemId = getApplicationContext().getResources().getIdentifier("action_remove_from_blacklist", "id", getPackageName());
                mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_blacklist_remove", getString(R.string.action_remove_from_blacklist)));
                itemId = getApplicationContext().getResources().getIdentifier("action_add_to_blacklist", "id", getPackageName());
                mMenu.findItem(itemId).setVisible(false).setTitle(language.get("action_blacklist_add", getString(R.string.action_add_to_blacklist)));
            } else {
                itemId = getApplicationContext().getResources().getIdentifier("action_remove_from_blacklist", "id", getPackageName());
                mMenu.findItem(itemId).setVisible(false).setTitle(language.get("action_blacklist_remove", getString(R.string.action_remove_from_blacklist)));
                itemId = getApplicationContext().getResources().getIdentifier("action_add_to_blacklist", "id", getPackageName());
                mMenu.findItem(itemId).setVisible(true).setTitle(language.get("action_blacklist_add", getString(R.string.action_add_to_blacklist)));
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        // The static blocked flags may have been overwritten by another profile instance. Resuming
        // restores this profile's values from mUser and rebuilds the menu.
        super.onResume();
        active = true;
        if (mUser != null) {
            isBlocked = mUser.getBlocked();
            youBlocked = mUser.getYouBlocked();
            invalidateOptionsMenu();
        }
    }

    /**
     * Issues an asynchronous user request. On success it stores the user and the static blocked
     * flags, sets the title and passes the sections to the adapter. On failure it opens the base
     * ErrorActivity.
     */
    protected void populateData(int userId) {
        UsersApiClient.getInstance().getUser(userId, new UsersResponseHandler() {
            @Override
            public void onSuccess(User user, Section[] sections) {

                mUser = user;
                isBlocked = user.getBlocked();
                youBlocked = user.getYouBlocked();

                setProfileTitle(user.getName());

                // The sections are copied into a list and back into a new array before setData.
                ArrayList<Section> tmpSections = new ArrayList<>();
                Collections.addAll(tmpSections, sections);

                adapter.setData(user, tmpSections.toArray(new Section[0]));
            }

            @Override
            public void onFailure(String[] messages) {
                Base.getInstance().startBaseActivity("ErrorActivity");
            }
        });

        // These status requests go out right after the user request is issued, not after it
        // completes, and use the same userId argument.
        if (!isOwner()) {
            getFriendlistStatus(userId);
            getFavouriteStatus(userId);
        }
    }

    @Override
    protected LanguagePages setLanguages(boolean updatedLanguage) {
        return super.setLanguages(updatedLanguage);
    }

    private void setRecyclerViewLayout() {
        // Picks the grid span from the current orientation. Both constants are 1, so the list has
        // one column either way.
        int orientation = getResources().getConfiguration().orientation;
        int spanCount = 1;
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            spanCount = COLUMN_OF_PORTRAIT;
        } else {
            spanCount = COLUMN_OF_LANDSCAPE;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
    }
    /**
     * Span counts used by setRecyclerViewLayout for portrait and landscape.
     */
    private static final int COLUMN_OF_PORTRAIT = 1;
    private static final int COLUMN_OF_LANDSCAPE = 1;

    public void setProfileTitle(String name) {
        final ActionBar actionBar = getSupportActionBar();
        // Skips setting the title when the activity has no action bar.
        if (actionBar != null) {
            actionBar.setTitle(name);
        }
    }

    /**
     * Uses the menu ids directly rather than looking them up by name. It touches exactly these six
     * items and leaves the spam, favourite, friend accept/decline/delete and blacklist items as
     * they were.
     */
    private void showMenuItems(Boolean isVisible) {
        mMenu.findItem(R.id.action_im_chat).setVisible(isVisible);
        mMenu.findItem(R.id.action_video_chat).setVisible(isVisible);
        mMenu.findItem(R.id.action_send_kiss).setVisible(isVisible);
        mMenu.findItem(R.id.action_send_gift).setVisible(isVisible);
        mMenu.findItem(R.id.action_send_file).setVisible(isVisible);
        mMenu.findItem(R.id.action_friend_request).setVisible(isVisible);
    }

    protected boolean isOwner() {
        return false;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

}
