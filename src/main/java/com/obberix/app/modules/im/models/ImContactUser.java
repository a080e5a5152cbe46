/*
 * Holds the user attached to a contact and fills it from a raw map. Unlike the other loaders here,
 * fromApiResponse resets each field it reads to 0 or an empty string when its key is missing. A
 * reloaded object therefore carries no values from a previous load, except thumbs.
 */
package com.obberix.app.modules.im.models;

import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class ImContactUser {

    private int id;
    private String outputName;
    private int age;
    private String location;
    private String link;
    /**
     * Raw list set only through setThumbs; fromApiResponse never touches it, so it stays null
     * unless set explicitly.
     */
    private ArrayList thumbs;

    public int getAge() {
        return this.age;
    }

    public int getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getLocation() {
        return this.location;
    }

    public String getOutputName() {
        return this.outputName;
    }

    public ArrayList getThumbs() { return this.thumbs; }

    /**
     * Values go through Utils conversions; the output name set here is what ImBackendRequest puts
     * into the new-message text.
     */
    public ImContactUser fromApiResponse(Map user)
    {
        if (user.containsKey("id")) {
            this.setId(Utils.toInt(user.get("id")));
        } else {
            this.setId(0);
        }
        if (user.containsKey("output_name")) {
            this.setOutputName(Utils.toString(user.get("output_name")));
        } else {
            this.setOutputName("");
        }
        if (user.containsKey("age")) {
            this.setAge(Utils.toInt(user.get("age")));
        } else {
            this.setAge(0);
        }
        if (user.containsKey("location")) {
            this.setLocation(Utils.toString(user.get("location")));
        } else {
            this.setLocation("");
        }
        if (user.containsKey("link")) {
            this.setLink(Utils.toString(user.get("link")));
        } else {
            this.setLink("");
        }
        return this;
    }

    public ImContactUser setAge(int age) {
        this.age = age;
        return this;
    }

    public ImContactUser setId(int id) {
        this.id = id;
        return this;
    }

    public ImContactUser setLink(String link) {
        this.link = link;
        return this;
    }

    public ImContactUser setLocation(String location) {
        this.location = location;
        return this;
    }

    public ImContactUser setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public ImContactUser setThumbs(ArrayList thumbs) {
        this.thumbs = thumbs;
        return this;
    }
}
