/*
 * Holds one String value that getValue, getCodeValue and getStringValue return unchanged, the same
 * handling as TextField; FieldFabric fills it from the value key as text.
 */
package com.obberix.application.fieldeditor.types;

import com.obberix.application.fieldeditor.BaseField;

public class TextareaField extends BaseField {

    private String value;

    @Override
    public Object getCodeValue() {
        return this.value;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    public TextareaField setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
