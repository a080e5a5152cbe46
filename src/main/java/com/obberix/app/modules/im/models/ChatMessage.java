/*
 * Holds one chat message and fills it from a key-value map as a mutable object whose setters
 * return itself for chaining. load reads each known key only when it is present and converts
 * values through Utils. It insists that a direction be resolved before it reads the text and the
 * two flags. isDay is only a carrier: load never sets it, so only setDay changes it.
 */
package com.obberix.app.modules.im.models;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ChatMessage {

    public enum Type {
        INPUT,
        OUTPUT,
    }

    /**
     * One formatter per instance; it parses date_add strings in year-month-day hour:minute:second
     * form using the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private int id;
    private Date dateCreated;
    private String formatDateCreated;
    private Type type;
    private String text;
    private boolean notified = false;
    private boolean read = false;
    /**
     * Boxed, so setDay may store null, and getDay then returns null.
     */
    private Boolean isDay = false;

    public Date getDateCreated() {
        return dateCreated;
    }

    public Boolean getDay()
    {
        return isDay;
    }

    public String getFormatDateCreated() {
        return formatDateCreated;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Type getType() {
        return type;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Fields are assigned in key order as they are read, so a missing key leaves that field at its
     * earlier value and a reused object keeps old data.
     */
    public ChatMessage load(Map<String, Object> data) throws Exception {

        if (data.containsKey("date_add")) {
            try {
                // On a parse failure the crash is reported, dateCreated keeps its earlier value
                // and loading continues.
                this.setDateCreated(this.dateFormat.parse(Utils.toString(data.get("date_add"))));
            } catch (ParseException e) {
                Base.reportCrash(e);
            }
        }
        if (data.containsKey("date_add_format")) {
            this.setFormatDateCreated(Utils.toString(data.get("date_add_format")));
        }
        if (data.containsKey("id")) {
            this.setId(Utils.toInt(data.get("id")));
        }
        // Only the exact values "o" and "i" map to a direction; any other value, such as "x", sets
        // nothing.
        if (data.containsKey("dir")) {
            final String type = Utils.toString(data.get("dir"));
            if (type.equals("o")) {
                this.setType(ChatMessage.Type.OUTPUT);
            }
            if (type.equals("i")) {
                this.setType(ChatMessage.Type.INPUT);
            }
        }
        // Type may already be set by an earlier load or setType, in which case this passes without
        // a dir key; otherwise the exception leaves date, formatted date and id already assigned
        // while text and flags are skipped.
        if (this.getType() == null) {
            throw new Exception("Invalid data");
        }
        if (data.containsKey("text")) {
            this.setText(Utils.toString(data.get("text")));
        }
        if (data.containsKey("is_notified")) {
            this.setNotified(Utils.toBoolean(data.get("is_notified")));
        }
        if (data.containsKey("is_read")) {
            this.setRead(Utils.toBoolean(data.get("is_read")));
        }

        return this;
    }

    public ChatMessage setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    public ChatMessage setDay(Boolean isDay)
    {
        this.isDay = isDay;
        return this;
    }

    public ChatMessage setFormatDateCreated(String formatDateCreated) {
        this.formatDateCreated = formatDateCreated;
        return this;
    }

    public ChatMessage setId(int id) {
        this.id = id;
        return this;
    }

    public ChatMessage setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    public ChatMessage setRead(boolean read) {
        this.read = read;
        return this;
    }

    public ChatMessage setText(String text) {
        this.text = text;
        return this;
    }

    public ChatMessage setType(Type type) {
        this.type = type;
        return this;
    }
}
