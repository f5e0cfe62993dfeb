package com.melnodor.sb.client;

/**
 * Status of a connection to the StreamBase server.
 */
public enum ConnectionStatus {
    /**
     * A client has been created but has yet to connect
     */
    CREATED,
    /**
     * Attempts to connect to one of the servers successfully.
     */
    CONNECTED,
    /**
     * Server appears off-line and client is disconnected from all previously available servers
     */
    DISCONNECTED
}
