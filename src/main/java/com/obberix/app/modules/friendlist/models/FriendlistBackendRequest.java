/*
 * Backend poll for incoming friend-request notifications. getData names the module, model and
 * method to call, and handler takes the friends list from the reply and pushes only the newest
 * entry, the one with the highest id, to Notifications with its title and id, under the name
 * returned by getName.
 */
package com.obberix.app.modules.friendlist.models;

import com.obberix.application.models.Notifications;
import com.obberix.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendlistBackendRequest extends ARequest {
    @Override
    public final Map<String, Object> getData() {
        return new HashMap<String, Object>() {{
            put("module", "friendlist");
            put("model", "friendlist_model");
            put("method", "get_request_notifications");
        }};
    }

    @Override
    public void handler(Map<String, Object> response) {
        ArrayList<Map<String, Object>> result = null;
    	if (!response.containsKey("friends")) {
            return;
        }
        // A value that is not an ArrayList is caught here; that case, a missing key or an empty
        // list ends the handler with no notification.
        try {
            result = (ArrayList<Map<String, Object>>) response.get("friends");
        } catch (Exception ignored) {}
    	if (result == null || result.size() == 0) {
    		return;
        }
        FriendRequest request = FriendRequest.getLastRequest(result);

        if (request == null) {
            return;
        }

        Notifications.getInstance().push(request.title, getName(), request.id);
    }

    @Override
    public final String getName() {
        return "friend_requests";
    }

}
