/*
 * Queues message strings in one shared list. get returns everything queued and empties the list,
 * so each message is returned only once.
 */
package com.obberix.application.models;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Purpose: Keeps unread messages
 */
public class Messages {

    /**
     * Insertion order is kept, so get returns messages oldest first.
     */
    private ArrayList<String> messages = new ArrayList<>();

    private static Messages instance = null ;

    public static synchronized Messages getInstance() {
        if ( instance == null ) {
            instance = new Messages();
        }
        return instance;
    }

    public void add(String message) {
        messages.add(message);
    }

    public void clear() {
        messages.clear();
    }

    public String[] get() {
        // Convert to array
        String[] messagesNew = messages.toArray(new String[messages.size()]);
        // Clear messages
        clear();
        return messagesNew;
    }

    public void set(String[] messagesNew) {
        // Appends to what is already queued rather than replacing it; existing messages stay ahead
        // of the new ones.
        Collections.addAll(messages, messagesNew);
    }
}
