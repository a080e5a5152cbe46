/*
 * Keeps the list of available languages as JSON under one key of the shared "settings"
 * preferences. Each entry is a map that carries an "id" and an "is_default" flag.
 * setActiveLanguage sets the flag to "1" on the entry whose id matches and "0" on all others. It
 * copies the matching entry into Language as the active language and then saves the updated list.
 * Observers of both classes are notified.
 */
package com.obberix.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Languages extends Observable {

    private SharedPreferences sharedPreferences;
    private static final String SHARED_KEY = "languages";

    private static Languages instance = null;

    public static Languages getInstance()
    {
        if ( instance == null )
        {
            instance = new Languages();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public void clear() {
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_KEY, "");
        editor.apply();
        setChanged();
        notifyObservers();
    }

    public Map<String, Object> get() {
        // An empty stored string, left by clear(), makes Gson return null, which the next line
        // replaces with an empty map.
        String object = getPrefs().getString(SHARED_KEY, "{}");
        Type listType = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> result = new Gson().fromJson(object, listType);
        return result != null ? result : new HashMap<String, Object>();
    }

    public void set(Map<String, Object> settings) {
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        String object = new Gson().toJson(settings);
        editor.putString(SHARED_KEY, object);
        editor.apply();
        setChanged();
        notifyObservers();
    }

    public void setActiveLanguage(int languageId) {
        Map<String, Object> list = get();
        // Entries are changed in place inside the parsed list, so the final set(list) saves the
        // new flags. If several entries share the id, each one rewrites Language, and the last one
        // iterated is what remains.
        for(Map.Entry<String, Object> language : list.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, String> languageObject = (Map<String, String>) language.getValue();
            if (Utils.toInt(languageObject.get("id")) == languageId) {
                // The flag is set before the hand-off, so Language stores the entry with
                // is_default "1".
                languageObject.put("is_default", "1");
                // Set active language
                Language.getInstance().set(languageObject);
            } else {
                languageObject.put("is_default", "0");
            }
        }
        set(list);
    }

}
