package com.obberix.app.modules.payments.models;

/**
 * Card details passed to iSystem.pay. The number and cvc are kept as strings.
 */
public class Card {
    public String number;
    // The expiration month of the card
    public int expMonth;
    // The expiration year of the card
    public int expYear;
    // The CVC code of the card
    public String cvc;
}
