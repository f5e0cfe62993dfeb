/*
 * Extends the Apache XML-RPC HTTP transport factory so every transport it makes adds a caller's
 * header map to each request and, when given, uses a custom SSL socket factory. getTransport makes
 * a fresh HeaderTransport on each call, and that transport's initHttpHeaders adds the shared
 * headers after the standard ones.
 */
package com.melnodor.sb.client;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 * XML-RPC transport factory that adds a set of HTTP headers to every request and, for https,
 * uses the given SSL socket factory.
 * <p>
 * The header map is kept by reference and read on each request, so it is shared with the
 * {@link XmlRpcAdmin} that owns it.
 */
public class SBHTTPTransportFactory extends XmlRpcSun15HttpTransportFactory {
    /**
     * Not copied, so the owner can change headers between requests.
     */
    private final Map<String, String> httpHeaders;

    /**
     * @param client the client the transports belong to
     * @param httpHeaders headers sent with every request
     * @param sslFactoryOrNull socket factory for https connections, or null for the default
     */
    public SBHTTPTransportFactory(XmlRpcClient client, Map<String, String> httpHeaders, SSLSocketFactory sslFactoryOrNull) {
        super(client);
        this.httpHeaders = httpHeaders;
        // With null, the factory keeps the default SSL socket factory.
        if (sslFactoryOrNull != null) {
            setSSLSocketFactory(sslFactoryOrNull);
        }
    }

    @Override
    public XmlRpcTransport getTransport() {
        // Each transport is new and takes the factory's SSL socket factory at creation.
        HeaderTransport transport = new HeaderTransport(getClient());
        transport.setSSLSocketFactory(getSSLSocketFactory());
        return transport;
    }

    /**
     * Transport that sets the shared headers after the standard ones.
     */
    private class HeaderTransport extends XmlRpcSun15HttpTransport {
        HeaderTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
            // The standard headers are set first, so a shared header with the same name is set
            // last.
            super.initHttpHeaders(request);
            // The map is read on every request, so changes made by its owner apply from the next
            // request on.
            for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
                setRequestHeader(header.getKey(), header.getValue());
            }
        }
    }
}
