/*
 * Package-private callback that receives a payment system's settings map from iSystem.getSettings.
 */
package com.obberix.app.modules.payments.models.system;

import java.util.Map;

interface SettingsHandler {

    void onSuccess(Map<String, Object> settings);
}
