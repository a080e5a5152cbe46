/*
 * Keeps app-wide settings in a private SharedPreferences file named by SHARED_KEY, reached through
 * the getInstance singleton and a preferences handle opened on first use. Maps such as user data
 * and properties are stored as Gson JSON strings and parsed again on each read, modules as a
 * string set, and ints and push values as plain strings. Language data is handed to the Language,
 * LanguagePages and Languages singletons. save() routes a server map to the saveX and clearX
 * methods by reflection, and some writes reach observers: UserTypes after properties change, Base
 * after modules change, and this class's own observers for user name and logo.
 */
package com.obberix.application.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.obberix.application.Base;
import com.obberix.application.R;
import com.obberix.application.util.Utils;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Extends Observable so screens can watch user name and logo changes; the other setters here do
 * not call setChanged or notify.
 */
public class Settings extends Observable
{
    
    /**
     * Names of preference keys; getAll lists the six that save() and get(key, storageKey) accept,
     * so isValid rejects the push keys.
     */
    public static class Key {
        public static final String L = "l";
        public static final String LANGUAGE = "language";
        public static final String LANGUAGES = "languages";
        public static final String USER_DATA = "userData";
        public static final String PROPERTIES = "properties";
        public static final String MODULES = "modules";
        public static final String PUSH_NOTIFICATIONS = "pushNotifications";
        public static final String FCMTOKEN = "registrationId";
        public static final String PUSH_VIEW_PROFILE = "pushProfile";
        public static final String PUSH_MESSAGES = "pushMessages";

        public static ArrayList<String> getAll () {
            // Double-brace initialisation builds an anonymous ArrayList subclass, and a new list
            // is made on every call, so isValid and save() allocate each time.
            ArrayList res = new ArrayList<String>() {{
                add(L);
                add(LANGUAGE);
                add(LANGUAGES);
                add(USER_DATA);
                add(PROPERTIES);
                add(MODULES);
            }};

            return res;
        }

        public static boolean isValid(String key) {
            for(String k: getAll()) {
                if (k.equals(key)) {
                    return true;
                }
            }

            return false;
        }
    }


    private static final String SHARED_KEY = "settings";
    private static Settings instance = null;
    /**
     * Fallback age bounds, used when no properties or no "age" entry are stored.
     */
    private int AGE_MIN_DEFAULT = 18;
    private int AGE_MAX_DEFAULT = 80;

    private SharedPreferences sharedPreferences;

    public static Bitmap mUserLogoBitmap;
    public static String mUserLogoUrl;

   

    public String userName = "";


    /**
     * Creates the single instance on first call; synchronized so two threads calling first cannot
     * create two instances.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

  

    /**
     * A missing key reads as false.
     */
    private Boolean getBoolean(String key)
    {
        return getPrefs().getBoolean(key, false);
    }

    /**
     * Returns null when the key is absent or when getStringSet throws because the stored value is
     * another type, since the exception is swallowed.
     */
    private Set<String> getSet(String key)
    {
        try {
            return getPrefs().getStringSet(key, null);
        }catch (Exception ex) {
        }
        return null;
    }

    /**
     * Absent and empty values both come back as null, so callers need only a null check; a stored
     * value of another type also gives null.
     */
    private String getString(String key)
    {
        try {
            String str = getPrefs().getString(key, "");
            if (str.isEmpty()) {
                return null;
            }
            return str;
        }catch (Exception ex) {
        }
        return null;
    }

