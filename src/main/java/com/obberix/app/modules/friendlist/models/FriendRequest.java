/*
 * Flat record with public fields for one friend-list notification, built from a server map.
 * getLastRequest scans a list of such maps for the highest id and parses only that entry through
 * fromApiResponse, which gives each missing key a default of 0, false or an empty string.
 */
package com.obberix.app.modules.friendlist.models;

import com.obberix.api.models.IApiResponseParser;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class FriendRequest implements IApiResponseParser {
    public String comment;
    public int id;
    public boolean notified;
    public String text;
    public String title;
    public String userIcon;
    public int userId;
    public String userLink;
    public String userName;

    /**
     * Keeps the first map with the largest positive id; a map without an id counts as 0. Example:
     * ids 3, 9, 9 select index 1. Returns null when the list is empty or no id is above 0.
     */
    public static FriendRequest getLastRequest(ArrayList<Map<String, Object>> messages) {
    	int maxId = 0;
    	int messageId;
    	int countMessages = 0;
    	int index = -1;
        for (Map<String, Object> data : messages) {
        	messageId = (data.containsKey("id")) ? Utils.toInt(data.get("id")) : 0;
        	if (messageId > maxId) {
        		maxId = messageId;
        		index = countMessages;
        	}
        	countMessages++;
        }
    	if (index >= 0) {
    		return new FriendRequest().fromApiResponse(messages.get(index));
    	}
        return null;
    }

    @Override
    public FriendRequest fromApiResponse(Map<String, Object> data) {
        // Every field is assigned, so a reused instance keeps nothing from earlier data.
        this.id = (data.containsKey("id")) ? Utils.toInt(data.get("id")) : 0;
        this.title = (data.containsKey("title")) ? Utils.toString(data.get("title")) : "";
        this.text = (data.containsKey("text")) ? Utils.toString(data.get("text")) : "";
        this.notified = (data.containsKey("notified")) ? Utils.toBoolean(data.get("notified")) : false;
        this.comment = (data.containsKey("comment")) ? Utils.toString(data.get("comment")) : "";
        this.userId = (data.containsKey("user_id")) ? Utils.toInt(data.get("user_id")) : 0;
        this.userName = (data.containsKey("user_name")) ? Utils.toString(data.get("user_name")) : "";
        this.userIcon = (data.containsKey("user_icon")) ? Utils.toString(data.get("user_icon")) : "";
        this.userLink = (data.containsKey("user_link")) ? Utils.toString(data.get("user_link")) : "";
        
    	return this;
    }
}
