package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;

public class TupleIOFactory {
    /**
     * <p>
     * Creates an appropriate TupleIO implementation according to the settings
     * passed in.
     * </p>
     * 
     * @param uri the server URI; an SSL URI yields an SSL implementation
     *            
     * @param settings settings from the client
     * 
     * @throws IOException thrown by implementations
     */
    public static TupleIO makeTupleIO(StreamBaseURI uri, ClientSettings settings) 
                        throws IOException, StreamBaseException {
        Msg.debug("SSL URI? {0}", uri.isSSL());
        // Resolves the host here so an unknown host fails with the unchecked
        // UnresolvedAddressException before any wrapper is built.
        InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
        if (addr.isUnresolved()) {
            throw new UnresolvedAddressException();
        }

        // plain socket channel unless the uri is ssl.
        if (!uri.isSSL()) {
            return new SocketChannelWrapper(uri, settings);
        } else {
            return new SSLSocketWrapper(uri, settings);
        }
    }
}
