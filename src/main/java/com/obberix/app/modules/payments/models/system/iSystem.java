/*
 * Base for payment systems. Subclasses supply a GUID and their pay logic. getSettings asks
 * ApiClient for the system with that GUID and hands its "settings_data" object to a
 * SettingsHandler. When the reply lacks "settings_data", or ApiClient reports failure, the reply
 * is only logged and the handler is never called.
 */
package com.obberix.app.modules.payments.models.system;

import android.content.Context;
import android.util.Log;

import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.payments.handlers.PaymentsHandler;
import com.obberix.app.modules.payments.models.Card;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

public abstract class iSystem {

    public abstract String getGUID();

    public abstract void pay(Card card, float amount, Context context, PaymentsHandler handler);

    protected void getSettings(final SettingsHandler handler) {
        ApiClient.getInstance().getPaymentSystem(getGUID(), new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data) {
                // This calls the anonymous handler's own onFailure below, which only logs the
                // data.
                if (!data.containsKey("settings_data")) {
                    onFailure(data);
                    return;
                }

                Map<String, Object> settings = null;
                // Only a JSON object, which Gson gives as LinkedTreeMap, counts as usable
                // settings.
                if (data.containsKey("settings_data") && data.get("settings_data") instanceof LinkedTreeMap) {
                    try {
                        settings = (Map<String, Object>) data.get("settings_data");
                    } catch (Exception ignored) {}
                }

                // If "settings_data" is present but unusable, a new LinkedTreeMap is passed instead, so the
                // handler never receives null.
                if (settings != null) {
                    handler.onSuccess(settings);
                } else {
                    handler.onSuccess(new LinkedTreeMap<String, Object>());
                }
            }

            @Override
            public void onFailure(Map<String, Object> data) {
                Log.e("getSettings() fail", data.toString());
            }
        });
    }
}
