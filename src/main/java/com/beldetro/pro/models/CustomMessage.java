/*
 * Builds custom messages for sending, from a receiver and the app's type and payload, or from
 * received JSON, reading the shared message fields before the payload.
 */
package com.beldetro.pro.models;

import org.json.JSONObject;

/**
 * A message whose content the app defines: category "custom", type the app's own name for it, and
 * "data": {"customData": {...}}.
 */
public class CustomMessage extends BaseMessage {

    public static final String KEY_CUSTOM_DATA = "customData";

    private JSONObject customData;

    public CustomMessage(String receiverUid, String receiverType, String customType, JSONObject customData) {
        super(receiverUid, receiverType, CATEGORY_CUSTOM, customType);
        this.customData = customData;
    }

    /**
     * Used only by fromJson, which fills the fields from the JSON.
     */
    private CustomMessage() {
    }

    public static CustomMessage fromJson(JSONObject jsonObject) {
        CustomMessage customMessage = new CustomMessage();
        customMessage.readJson(jsonObject);
        // No data object, or a customData that is not an object, leaves customData null.
        JSONObject dataObject = jsonObject.optJSONObject(KEY_DATA);
        if (dataObject != null) {
            customMessage.customData = dataObject.optJSONObject(KEY_CUSTOM_DATA);
        }
        return customMessage;
    }

    public JSONObject getCustomData() {
        return customData;
    }
}
