/*
 * Holds whether instant messaging is switched on and whether the user may use it, read from a map
 * with both flags defaulting to false.
 */
package com.obberix.app.modules.im.models;

import com.obberix.application.util.Utils;

import java.util.Map;

public class ImStatus {

    private boolean accessed = false;
    private boolean enabled = false;

    public boolean isAccessed() {
        return this.accessed;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * An absent key leaves its current flag unchanged rather than resetting it to false.
     */
    public ImStatus load(Map<String, Object> data) {
        if (data.containsKey("im_on")) {
            this.setEnabled(Utils.toBoolean(data.get("im_on")));
        }
        if (data.containsKey("im_service_access")) {
            this.setAccessed(Utils.toBoolean(data.get("im_service_access")));
        }

        return this;
    }

    public ImStatus setAccessed(boolean accessed) {
        this.accessed = accessed;
        return this;
    }

    public ImStatus setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
