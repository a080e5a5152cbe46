/*
 * Holds an item count that observers watch; setCount stores it, notifies them and returns this for
 * chaining.
 */
package com.obberix.application.models;

import android.view.View;

import java.util.Observable;

public abstract class Slider extends Observable {

    private int count = 0;

    public Slider(View view) {

    }

    public int getCount() {
        return count;
    }

    public Slider setCount(int count) {
        this.count = count;
        setChanged();
        notifyObservers();
        return this;
    }

}
