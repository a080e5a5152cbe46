/*
 * Lists the two payment kinds, ACCOUNT and PAYMENT_SYSTEM.
 */
package com.obberix.app.modules.payments.models;

public enum PaymentType {
    ACCOUNT, PAYMENT_SYSTEM
}
