/*
 * Holds one currency read from an API map. load copies only the keys that are present, so absent
 * keys keep field defaults: null strings, 0 and false. factor is never set by load and changes
 * only through setFactor. Setters return this for chaining.
 */
package com.obberix.app.modules.payments.models;

import com.obberix.application.util.Utils;

import java.util.Map;

public class Currency {

    private String GUID;
    private String abbr;
    private String name;
    private String template;
    private int id;
    private float factor;
    private boolean is_default;

    public String getAbbr() {
        return abbr;
    }

    public float getFactor() {
        return factor;
    }

    public String getGUID() {
        return GUID;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Stores the flag and returns it; load uses this overload as the setter for is_default.
     */
    public boolean isDefault(boolean is_default) {
        this.is_default = is_default;
        return is_default;
    }

    /**
     * Example: a map holding only "abbr" sets abbr and leaves id 0, GUID, name and template null,
     * and is_default false. Any exception from a Utils conversion propagates to the caller.
     */
    public Currency load(Map<String, Object> value) throws Exception {

        if (value.containsKey("id"))
            setID(Utils.toInt(value.get("id")));

        if (value.containsKey("gid"))
            setGUID(Utils.toString(value.get("gid")));

        if (value.containsKey("abbr"))
            setAbbr(Utils.toString(value.get("abbr")));

        if (value.containsKey("name"))
            setName(Utils.toString(value.get("name")));

        if (value.containsKey("template"))
            setTemplate(Utils.toString(value.get("template")));

        if (value.containsKey("is_default"))
            isDefault(Utils.toBoolean(value.get("is_default")));

        return this;
    }

    public Currency setAbbr(String abbr) {
        this.abbr = abbr;
        return this;
    }

    public Currency setFactor(float factor) {
        this.factor = factor;
        return this;
    }

    public Currency setGUID(String GUID) {
        this.GUID = GUID;
        return this;
    }

    public Currency setID(int id) {
        this.id = id;
        return this;
    }

    public Currency setName(String name) {
        this.name = name;
        return this;
    }

    public Currency setTemplate(String template) {
        this.template = template;
        return this;
    }

    public boolean isDefault() {
        return is_default;
    }
}
