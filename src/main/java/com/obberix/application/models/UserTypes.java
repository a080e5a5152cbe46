/*
 * Exposes the user type options held in the Settings properties as a string map, and acts as an
 * Observable that Settings triggers through update() when properties are saved or cleared.
 */
package com.obberix.application.models;

import com.obberix.application.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class UserTypes extends Observable
{
    private static UserTypes instance = null;

    public synchronized static UserTypes getInstance()
    {
        if (instance == null)
        {
            instance = new UserTypes();
        }
        return instance;
    }

    /**
     * Rebuilt from properties on each call: the values of properties.userTypes.option are turned
     * into strings with Utils.toString, and with no properties stored the map is empty.
     */
    public Map<String, String> get()
    {
        Map<String, String> res = new HashMap<>();
        Settings settings = Settings.getInstance();
        Map<String, Object> properties = settings.getProperties();
        if (properties == null)
        {
            return res;
        }
        Map<String, Object> types = (Map<String, Object>)properties.get("userTypes");
        Map<String, Object> values = (Map<String, Object>)types.get("option");
        for (Map.Entry<String, Object> entry: values.entrySet())
        {
            res.put(entry.getKey(), Utils.toString(entry.getValue()));
        }
        return res;
    }

    public void update()
    {
        setChanged();
        notifyObservers();
    }


}
