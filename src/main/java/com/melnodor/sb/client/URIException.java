package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

/**
 * A server URI that cannot be used.
 */
public class URIException extends StreamBaseException {

    public URIException(String uri, String message) {
        super(message);
        setParam("streambase.uri", uri);
    }
}
