/*
 * Stores translated page strings as separate entries in their own preferences file, one entry per
 * translation key. Lookups fall back either to the key itself or to a default given by the caller.
 * The bulk set replaces all entries. Both set methods notify observers; clear does not.
 */
package com.obberix.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.obberix.application.Base;

import java.util.Map;
import java.util.Observable;

/**
 * Purpose: Handles saved translated page strings
 */
public class LanguagePages extends Observable {

    /**
     * Used as the name of the preferences file, not as a key inside it.
     */
    private static final String SHARED_KEY = "l";

    private static LanguagePages instance = null;

    public static synchronized LanguagePages getInstance() {
        if (instance == null) {
            instance = new LanguagePages();
        }
        return instance;
    }

    /**
     * Removes every translation without notifying observers.
     */
    public void clear() {
        SharedPreferences preferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> get() {
        SharedPreferences preferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        // getAll returns every stored entry. The cast relies on all values being strings, which is
        // how both set methods write them.
        return (Map<String, String>) preferences.getAll();
    }

    public void set(String key, String value) {
        SharedPreferences preferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        setChanged();
        notifyObservers();
    }

    public String get(String key) {
        SharedPreferences preferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        // A missing key returns the key itself, so an untranslated "btn_ok" is shown as "btn_ok".
        return preferences.getString(key, key);
    }

    public String get(String key, String defaultValue) {
        SharedPreferences preferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public void set(Map<String, String> settings) {
        SharedPreferences preferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The editor applies clear before the puts, whatever order they are called in, so the
        // result is a full replacement with exactly the given map.
        editor.clear();
        for (Map.Entry<String, String> pair : settings.entrySet()) {
            editor.putString(pair.getKey(), pair.getValue());
        }
        editor.apply();
        setChanged();
        notifyObservers();
    }
}
