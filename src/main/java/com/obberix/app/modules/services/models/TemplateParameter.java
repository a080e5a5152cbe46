package com.obberix.app.modules.services.models;

/**
 * Gid and name default to empty strings and the type to String, which a declared "int" turns into
 * Integer. An untouched parameter therefore reads as a String with an empty gid and a null value.
 */
public class TemplateParameter {
    private String gid = "";
    private String name = "";
    private Object value = null;
    private Type type = Type.String;

    public enum Type {
        Integer,
        String
    }

    public String getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public TemplateParameter setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public TemplateParameter setName(String name) {
        this.name = name;
        return this;
    }

    public TemplateParameter setType(Type type) {
        this.type = type;
        return this;
    }

    public TemplateParameter setValue(Object value) {
        this.value = value;
        return this;
    }
}
