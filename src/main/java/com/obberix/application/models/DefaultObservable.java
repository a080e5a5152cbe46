/*
 * Holds one lazily created Observable for the whole process, which any caller can mark changed and
 * broadcast in a single call.
 */
package com.obberix.application.models;

import java.util.Observable;

public class DefaultObservable extends Observable {
    private static DefaultObservable instance = null;

    public static synchronized DefaultObservable getInstance() {
        if (instance == null) {
            instance = new DefaultObservable();
        }
        return instance;
    }

    public void setChanges() {
        // notifyObservers does nothing unless the changed flag is set first, so this order is
        // required.
        setChanged();
        notifyObservers();
    }
}
