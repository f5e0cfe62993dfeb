package com.melnodor.sb.client;

/**
 * Receives each ConnectionStatus change, the client it concerns and a detail message for the log.
 */
public interface ConnectionStatusCallback {

    /**
     * Callback for connection state changes.
     * 
     * @param status
     *            current status of the client connection
     * @param client
     *            the affected client
     * @param message
     *            detail log message.
     */
    void stateChanged(ConnectionStatus status, StreamBaseClient client, String message);
}
