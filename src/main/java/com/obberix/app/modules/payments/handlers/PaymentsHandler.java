/*
 * Abstract callbacks that report a payment system's init result: its settings map on success, or
 * an integer error code on failure.
 */
package com.obberix.app.modules.payments.handlers;

import com.obberix.app.modules.payments.models.system.iSystem;

import java.util.Map;

public abstract class PaymentsHandler {

    public abstract void onInitSuccess(iSystem system, Map<String, Object> settings);

    public abstract void onInitFailure(iSystem system, int errorCode);
}
