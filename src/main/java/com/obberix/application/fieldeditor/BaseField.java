/*
 * Common base for editor fields: it holds the identifying strings (field, gid, name, type) and a
 * generic value, with setters that return this so calls can be chained. Subclasses override
 * getValue, getCodeValue and getStringValue with type-specific results, and the base versions of
 * the last two return an empty string.
 */
package com.obberix.application.fieldeditor;

public class BaseField {

    private String field;
    private String gid;

    private String name;
    private String type;

    /**
     * Only setValue(Object) writes this; each subclass keeps its own value field, and its getValue
     * override reads that field instead.
     */
    private Object value;


    public String getField() {
        return field;
    }

    public String getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public BaseField setField(String field) {
        this.field = field;
        return this;
    }

    public BaseField setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public BaseField setName(String name) {
        this.name = name;
        return this;
    }

    public BaseField setType(String type) {
        this.type = type;
        return this;
    }

    public BaseField setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getCodeValue() {
        return "";
    }

    public String getStringValue() {
        return "";
    }
}
