/*
 * The network failure for opening a tuple connection, keeping the underlying cause.
 */
package com.melnodor.sb.client;

/**
 * A tuple connection to the server could not be opened.
 */
public class ClientConnectException extends NetworkException {

    public ClientConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
