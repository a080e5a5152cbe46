/*
 * Holds a country's id, code and name, filled from a key-value map by load or set one at a time
 * through setters that return the object for chaining.
 */
package com.obberix.app.modules.countries.models;

import com.obberix.application.util.Utils;

import java.util.Map;

public class Country {

    private String code;
    private int id;
    private String name;

    public String getCode() {
        return this.code;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Each of the three keys is copied only when present, so absent keys keep earlier values; load
     * returns this for use as new Country().load(map).
     */
    public Country load(Map<String, Object> data) {
        if (data.containsKey("id"))
            setId(Utils.toInt(data.get("id")));

        if (data.containsKey("code"))
            setCode(Utils.toString(data.get("code")));

        if (data.containsKey("name"))
            setName(Utils.toString(data.get("name")));

        return this;
    }

    public Country setCode(String code) {
        this.code = code;
        return this;
    }

    public Country setId(int id) {
        this.id = id;
        return this;
    }

    public Country setName(String name) {
        this.name = name;
        return this;
    }
}
