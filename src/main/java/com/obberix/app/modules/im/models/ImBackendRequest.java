/*
 * Backend request that polls the im module for new messages and turns the reply into a local
 * notification. getData supplies the module, model and method names. handler walks a chain of
 * early returns, picks the most recently updated contact through ImContact.getLastContact and
 * pushes a localized text naming the sender. The notification is tagged with getName() and the
 * contact's date-derived id.
 */
package com.obberix.app.modules.im.models;

import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Notifications;
import com.obberix.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImBackendRequest extends ARequest {

    @Override
    public Map<String, Object> getData() {
        return new HashMap<String, Object>() {
            {
                this.put("module", "im");
                this.put("model", "im_contact_list_model");
                this.put("method", "check_new_messages");
            }
        };
    }

    @Override
    public void handler(Map<String, Object> data) {
        if (!data.containsKey("count_new")) {
            return;
        }
        // count_new must arrive as a Double; it is rounded, so 0.4 rounds to 0 and stops here
        // while 0.5 rounds to 1 and continues.
        if (0L == Math.round((double)data.get("count_new"))) {
            return;
        }
        if (!data.containsKey("contacts")) {
            return;
        }
        ArrayList<Map<String, Object>> contacts = null;
        try {
            // A value that is not an ArrayList is caught and leaves contacts null; the element
            // type is not checked here.
            contacts = (ArrayList)data.get("contacts");
        } catch (Exception e) {}
        if (contacts == null) {
            return;
        }
        if (contacts.size() == 0) {
            return;
        }
        ImContact contact = ImContact.getLastContact(contacts);
        if (contact == null) {
            return;
        }
        ImContactUser user = contact.getContactUser();
        LanguagePages lp = LanguagePages.getInstance();
        String text = lp.get("im_new_message");
        // [sender] in the localized template is replaced by the contact user's output name, which
        // needs the chosen item to carry a usable contact_user map.
        text = text.replace("[sender]", user.getOutputName());
        Notifications notifications;
        notifications = Notifications.getInstance();
        notifications.push(text, getName(), contact.id);
    }

    @Override
    public String getName() {
        return "check_new_messages";
    }
}
