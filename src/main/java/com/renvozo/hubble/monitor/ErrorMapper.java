/*
 * Turns the IOException of a failed call into an ErrorType code, keeping the exception's message,
 * through one shared stateless instance.
 */
package com.renvozo.hubble.monitor;

import com.renvozo.hubble.HubbleConstants.ErrorType;
import com.renvozo.hubble.exception.MissingNetPermissionException;
import com.renvozo.hubble.model.NetworkErrorResult;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Maps the IOException of a failed call to its {@link ErrorType}.
 */
public class ErrorMapper {

    private static final ErrorMapper INSTANCE = new ErrorMapper();

    public static ErrorMapper getInstance() {
        return INSTANCE;
    }

    public NetworkErrorResult mapError(IOException e) {
        int errorType;
        if (e instanceof SocketTimeoutException) {
            errorType = ErrorType.ERROR_TIMEOUT;
        } else if (e instanceof MissingNetPermissionException || e instanceof SSLException) {
            errorType = ErrorType.ERROR_SECURITY;
        } else if (e instanceof UnknownHostException) {
            errorType = ErrorType.ERROR_DNS;
        } else {
            // Anything else, such as a connection reset, becomes ERROR_NETWORK.
            errorType = ErrorType.ERROR_NETWORK;
        }
        return new NetworkErrorResult(errorType, e.getMessage());
    }
}
