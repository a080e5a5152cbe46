/*
 * Holds one spam reason's numeric id and display name. load converts the id string with
 * Utils.toInt and, like the setters, returns the same object for chaining.
 */
package com.obberix.app.modules.spam.models;

import com.obberix.application.util.Utils;

public class Reason {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Reason load(String id, String name) {
        setId(Utils.toInt(id));
        setName(name);

        return this;
    }

    public Reason setId(int id) {
        this.id = id;

        return this;
    }

    public Reason setName(String name) {
        this.name = name;

        return this;
    }
}
