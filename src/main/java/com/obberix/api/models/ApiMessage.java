package com.obberix.api.models;

/**
 * One entry of an API reply's error or message lists: the entry's key (a field name or code, or
 * the position in a list) and its text.
 */
public class ApiMessage {
    private String name;
    private String text;

    public ApiMessage(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