    /**
     * Opened on first use and reused afterwards; every getter and setter in this class except
     * get(key, storageKey) goes through here.
     */
    private SharedPreferences getPrefs()
    {
        if (sharedPreferences == null)
        {
            sharedPreferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Reads properties.age.max, stored as a string: properties {"age":{"min":"18","max":"99"}}
     * gives 99, and with no properties or no age entry the result is 80.
     */
    public int getAgeMax()
    {
        Map<String, Object> properties = getProperties();
        if (properties == null) {
            return AGE_MAX_DEFAULT;
        }
        Map map = (Map)properties.get("age");
        if (map == null)
        {
            return AGE_MAX_DEFAULT;
        }
        return Integer.parseInt((String)map.get("max"));
    }

    /**
     * Same lookup for "min": the example above gives 18, and the fallback is also 18.
     */
    public int getAgeMin()
    {
        Map<String, Object> properties = getProperties();
        if (properties == null) {
            return AGE_MIN_DEFAULT;
        }
        Map map = (Map)properties.get("age");
        if (map == null)
        {
            return AGE_MIN_DEFAULT;
        }
        return Integer.parseInt((String)map.get("min"));
    }

    public Map<String, String> getLanguage()
    {
        return  Language.getInstance().get();
    }

    public Map<String, String> getL()
    {
        return  LanguagePages.getInstance().get();
    }

    public Map<String, Object> getLanguages()
    {
        return Languages.getInstance().get();
    }

    /**
     * Parsed from JSON on every call; null when nothing is stored, which isUserLogin treats as
     * logged out.
     */
    public Map<String, Object> getUserData()
    {
       return get(Key.USER_DATA);
    }

    public Set<String> getModules()
    {
        return getSet(Key.MODULES);
    }

    public Map<String, Object> getProperties()
    {
        return get(Key.PROPERTIES);
    }

    public String getPushViewProfile()
    {
        return getString(Key.PUSH_VIEW_PROFILE);
    }

    public String getFcmRegToken() {
        return getString(Key.FCMTOKEN);
    }

    /**
     * A stored app id wins; when none is stored, the app's admobId string resource is returned.
     */
    public String getAdMobAppId() {
        String key = "admob_appid";
        String id = getString(key);
        if ((id == null) || id.isEmpty())
        {
            Context context = Base.getInstance().getApplicationContext();
            id = context.getString(R.string.admobId);
        }

        return id;
    }

    /**
     * Stored as a JSON array of string maps; an absent value gives an empty list, and unparsable
     * JSON is reported through Base.reportCrash and also gives an empty list.
     */
    public ArrayList<Map<String, String>> getAdMobBanners() {
        String key = "admob_banners";
        String adMobBanners = getPrefs().getString(key, "");
        if (adMobBanners == null || adMobBanners.isEmpty()) return new ArrayList<>();

        Gson gson = new Gson();
        ArrayList<Map<String, String>> ad_banners = new ArrayList<>();
        try {
            ad_banners = gson.fromJson(adMobBanners, new TypeToken<ArrayList<Map<String, String>>>(){}.getType());
        }
        catch (Exception ex) {
            Base.reportCrash("Settings::get " + adMobBanners, ex);
        }
        return ad_banners;
    }

    /**
     * Each setter commits with apply(), which updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    private void set(String key, String value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void clear(String key)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    private void set(String key, Boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void set(String key, Set<String> value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Ints are stored as strings, and getInt parses them back.
     */
    public void set(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, Utils.toString(value));
        editor.apply();
    }

    /**
     * An absent key defaults to "0", and an empty string or any exception also gives 0, so a
     * result of 0 cannot tell a missing value from a stored zero.
     */
    public int getInt(String key) {
        try {
            String res = getPrefs().getString(key, "0");
            if (res.isEmpty())
            {
                return 0;
            }
            return Utils.toInt(res);
        }catch (Exception ex) {
            return 0;
        }

    }

    /**
     * Parses the stored JSON object; returns null when nothing is stored, and on bad JSON reports
     * the crash and returns the empty LinkedTreeMap created before the parse.
     */
    private Map<String, Object> get(String key) {
        String value = getPrefs().getString(key, "");
        if (value.isEmpty()) return null;

        Gson gson = new Gson();
        Map<String, Object> map = new LinkedTreeMap<>();
        try {
            map = gson.fromJson(value, new TypeToken<Map<String, Object>>(){}.getType());
        }
        catch (Exception ex) {
            Base.reportCrash("Settings::get " + value, ex);
        }

        return map;
    }

    /**
     * Parsed maps keyed by preferences file name for get(key, storageKey); set(String, Map) also
     * puts its map here under its preference key.
     */
    Map<String, Map<String, Object>> cache = new HashMap<>();

    /**
     * Loads the named preferences file once, parses the string stored under key as a JSON object
     * and caches the whole map per storageKey; later calls look their key up in that cached map
     * without touching the file again.
     */
    public Object get(String key, String storageKey) {
        if (!Key.isValid(storageKey)) {
            return null;
        }

        if (!cache.containsKey(storageKey)) {
            Context context = Base.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(storageKey, 0);
            String res = prefs.getString(key, key);

            Gson gson = new Gson();
            Map<String, Object> map = gson.fromJson(res, new TypeToken<HashMap<String, Object>>(){}.getType());

            cache.put(storageKey, map);
        }

        return  cache.get(storageKey).get(key);
    }

    public String getPushMessages() {
        return getString(Key.PUSH_MESSAGES);
    }

    public void setPushMessages(String user_id) {
        set(Key.PUSH_MESSAGES, user_id);
    }

    public String getPushNotification() {
        return getString(Key.PUSH_NOTIFICATIONS);
    }

    /**
     * The interstitial counter lives only in this object's memory, starting at 15, and is not
     * written to preferences.
     */
    public void setInterstitialCount(int count) {
        interstitialCount = count;
    }

    public int getInterstitialCount() {
        return interstitialCount;
    }

    public void setHideAds(boolean val) {
        set("hide_ads", val);
    }

    /**
     * Ads are hidden if either the stored flag or the hide_ads string resource is true.
     */
    public boolean isHideAds() {
        return (getBoolean("hide_ads")) || (Utils.toBoolean(Base.getInstance().getApplicationContext().getString(R.string.hide_ads)));
    }

    public void setAdMobAppId(String appid) {
        String key = "admob_appid";
        set(key, appid);
    }

    /**
     * Saved as JSON so getAdMobBanners can rebuild the list.
     */
    public void setAdMobBanners(ArrayList<Map<String, String>> ad_banners) {
        String key = "admob_banners";
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(ad_banners).toString());
        editor.apply();
    }

