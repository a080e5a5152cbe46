package com.obberix.app.modules.payments.models;

/**
 * Read access to the card fields a payment form collects; expiry values are boxed, so they can be
 * null.
 */
public interface IPaymentForm {

    String getCardNumber();
    Integer getExpMonth();
    Integer getExpYear();
    String getCvc();
}
