/*
 * Builds a BaseField subclass from one map of parsed JSON, in the form Gson produces with
 * LinkedTreeMap for objects. The field_type string picks the class by reflection. A switch on the
 * same string then fills in the type-specific value, code and options, and finally the common
 * type, name, gid and field keys are copied. Reflection errors are reported through
 * Base.reportCrash and rethrown as a plain Exception, while malformed values inside the switch are
 * mostly swallowed so that a field still comes back.
 */
package com.obberix.application.fieldeditor;

import com.obberix.application.Base;
import com.obberix.application.fieldeditor.types.CheckboxField;
import com.obberix.application.fieldeditor.types.MultiselectField;
import com.obberix.application.fieldeditor.types.SelectField;
import com.obberix.application.fieldeditor.types.TextField;
import com.obberix.application.fieldeditor.types.TextareaField;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class FieldFabric {

    public static BaseField loadField(Map<String, Object> item) throws Exception {
        final String fieldType = Utils.toString(item.get("field_type"));
        BaseField field;
        try {
            // The field class is looked up by type name, e.g. "text" -> TextField
            final String className = Character.toString(fieldType.charAt(0)).toUpperCase(Locale.getDefault()) + fieldType.substring(1) + "Field";
            // Class.newInstance needs a public no-argument constructor, which each types class has
            // implicitly. An empty field_type fails earlier, on charAt(0), with a
            // StringIndexOutOfBoundsException that none of the catches below handle, so it reaches
            // the caller unreported.
            field = (BaseField) Class.forName("com.obberix.application.fieldeditor.types." + className).newInstance();
        } catch (InstantiationException e) {
            // Each catch reports the original exception, then rethrows only its message, so the
            // caller loses the original exception type and stack trace.
            Base.reportCrash(e);
            throw new Exception(e.getMessage());
        } catch (IllegalAccessException e) {
            Base.reportCrash(e);
            throw new Exception(e.getMessage());
        } catch (ClassNotFoundException e) {
            Base.reportCrash(e);
            throw new Exception(e.getMessage());
        }
        switch (fieldType) {
            case "checkbox":
                ((CheckboxField) field).setValue(Utils.toInt(item.get("value")) == 1);
                break;
            case "text":
                ((TextField) field).setValue(Utils.toString(item.get("value")));
                break;
            case "textarea":
                ((TextareaField) field).setValue(Utils.toString(item.get("value")));
                break;
            case "select":
                SelectField selectField = ((SelectField) field);
                selectField.setValue(Utils.toString(item.get("value")));
                // If value_int is present it becomes the numeric code; otherwise the same value
                // key is read both as display text and as the code.
                if (item.containsKey("value_int")) {
                    selectField.setCode(Utils.toInt(item.get("value_int")));
                } else {
                    selectField.setCode(Utils.toInt(item.get("value")));
                }
                // When options is missing or is not a LinkedTreeMap, an empty map is set; when it
                // is a map without a LinkedTreeMap under option, the options stay null.
                if (item.containsKey("options") && item.get("options") instanceof LinkedTreeMap) {
                    try {
                        final Map<String, Map<String, String>> options = (Map<String, Map<String, String>>) ((Map)item.get("options"));
                        if (options != null && options.containsKey("option") && options.get("option") instanceof LinkedTreeMap) {
                            selectField.setOptions(options.get("option"));
                        }
                    } catch (Exception e) {}
                } else {
                    selectField.setOptions(new LinkedTreeMap());
                }
                break;
            case "multiselect":
                MultiselectField multiselectField = ((MultiselectField) field);
                // Gson delivers the numbers of a JSON list as Double; without value_array the
                // codes start as an empty array.
                if (item.containsKey("value_array") && item.get("value_array") instanceof ArrayList) {
                    try {
                        multiselectField.setValuesCode(((ArrayList<Double>)item.get("value_array")).toArray(new Double[0]));
                    } catch (Exception e) {}
                } else {
                    multiselectField.setValuesCode(new String[] {});
                }
                // A list under value replaces the codes taken from value_array. Any other value is
                // stored as the code-to-label map that getStringValue prefers, and a missing value
                // stores null. A failed cast leaves the earlier state unchanged.
                if (item.containsKey("value") && item.get("value") instanceof ArrayList) {
                    try {
                        multiselectField.setValuesCode(((ArrayList<Double>)item.get("value")).toArray(new Double[0]));
                    } catch (Exception e) {}
                } else {
                    try {
                        multiselectField.setValue((Map<Integer, String>) item.get("value"));
                    } catch (Exception e) {}
                }
                // The code defaults to 0 when value_dec is absent.
                if (item.containsKey("value_dec")) {
                    multiselectField.setCode(Utils.toInt(item.get("value_dec")));
                } else {
                    multiselectField.setCode(0);
                }
                // Options follow the same rule as for select: empty map when options is missing or
                // not a LinkedTreeMap, null when the nested option map is not usable.
                if (item.containsKey("options") && item.get("options") instanceof LinkedTreeMap) {
                    Map<String, Map<String, String>> options = null;
                    try {
                        options = (Map<String, Map<String, String>>) item.get("options");
                    } catch (Exception e) {}
                    if (options != null && options.containsKey("option") && options.get("option") instanceof LinkedTreeMap) {
                        try {
                            multiselectField.setOptions(options.get("option"));
                        } catch (Exception e) {}
                    }
                } else {
                    multiselectField.setOptions(new LinkedTreeMap());
                }
                break;
        }
        // These common keys apply to every type after the switch; an absent key skips its setter,
        // so name, gid or field stays null.
        field.setType(fieldType);
        if (item.containsKey("name")) {
            field.setName(Utils.toString(item.get("name")));
        }
        if (item.containsKey("gid")) {
            field.setGid(Utils.toString(item.get("gid")));
        }
        if (item.containsKey("field_name")) {
            field.setField(Utils.toString(item.get("field_name")));
        }
        return field;
    }
}
