/*
 * A field allowing several choices. It holds an optional code-to-label map, the option map, a
 * single int code and an array of the selected codes as strings. getCodeValue returns the codes
 * array, and getStringValue prefers the labels, then the codes, then a placeholder.
 */
package com.obberix.application.fieldeditor.types;

import android.text.TextUtils;

import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.util.Utils;

import java.util.Map;

public class MultiselectField extends BaseField {

    private Map<Integer, String> value;
    private Map<String, String> options;
    private int code;
    private String[] valuesCode;

    public int getCode() {
        return code;
    }

    @Override
    public Object getCodeValue() {
        return valuesCode;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public String getStringValue() {
        // Example: labels {1: Red, 2: Blue} give "Red, Blue"; with no labels and codes [1, 2] the
        // result is "1, 2". valuesCode must be non-null whenever value is null.
        if (value != null) {
            return TextUtils.join(", ", value.values());
        } else if (valuesCode.length > 0) {
            return TextUtils.join(", ", valuesCode);
        } else {
            return "...";
        }
    }

    public String[] getValuesCode() {
        return valuesCode;
    }

    public MultiselectField setCode(int code) {
        this.code = code;
        return this;
    }

    public MultiselectField setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public MultiselectField setValue(Map<Integer, String> value) {
        this.value = value;
        return this;
    }

    /**
     * Turns numbers as Gson parses them into code strings by passing each one through Utils.toInt
     * and then Utils.toString, keeping the order.
     */
    public MultiselectField setValuesCode(Double[] value) {
        final String[] valueCode = new String[value.length];
        for(int i=0; i<value.length; i++) {
            valueCode[i] = Utils.toString(Utils.toInt(value[i]));
        }
        this.valuesCode = valueCode;
        return this;
    }

    @Override
    public Map<Integer, String> getValue() {
        return value;
    }

    public MultiselectField setValuesCode(String[] valuesCode) {
        this.valuesCode = valuesCode;
        return this;
    }
}
