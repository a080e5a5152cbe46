/*
 * Parses one contact entry from an API map and, statically, chooses the newest entry in a list.
 * getLastContact compares date_update strings as digit-only numbers and parses only the winner
 * through fromApiResponse. fromApiResponse reads each key in its own guarded block. It derives id
 * from date_update through dateToId rather than from any id key, so id stays 0 when no date is
 * given.
 */
package com.obberix.app.modules.im.models;

import com.obberix.api.models.IApiResponseParser;
import com.obberix.application.Base;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ImContact implements IApiResponseParser {

    /**
     * Derived from date_update by dateToId, not read from the map.
     */
    public int id;
    public int idContact;
    public int idUser;
    public Date dateUpdate;
    public boolean siteStatus;
    public int countNew;
    public ImContactUser contactUser;

    // Builds a numeric id from the last 9 digits of the date string
    private static int dateToId(String dateStr)
    {
        // A yyyy-MM-dd HH:mm:ss string leaves 14 digits; the first 5 are dropped, keeping the
        // second month digit through the seconds.
        String id = dateStr.replaceAll("[: -]", "");
        int maxIdLen = 9;
        int idLen = id.length();
        // Nine digits at most means 999999999, which fits in an int; strings of nine digits or
        // fewer are used whole.
        if (idLen > maxIdLen) {
            int sub = idLen - maxIdLen;
            if (sub > 0) {
                id = id.substring(sub);
            }
        }
        return Integer.valueOf(id);
    }

    /**
     * Returns the item with the largest full date value; on a tie the earlier item wins. Returns
     * null when no item has a positive value. A NumberFormatException propagates to the caller.
     */
    public static ImContact getLastContact(ArrayList<Map<String, Object>> data) {
        long maxId = 0;
        int idx = -1;
        int iterator = 0;
        for (Map<String, Object> item : data) {
            Object dateUpdate = item.get("date_update");
            if (dateUpdate != null) {
                // Stripping separators turns year-month-day hour:minute:second into a 14-digit
                // number that fits in a long and sorts in the same order as the times it encodes.
                long id = Long.parseLong(dateUpdate.toString().replaceAll("[: -]", ""));
                if (id > maxId) {
                    maxId = id;
                    idx = iterator;
                }
            }
            iterator++;
        }
        if (idx < 0) {
            return null;
        }
        // Only the chosen item is parsed; the others are never converted.
        return new ImContact().fromApiResponse(data.get(idx));
    }

    public ImContactUser getContactUser() {
        return contactUser;
    }

    public int getCountNew() {
        return countNew;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public int getId() {
        return id;
    }

    public int getIdContact() {
        return idContact;
    }

    public int getIdUser() {
        return idUser;
    }

    public boolean isSiteStatus() {
        return siteStatus;
    }

    public void setContactUser(ImContactUser contactUser) {
        this.contactUser = contactUser;
    }

    public void setCountNew(int countNew) {
        this.countNew = countNew;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdContact(int idContact) {
        this.idContact = idContact;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public void setSiteStatus(boolean siteStatus) {
        this.siteStatus = siteStatus;
    }

    @Override
    public ImContact fromApiResponse(Map response) {
        if (response.containsKey("site_status")) {
            try {
                Object responseValue = response.get("site_status");
                if (responseValue != null) {
                    // Any non-null value other than the text "0" means online, so "1" and "2"
                    // count as online, and so does a Boolean false, whose text is "false".
                    setSiteStatus(!responseValue.toString().equals("0"));
                }
                else {
                    setSiteStatus(false);
                }
            } catch(Exception ex) {}
        }
        if (response.containsKey("id_user")) {
            try {
                Object responseValue = response.get("id_user");
                if (responseValue != null) {
                    setIdUser(Integer.valueOf(responseValue.toString()));
                }
                else {
                    setIdUser(0);
                }
            } catch(Exception ex) {}
        }
        if (response.containsKey("id_contact")) {
            try {
                Object responseValue = response.get("id_contact");
                if (responseValue != null) {
                    setIdContact(Integer.valueOf(responseValue.toString()));
                }
            } catch (Exception ex) {}
        }
        if (response.containsKey("count_new")) {
            try {
                Object responseValue = response.get("count_new");
                if (responseValue != null) {
                    setCountNew(Integer.valueOf(responseValue.toString()));
                }
            } catch (Exception ex) {}
        }
        if (response.containsKey("contact_user")) {
            try {
                setContactUser(new ImContactUser().fromApiResponse((Map)response.get("contact_user")));
            } catch (Exception ex) {}
        }
        if (response.containsKey("date_update")) {
            try {
                // kk is the 1-24 hour field, and Locale.US fixes the parsing locale regardless of
                // the device setting.
                DateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                // Only ParseException is caught in this block, so a ClassCastException from a
                // non-String value or a NumberFormatException from dateToId reaches the caller.
                String time = (String) response.get("date_update");
                if (time != null) {
                    // If parsing throws, setId is skipped, so id keeps its earlier value.
                    setDateUpdate(parser.parse(time));
                    setId(ImContact.dateToId(time));
                }
            } catch (ParseException e) {
                Base.reportCrash(e);
            }
        }
        return this;
    }
}
