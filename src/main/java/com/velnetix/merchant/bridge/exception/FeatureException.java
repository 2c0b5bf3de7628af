/*
 * Checked error a feature handler throws from handleRequest, carrying an error code alongside the
 * message.
 */
package com.velnetix.merchant.bridge.exception;

public class FeatureException extends Exception {
    private final String errorCode;
    public FeatureException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    public String getErrorCode() { return errorCode; }
}
