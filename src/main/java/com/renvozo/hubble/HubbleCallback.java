package com.renvozo.hubble;

/**
 * Receives the result of each upload that {@link Hubble#flush()} starts.
 */
public interface HubbleCallback {

    /**
     * @param code    a {@link HubbleConstants.ResultCode}
     * @param message the answer's message or the error's
     */
    void onResult(int code, String message);
}
