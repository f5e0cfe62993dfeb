/*
 * The base of the network failure kinds; its constructors pass message and cause to
 * StreamBaseException and leave the location unset.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

/**
 * A failure to reach the server, or of a connection to it.
 */
public class NetworkException extends StreamBaseException {

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
