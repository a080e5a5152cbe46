/*
 * Represents one membership, built by load from a string-keyed map and otherwise set through
 * chained setters that each return this. Name and description come from language-suffixed keys
 * whose language id is taken from Settings when the object is constructed. The purchased and
 * default flags are kept as strings that MembershipsAdapter compares with "true" and "1".
 * setPurchased also writes the static MembershipsFragment.isPurchasedGroup flag, which the adapter
 * reads when it decides whether to label the default membership active.
 */
package com.obberix.app.modules.users_payments.models;

import com.obberix.app.modules.users_payments.MembershipsFragment;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import java.util.Date;
import java.util.Map;

public class Membership {
    private int id;
    private String gid;
    /**
     * Replaced in the constructor, so load always uses the language id from Settings at creation
     * time.
     */
    private String currentLangId = "1";
    private String isPurchased = "false";
    private String isDefault = "";
    private String name = "";
    private String description = "";
    private double price;
    private int periodCount;
    private String periodType;
    private boolean enabled;
    private Date created;

    /**
     * The language id is read once, so a language change after construction does not affect which
     * name and description keys load reads.
     */
    public Membership() {
        currentLangId = Settings.getInstance().getLanguage().get("id");
    }

    public Date getDateCreated() {
        return created;
    }

    public String getDefault() {
        return isDefault;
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

    public int getPeriodCount() {
        return periodCount;
    }

    public String getPeriodType() {
        return periodType;
    }

    public double getPrice() {
        return price;
    }

    public String getPurchased() {
        return isPurchased;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only keys present in the map are applied; missing ones keep their defaults, such as an empty
     * name. With language id 2, the name comes from "name_2". The enabled and created fields are
     * set only through their own setters.
     */
    public Membership load(Map<String, Object> data) {
        if (data.containsKey("id"))
            setId(Utils.toInt(data.get("id")));

        if (data.containsKey("gid"))
            setGid(Utils.toString(data.get("gid")));

        // Goes through setPurchased so that the shared fragment flag is updated too.
        if (data.containsKey("is_purchased"))
            setPurchased(Utils.toString(data.get("is_purchased")));

        if (data.containsKey("is_default"))
            setDefault(Utils.toString(data.get("is_default")));

        if (data.containsKey("name_" + currentLangId))
            setName(Utils.toString(data.get("name_" + currentLangId)));

        if (data.containsKey("description_" + currentLangId))
            setDescription(Utils.toString(data.get("description_" + currentLangId)));

        if (data.containsKey("price"))
            setPrice(Utils.toDouble(data.get("price")));

        if (data.containsKey("period_count"))
            setPeriodCount(Utils.toInt(data.get("period_count")));

        if (data.containsKey("period_type"))
            setPeriodType(Utils.toString(data.get("period_type")));

        return this;
    }

    public Membership setDateCreated(Date date) {
        this.created = date;
        return this;
    }

    public Membership setDefault(String isDefault) {
        this.isDefault = isDefault;
        return this;
    }

    public Membership setDescription(String description) {
        this.description = description;
        return this;
    }

    public Membership setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Membership setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Membership setId(int id) {
        this.id = id;
        return this;
    }

    public Membership setName(String name) {
        this.name = name;
        return this;
    }

    public Membership setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
        return this;
    }

    public Membership setPeriodType(String periodType) {
        this.periodType = periodType;
        return this;
    }

    public Membership setPrice(double price) {
        this.price = price;
        return this;
    }

    /**
     * Once any membership is set to "true", the static flag stays true, because nothing here sets
     * it back to false. The argument must not be null.
     */
    public Membership setPurchased(String isPurchased) {
        this.isPurchased = isPurchased;

        if (isPurchased.equals("true"))
            MembershipsFragment.isPurchasedGroup = true;

        return this;
    }
}
