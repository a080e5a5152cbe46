/*
 * Callback base whose methods all do nothing. Callers override just the overloads that the API
 * call they use actually invokes.
 */
package com.obberix.app.modules.kisses.handlers;

import java.util.ArrayList;
import java.util.Map;

public class KissesResponseHandler {
    public void onFailure(String[] strings) {
    }

    public void onSuccess() {
    }

    public void onSuccess(String message) {
    }

    public void onSuccess(ArrayList<Map<String, Object>> kisses) {
    }

    public void onSuccess(ArrayList<Map<String, Object>> list, int count) {
    }
}
