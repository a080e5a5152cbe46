/*
 * Holds one friend link built from a server map. load copies each present key into a field through
 * the chainable setters and returns the same instance; fields whose keys are absent keep their
 * previous values, which are null, 0 or false on a new object. Date strings are parsed with
 * dateFormat, and a string that fails to parse is sent to Base.reportCrash while that field stays
 * as it was. The nested user map becomes a User, and any failure while building it is swallowed.
 */
package com.obberix.app.modules.friendlist.models;

import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Friend implements IFriend {

    /**
     * Each instance has its own formatter, so load calls on different objects never share one
     * SimpleDateFormat, a class that keeps mutable parsing state. Parsing uses the device's
     * default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private String comment;
    private Date dateCreated;
    private Date dateModified;
    private int id;
    private boolean notified;
    private boolean status;
    private User user;

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public Date getDateModified() {
        return dateModified;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean getNotified() {
        return notified;
    }

    @Override
    public boolean getStatus() {
        return status;
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * Example: a map holding only id and status changes just those two fields, so on a fresh
     * object comment, both dates and user stay null and notified stays false.
     */
    public Friend load(Map<String, Object> data) {
        if (data.containsKey("user")) {
            // If the user value is not a map, or User.load throws, the exception is ignored: user
            // stays unset and the remaining keys still load.
            try {
                this.setUser(
                        new User().load((Map<String, Object>) data.get("user")));
            } catch (Exception ignored) {}
        }
        if (data.containsKey("id"))
            this.setId(Utils.toInt(data.get("id")));
        if (data.containsKey("date_add"))
            try {
                this.setDateCreated(dateFormat.parse(Utils.toString(data.get("date_add"))));
            } catch (ParseException e) {
                // The date field keeps its earlier value and loading goes on with the next key.
                Base.reportCrash(e);
            }
        if (data.containsKey("date_update"))
            try {
                this.setDateModified(dateFormat.parse(Utils.toString(data.get("date_update"))));
            } catch (ParseException e) {
                Base.reportCrash(e);
            }
        if (data.containsKey("comment"))
            this.setComment(Utils.toString(data.get("comment")));
        if (data.containsKey("status"))
            this.setStatus(Utils.toBoolean(data.get("status")));
        if (data.containsKey("notified"))
            this.setNotified(Utils.toBoolean(data.get("notified")));
        return this;
    }

    public Friend setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public Friend setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    public Friend setDateModified(Date dateModified) {
        this.dateModified = dateModified;
        return this;
    }

    public Friend setId(int id) {
        this.id = id;
        return this;
    }

    public Friend setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    public Friend setStatus(boolean status) {
        this.status = status;
        return this;
    }

    public Friend setUser(User user) {
        this.user = user;
        return this;
    }

}
