/*
 * Holds one city record read from a key-value map, such as a decoded API response. load copies
 * each recognised key through the Utils converters into the matching field by way of the setters.
 * Every setter and load return the same object, so calls can be chained, as in new
 * City().load(map).
 */
package com.obberix.app.modules.countries.models;

import com.obberix.application.util.Utils;

import java.util.Map;

public class City {

    private String code;
    private String countryCode;
    private int id;
    private float latitude;
    private float longitude;
    private String name;
    private int priority;
    private String regionCode;
    private int regionId;
    private int sorted;

    public String getCode() {
        return this.code;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public int getId() {
        return this.id;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getRegionCode() {
        return this.regionCode;
    }

    public int getRegionId() {
        return this.regionId;
    }

    public int getSorted() {
        return this.sorted;
    }

    /**
     * Only keys present in the map are copied, and a missing key leaves the field at its current
     * value. On a new City an absent id stays 0 and an absent name stays null, and calling load
     * twice merges the second map over the first.
     */
    public City load(Map<String, Object> data) {
        if (data.containsKey("id"))
            setId(Utils.toInt(data.get("id")));

        if (data.containsKey("code"))
            setCode(Utils.toString(data.get("code")));

        if (data.containsKey("name"))
            setName(Utils.toString(data.get("name")));

        // The map uses snake_case keys: country_code, region_code and id_region feed countryCode,
        // regionCode and regionId.
        if (data.containsKey("country_code"))
            setCountryCode(Utils.toString(data.get("country_code")));

        if (data.containsKey("region_code"))
            setRegionCode(Utils.toString(data.get("region_code")));

        if (data.containsKey("id_region"))
            setRegionId(Utils.toInt(data.get("id_region")));

        // Coordinates are stored as float, so values converted here keep only float precision.
        if (data.containsKey("latitude"))
            setLatitude(Utils.toFloat(data.get("latitude")));

        if (data.containsKey("longitude"))
            setLongitude(Utils.toFloat(data.get("longitude")));

        if (data.containsKey("priority"))
            setPriority(Utils.toInt(data.get("priority")));

        if (data.containsKey("sorted"))
            setSorted(Utils.toInt(data.get("sorted")));

        return this;
    }

    public City setCode(String code) {
        this.code = code;
        return this;
    }

    public City setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public City setId(int id) {
        this.id = id;
        return this;
    }

    public City setLatitude(float latitude) {
        this.latitude = latitude;
        return this;
    }

    public City setLongitude(float longitude) {
        this.longitude = longitude;
        return this;
    }

    public City setName(String name) {
        this.name = name;
        return this;
    }

    public City setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public City setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    public City setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    public City setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }
}
