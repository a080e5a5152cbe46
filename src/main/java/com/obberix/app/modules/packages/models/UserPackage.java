/*
 * Represents a package the user owns, filled in place by load from one entry of the my-packages
 * reply. load reads the top-level id, expiry and active flag, then the nested package_info map and
 * the user_services map. It returns this, so a UserPackage can be created and loaded in one
 * expression. Keys that are absent leave the matching field at its Java default.
 */
package com.obberix.app.modules.packages.models;

import com.obberix.app.modules.services.models.UserService;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class UserPackage {
    private boolean active;
    private Date dateExpired; // data[till_date]
    private int id; // data[id]
    private float price; // data[package_info][price]
    private String gid; // data[package_info][gid]
    private String name; // data[package_info][name]
    private UserService[] userServices; // data[user_services]

    /**
     * Expects till_date text in year-month-day hour:minute:second form, read with the default
     * locale. Each instance has its own formatter, because SimpleDateFormat keeps mutable state.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public Date getDateExpired() {
        return dateExpired;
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
    public float getPrice() {
        return price;
    }
    public UserService[] getUserServices() {
        return userServices;
    }
    public boolean isActive() {
        return active;
    }

    /**
     * The map must be non-null, since containsKey is called on it directly. Conversion errors on
     * id, is_active and the package_info fields propagate to the caller, which reports that entry
     * and skips it. A bad till_date or user service is reported here instead and loading
     * continues.
     */
    public UserPackage load(Map<String, Object> data) throws Exception {
        if (data.containsKey("id")) { setId(Utils.toInt(data.get("id"))); }
        if (data.containsKey("till_date")) {
            // A till_date that does not match the pattern is reported and leaves dateExpired null.
            try { setDateExpired(dateFormat.parse(Utils.toString(data.get("till_date")))); } catch (Exception e) { Base.reportCrash(e); }
        }
        // is_active is compared as text: only "true", in any letter case, gives true, so the text
        // "1" gives false.
        if (data.containsKey("is_active")) { setActive(Boolean.parseBoolean(Utils.toString(data.get("is_active")))); }

        // data[package_info]
        if (data.containsKey("package_info")) {
            Map<String, Object> packageInfo = null;

            // A package_info value that is not a map is silently ignored, leaving gid, name and
            // price unset.
            try { packageInfo = (Map<String, Object>) data.get("package_info"); } catch (Exception e) { }
            if (packageInfo != null) {
                if (packageInfo.containsKey("gid")) { setGid(Utils.toString(packageInfo.get("gid"))); }
                if (packageInfo.containsKey("name")) { setName(Utils.toString(packageInfo.get("name"))); }
                if (packageInfo.containsKey("price")) { setPrice(Utils.toFloat(packageInfo.get("price"))); }
            }
        }

        // data[user_services]
        if (data.containsKey("user_services")) {
            Map<String, Object> userServices = null;

            try { userServices = (Map<String, Object>) data.get("user_services"); } catch (Exception e) { }
            ArrayList<UserService> userServicesList = new ArrayList<>();

            if (userServices != null) {
                // user_services is an object whose values are service maps. Its keys are ignored,
                // and entries that fail to load are reported and skipped.
                for (Map.Entry<String, Object> entry : userServices.entrySet()) {
                    try {
                        UserService userService = new UserService().load((Map<String, Object>) entry.getValue());
                        userServicesList.add(userService);
                    } catch (Exception e) { Base.reportCrash(e); }
                }
            }
            // Set whenever the key exists, so userServices is an empty array rather than null when
            // the value was not a map or every entry failed. Without the key it stays null.
            setUserServices(userServicesList.toArray(new UserService[0]));
        }

        return this;
    }

    public UserPackage setActive(boolean active) {
        this.active = active;
        return this;
    }
    public UserPackage setDateExpired(Date date) {
        this.dateExpired = date;
        return this;
    }
    public UserPackage setGid(String gid) {
        this.gid = gid;
        return this;
    }
    public UserPackage setId(int id) {
        this.id = id;
        return this;
    }
    public UserPackage setPrice(float price) {
        this.price = price;
        return this;
    }
    public UserPackage setName(String name) {
        this.name = name;
        return this;
    }
    public UserPackage setUserServices(UserService[] userServices) {
        this.userServices = userServices;
        return this;
    }
}
