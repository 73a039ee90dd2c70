/*
 * Stand-in for the IMA SDK (an ad service not served here): only what PreRollAdView calls.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final String errorCode;
    private final String message;

    public AdError(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
