/*
 * Reports a cluster redirect as a network failure carrying only a message.
 */
package com.melnodor.sb.client;

/**
 * The server answered a tuple connection with a redirect to another member of its cluster.
 */
public class ClusterRedirectException extends NetworkException {

    public ClusterRedirectException(String message) {
        super(message);
    }
}
