/*
 * Shows a folder picker dialog that starts in the device's external storage directory and, on OK,
 * downloads the given URL under the given file name into the folder that is current at that
 * moment. The list of File entries is a single list shared with the adapter. Tapping a directory
 * or the back row changes currentPath and refills that list in place, so the ListView refreshes
 * without a new adapter. Creating the object also displays the dialog, because the constructor
 * ends with show(). A ProgressDialog covers the download, and each download callback hides it and
 * toasts the result text.
 */
package com.obberix.app.modules.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obberix.application.models.DownloadFileClass;
import com.obberix.application.models.Notifications;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFolderDialog extends AlertDialog.Builder {

    /**
     * Set only by the show() call at the end of the constructor; the early download callback
     * checks it for null before dismissing.
     */
    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    private List<File> files = new ArrayList<>();
    /**
     * Folder currently listed and used as the download target; directory taps and the back row
     * change it.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();

    public SelectFolderDialog(Context context, final String url, final String fileName) {
        super(context);
        progressDialog = new ProgressDialog(context);
        // In this branch the folder becomes the app's private "media" directory, and a download
        // starts at once, before the dialog is built and without the progress dialog.
        if (currentPath == null){
            currentPath = new ContextWrapper(context).getDir("media", Context.MODE_PRIVATE).getPath();
            new DownloadFileClass(currentPath, fileName, new DownloadFileClass.DownloadFileResponse() {
                @Override
                public void processFinish(String result) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    showProgress(false);
                    Notifications.getInstance().toast(result);
                }
            }).execute(url);
        }

        setTitle("Select folder");
        // The adapter is given this same list instance, and rebuildFiles refills it in place.
        files.addAll(getFiles(currentPath));

        // The item click listener reads its adapter at click time, so the adapter can be attached
        // further down.
        final ListView listView = createListView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView backButton = new TextView(context);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        backButton.setPadding(30, 30, 30, 20);
        backButton.setText(context.getString(R.string.action_back));
        layout.addView(backButton);
        layout.addView(listView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParentFile returns null at the filesystem root, so back does nothing there;
                // otherwise, for example, "/a/b" becomes "/a".
                File parent = new File(currentPath).getParentFile();
                if (parent != null) {
                    currentPath = parent.getPath();
                    rebuildFiles((FileAdapter) listView.getAdapter());
                }
            }
        });

        listView.setAdapter(new FileAdapter(context, files));

        // Cancel passes a null listener, so it only closes the dialog; OK downloads into whatever
        // currentPath holds when it is tapped.
        setView(layout).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        showProgress(true);
                        new DownloadFileClass(currentPath, fileName, new DownloadFileClass.DownloadFileResponse() {
                            @Override
                            public void processFinish(String result) {
                                if (dialogInterface != null) {
                                    dialogInterface.dismiss();
                                }
                                showProgress(false);
                                Notifications.getInstance().toast(result);
                            }
                        }).execute(url);
                    }
                });
        dialog = show();

    }

    /**
     * Clears and refills the shared list instead of replacing it, because the adapter holds that
     * same instance; notifyDataSetChanged then redraws the rows.
     */
    private void rebuildFiles(ArrayAdapter<File> adapter) {
        files.clear();
        files.addAll(getFiles(currentPath));
        adapter.notifyDataSetChanged();
    }

    private ListView createListView(Context context) {
        ListView listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileAdapter adapter = (FileAdapter) parent.getAdapter();
                File f = adapter.getItem(position);
                // Taps on plain files are ignored; only a directory becomes the new currentPath.
                if (f != null && f.isDirectory()) {
                    currentPath = f.getPath();
                    rebuildFiles(adapter);
                }
            }
        });
        return listView;
    }

    /**
     * Returns the entries of dirPath with directories first, then files, each group ordered by
     * comparing full path strings.
     */
    private List<File> getFiles(String dirPath) {
        File[] listed = new File(dirPath).listFiles();
        // Unreadable directories return null
        if (listed == null) {
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size view of the array that still allows sorting in place.
        List<File> list = Arrays.asList(listed);
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() && f2.isFile()) {
                    return -1;
                } else if (f1.isFile() && f2.isDirectory()) {
                    return 1;
                }
                // Pairs of the same kind, and entries that are neither file nor directory, fall
                // back to path order, which is case-sensitive: "/x/B" sorts before "/x/a" because
                // uppercase letters have lower char codes.
                return f1.getPath().compareTo(f2.getPath());
            }
        });
        return list;
    }


    /**
     * true sets the "Downloading" message and shows the progress dialog; false dismisses it.
     */
    public void showProgress(Boolean isDownloading) {
        if (isDownloading) {
            progressDialog.setMessage("Downloading");
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

}
