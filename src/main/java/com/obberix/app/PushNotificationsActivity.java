/*
 * Shows a two-row list of switches that turn chat-message and profile-view push notifications on
 * or off. onCreate reads the current values from Settings into two flags before the adapter is
 * attached, because getView reads them when it first builds a row. Each switch writes "true" or
 * "false" back to Settings, and MessagingService checks those same strings before it shows a
 * notification. Row labels come from LanguagePages, with string resources as the fallback.
 */
package com.obberix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Settings;

public class PushNotificationsActivity extends BaseActivity {

    private ListView notificationList;
    /**
     * True only when the stored value is exactly "false"; null counts as enabled, matching the
     * check in MessagingService.
     */
    private Boolean messagesNotChecked;
    /**
     * Row indexes; they must match the order of notificationNames built in onCreate.
     */
    private static final int MESSAGES_POSITION = 0;
    private static final int PROFILE_POSITION = 1;
    private String[] notificationNames;
    private Boolean profileNotChecked;

    /**
     * Renders each label with a switch bound to the setting for its row position.
     */
    public class NotificationsListAdapter extends ArrayAdapter<String> {

        private Activity activity;
        private String[] items;

        public NotificationsListAdapter(Activity activity, String[] items) {
            super(activity, R.layout.notification_list_item, items);

            this.activity = activity;
            this.items = items;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // Checked state and listener are set only when a row is inflated, and both stay tied
            // to the position the row was built for; a reused view only gets its text replaced.
            if (view == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated with a null parent, so the layout's root layout parameters are not
                // applied from the list.
                view = inflater.inflate(R.layout.notification_list_item, null, true);

                holder = new ViewHolder();

                holder.itemText = (TextView) view.findViewById(R.id.itemText);
                holder.itemSwitch = (SwitchCompat) view.findViewById(R.id.itemSwitch);

                // Switches start from the stored settings; any position beyond the two known rows
                // starts off.
                switch (position) {
                    case MESSAGES_POSITION:
                        holder.itemSwitch.setChecked(!messagesNotChecked);
                        break;
                    case PROFILE_POSITION:
                        holder.itemSwitch.setChecked(!profileNotChecked);
                        break;
                    default:
                        holder.itemSwitch.setChecked(false);
                }

                view.setTag(holder);

                holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores strings rather than booleans, because readers compare against
                        // "false"; other positions write nothing.
                        switch (position) {
                            case MESSAGES_POSITION:
                                if (isChecked) {
                                    Settings.getInstance().setPushMessages("true");
                                } else {
                                    Settings.getInstance().setPushMessages("false");
                                }
                                break;
                            case PROFILE_POSITION:
                                if (isChecked) {
                                    Settings.getInstance().setPushViewProfile("true");
                                } else {
                                    Settings.getInstance().setPushViewProfile("false");
                                }
                                break;
                        }
                    }
                });
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.itemText.setText(items[position]);

            return view;
        }

        class ViewHolder {
            public TextView itemText;
            public SwitchCompat itemSwitch;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationList = (ListView) findViewById(R.id.lvNotificationList);

        // Read before the adapter is created, since getView uses these flags for the initial
        // switch states.
        messagesNotChecked = Settings.getInstance().getPushMessages() != null && Settings.getInstance().getPushMessages().equals("false");
        profileNotChecked = Settings.getInstance().getPushViewProfile() != null && Settings.getInstance().getPushViewProfile().equals("false");

        LanguagePages languagePages = LanguagePages.getInstance();

        // Order must match MESSAGES_POSITION and PROFILE_POSITION.
        notificationNames = new String[]{
                languagePages.get("text_im_messages", getString(R.string.text_im_messages)),
                languagePages.get("text_viewed_profile", getString(R.string.text_viewed_profile))
        };

        NotificationsListAdapter notificationsAdapter = new NotificationsListAdapter(PushNotificationsActivity.this, notificationNames);

        notificationList.setAdapter(notificationsAdapter);
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Falls back to the activity's own title when no translation exists.
            bar.setTitle(languages.get("text_push_notifications", this.getTitle().toString()));
        }
        return languages;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.push_settings;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
