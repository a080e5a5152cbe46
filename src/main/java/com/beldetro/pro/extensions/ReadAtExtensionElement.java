package com.beldetro.pro.extensions;

/**
 * When a message was read by its receiver, in seconds, sent beside the <read/> receipt:
 * <readAt>1700000000</readAt>. A new element holds the time it was made.
 */
public class ReadAtExtensionElement extends ReceiptTimeExtensionElement {

    public static final String ELEMENT = "readAt";

    public ReadAtExtensionElement() {
        this(System.currentTimeMillis() / 1000);
    }

    public ReadAtExtensionElement(long timestamp) {
        super(ELEMENT, timestamp);
    }
}
