/*
 * Holds one editor section: its id, gid, name, editor type, sort key and the fields it contains.
 * load fills the section from a parsed JSON map, building each field through
 * FieldFabric.loadField, and then rejects the section when it has no non-zero id. Setters return
 * this so calls can be chained.
 */
package com.obberix.application.fieldeditor;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Section {

    private int id;
    private String gid;
    private String name;
    private String editorType;
    private int sorter;

    private BaseField[] fields;

    /**
     * Starts with empty strings and an empty field array, so the getters return no null until a
     * setter or load stores one.
     */
    public Section() {
        this.id = 0;
        this.gid = this.name = this.editorType = "";
        this.sorter = 0;

        this.fields = new BaseField[] {};
    }


    public String getEditorType() {
        return editorType;
    }

    public BaseField[] getFields() {
        return fields;
    }

    public String getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSorter() {
        return sorter;
    }

    /**
     * Only keys present in the map overwrite current values, so calling load on a reused instance
     * keeps whatever the map omits. The id check comes last, so an invalid map still leaves the
     * other values copied in before the exception is thrown.
     */
    public Section load(Map<String, Object> item) throws Exception {
        if (item.containsKey("id")) {
            setId(Utils.toInt(item.get("id")));
        }
        if (item.containsKey("gid")) {
            setGid(Utils.toString(item.get("gid")));
        }
        if (item.containsKey("name")) {
            setName(Utils.toString(item.get("name")));
        }
        if (item.containsKey("editor_type_gid")) {
            setEditorType(Utils.toString(item.get("editor_type_gid")));
        }
        if (item.containsKey("sorter")) {
            setSorter(Utils.toInt(item.get("sorter")));
        }

        if (item.containsKey("fields")) {
            Map<String, Map<String, Object>> fieldsItem = null;
            // A fields value that is not a map fails this cast; the failure is reported, and the
            // section ends up with an empty field array instead of aborting.
            try {
                fieldsItem = (Map<String, Map<String, Object>>) item.get("fields");
            } catch (Exception e) {
                Base.reportCrash(e);
            }
            if (fieldsItem == null) {
                fieldsItem = new LinkedTreeMap<>();
            }
            final ArrayList<BaseField> fields = new ArrayList<>();
            final Iterator<Map.Entry<String, Map<String, Object>>> entries = fieldsItem.entrySet().iterator();
            // Each field is built on its own: one that fails is reported and skipped, so the array
            // can hold fewer fields than the map has entries, in the map's iteration order.
            while(entries.hasNext()) {
                try {
                    fields.add(FieldFabric.loadField(entries.next().getValue()));
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }
            setFields(fields.toArray(new BaseField[0]));
        }

        // An id that is missing, or that converts to 0, marks the map as invalid.
        if (id == 0) {
            throw new Exception("Invalid object");
        }
        return this;
    }

    public Section setEditorType(String editorType) {
        this.editorType = editorType;
        return this;
    }

    public Section setFields(BaseField[] fields) {
        this.fields = fields;
        return this;
    }

    public Section setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Section setId(int id) {
        this.id = id;
        return this;
    }

    public Section setName(String name) {
        this.name = name;
        return this;
    }

    public Section setSorter(int sorter) {
        this.sorter = sorter;
        return this;
    }
}
