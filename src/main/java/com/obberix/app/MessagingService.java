/*
 * Turns Firebase Cloud Messaging data pushes into system notifications for the signed-in user.
 * onMessageReceived drops everything when the global push setting is "false", then hands the data
 * map to sendPushNotification. That method checks the receiver, resolves the target activity by
 * reflection from the "module" and "activity" keys, applies per-type settings and repeat rules,
 * and finally calls showNotification. Notification ids come in ranges: chats use 10000000 plus the
 * contact id, profile views use 100000000 plus the viewer id, and other pushes use an id from
 * Base.getRandomInteger. Chat and profile ids are also recorded in static collections on
 * ChatActivity and ProfileActivity, which this service creates on first use.
 */
package com.obberix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obberix.app.modules.im.ChatActivity;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.models.Settings;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Id bases that keep chat and profile-view notifications apart; the sender's id is added to
     * them, so one sender always maps to the same notification.
     */
    private static final int notifyStartIdsForMessages = 10000000;
    private static final int notifyStartIdsForProfile = 100000000;
    private static final int notifyStartIdsForMain = 0;
    /**
     * 300000 ms, five minutes: a profile-view alert from the same viewer inside this window after
     * the last shown one is dropped.
     */
    private static final long ALERT_TIME =	5 * 60 * 1000;


    /**
     * Removes a shown notification by the id it was posted with, such as 10000042 for a chat with
     * contact 42; a null id throws on unboxing.
     */
    public void closeNotificationById(Integer id) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getSystemService(ns);
        nMgr.cancel(id.intValue());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "Message received!");

        // The shared static collections are created here, before sendPushNotification reads or
        // writes them.
        if (ChatActivity.dialogUserIdsForNotify == null) {
            ChatActivity.dialogUserIdsForNotify = new ArrayList<>();
        }
        if (ProfileActivity.profileIdsForNotify == null) {
            ProfileActivity.profileIdsForNotify = new HashMap<>();
        }

        // Only the exact string "false" turns pushes off; null or any other value leaves them on.
        String pushNotification = Settings.getInstance().getPushNotification();
        if (pushNotification != null && pushNotification.equals("false")) {
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            // Any failure while building the notification, including a bad activity class, is
            // logged and the push is dropped instead of crashing the service.
            try {
                sendPushNotification(remoteMessage.getData());
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }



    //this method is only generating push notification

    private void sendPushNotification(Map<String, String> data) {

        Log.e(TAG, "Notification JSON " + data.toString());

        // Stays 0 when receiver_id is missing or not a number, because parseInt throws and the
        // catch keeps the default.
        int recipientId = 0;
        try {

            recipientId = Integer.parseInt(data.get("receiver_id"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pushes addressed to another account are ignored, so a stale token from a previous login
        // shows nothing.
        if(recipientId != AuthUser.getInstance().getId()){
            return;
        }

        try {
            String title = data.get("title");

            String message = data.get("message");
            message = StringEscapeUtils.unescapeJava(message);
            String activity = data.get("activity");
            String module = data.get("module");

            // 0 means no count badge on the notification; showNotification only sets a number when
            // this is positive.
            int notifySubText = 0;

            if (activity == null)
                activity = "";

            // Default id for pushes that are neither chat nor profile views; the branches below
            // overwrite it with a fixed id.
            int notifyStartId = Base.getRandomInteger(notifyStartIdsForMessages);

            Class<?> cls = MainActivity.class;
            // A target is resolved only when both keys are non-empty, for example module "im" and
            // activity "ChatActivity" give "<package>.modules.im.ChatActivity"; otherwise
            // MainActivity opens. An unknown name throws ClassNotFoundException and ends in the
            // outer catch.
            if (!activity.equals("") && module != null && !module.equals("")) {
                String activityPath = getPackageName() + ".modules." + module + "." + activity;
                cls = Class.forName(activityPath);
                Log.d(TAG, "class name = " + activityPath);
            }

            Intent intent = new Intent(this, cls);

            // The branch is chosen by the activity name alone, whatever module was sent.
            if (activity.equals("ChatActivity")) {

                // As with the global switch, only the exact string "false" silences chat messages.
                Boolean isPushNotificationCheckOffMessage = Settings.getInstance().getPushMessages() != null && Settings.getInstance().getPushMessages().equals("false");
                //check PUSH_MESSAGES
                if (isPushNotificationCheckOffMessage) {
                    return;
                }

                try {
                    int contactId = Integer.parseInt(data.get("contact_id"));
                    String contactName = data.get("contact_name");
                    intent.putExtra("contact_id", contactId);
                    intent.putExtra("contact_name", contactName);
                    intent.putExtra("from_notification", true);
                    // For contact 42 this gives 10000042, so later messages from the same contact
                    // replace one notification instead of stacking.
                    notifyStartId = notifyStartIdsForMessages + contactId;

                    // Each chat notification id is recorded once.
                    if (!ChatActivity.dialogUserIdsForNotify.contains(notifyStartId)) {
                        ChatActivity.dialogUserIdsForNotify.add(notifyStartId);
                    }
                    // msg_count becomes the notification number, and all_msg_count sets the
                    // launcher badge. If a parse fails here, the extras above are already set, and
                    // the notification is still shown.
                    notifySubText = Integer.parseInt(data.get("msg_count"));
                    int allCount = Integer.parseInt(data.get("all_msg_count"));

                    ShortcutBadger.applyCount(this, allCount);

                    Log.d(TAG, "Contact id = " + contactId);
                    Log.d(TAG, "active = " + ChatActivity.active);
                    Log.d(TAG, "ChatActivity.contactId = " + ChatActivity.contactId);
                    Log.d(TAG, "All count = " + allCount);

                    // No notification while the chat with this contact is open; the launcher badge
                    // has already been updated above.
                    if (ChatActivity.active && ChatActivity.contactId == contactId) {
                        return;
                    }



                } catch (Exception e) {
                    // A parse failure does not stop the notification: it is still shown, and if
                    // contact_id itself failed, the random id is kept and no extras are set.
                    e.printStackTrace();
                }

            } else if (activity.equals("ProfileActivity")) {

                Boolean isPushNotificationCheckOffProfile = Settings.getInstance().getPushViewProfile() != null && Settings.getInstance().getPushViewProfile().equals("false");
                //check PUSH_VIEW_PROFILE
                if (isPushNotificationCheckOffProfile) {
                    return;
                }

                try {
                    int viewerId = Integer.parseInt(data.get("viewer_id"));
                    // For viewer 7 this gives 100000007.
                    notifyStartId = notifyStartIdsForProfile + viewerId;
                    long curDbTime = System.currentTimeMillis();

                    if (ProfileActivity.profileIdsForNotify.containsKey(notifyStartId)) {

                        long firstSendTime = ProfileActivity.profileIdsForNotify.get(notifyStartId);
                        // Example: last alert at t=1,000,000 and a new view at 1,200,000 gives
                        // 900,000 < 1,000,000, so it is dropped; at 1,400,000 it gives 1,100,000,
                        // so it is shown.
                        if ((curDbTime - ALERT_TIME) < firstSendTime) {
                            return;
                        }
                    }

                    //clean collection
                    if (ProfileActivity.profileIdsForNotify.containsKey(notifyStartId)) {
                        // Remove and then put replaces the stored time with now, so the
                        // five-minute window restarts from the last alert shown.
                        ProfileActivity.profileIdsForNotify.remove(notifyStartId);
                    }
                    if (!ProfileActivity.profileIdsForNotify.containsKey(notifyStartId)) {
                        ProfileActivity.profileIdsForNotify.put(notifyStartId,curDbTime);
                    }
                    // Passed as "id" so the opened activity receives the viewer's id.
                    intent.putExtra("id", viewerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached for all types unless a branch returned; ids and extras are whatever the
            // branches managed to set.
            showNotification(activity, title, message, intent, notifyStartId, notifySubText);
        } catch (Exception e){
            Log.e(TAG, "Exception: " + e.getMessage());
        }

    }

    /**
     * Builds and posts the notification on the "default" channel, opening the given intent when
     * tapped.
     */
    public void showNotification(String activity, String title, String message, Intent intent, Integer notifyStartId, Integer notifySubText) {

        // The notification id is also the request code, so each sender keeps its own
        // PendingIntent; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyStartId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "default";
        // Channels exist only from Android 8.0; creating one that already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId);

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        b.setSubText(title);
        // A time of 0 is set instead of the current time.
        b.setWhen(0);

        b.setAutoCancel(true);
        b.setContentIntent(pendingIntent);

        b.setContentTitle(title);
        b.setSmallIcon(R.drawable.ic_stat_name);
        b.setLargeIcon(logo);

        b.setContentText(message);

        b.setDefaults(Notification.DEFAULT_SOUND);

        // With msg_count of 3 the notification shows 3; 0 or less leaves the number unset.
        if (notifySubText > 0) b.setNumber(notifySubText);

        // Replaces the generic small icon set above for chat and profile-view pushes.
        if (activity.equals("ChatActivity")) {
            b.setSmallIcon(R.drawable.ic_stat_message);
        } else if (activity.equals("ProfileActivity")) {
            b.setSmallIcon(R.drawable.ic_stat_user);
        }
        Notification notification = b.build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        manager.notify(notifyStartId, notification);
    }

}
