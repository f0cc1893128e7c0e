// Stand-in for the ad network's SDK (not served): only what MainActivity uses.
package com.facebook.ads;

public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        // Prefixes the code, unlike the SDK, which returns the message alone.
        return errorCode + ": " + errorMessage;
    }
}
