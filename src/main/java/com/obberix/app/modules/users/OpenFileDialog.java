/*
 * Builds and immediately shows a file picker dialog that lets the user browse external storage and
 * uploads the chosen file to the server. The constructor starts an asynchronous config request
 * that fills allowedExtensions. It then builds a back label above a ListView, fills the shared
 * files list through getRoot and shows the dialog. Tapping a folder increments level and rebuilds
 * the list, while the back label decrements level and moves currentPath to its parent. Tapping a
 * file checks its extension against allowedExtensions and posts it with the user id; a progress
 * dialog stays up until either upload callback hides it and dismisses the picker.
 */
package com.obberix.app.modules.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Notifications;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class OpenFileDialog extends AlertDialog.Builder {
    /**
     * Only read and written once a folder has been opened; at level 0 the list comes from getRoot
     * and this path is ignored.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Counts how many folders deep the user has gone; 0 or below means the root list is shown. For
     * example, opening Pictures gives 1, opening a subfolder gives 2, and two back taps return to
     * 0.
     */
    private int level = 0;
    private String getConfigMethod = "file_uploads/getConfig";
    private Activity mActivity;
    private TextView tvBack;
    private ProgressDialog progressDialog;
    private int userId;
    private LanguagePages languagePages = LanguagePages.getInstance();
    /**
     * The one list backing the adapter; rebuildFiles and getRoot change it in place so
     * notifyDataSetChanged picks up the new contents.
     */
    private List<File> files = new ArrayList<>();
    public AlertDialog dialog;
    /**
     * Stays null until the config request succeeds, and while it is null sendFile rejects every
     * file.
     */
    public ArrayList<String> allowedExtensions;

    /**
     * getRoot clears the list and hides the back label itself; deeper levels show the back label
     * and list the contents of currentPath.
     */
    private void rebuildFiles(ArrayAdapter<File> adapter) {
        files.clear();
        if (level <= 0) {
            getRoot();
        } else {
            tvBack.setVisibility(View.VISIBLE);
            files.addAll(getFiles(currentPath));
        }
        adapter.notifyDataSetChanged();
    }

    private ListView createListView(Context context) {
        ListView lw = new ListView(context);
        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // At the root, position 0 is the gallery placeholder added first by getRoot. It
                // has no real path on disk, so it is handled before the adapter lookup.
                if (level <= 0) {
                    if (which == 0) {
                        openGalery();
                        return;
                    }
                }
                FileAdapter adapter = (FileAdapter) parent.getAdapter();
                File file = adapter.getItem(which);
                if (file != null) {
                    // A folder pushes one level and becomes currentPath, and a regular file goes
                    // to upload. An entry that is neither, such as a path that no longer exists,
                    // is ignored.
                    if (file.isDirectory()) {
                        level++;
                        currentPath = file.getPath();
                        rebuildFiles(adapter);
                    } else if (file.isFile()) {
                        sendFile(file);
                    }
                }
            }
        });
        return lw;
    }

    /**
     * Returns folders before files, each group ordered by full path, or an empty list when the
     * folder cannot be listed.
     */
    private List<File> getFiles(String sDir) {
        File f = new File(sDir);
        File[] filesArray = f.listFiles();
        // listFiles() returns null for unreadable directories
        if (filesArray == null) {
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size view that sorting can reorder in place; rebuildFiles
        // then copies it into files with addAll.
        List<File> fls = Arrays.asList(filesArray);
        Collections.sort(fls, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // compare(folder, file) returns -1, so folders come first. Entries of the same
                // kind fall back to case-sensitive String order, so "/x/Zed" sorts before
                // "/x/abc".
                if (lhs.isDirectory() && rhs.isFile()) return -1;
                else if (lhs.isFile() && rhs.isDirectory()) return 1;
                else return lhs.getPath().compareTo(rhs.getPath());
            }
        });
        return fls;
    }

    /**
     * Resets files to the root entries and returns that same list instance, which the constructor
     * relies on when it builds the adapter.
     */
    private List<File> getRoot() {
        tvBack.setVisibility(View.GONE);
        files.clear();

        // A placeholder that is never read from disk; only its position matters to the click
        // handler.
        File gallery = new File("gallery", "Gallery");
        files.add(gallery);

        // The public folders are added only when storage is mounted, read-only included; otherwise
        // the root shows just the gallery entry.
        if (isExternalStorageReadable()) {
            File downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC);

            File pictures = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            File downloadsFile = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            File dirMovies = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);

            File dirDCIM = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);

            files.add(downloads);
            files.add(pictures);
            files.add(downloadsFile);
            files.add(dirMovies);
            files.add(dirDCIM);
        }

        return files;
    }

    private void openGalery() {
        Intent i = new Intent(Intent.ACTION_PICK, null);
        i.setType("image/*");

        mActivity.startActivityForResult(i, 1);
    }

    private void sendFile(File file) {
        String fileName = file.getName();
        // The extension returned by UploadsAdapter must match an entry in allowedExtensions
        // exactly.
        String fileExtension = UploadsAdapter.getFileExtension(fileName);

        // A missing list and an unlisted extension both give the same toast and return before any
        // request is sent.
        if (allowedExtensions != null) {
            if (!allowedExtensions.contains(fileExtension)) {
                String message = languagePages.get(
                        "error_not_allowed_format",
                        getContext().getString(R.string.error_not_allowed_format)
                );
                Notifications.getInstance().toast(message);
                return;
            }
        } else {
            String message = languagePages.get(
                    "error_not_allowed_format",
                    getContext().getString(R.string.error_not_allowed_format)
            );
            Notifications.getInstance().toast(message);
            return;
        }

        // Multipart request carrying the user id and the file content.
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", this.userId);

        String mimeType = UploadsAdapter.getMimeType(fileName);

        // A FileNotFoundException is reported, and the method still goes on to show progress and
        // post.
        try {
            requestParams.put("file", file, mimeType);
        } catch (FileNotFoundException e) {
            Base.reportCrash(e);
        }

        // Shown before the post and hidden in both callbacks, so it never outlives the request.
        this.showProgress(true);

        ApiClient.getInstance().post(
                "file_uploads/upload",
                requestParams,
                new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> result) {
                        OpenFileDialog.this.showProgress(false);

                        Map<String, Object> data = null;
                        // data is used only when Gson produced a LinkedTreeMap; any other shape
                        // leaves it null, and no toast appears.
                        if (result.containsKey("data") && result.get("data") instanceof LinkedTreeMap) {
                            try {
                                data = (Map<String, Object>) result.get("data");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }

                        String message = "";
                        if (data != null && data.containsKey("message")) {
                            try {
                                message = Utils.toString(data.get("message"));
                            } catch (Exception e) {}
                        }
                        // An empty or missing message shows nothing, but the picker is dismissed
                        // either way.
                        if (!message.isEmpty()) {
                            Notifications.getInstance().toast(message);
                        }

                        // This field was set from show() at the end of the constructor, so it
                        // exists by the time a file can be tapped.
                        dialog.dismiss();
                    }

                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        OpenFileDialog.this.showProgress(false);

                        Map<String, Object> data = null;
                        if (result.containsKey("data") && result.get("data") instanceof LinkedTreeMap) {
                            try {
                                data = (Map<String, Object>) result.get("data");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }

                        String message = "";
                        if (data != null && data.containsKey("message")) {
                            try {
                                message = Utils.toString(data.get("message"));
                            } catch (Exception e) {}
                        }
                        if (!message.isEmpty()) {
                            Notifications.getInstance().toast(message);
                        }

                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * True for mounted and mounted read-only; any other state, such as removed, returns false.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The config request goes out before any UI is built, and its reply may arrive after the
     * dialog is shown. Until then uploads are rejected.
     */
    public OpenFileDialog(Context context, Activity activity, int _userId) {
        super(context);

        RequestParams rp = new RequestParams();

        ApiClient.getInstance().post(
                this.getConfigMethod,
                rp,
                new ApiResponseHandler() {
                    @Override
                    public void onFailure(Map<String, Object> result) {
                    }

                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        Map<String, Object> data = null;
                        if (result.containsKey("data") && result.get("data") instanceof LinkedTreeMap) {
                            try {
                                data = (Map<String, Object>) result.get("data");
                            } catch (Exception e) {
                            }
                        }

                        // file_formats is taken only when it is an ArrayList; the cast is
                        // unchecked, so its elements are not verified to be strings.
                        if (data != null &&
                                data.containsKey("file_formats") &&
                                data.get("file_formats") instanceof ArrayList
                        ) {
                            try {
                                allowedExtensions = (ArrayList<String>) data.get("file_formats");
                            } catch (Exception e) {
                            }
                        }
                    }
                }
        );

        this.mActivity = activity;
        progressDialog = new ProgressDialog(context);
        this.userId = _userId;

        setTitle(languagePages.get(
                "action_select_file",
                context.getString(R.string.action_select_file))
        );

        // Vertical layout: the back label sits above the file list.
        final ListView listView = this.createListView(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        tvBack = new TextView(context);
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The padding is in raw pixels, while the text size above is in dip.
        tvBack.setPadding(30, 30, 30, 20);
        tvBack.setText(languagePages.get(
                "action_back",
                context.getString(R.string.action_back))
        );

        linearLayout.addView(tvBack);
        linearLayout.addView(listView);

        // getRoot returns the same files list, so the adapter built below shares it with
        // rebuildFiles.
        this.files = this.getRoot();

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // level drops before the parent check. For example, at level 1 inside Pictures, a
                // back tap gives level 0, and rebuildFiles shows the root list.
                level--;
                File folder = (new File(currentPath)).getParentFile();
                if (folder != null) {
                    currentPath = folder.getPath();
                    rebuildFiles((FileAdapter) listView.getAdapter());
                }
            }
        });

        // The adapter wraps the same list instance that rebuildFiles later refills.
        FileAdapter adapter = new FileAdapter(context, files);
        listView.setAdapter(adapter);

        this.setView(linearLayout)
                .setNegativeButton(languagePages.get(
                        "action_cancel",
                        context.getString(R.string.action_cancel)), null
                );

        // show() builds and displays the dialog, and the result is kept so the upload callbacks
        // can dismiss it.
        dialog = this.show();
    }

    /**
     * The uploading text comes from languagePages, falling back to the string resource, and is set
     * before each show.
     */
    public void showProgress(Boolean show) {
        if (show) {
            String message = languagePages.get(
                    "text_uploading",
                    this.getContext().getString(R.string.text_uploading)
            );
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
}
