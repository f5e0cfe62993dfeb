/*
 * Opens a TLS socket to the host and port of an SSL URI and blocks until the handshake completes,
 * then moves bytes through the socket's blocking streams. Without a keystore in the URI the
 * default factory is used; with one, a context is built from it by SSLUtils.makeSSLContext. A
 * handshake listener sets a volatile flag and notifies on the wrapper's monitor, which the
 * constructor waits on.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.EOFException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketWrapper implements TupleIO {
    private SSLSocket sock;
    /**
     * Volatile so the listener's write is seen by the constructor's waiting loop.
     */
    private volatile boolean handshakeDone = false;

    public SSLSocketWrapper(StreamBaseURI uri, final ClientSettings settings)
            throws StreamBaseException, UnknownHostException, IOException {
        // Checked only when assertions are enabled.
        assert uri.isSSL();
        String hostname = uri.getHost();
        int port = uri.getPort();
        boolean clientAuth = uri.getKeystore() != null;
        if (!clientAuth) {
            sock = (SSLSocket)SSLSocketFactory.getDefault().createSocket(hostname, port);
        } else {
            String keystore = uri.getKeystore();
            String keystorepass = uri.getKeystorePassphrase();
            String keypass = uri.getKeyPassphrase();
            SSLContext context = SSLUtils.makeSSLContext(keystore, keystorepass, keypass);

            SSLSocketFactory fact = context.getSocketFactory();
            sock = (SSLSocket)fact.createSocket(hostname, port);
            // TCP no-delay is applied only on this keystore path.
            if (settings.isTcpNoDelay()) {
                Msg.debug(Msg.format("Disabling Nagle for SSL connection to {0}", hostname));
                sock.setTcpNoDelay(true);
            }

            sock.setNeedClientAuth(true);
        }

        sock.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
                Msg.debug("handshake completed");
                handshakeDone = true;
                // notify needs the same monitor the constructor waits on.
                synchronized (SSLSocketWrapper.this) {
                    SSLSocketWrapper.this.notify();
                }
            }
        });

        if (settings.isSocketKeepAlive()) {
            sock.setKeepAlive(true);
        }
        if (Msg.debug2()) {
            Msg.debug2("keepalive: {0}", sock.getKeepAlive());
        }

        // The listener may run on another thread, hence the wait below.
        sock.startHandshake();

        // wait for handshake completed
        while (!handshakeDone) {
            // The flag is checked again under the lock before waiting, so a notify sent after the
            // loop's check is not lost; spurious wake-ups and interrupts loop back to waiting.
            synchronized (this) {
                try {
                    if (!handshakeDone) this.wait();
                } catch (InterruptedException e) {
                }
            }

        }
        Msg.debug("finished handshaking");

    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public void writeFully(final ByteBuffer buf, long timeOutMS) throws IOException {

        byte[] b = buf.array();
        if (Msg.debug2()) {
            Msg.debug2("writing: {0} remaining: {1}", buf, buf.remaining());
        }
        // Writes the remaining bytes straight from the backing array, so the buffer must be
        // array-backed; its position is left unchanged.
        sock.getOutputStream().write(b, buf.arrayOffset() + buf.position(), buf.remaining());
        sock.getOutputStream().flush();

    }

    @Override
    public int read(ByteBuffer buf, long timeOutMS) throws IOException {
        // Reads into the whole capacity; on success the limit is set to the count, e.g. 512 bytes
        // into a 4096-byte buffer leaves position 0 and limit 512.
        buf.clear();
        byte[] b = buf.array();
        int pos = buf.arrayOffset();
        int len = buf.remaining();
        Msg.debug2("about to read from {0} to {1}", pos, len);
        int nread = sock.getInputStream().read(b, pos, len);
        // A negative count means end of stream and is passed to the caller with the buffer left
        // cleared.
        if (nread < 0) {
            return nread;
        } else {
            buf.limit(nread);
        }
        return nread;
    }
    @Override
    public void checkOpen() throws EOFException {
        // Only a locally closed socket is detected here.
        if (sock.isClosed()) {
            throw new EOFException("SSL socket is closed");
        }
    }
}
