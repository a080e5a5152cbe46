/*
 * Wraps five services endpoints on the shared ApiClient, each posting its parameters and turning
 * the reply into callbacks on a ServicesResponseHandler. Every call follows one pattern: a
 * transport failure or a non-empty errors list becomes onFailure with the error texts; otherwise
 * the "data" or "messages" part is cast, with any failed cast reported through Base.reportCrash
 * and replaced by an empty container, and then converted into models or strings. The base
 * ApiResponseHandler method is invoked after the handler callback in each path. The payment call
 * also deducts the returned price from the AuthUser balance.
 */
package com.obberix.app.modules.services.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.services.handlers.ServicesResponseHandler;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.services.models.ServiceFabric;
import com.obberix.app.modules.services.models.UserService;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class ServicesApiClient {

    /**
     * Endpoint paths passed to ApiClient.post.
     */
    private static final String activateServiceMethod = "services/user_service_activate";
    private static final String getMyServicesMethod = "services/my";
    private static final String getServiceMethod = "services/get";
    private static final String getServicesMethod = "services/buy_list";
    private static final String paymentMethod = "services/form";

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static ServicesApiClient instance = null;

    /**
     * Synchronized so that concurrent first calls still end up with one instance.
     */
    public static synchronized ServicesApiClient getInstance() {
        if (instance == null)
            instance = new ServicesApiClient();
        return instance;
    }

    /**
     * Activates a user service, sending its id as "id_user_service" and its gid under the key
     * "get".
     */
    public void activateService(UserService service, final ServicesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_user_service", service.getId());
        params.put("get", service.getGid());
        ApiClient.getInstance().post(activateServiceMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> strings = new ArrayList<>();
                for (ApiMessage error : errors)
                    strings.add(error.getText());
                handler.onFailure(strings.toArray(new String[0]));
                super.onFailure(response, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // A reply delivered as success but carrying errors is still reported to the
                // handler as a failure.
                if (!errors.isEmpty()) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (ApiMessage error : errors)
                        strings.add(error.getText());
                    handler.onFailure(strings.toArray(new String[0]));
                    strings.clear();
                } else {
                    // Without a "messages" key the handler gets the generic API error, whereas
                    // getMyServices treats a missing "data" key as an empty result.
                    if (!response.containsKey("messages")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        ArrayList<String> list = null;
                        if (response.containsKey("messages")) {
                            try {
                                // Unchecked cast: a non-list value throws here and is reported,
                                // leaving list null so the handler gets an empty array. Element
                                // types are not checked at this point.
                                list = (ArrayList<String>) response.get("messages");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }
                        if (list == null)
                            list = new ArrayList<>();
                        // Server messages reach the handler as a String array, possibly empty.
                        handler.onSuccess(list.toArray(new String[0]));
                        // The list is the same object held in the response map, so clearing it
                        // here also empties the messages that super.onSuccess receives.
                        list.clear();
                    }

                }
                // Runs in every branch, after the handler has been called.
                super.onSuccess(response, errors, warnings);
            }
        });
    }

    /**
     * Loads the current user's services; the request has no parameters.
     */
    public void getMyServices(final ServicesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getMyServicesMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> strings = new ArrayList<>();
                for (ApiMessage error : errors)
                    strings.add(error.getText());
                handler.onFailure(strings.toArray(new String[0]));
                super.onFailure(response, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (ApiMessage error : errors)
                        strings.add(error.getText());
                    handler.onFailure(strings.toArray(new String[0]));
                    strings.clear();
                } else {
                    // A reply with no "data" key counts as success with zero services.
                    if (!response.containsKey("data"))
                        handler.onSuccess(new UserService[]{});
                    else {
                        Map<String, Object> data = null;
                        try {
                            // "data" is expected to be a map whose values are service maps; its
                            // keys are not used.
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (data == null)
                            data = new LinkedTreeMap<>();
                        if (data.isEmpty())
                            handler.onSuccess(new UserService[]{});
                        else {
                            ArrayList<UserService> list = new ArrayList<>();
                            for (Map.Entry<String, Object> entry : data.entrySet()) {
                                try {
                                    // An entry that fails to load is reported and skipped, so 3
                                    // entries with one malformed give 2 services.
                                    list.add((new UserService()).load((Map<String, Object>) entry.getValue()));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }
                            handler.onSuccess(list.toArray(new UserService[0]));
                            list.clear();
                        }
                        // Clears the map taken from the response, so super.onSuccess sees an empty
                        // "data" map.
                        data.clear();
                    }
                }
                super.onSuccess(response, errors, warnings);
            }
        });
    }

    /**
     * Fetches one service by gid and builds it through ServiceFabric.loadService.
     */
    public void getService(String gid, final ServicesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        ApiClient.getInstance().post(getServiceMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> strings = new ArrayList<>();
                for (ApiMessage error : errors)
                    strings.add(error.getText());
                handler.onFailure(strings.toArray(new String[0]));
                super.onFailure(response, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (ApiMessage error : errors)
                        strings.add(error.getText());
                    handler.onFailure(strings.toArray(new String[0]));
                    strings.clear();
                } else {
                    // Here a missing "data" key is a failure, since one service is required.
                    if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        // A null or non-map "data" value is replaced by an empty map, leaving
                        // ServiceFabric to decide what an empty service map yields.
                        if (data == null)
                            data = new LinkedTreeMap<>();
                        try {
                            // If building the service throws, the exception is reported and its
                            // message, or the first generic API error text when it has none,
                            // becomes the failure.
                            handler.onSuccess(ServiceFabric.loadService(data));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                            handler.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                        }
                    }
                }
                super.onSuccess(response, errors, warnings);
            }
        });
    }

    /**
     * Fetches the list of services, with "data" expected as a list of service maps.
     */
    public void getServices(final ServicesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getServicesMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> strings = new ArrayList<>();
                for (ApiMessage error : errors)
                    strings.add(error.getText());
                handler.onFailure(strings.toArray(new String[0]));
                super.onFailure(response, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (ApiMessage error : errors)
                        strings.add(error.getText());
                    handler.onFailure(strings.toArray(new String[0]));
                    strings.clear();
                } else {
                    if (!response.containsKey("data"))
                        handler.onSuccess(new Service[]{});
                    else {
                        ArrayList<Map<String, Object>> data = null;
                        try {
                            data = (ArrayList<Map<String, Object>>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        // A missing or null list is replaced by an empty one and still passed to
                        // ServiceFabric.loadServices.
                        if (data == null)
                            data = new ArrayList<>();
                        try {
                            handler.onSuccess(ServiceFabric.loadServices(data));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                            handler.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                        }
                        // Empties the list held in the response after the services have been built
                        // from it.
                        data.clear();
                    }
                }
                super.onSuccess(response, errors, warnings);
            }
        });
    }

    /**
     * Pays for a service from the account balance: payment_type is always "account" and the
     * activation flag is sent with the request.
     */
    public void payment(String service_gid, boolean activate_immediately, final ServicesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("service_gid", service_gid);
        params.put("activate_immediately", activate_immediately);
        params.put("payment_type", "account");
        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> strings = new ArrayList<>();
                for (ApiMessage error : errors)
                    strings.add(error.getText());
                handler.onFailure(strings.toArray(new String[0]));
                super.onFailure(response, errors, warnings);
            }

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (ApiMessage error : errors)
                        strings.add(error.getText());
                    handler.onFailure(strings.toArray(new String[0]));
                    strings.clear();
                } else {
                    if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (data == null)
                            data = new LinkedTreeMap<>();
                        // Only when the reply includes a price is that amount deducted from the
                        // AuthUser balance; without one the handler gets the generic API error.
                        if (!data.containsKey("price"))
                            handler.onFailure(Base.getApiError());
                        else
                            AuthUser.getInstance().writeOff(Utils.toDouble(data.get("price")));
                        ArrayList<String> list = null;
                        if (response.containsKey("messages")) {
                            try {
                                list = (ArrayList<String>) response.get("messages");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }
                        if (list == null)
                            list = new ArrayList<>();
                        // Server messages are forwarded as the success result, or an empty array
                        // when there are none or the cast failed.
                        handler.onSuccess(list.toArray(new String[0]));
                        list.clear();
                        // Clears the response's "data" map before the base handler runs.
                        data.clear();
                    }

                }
                super.onSuccess(response, errors, warnings);
            }
        });
    }
}
