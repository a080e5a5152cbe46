/*
 * A yes/no field whose value is a Boolean, shown as Yes or No and passed on as the Boolean itself.
 */
package com.obberix.application.fieldeditor.types;

import com.obberix.application.fieldeditor.BaseField;

public class CheckboxField extends BaseField {

    private Boolean value;

    @Override
    public Object getCodeValue() {
        return this.value;
    }

    @Override
    public String getStringValue() {
        // Unboxing requires value to be set; a null value throws NullPointerException here.
        return this.value ? "Yes" : "No";
    }

    public CheckboxField setValue(Boolean value) {
        this.value = value;
        return this;
    }

    @Override
    public Boolean getValue() {
        return this.value;
    }
}
