/*
 * Callback with empty overloads: success with one service, a service array, a user-service array,
 * strings, nothing or an int count, and failure with strings; each does nothing unless overridden.
 */
package com.obberix.app.modules.services.handlers;

import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.services.models.UserService;

public class ServicesResponseHandler {
    public void onSuccess(Service service) {

    }

    public void onSuccess(Service[] services) {

    }

    public void onSuccess(UserService[] services) {

    }

    public void onSuccess(String[] responseList) {

    }

    public void onFailure(String[] responseList) {

    }

    public void onSuccess() {

    }

    public void onSuccess(int newClarifications) {

    }
}
