package com.beldetro.pro.exceptions;

/**
 * The error every BeldeTro call reports instead of throwing: a code such as "ERROR_BLANK_UID" or
 * "ERROR_JSON_EXCEPTION" and a readable message. It is handed to CallbackListener.onError and the
 * other error callbacks, never thrown by the SDK itself.
 */
public class BeldeTroException extends Exception {

    private String code;

    public BeldeTroException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
