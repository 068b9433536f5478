/*
 * Gives a refused DNS lookup its own UnknownHostException subtype, which ErrorMapper reports as a
 * security error.
 */
package com.renvozo.hubble.exception;

import java.net.UnknownHostException;

/**
 * A DNS lookup that the system refused, as when the app lacks the INTERNET permission.
 */
public class MissingNetPermissionException extends UnknownHostException {

    public MissingNetPermissionException(String message) {
        super(message);
    }
}