    /**
     * Writes the map as JSON and keeps the same map object in the cache, so later cached reads see
     * it without parsing again.
     */
    private void set(String key, Map<String, Object> map) {
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(map).toString());
        editor.apply();
        cache.put(key, map);
    }


    /**
     * Logged in means a non-empty user data map is stored.
     */
    public static boolean isUserLogin() {
        Map<String, Object> map = Settings.getInstance().getUserData();
        return (map != null) && !map.isEmpty();
    }

    private Boolean isRewarded = false;
    private int interstitialCount = 15;


    public void saveLanguage(Map<String, String> language)
    {
        Language.getInstance().set(language);
    }

    public void saveL(Map<String, String> l)
    {
        LanguagePages.getInstance().set(l);
    }

    public void clearL()
    {
        LanguagePages.getInstance().clear();
    }

    public void clearLanguages()
    {
        Languages.getInstance().clear();
    }

    public void saveLanguages(Map<String, Object> languages)
    {
        Languages.getInstance().set(languages);
    }

    public void saveUserData(Map<String, Object> userData)
    {
        set(Key.USER_DATA, userData);
    }

    public void clearUserData()
    {
        clear(Key.USER_DATA);
    }

    /**
     * Keeps only module names whose flag Utils.toBoolean treats as true, so {"chat": true, "blog":
     * false} stores {"chat"}; Base.setActiveModules is called after the write.
     */
    public void saveModules(Map<String, Object> modules)
    {
        Set<String> mdls = new HashSet<String>() {{
        }};
        for (Map.Entry<String, Object> entry: modules.entrySet()) {
           if (Utils.toBoolean(entry.getValue())) {
               mdls.add(entry.getKey());
           }
        }
        set(Key.MODULES, mdls);
        Base base = Base.getInstance();
        base.setActiveModules();
    }

    public void clearModules()
    {
        clear(Key.MODULES);
    }

    /**
     * UserTypes is notified after the write because its get() reads userTypes from these
     * properties.
     */
    public void saveProperties(Map<String, Object> properties)
    {
        set(Key.PROPERTIES, properties);
        UserTypes.getInstance().update();
    }

    public void clearProperties()
    {
        clear(Key.PROPERTIES);
        UserTypes.getInstance().update();
    }

    public void savePushNotification(String not)
    {
        set(Key.PUSH_NOTIFICATIONS, not);
    }

    public void saveFcmRegToken(String key)
    {
        set(Key.FCMTOKEN, key);
    }

    public void setPushViewProfile(String user_id)
    {
        set(Key.PUSH_VIEW_PROFILE, user_id);
    }

    /**
     * setChanged must come before notifyObservers, or Observable sends nothing.
     */
    public void setUserName(String name)
    {
        userName = name;
        setChanged();
        notifyObservers();
    }

    public void setUserLogo(String url)
    {
        mUserLogoUrl = url;
        setChanged();
        notifyObservers();
    }

    // Dispatches each known key to its saveX / clearX method via reflection.
    public void save(Map<String, Object> map) {
        Gson gson = new Gson();
        // Walks all six keys; keys the map lacks are skipped, so save() touches only the entries
        // it was given.
        String[] keys = Key.getAll().toArray(new String[Key.getAll().size()]);

        for (String key: keys) {
            // The method suffix is the key with its first letter upper-cased; none of the known
            // keys contains "_", so "userData" becomes "UserData" and "l" becomes "L".
            String[] k = key.split("_");
            String func = "";
            for (String x: k) {
                func = Character.toString(x.charAt(0)).toUpperCase(Locale.getDefault()) + x.substring(1);
            }

            if (!map.containsKey(key))
                continue;

            // A value whose string form is "false" means remove, so clearX() is called instead of
            // saveX.
            Boolean empty = Utils.toString(map.get(key)).equals("false");
            if (!empty) {
                try {
                    // The lookup uses a Map parameter, and erasure lets saveLanguage(Map<String,
                    // String>) match as well; a missing method or a thrown exception is reported
                    // and the loop moves on to the next key.
                    Method m = Settings.class.getDeclaredMethod(
                            "save" + func, Map.class
                    );
                    m.invoke(Settings.getInstance(), map.get(key));
                } catch (NoSuchMethodException ex) {
                    Base.reportCrash(ex);
                } catch (IllegalAccessException ex) {
                    Base.reportCrash(ex);
                } catch (InvocationTargetException ex) {
                    Base.reportCrash(ex);
                }
            } else {
                try {
                    Method m = Settings.class.getDeclaredMethod("clear" + func);
                    m.invoke(Settings.getInstance());
                } catch (NoSuchMethodException ex) {
                    Base.reportCrash(ex);
                } catch (IllegalAccessException ex) {
                    Base.reportCrash(ex);
                } catch (InvocationTargetException ex) {
                    Base.reportCrash(ex);
                }
            }
        }
    }
}
