/*
 * Sends package requests through the shared ApiClient and turns each reply map into package models
 * or message arrays for a PackagesResponseHandler. Every method builds RequestParams and posts to
 * a relative path held in a constant. It handles the reply in an anonymous ApiResponseHandler: a
 * transport failure gives the generic API error, and a non-empty errors list gives those texts.
 * Otherwise the "data" entry is cast and parsed by UserPackage or PackageFabric, and parse errors
 * go to Base.reportCrash instead of propagating. In each callback the caller's handler runs before
 * the base handler's method of the same name.
 */
package com.obberix.app.modules.packages.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.packages.handlers.PackagesResponseHandler;
import com.obberix.app.modules.packages.models.Package;
import com.obberix.app.modules.packages.models.PackageFabric;
import com.obberix.app.modules.packages.models.UserPackage;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class PackagesApiClient {
    private static final String paymentMethod = "packages/package";
    private static final String getMyPackagesMethod = "packages/my";
    private static final String getPackagesMethod = "packages/index";
    private static final String getPackageMethod = "packages/get";
    private static PackagesApiClient instance = null;

    /**
     * Lazily creates the single instance. It is synchronized so two threads calling it first at
     * the same moment cannot each build one. The object keeps no per-request state, so every
     * caller can share it.
     */
    public static synchronized PackagesApiClient getInstance() {
        if (instance == null) {
            instance = new PackagesApiClient();
        }
        return instance;
    }

    public void getMyPackages(final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getMyPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Any transport-level failure reaches the caller as the generic API error array,
                // whatever the reply carried in errors or warnings.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Server-reported errors take priority over any data. Each ApiMessage text becomes
                // one entry, so two errors yield a two-element array for onFailure.
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[0]));
                    messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onSuccess(new UserPackage[0]);
                } else {
                    Map<String, Object> packages = null;

                    // The cast checks only that the value is a Map. A list or string here throws
                    // ClassCastException, which is reported and then treated like an empty result
                    // below.
                    try { packages = (Map<String, Object>) data.get("data"); } catch (Exception e) { Base.reportCrash(e); }
                    if (packages == null) { packages = new LinkedTreeMap<String, Object>(); }

                    if (!packages.isEmpty()) {
                        ArrayList<UserPackage> userPackages = new ArrayList<>();
                        // Data is an object keyed by ids, and only the values are used, each
                        // loaded as one UserPackage. An entry that is not a map or fails to load
                        // is reported and skipped, so the array can be shorter than the map.
                        for (Map.Entry<String, Object> entry : packages.entrySet()) {
                            try {
                                UserPackage userPackage = new UserPackage().load((Map<String, Object>) entry.getValue());
                                userPackages.add(userPackage);
                            } catch (Exception e) { Base.reportCrash(e); }
                        }

                        handler.onSuccess(userPackages.toArray(new UserPackage[0]));
                        userPackages.clear();
                    } else {
                        handler.onSuccess(new UserPackage[0]);
                    }

                    packages.clear();
                }

                // Runs after the caller's handler in every branch, so the base class sees the
                // reply only after the result has been delivered.
                super.onSuccess(data, errors, warnings);
            }
        });
    }

    public void getPackage(String gid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        ApiClient.getInstance().post(getPackageMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[0]));
                    messages.clear();
                } else if (!data.containsKey("data")) {
                    // Here a missing data key is an error, since exactly one package is expected.
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> rows = null;

                    try { rows = (Map<String, Object>) data.get("data"); } catch (Exception e) { Base.reportCrash(e); }
                    // An unusable data value becomes an empty map. That makes
                    // PackageFabric.loadPackage throw "Invalid package data", and the message then
                    // reaches onFailure through the catch below.
                    if (rows == null) { rows = new LinkedTreeMap<String, Object>(); }

                    try {
                        Package newPackage = PackageFabric.loadPackage(rows);
                        handler.onSuccess(newPackage);
                    } catch (Exception e) { Base.reportCrash(e);
                        // Uses the exception text when it is present, otherwise the first entry of
                        // the generic error array. Either way the handler receives exactly one
                        // message.
                        handler.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                    }

                    rows.clear();
                }

                super.onSuccess(data, errors, warnings);
            }
        });
    }

    public void getPackages(final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[0]));
                    messages.clear();
                } else if (!data.containsKey("data")) {
                    // As in getMyPackages, a missing data key means an empty list rather than a
                    // failure.
                    handler.onSuccess(new Package[0]);
                } else {
                    ArrayList<Map<String, Object>> packages = null;

                    // The list endpoint is expected to send data as an array. If it arrives as an
                    // object, the cast fails and is reported, and the empty substitute list leads
                    // to onSuccess with zero packages.
                    try { packages = (ArrayList<Map<String, Object>>) data.get("data"); } catch (Exception e) { Base.reportCrash(e); }
                    if (packages == null) { packages = new ArrayList<>(); }

                    try {
                        // One malformed item makes loadPackages throw, so the whole call fails
                        // instead of returning the other packages.
                        Package[] newPackages = PackageFabric.loadPackages(packages);
                        handler.onSuccess(newPackages);
                    } catch (Exception e) { Base.reportCrash(e);
                        handler.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                    }

                    packages.clear();
                }

                super.onSuccess(data, errors, warnings);
            }
        });
    }

    public void payment(String gid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("package_gid", gid);
        // The payment type sent is always "account"; no other type is requested from this method.
        params.put("payment_type", "account");
        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[0]));
                    messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> rows = null;

                    try { rows = (Map<String, Object>) data.get("data"); } catch (Exception e) { Base.reportCrash(e); }
                    if (rows == null) { rows = new LinkedTreeMap<String, Object>(); }

                    Double price = null;

                    // The reply must include a price. Without one, or when it cannot be converted
                    // to a Double, the call fails before AuthUser is touched.
                    if (!rows.containsKey("price")) { handler.onFailure(Base.getApiError()); }
                    else {
                        try { price = Utils.toDouble(rows.get("price")); } catch (Exception e) { Base.reportCrash(e); }
                        if (price == null) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            // Passes the parsed price to writeOff on the shared AuthUser, which
                            // changes the locally held user state before the check below.
                            AuthUser.getInstance().writeOff(price);

                            // A messages key inside data is handled as a failure. A top-level
                            // messages value is instead passed on as the success text.
                            if (rows.containsKey("messages")) { handler.onFailure(Base.getApiError()); }
                            else {
                                ArrayList<String> messages = new ArrayList<>();
                                if (data.containsKey("messages")) {
                                    // The top-level messages value is converted to a single
                                    // string, so onSuccess gets at most one entry. Without that
                                    // value the array is empty.
                                    try { messages.add(Utils.toString(data.get("messages"))); } catch (Exception e) { Base.reportCrash(e); }
                                }
                                handler.onSuccess(messages.toArray(new String[0]));
                                messages.clear();
                            }
                        }
                    }

                    rows.clear();
                }

                super.onSuccess(data, errors, warnings);
            }
        });
    }
}
