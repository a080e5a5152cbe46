/*
 * Holds one region record; load fills it from a key-value map and chainable setters set fields
 * individually.
 */
package com.obberix.app.modules.countries.models;

import com.obberix.application.util.Utils;

import java.util.Map;

public class Region {

    private String code;
    private String countryCode;
    private int id;
    private String name;
    private int priority;
    private int sorted;

    public String getCode() {
        return code;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public int getSorted() {
        return sorted;
    }

    /**
     * Only id, code and name are read from the map, each only when its key is present;
     * countryCode, priority and sorted keep their current values (null or 0 on a new Region)
     * unless set through their setters.
     */
    public Region load(Map<String, Object> data) {
        if (data.containsKey("id"))
            setId(Utils.toInt(data.get("id")));

        if (data.containsKey("code"))
            setCode(Utils.toString(data.get("code")));

        if (data.containsKey("name"))
            setName(Utils.toString(data.get("name")));

        return this;
    }

    /**
     * Every setter returns this, so a caller can write new Region().load(map).setCountryCode(code)
     * to fill the fields load does not read.
     */
    public Region setCode(String code) {
        this.code = code;
        return this;
    }

    public Region setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public Region setId(int id) {
        this.id = id;
        return this;
    }

    public Region setName(String name) {
        this.name = name;
        return this;
    }

    public Region setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public Region setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }
}
