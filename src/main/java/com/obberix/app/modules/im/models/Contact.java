/*
 * Holds one contact-list entry and fills it from a key-value map. load sets online state, unread
 * count, update date and the nested user only for keys that are present. The user goes through
 * User.load and then through setUser, which also copies the display name into name. The
 * last-message fields and the direction are public and load leaves them untouched.
 */
package com.obberix.app.modules.im.models;

import android.graphics.Bitmap;

import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Contact {

    public Date modified;
    public User user = null;
    public Bitmap lastMessageIcon = null;
    public boolean siteStatus = false;
    public int unreadCount = 0;
    public String lastMessage = "";
    public String name = "";
    public String messageDirection = "";

    /**
     * Per-instance parser for date_update in year-month-day hour:minute:second form under the
     * default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public Date getDateModified() {
        return this.modified;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public User getUser() {
        return this.user;
    }

    /**
     * Offline is just the negation of siteStatus, so a contact loaded without a site_status key
     * counts as offline.
     */
    public boolean isOffline() {
        return !this.siteStatus;
    }

    public boolean isOnline() {
        return this.siteStatus;
    }

    public Contact load(Map<String, Object> data) {
        if (data.containsKey("site_status")) {
            this.setStatus(Utils.toBoolean(data.get("site_status")));
        }
        if (data.containsKey("count_new")) {
            this.setUnreadCount(Utils.toInt(data.get("count_new")));
        }
        if (data.containsKey("date_update")) {
            try {
                // On a parse error the crash is reported and modified keeps its earlier value.
                this.setDateModified(this.dateFormat.parse(Utils.toString(data.get("date_update"))));
            } catch (ParseException e) {
                Base.reportCrash(e);
            }
        }
        if (data.containsKey("contact_user")) {
            try {
                // Any failure here, including a value that is not a map or an exception from
                // User.load, is swallowed, and user and name stay as they were.
                this.setUser((new User()).load((Map<String, Object>) data.get("contact_user")));
            } catch (Exception e) {}
        }
        return this;
    }

    public Contact setDateModified(Date date) {
        this.modified = date;
        return this;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Contact setStatus(boolean status) {
        this.siteStatus = status;
        return this;
    }

    public Contact setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        return this;
    }

    public Contact setUser(User user) {
        this.user = user;
        // name is copied at this moment, so user must be non-null or a NullPointerException is
        // thrown, and later changes to the user's name are not reflected here.
        name = user.getName();
        return this;
    }
}
