/*
 * Base callback whose success and failure hooks do nothing until a subclass overrides the ones it
 * needs.
 */
package com.obberix.application.handlers;

public class GeneralResponseHandler {
    public void onSuccess(boolean[] data) {}
    public void onSuccess(String[] data) {}
    public void onSuccess() {}
    public void onFailure(String[] data) {}
}
