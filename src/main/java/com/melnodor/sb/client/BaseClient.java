/*
 * Base for clients that hold a read-only list of server URIs, the settings for those servers and
 * an Admin built from the URIs. The constructor proves the servers are reachable by calling
 * status(). A failure there is rethrown with the URIs named. Status queries pass the settings'
 * XML-RPC timeout to Admin.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.util.Collections;
import java.util.List;

abstract class BaseClient implements AutoCloseable
{
    public static final int VARIABLE_RESPONSE = Integer.MAX_VALUE;
    
    private final List<StreamBaseURI> _uris;
    protected final Admin _admin;
    private final ClientSettings _settings;

    BaseClient(List<StreamBaseURI> uris, ClientSettings settings) throws StreamBaseException {
        _uris = Collections.unmodifiableList(uris);
        // With null settings, defaults come from ClientProperties, with HA mode on when there is
        // more than one URI. haModeOn reads _uris, so _uris must be assigned first.
        _settings = settings == null ? new ClientSettings(haModeOn()) : settings;
        _admin = AdminFactory.create(_uris);
        try {
            // This runs after _settings and _admin are both set, because status() uses both.
            status();
        } catch (StreamBaseException e) {
            throw new StreamBaseException("Unable to connect to server(s) " + _uris, e);
        }
    }

    protected boolean haModeOn() {
        return _uris.size() > 1;
    }

    @Override
    public abstract void close() throws StreamBaseException;

    public ClientSettings getSettings() {
        return _settings;
    }

    public String[] status() throws StreamBaseException {
        return status(false);
    }

    public String[] status(boolean verbose) throws StreamBaseException {
        return _admin.status(_settings.getXmlRpcTimeoutMS(), verbose);
    }

    public String[] operatorStatus(String containerName) throws StreamBaseException {
        return _admin.operatorStatus(_settings.getXmlRpcTimeoutMS(), containerName);
    }

    public StreamBaseURI getURI() {
        // Returns only the first URI, and throws IndexOutOfBoundsException on an empty list.
        return _uris.get(0);
    }

    public List<StreamBaseURI> getURIs() { return _uris; }

}
