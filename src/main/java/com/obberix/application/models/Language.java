/*
 * Persists the active language as a JSON string-to-string map under one key of the shared
 * "settings" preferences, and notifies observers on every write. get parses that JSON with Gson
 * and never returns null.
 */
package com.obberix.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.obberix.application.Base;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Language extends Observable {

    private static final String SHARED_KEY = "language";

    private SharedPreferences sharedPreferences;

    private static Language instance = null ;

    public static synchronized Language getInstance()
    {
        if ( instance == null )
        {
            instance = new Language();
        }
        return instance;
    }

    /**
     * The preferences are looked up on first use and then reused.
     */
    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Writes "" rather than removing the key, so get() no longer sees the "{}" default afterwards
     * and gives an empty map. Observers are notified.
     */
    public void clear() {
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_KEY, "");
        editor.apply();
        setChanged();
        notifyObservers();
    }

    public Map<String, String> get() {
        // With no stored value, the default "{}" parses to an empty map. After clear(), the stored
        // "" makes Gson return null, which is then replaced by an empty map.
        String object = getPrefs().getString(SHARED_KEY, "{}");
        Type listType = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> result = new Gson().fromJson(object, listType);
        return result != null ? result : new HashMap<String, String>();
    }

    public void set(Map<String, String> settings) {
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        // The whole stored map is replaced. apply writes to disk asynchronously, but later reads
        // through the same preferences already see the new value.
        String object = new Gson().toJson(settings);
        editor.putString(SHARED_KEY, object);
        editor.apply();
        setChanged();
        notifyObservers();
    }

}
