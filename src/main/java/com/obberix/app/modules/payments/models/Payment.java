/*
 * Plain mutable holder for one payment's type, amount, system, currency and extra data.
 */
package com.obberix.app.modules.payments.models;

import java.util.Map;

public class Payment {
    public String type;
    public float amount;
    public String system;
    public String currency;
    public Map<String, Object> data;
}
