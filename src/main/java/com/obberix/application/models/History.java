/*
 * Records visited activity names in visiting order, each with the Bundle it was opened with, and
 * drives back navigation from that record. add appends a name. If the name is already present, add
 * first cuts the record back to just before it, so each name appears only once. The back variants
 * drop the newest entry and ask Base to start the entry before it. With one entry or fewer they do
 * nothing, except the Activity variant, which asks the user to confirm exiting. One shared
 * instance holds the record.
 */
package com.obberix.application.models;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obberix.application.Base;
import com.obberix.application.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class History {
    /**
     * Insertion order is the navigation order: the last key is the current activity and the one
     * before it is the back target.
     */
    public LinkedHashMap<String, Bundle> history = new LinkedHashMap<>();

    private static History sInstance;

    public static synchronized History getInstance() {
        if (sInstance == null) {
            sInstance = new History();
        }
        return sInstance;
    }

    /**
     * Dialog texts come from saved translations and fall back to the bundled string resources.
     */
    private void onExitDialog(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(LanguagePages.getInstance().get("text_confirm_exit", activity.getString(R.string.text_confirm_exit)));
        String text_ok = LanguagePages.getInstance().get("btn_ok", activity.getString(R.string.ok));
        String text_cancel = LanguagePages.getInstance().get("action_cancel", activity.getString(R.string.action_cancel));
        alertDialog.setPositiveButton(text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finishAndRemoveTask needs API 21. Older versions instead finish this activity
                // and the ones below it in the task.
                if (Build.VERSION.SDK_INT >= 21) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finishAffinity();
                }
            }
        });
        alertDialog.setNegativeButton(text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void add(String activityName, Bundle bundle) {
        if (history.containsKey(activityName)) {
            // A rebuild is needed because put on an existing key keeps that key's old position.
            // Example: with A,B,C, calling add(B) copies A, stops at B, and then appends B, giving
            // A,B. C is dropped.
            LinkedHashMap<String, Bundle> temp = new LinkedHashMap<>();
            for (Map.Entry<String, Bundle> entry : history.entrySet()) {
                // Restart past activity and remove everything after it
                if (entry.getKey().equals(activityName)) {
                    break;
                } else {
                    // Keep the activities before it
                    temp.put(entry.getKey(), entry.getValue());
                }
            }
            // The new history until (not contains) the restarting activity
            history = temp;
        }
        // Put the new (or existed) activity to the top of the history
        history.put(activityName, bundle);
    }

    public void back() {
        int historyTotal = history.size();
        if (historyTotal <= 1) {
            return;
        }
        // The keys are copied into an array so the last two can be indexed. With A,B,C this
        // removes C and starts B with B's stored bundle.
        String[] keys = history.keySet().toArray(new String[0]);
        history.remove(keys[historyTotal - 1]);
        Base.getInstance().startActivity(keys[historyTotal - 2], history.get(keys[historyTotal - 2]));
    }

    public void clear() {
        history.clear();
    }

    /**
     * Returns the entry before the current one, or "" when the record holds one entry or none.
     */
    public String getPreviousActivityName() {
        int historyTotal = history.size();
        if (historyTotal <= 1) {
            return "";
        }
        ArrayList<String> arrayList = new ArrayList<String>(history.keySet());
        return arrayList.get(historyTotal - 2);
    }

    /**
     * Drops the newest entry without starting anything. A single remaining entry is never removed.
     */
    public void removeLastActivityFromHistory() {
        int historyTotal = history.size();
        if (historyTotal <= 1) {
            return;
        }
        String[] keys = history.keySet().toArray(new String[0]);
        history.remove(keys[historyTotal - 1]);
    }

    /**
     * Works like back(), but starts the previous activity with the given bundle. The bundle stored
     * for it is not replaced.
     */
    public void back(Bundle bundle) {
        int historyTotal = history.size();
        if (historyTotal <= 1) {
            return;
        }
        String[] keys = history.keySet().toArray(new String[0]);
        history.remove(keys[historyTotal - 1]);
        Base.getInstance().startActivity(keys[historyTotal - 2], bundle);
    }

    public void back(Activity activity) {
        int historyTotal = history.size();
        if (historyTotal <= 1) {
            // Ask to exit the app
            onExitDialog(activity);
        } else {
            String[] keys = history.keySet().toArray(new String[0]);
            history.remove(keys[historyTotal - 1]);
            Base.getInstance().startActivity(keys[historyTotal - 2], history.get(keys[historyTotal - 2]));
        }
    }
}
