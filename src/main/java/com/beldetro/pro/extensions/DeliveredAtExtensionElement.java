package com.beldetro.pro.extensions;

/**
 * When a message was delivered to its receiver, in seconds, sent beside the <delivered/> receipt:
 * <deliveredAt>1700000000</deliveredAt>. A new element holds the time it was made.
 */
public class DeliveredAtExtensionElement extends ReceiptTimeExtensionElement {

    public static final String ELEMENT = "deliveredAt";

    public DeliveredAtExtensionElement() {
        this(System.currentTimeMillis() / 1000);
    }

    public DeliveredAtExtensionElement(long timestamp) {
        super(ELEMENT, timestamp);
    }
}
