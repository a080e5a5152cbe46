/*
 * Callback base with empty default overloads, so callers override only the success or failure
 * variants their request delivers.
 */
package com.obberix.app.modules.payments.handlers;

import com.obberix.app.modules.payments.models.Currency;

public class PaymentsResponseHandler {

    public void onSuccess() {}
    public void onSuccess(String[] messages) {}
    public void onSuccess(Currency[] currencies) {}
    public void onSuccess(Integer task_id, String[] messages) {}

    public void onFailure(String[] errors) {}
}
