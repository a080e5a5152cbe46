package com.obberix.application.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.util.HashMap;

/**
 * Shows system notifications and toasts. Ids are tracked per type, and an id not above the last
 * one used for that type is skipped.
 */
public class Notifications {

    public enum Position {
        DEFAULT,
        CENTER;
    }

    private static final String DEFAULT_TYPE = "default";

    private static Notifications instance = null;

    public static synchronized Notifications getInstance() {
        if ( instance == null ) {
            instance = new Notifications();
        }
        return instance;
    }

    /**
     * Push and toast ids are counted separately, so the same id can be used once for each.
     */
    private HashMap<String, Integer> lastPushIds = new HashMap<>();
    private HashMap<String, Integer> lastToastIds = new HashMap<>();

    private NotificationManager manager;

    /**
     * Needs Base to be initialised before the first getInstance call.
     */
    private Notifications() {
        manager = (NotificationManager) Base.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Next id to use: last id + 1, or 1 for a type not seen yet.
     */
    private int getLastId(HashMap<String, Integer> lastIds, String type) {
        return lastIds.containsKey(type) ? lastIds.get(type) + 1 : 1;
    }

    /**
     * Last id used, or 0 for a type not seen yet, so any positive id passes the first time.
     */
    private int getOldId(HashMap<String, Integer> lastIds, String type) {
        return lastIds.containsKey(type) ? lastIds.get(type) : 0;
    }

    /**
     * Use push() method to display a notification message
     * @param message Message to display
     * @param type Notification type
     * @param id Notification id (rewrites ongoing/visible notification with the same id)
     * @return Notification id
     *
     * Example:
     * Notifications.getInstance().push("test 1", "info", 31);
     */
    public int push(String message, String type, int id) {
        // Example: after push(..., "info", 31), pushing "info" with id 31 or lower shows nothing
        // and returns 31.
        int lastId = getOldId(lastPushIds, type);
        if (lastId >= id) {
            return lastId;
        }
        Intent intent = new Intent();
        Context context = Base.getInstance().getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "");
        builder.setAutoCancel(true);
        // A fixed request code and an identical empty Intent mean every push shares, and updates,
        // one PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setTicker(message);
        builder.setContentText(message);
        builder.setContentTitle(Base.getInstance().getApplicationName());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // NotificationManager keys only on id, so equal ids from different types replace each
        // other.
        manager.notify(id, notification);
        lastPushIds.put(type, id);
        return id;
    }

    /**
     * Use toast() method to display small popup window with message (about incoming error or operation result)
     * @param message Message to display
     * @return Toast id
     *
     * Example:
     * Notifications.getInstance().toast("test 1");
     */
    public int toast(String message) {
        return toast(message, DEFAULT_TYPE);
    }

    /**
     * Use toast() method to display small popup window with message (about incoming error or operation result)
     * @param message Message to display
     * @param position Notification position (example: Notifications.Position.CENTER)
     * @return Toast id
     *
     * Example:
     * Notifications.getInstance().toast("test 1", Notifications.Position.CENTER);
     */
    public int toast(String message, Position position) {
        return toast(message, DEFAULT_TYPE, position);
    }

    /**
     * Use toast() method to display small popup window with message (about incoming error or operation result)
     * @param message Message to display
     * @param type Notification type
     * @return Toast id
     *
     * Example:
     * Notifications.getInstance().toast("test 1", "info");
     */
    public int toast(String message, String type) {
        // An automatic id is always one above the last, so this overload always shows the toast.
        return toast(message, type, getLastId(lastToastIds, type), Position.DEFAULT);
    }

    /**
     * Use toast() method to display small popup window with message (about incoming error or operation result)
     * @param message Message to display
     * @param type Notification type
     * @param position Notification position (example: Notifications.Position.CENTER)
     * @return Toast id
     *
     * Example:
     * Notifications.getInstance().toast("test 1", "info", Notifications.Position.CENTER);
     */
    public int toast(String message, String type, Position position) {
        return toast(message, type, getLastId(lastToastIds, type), position);
    }

    /**
     * Use toast() method to display small popup window with message (about incoming error or operation result)
     * @param message Message to display
     * @param type Notification type
     * @param id Notification id
     * @return Toast id
     *
     * Example:
     * Notifications.getInstance().toast("test 1", "info", 31);
     */
    public int toast(String message, String type, int id) {
        return toast(message, type, id, Position.DEFAULT);
    }

    /**
     * Use toast() method to display small popup window with message (about incoming error or operation result)
     * @param message Message to display
     * @param type Notification type
     * @param id Notification id (skipped if not greater than the last id of the same type)
     * @param position Notification position (example: Notifications.Position.CENTER)
     * @return Toast id
     *
     * Example:
     * Notifications.getInstance().toast("test 1", "info", 31, Notifications.Position.CENTER);
     */
    public int toast(String message, String type, int id, Position position) {
        // Example: after id 31 for "info", a request with 31 or lower is skipped and 31 is
        // returned.
        int lastId = getOldId(lastToastIds, type);
        if (lastId >= id) {
            return lastId;
        }
        Toast toast = Toast.makeText(Base.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG);
        if (position.equals(Position.CENTER)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
        lastToastIds.put(type, id);
        return id;
    }

    /**
     * Use show() method to display small popup window with message (about incoming error or operation result)
     * @param language_answer Message to display
     *
     * Example:
     * Notifications.show("Changes saved");
     */
    public static void show(String language_answer) {
        Notifications.getInstance().toast(language_answer);
    }

    /**
     * Use show() method to display small popup window with message (about incoming error or operation result)
     * @param language_answer Message to display
     * @param position Notification position (example: Notifications.Position.CENTER)
     *
     * Example:
     * Notifications.show("Changes saved", Notifications.Position.CENTER);
     */
    public static void show(String language_answer, Position position) {
        Notifications.getInstance().toast(language_answer, position);
    }

    /**
     * Use showLang() method to display small popup window with translated message (from LanguagePages)
     * @param language_key Language key to display
     *
     * Example:
     * Notifications.showLang("no_new_comments");
     */
    public static void showLang(String language_key) {
        // Because get falls back to the key, the empty check catches only a translation stored as
        // "". The toast is shown even then.
        String language_answer = LanguagePages.getInstance().get(language_key);
        if (language_answer.isEmpty()) {
            Log.e(Notifications.class.getName(), "Wrong lang (" + language_key + ")");
        }
        Notifications.getInstance().toast(language_answer);
    }

    /**
     * Use show() method to display small popup window with translated message (about incoming error or operation result)
     * @param code The notification reason id (code based on operation result)
     * @param codes Map of codes with language keys
     */
    public static void show(int code, HashMap<Integer, String> codes) {
        if (codes.containsKey(code)) {
            Notifications.showLang(codes.get(code));
        } else {
            Log.e(Notifications.class.getName(), "Wrong show code (" + Utils.toString(code) + ")");
        }
    }
}
