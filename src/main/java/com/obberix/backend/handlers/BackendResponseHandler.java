/*
 * No-op callbacks for a backend call; callers override only the ones they need.
 */
package com.obberix.backend.handlers;

import java.util.Map;

public class BackendResponseHandler {
    public void onSuccess() {}

    public void onSuccess(Map<String, Object> data) {}

    public void onFailure(String[] errors) {
    }

    public void onFinish() {
    }
}
