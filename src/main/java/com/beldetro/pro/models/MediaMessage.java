package com.beldetro.pro.models;

import org.json.JSONObject;

import java.io.File;

/**
 * An image, video, audio or file message: category "message", type "image" | "video" | "audio" |
 * "file". The file to send is uploaded with the send request; the sent message carries where it
 * landed in "data": {"url": "https://..."}.
 */
public class MediaMessage extends BaseMessage {

    public static final String KEY_URL = "url";

    private File file;
    private String url;

    public MediaMessage(String receiverUid, File file, String messageType, String receiverType) {
        super(receiverUid, receiverType, CATEGORY_MESSAGE, messageType);
        this.file = file;
    }

    private MediaMessage() {
    }

    public static MediaMessage fromJson(JSONObject jsonObject) {
        MediaMessage mediaMessage = new MediaMessage();
        mediaMessage.readJson(jsonObject);
        JSONObject dataObject = jsonObject.optJSONObject(KEY_DATA);
        if (dataObject != null) {
            mediaMessage.url = dataObject.optString(KEY_URL, null);
        }
        return mediaMessage;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }
}
