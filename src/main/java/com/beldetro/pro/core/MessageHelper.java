package com.beldetro.pro.core;

import com.beldetro.pro.models.Action;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.CustomMessage;
import com.beldetro.pro.models.MediaMessage;
import com.beldetro.pro.models.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a message JSON, as the REST API and the XMPP message bodies carry it, into the model of
 * its category: "action" an Action, "call" a Call, "custom" a CustomMessage, and "message" a
 * TextMessage for type "text", a CustomMessage for type "custom" and a MediaMessage otherwise.
 */
public class MessageHelper {

    public static BaseMessage processMessage(JSONObject jsonObject) throws JSONException {
        String category = jsonObject.getString("category");
        if (category.equalsIgnoreCase("action")) {
            return Action.fromJson(jsonObject);
        } else if (category.equalsIgnoreCase("call")) {
            return Call.fromJson(jsonObject.toString());
        } else if (category.equalsIgnoreCase("custom")) {
            return CustomMessage.fromJson(jsonObject);
        } else {
            String type = jsonObject.getString("type");
            if (type.equalsIgnoreCase("text")) {
                return TextMessage.fromJson(jsonObject);
            } else if (type.equalsIgnoreCase("custom")) {
                return CustomMessage.fromJson(jsonObject);
            } else {
                return MediaMessage.fromJson(jsonObject);
            }
        }
    }
}
