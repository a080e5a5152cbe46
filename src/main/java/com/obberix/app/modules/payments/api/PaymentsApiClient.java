/*
 * Wraps three payment endpoints behind one lazily created shared instance. Each public method
 * builds RequestParams, posts them through ApiClient, and turns the reply into
 * PaymentsResponseHandler callbacks. A reply that carries server errors becomes onFailure with the
 * error texts, even if data came with it. A reply that lacks the expected keys becomes onFailure
 * with Base.getApiError(). Every inner callback ends by passing the reply on to the
 * ApiResponseHandler superclass, after the caller's handler has run.
 */
package com.obberix.app.modules.payments.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.payments.handlers.PaymentsResponseHandler;
import com.obberix.app.modules.payments.models.Currency;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentsApiClient {

    /**
     * Created on the first getInstance call and reused after that, so all callers share one
     * client.
     */
    private static PaymentsApiClient instance = null;

    /**
     * Endpoint paths handed to ApiClient.post, one per public method below.
     */
    private static final String getCurrenciesMethod = "payments/get_currencies",
        payMethod = "payments/send",
        subscriptionMethod = "access_permissions/stripe_subscribe";

    /**
     * Posts with no parameters and, on success, builds a Currency array from the "currencies" list
     * in the reply.
     */
    public void getCurrencies(final PaymentsResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getCurrenciesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server-reported errors take precedence over any data; only onFailure fires and
                // the currency list is not read.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for (ApiMessage message : errors)
                        errorsText.add(message.getText());

                    handler.onFailure(errorsText.toArray(new String[0]));
                    errorsText.clear();
                } else if (data.containsKey("currencies")) {
                    Currency currency;
                    ArrayList<Map<String, Object>> json = null;

                    try {
                        // The ArrayList part of the cast is checked at run time, so a non-list
                        // value throws here and is reported; json then stays null.
                        json = (ArrayList<Map<String, Object>>) data.get("currencies");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    // If "currencies" is null or not a list, the caller gets onSuccess with a
                    // zero-length array instead of a failure.
                    if (json == null)
                        json = new ArrayList<>();

                    ArrayList<Currency> currencies = new ArrayList<>();
                    // Each entry is loaded separately, so an exception from one Currency.load is
                    // reported and only that entry is dropped.
                    for (Map<String, Object> value : json) {
                        try {
                            currency = new Currency().load(value);
                            currencies.add(currency);
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                    json.clear();

                    handler.onSuccess(currencies.toArray(new Currency[0]));
                    currencies.clear();
                } else {
                    // No errors and no "currencies" key falls back to the generic API error text.
                    handler.onFailure(Base.getApiError());
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Maps each error message to its text; an empty errors list gives onFailure an
                // empty array.
                ArrayList<String> errorsText = new ArrayList<>();
                for (ApiMessage message : errors)
                    errorsText.add(message.getText());

                handler.onFailure(errorsText.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Sends a payment with amount as a float and paymentData as payment_data. A usable
     * "payment" object leads to two success callbacks. Anything else leads to one onFailure.
     */
    public void pay(String system, String paymentType, float amount, String currency, HashMap<String, String> paymentData, final PaymentsResponseHandler handler) {
        // Server fields are system_gid, payment_type_gid, amount, currency_gid and payment_data.
        RequestParams params = new RequestParams();
        params.put("system_gid", system);
        params.put("payment_type_gid", paymentType);
        params.put("amount", amount);
        params.put("currency_gid", currency);
        params.put("payment_data", paymentData);

        ApiClient.getInstance().post(payMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for (ApiMessage message : errors)
                        errorsText.add(message.getText());

                    handler.onFailure(errorsText.toArray(new String[0]));
                    errorsText.clear();
                } else if (data.containsKey("payment") && data.get("payment") instanceof LinkedTreeMap) {
                    Map<String, Object> payment = null;
                    if (data.containsKey("payment") && data.get("payment") instanceof LinkedTreeMap) {
                        try {
                            payment = (Map<String, Object>) data.get("payment");
                        } catch (Exception ignored) {}
                    }

                    // "payment_data" must also be a JSON object; otherwise the generic API error
                    // is reported.
                    if (payment != null && payment.containsKey("payment_data") && payment.get("payment_data") instanceof LinkedTreeMap) {
                        Map<String, Object> payData = null;
                        if (payment.containsKey("payment_data") && payment.get("payment_data") instanceof LinkedTreeMap) {
                            try {
                                payData = (Map<String, Object>) payment.get("payment_data");
                            } catch (Exception ignored) {}
                        }

                        // Stays null when "id_payment" is absent, and null is then passed as the
                        // task id.
                        Integer idPayment = null;
                        if (payData != null && payData.containsKey("id_payment"))
                            idPayment = Utils.toInt(payData.get("id_payment"));

                        ArrayList<String> messagesText = new ArrayList<>();
                        for (ApiMessage message : messages)
                            messagesText.add(message.getText());

                        // The overload with the id fires first, then the messages-only overload,
                        // with the same message texts.
                        handler.onSuccess(idPayment, messagesText.toArray(new String[0]));
                        handler.onSuccess(messagesText.toArray(new String[0]));
                        messagesText.clear();

                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                } else {
                    handler.onFailure(Base.getApiError());
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> errorsText = new ArrayList<>();
                for (ApiMessage message : errors)
                    errorsText.add(message.getText());

                handler.onFailure(errorsText.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Sends the token, group and period; success depends only on the errors list being empty.
     */
    public void subcription(String accessPermission, String periodId, String token, final PaymentsResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("group_gid", accessPermission);
        params.put("period_id", periodId);

        ApiClient.getInstance().post(subscriptionMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for (ApiMessage message : errors)
                        errorsText.add(message.getText());

                    handler.onFailure(errorsText.toArray(new String[0]));
                    errorsText.clear();
                } else {
                    // The reply data is not read; the handler always gets this fixed English
                    // message.
                    handler.onSuccess(new String[] {"Transaction is successfully processed"});
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> errorsText = new ArrayList<>();
                for (ApiMessage message : errors)
                    errorsText.add(message.getText());

                handler.onFailure(errorsText.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * synchronized so two first-time callers cannot each create their own instance.
     */
    public static synchronized PaymentsApiClient getInstance() {
        if (instance == null)
            instance = new PaymentsApiClient();

        return instance;
    }
}
