/*
 * Builds text messages for sending from a receiver and text, or from received JSON, reading the
 * shared message fields before the text.
 */
package com.beldetro.pro.models;

import org.json.JSONObject;

/**
 * A text message: category "message", type "text", with "data": {"text": "..."}.
 */
public class TextMessage extends BaseMessage {

    public static final String KEY_TEXT = "text";

    private String text;

    public TextMessage(String receiverUid, String text, String receiverType) {
        super(receiverUid, receiverType, CATEGORY_MESSAGE, TYPE_TEXT);
        this.text = text;
    }

    /**
     * Used only by fromJson.
     */
    private TextMessage() {
    }

    public static TextMessage fromJson(JSONObject jsonObject) {
        TextMessage textMessage = new TextMessage();
        textMessage.readJson(jsonObject);
        JSONObject dataObject = jsonObject.optJSONObject(KEY_DATA);
        // A message with no data object or no text key keeps text null.
        if (dataObject != null) {
            textMessage.text = dataObject.optString(KEY_TEXT, null);
        }
        return textMessage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
