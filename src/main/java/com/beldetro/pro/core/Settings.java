package com.beldetro.pro.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat service's settings for this app, as the settings call answers them: the XMPP host
 * (also the XMPP domain) and its port, and the names of the extensions enabled for the app:
 * {"chatHost": "chat.example", "chatWSPort": "5222", "extensions": ["..."]}. The port comes as a
 * string; XMPPConnectionService parses it. SettingsRepo keeps the JSON (toJson) and reads it back.
 */
public class Settings {

    private String chatHost;
    private String chatWSPort;
    private List<String> extensions = new ArrayList<>();

    public static Settings fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Settings settings = new Settings();
        settings.chatHost = jsonObject.getString("chatHost");
        settings.chatWSPort = jsonObject.getString("chatWSPort");
        JSONArray extensionsArray = jsonObject.optJSONArray("extensions");
        if (extensionsArray != null) {
            for (int i = 0; i < extensionsArray.length(); i++) {
                settings.extensions.add(extensionsArray.getString(i));
            }
        }
        return settings;
    }

    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("chatHost", chatHost);
        jsonObject.put("chatWSPort", chatWSPort);
        jsonObject.put("extensions", new JSONArray(extensions));
        return jsonObject.toString();
    }

    public String getChatHost() {
        return chatHost;
    }

    public String getChatWSPort() {
        return chatWSPort;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
