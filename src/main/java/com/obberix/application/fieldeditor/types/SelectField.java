/*
 * A single-choice field with a display string, an int code and a map of options. getStringValue
 * shows the display string, while getCodeValue returns the code boxed as an Integer.
 */
package com.obberix.application.fieldeditor.types;

import com.obberix.application.fieldeditor.BaseField;

import java.util.Map;

public class SelectField extends BaseField {

    private String value;
    /**
     * Stays null until setOptions is called; FieldFabric sets it from the nested option map or to
     * an empty map.
     */
    private Map<String, String> options;
    private int code;

    public int getCode() {
        return code;
    }

    @Override
    public Object getCodeValue() {
        return code;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    public SelectField setCode(int code) {
        this.code = code;
        return this;
    }

    public SelectField setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public SelectField setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
