/*
 * Immutable pair of error type code and message that ErrorMapper builds and InterceptorChain
 * records for a failed call.
 */
package com.renvozo.hubble.model;

/**
 * The error type, one of {@link com.renvozo.hubble.HubbleConstants.ErrorType}, and message of a
 * failed call.
 */
public class NetworkErrorResult {

    private final int errorType;
    private final String message;

    public NetworkErrorResult(int errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public int getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
