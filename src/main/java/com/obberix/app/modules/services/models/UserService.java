/*
 * Model of a service attached to a user, filled from a JSON-style map by load. load applies each
 * key only when it is present, so it can be called on a fresh instance or over an existing one,
 * where absent keys keep their old values. Dates are parsed with this instance's own formatter. A
 * parse failure is reported through Base.reportCrash, and that field keeps its previous value.
 */
package com.obberix.app.modules.services.models;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class UserService {
    private boolean active;
    private Date created;
    private String description;
    private Date expired;
    private String gid;
    private int id;
    private Date modified;
    private String name;
    /**
     * Per-instance formatter for "yyyy-MM-dd HH:mm:ss" text in the default locale. ServiceFabric
     * uses the same pattern but reads the creation time from date_add rather than date_created.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public Date getDateCreated() {
        return created;
    }

    public Date getDateExpired() {
        return expired;
    }

    public Date getDateModified() {
        return modified;
    }

    public String getDescription() {
        return description;
    }

    public String getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * data must not be null. Keys outside the eight checked below are ignored, and the method
     * returns this so it can follow the constructor in one expression.
     */
    public UserService load(Map<String, Object> data) {
        if (data.containsKey("id")) {
            setId(Utils.toInt(data.get("id")));
        }

        if (data.containsKey("date_created")) {
            try {
                setDateCreated(dateFormat.parse(Utils.toString(data.get("date_created"))));
            } catch (Exception e) {
                Base.reportCrash(e);
            }
        }

        if (data.containsKey("date_modified")) {
            try {
                setDateModified(dateFormat.parse(Utils.toString(data.get("date_modified"))));
            } catch (Exception e) {
                Base.reportCrash(e);
            }
        }

        if (data.containsKey("date_expires")) {
            try {
                setDateExpired(dateFormat.parse(Utils.toString(data.get("date_expires"))));
            } catch (Exception e) {
                Base.reportCrash(e);
            }
        }

        // The gid is read from service_gid, not gid.
        if (data.containsKey("service_gid")) {
            setGid(Utils.toString(data.get("service_gid")));
        }

        if (data.containsKey("name")) {
            setName(Utils.toString(data.get("name")));
        }

        if (data.containsKey("description")) {
            setDescription(Utils.toString(data.get("description")));
        }

        // Without is_active the flag keeps its current value, which is false on a fresh instance.
        if (data.containsKey("is_active")) {
            setActive(Utils.toBoolean(data.get("is_active")));
        }

        return this;
    }

    public UserService setActive(boolean active) {
        this.active = active;
        return this;
    }

    public UserService setDateCreated(Date dateCreated) {
        this.created = dateCreated;
        return this;
    }

    public UserService setDateExpired(Date dateExpired) {
        this.expired = dateExpired;
        return this;
    }

    public UserService setDateModified(Date dateModified) {
        this.modified = dateModified;
        return this;
    }

    public UserService setDescription(String description) {
        this.description = description;
        return this;
    }

    public UserService setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public UserService setId(int id) {
        this.id = id;
        return this;
    }

    public UserService setName(String name) {
        this.name = name;
        return this;
    }
}
