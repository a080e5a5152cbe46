/*
 * Base callback with no-op hooks for success with or without a map, failure with error strings,
 * and a final finish step.
 */
package com.obberix.application.handlers;

import java.util.Map;

public class MobileResponseHandler {
    public void onSuccess(Map<String, Object> data) {}
    public void onSuccess() {}
    public void onFailure(String[] errors) {}
    public void onFinish() {}
}
