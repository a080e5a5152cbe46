/*
 * Backend poll for answers to friend requests, built like FriendlistBackendRequest but calling
 * get_accept_notifications and pushing under friend_responses. From the friends list only the
 * entry with the highest id becomes a notification, with its title and id.
 */
package com.obberix.app.modules.friendlist.models;

import com.obberix.application.models.Notifications;
import com.obberix.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendlistBackendResponse extends ARequest {
    @Override
    public Map<String, Object> getData() {
        return new HashMap<String, Object>() {{
            put("module", "friendlist");
            put("model", "friendlist_model");
            put("method", "get_accept_notifications");
        }};
    }

    @Override
    public void handler(Map<String, Object> response) {
        ArrayList<Map<String, Object>> result = null;
    	if (!response.containsKey("friends")) {
            return;
        }
        try {
            result = (ArrayList<Map<String, Object>>) response.get("friends");
        } catch (Exception ignored) {}
    	if (result == null || result.size() == 0) {
    		return;
        }
        // Null comes back when no entry has an id above zero, and the check below then skips the
        // push.
        FriendRequest request = FriendRequest.getLastRequest(result);

        if (request == null) {
            return;
        }

        Notifications.getInstance().push(request.title, getName(), request.id);
    }

    @Override
    public String getName() {
        return "friend_responses";
    }

}
