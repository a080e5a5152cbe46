/*
 * Callback base class whose methods are all empty. Callers override only the overloads that their
 * request triggers and ignore the rest.
 */
package com.obberix.app.modules.packages.handlers;

import com.obberix.app.modules.packages.models.Package;
import com.obberix.app.modules.packages.models.UserPackage;

public class PackagesResponseHandler {
    public void onFailure(String[] messages) {}
    public void onSuccess() {}
    public void onSuccess(int total) {}
    public void onSuccess(Package _package) {}
    public void onSuccess(Package[] packages) {}
    public void onSuccess(String[] messages) {}
    public void onSuccess(UserPackage[] packages) {}
}
