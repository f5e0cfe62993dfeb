package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Drives a non-blocking SocketChannel through separate read and write selectors, so reads and
 * writes wait via select with optional timeouts.
 */
public class SocketChannelWrapper implements TupleIO, Closeable {
    private static final String BAD_EOF_MESSAGE = "Unexpected end of file during write";
    private SocketChannel channel;
    private Selector readSelector;
    private Selector writeSelector;
    private SocketAddress addr;

    /**
     * Handles <code>java.nio.channels.SocketChannel</code> setup and
     * <code>java.nio.channels.Selector</code> setup using various parameters in
     * a <code>ClientSettings</code> object.
     *
     * @param uri
     *            the StreamBaseURI object to use to connect with
     * @param settings
     *            the ClientSettings object used to configure
     *            <code>SocketChannel</code>
     * @throws IOException
     */
    public SocketChannelWrapper(final StreamBaseURI uri, final ClientSettings settings)
    throws IOException {
        this(uri.getHost(), uri.getPort(), settings);
    }

    /**
     * Handles <code>java.nio.channels.SocketChannel</code> setup and
     * <code>java.nio.channels.Selector</code> setup using various parameters in
     * a <code>ClientSettings</code> object.
     *
     * @param host
     *            the host to connect to
     * @param port
     *            the port to connect on
     * @param settings
     *            the ClientSettings object used to configure
     * @throws IOException
     *             if a problem occurred during connection or configuration.
     */
    public SocketChannelWrapper(final String host, final int port, final ClientSettings settings)
    throws IOException {
        // SocketChannel.open with an address connects in blocking mode before the constructor
        // below runs.
        this(SocketChannel.open(new InetSocketAddress(host, port)), settings);
    }

    public SocketChannelWrapper(final SocketChannel channel, final ClientSettings settings)
    throws IOException {
        this.channel = channel;

        try {
            if (settings.isTcpNoDelay()) {
                Msg.debug(Msg.format("Disabling Nagle for connection to {0}",
                        channel.toString()));
                channel.socket().setTcpNoDelay(true);
            }

            channel.configureBlocking(false);
            // An open timeout of 0 means no deadline. With 5000, the deadline is 5 s from now,
            // polled every 100 ms.
            long until = settings.getOpenTimeoutMS() == 0 ? Long.MAX_VALUE : System
                    .currentTimeMillis() + settings.getOpenTimeoutMS();
            while (until > System.currentTimeMillis() && !channel.finishConnect()) {
                Util.sleep(100);
            }
            addr = channel.socket().getRemoteSocketAddress();
            // Checked again after the loop, since the deadline can pass between the last poll and
            // the connect completing.
            if (!channel.finishConnect()) {
                throw new SocketTimeoutException(Msg.format("Timeout on socket connect to: {0}",
                        addr));
            }

            // wait for the connect to complete before configuring the socket
            Selector openSelector = null;
            try {
                // A temporary selector for the connect step. An open timeout of 0 makes select(0)
                // block without limit.
                openSelector = Selector.open();
                if (!channel.isConnected()) {
                    channel.register(openSelector, SelectionKey.OP_CONNECT);
                    select(openSelector, settings.getOpenTimeoutMS());
                }
                if (!channel.isConnected()) {
                    throw new IOException("Timed out connecting to " + addr);
                }

                if (settings.isSocketKeepAlive()) {
                    channel.socket().setKeepAlive(true);
                }
                if (Msg.debug2()) {
                    Msg.debug2("keepalive: {0}", channel.socket().getKeepAlive());
                }
            } finally {
                // Closed here; only the read and write selectors outlive the constructor.
                Util.close(openSelector);
            }

            readSelector = Selector.open();
            writeSelector = Selector.open();
            // Registering needs the non-blocking mode set above.
            channel.register(readSelector, SelectionKey.OP_READ);
            channel.register(writeSelector, SelectionKey.OP_WRITE);
        } catch (IOException e) {
            // close partially built connection
            close();
            throw e;
        }
    }

    @Override
    public void checkOpen() throws EOFException {
        // Checked before every channel operation, so a closed connection shows up as EOFException.
        if (channel == null || !channel.isOpen()) {
            throw new EOFException("Connection is closed");
        }
    }

    @Override
    public void close() throws IOException {
        Util.close(channel);
        Util.close(readSelector);
        Util.close(writeSelector);
    }

    /**
     * Reads whatever data is available into the buffer, waiting if none is
     *
     * @param buf
     * @return the number of bytes read
     * @throws IOException
     */
    @Override
    public int read(final ByteBuffer buf, long timeOutMS) throws IOException {
        // Loops until at least one byte arrives. End of stream raises EOFException instead of
        // returning -1, and the buffer is returned flipped for reading.
        int numRead = 0;
        buf.clear();
        while (numRead == 0) {
            checkOpen();
            numRead = channel.read(buf);
            if (numRead == 0) {
                // With timeOutMS of 0, the select blocks until the channel is readable and never
                // times out.
                doSelect(readSelector, timeOutMS,
                     "Configured server quiescent time of {0,number,#} MS exceeded to: {1}");
            }
            else if (numRead < 0) {
                throw new EOFException("EOF read on channel");
            }
        }
        buf.flip();
        return numRead;
    }

    /**
     * Makes sure that the buffer is read into completely before returning
     *
     * @param buf
     *            the buffer to read into
     * @throws IOException
     */
    public void readFully(final ByteBuffer buf, long timeOutMS) throws IOException {
        // The buffer is not cleared first, so its current position and limit decide how many bytes
        // must arrive.
        while (buf.remaining() > 0) {
            checkOpen();
            int numRead = channel.read(buf);
            if (numRead < 0) {
                throw new EOFException("EOF read on channel: " + addr);
            }
            if (buf.remaining() > 0) {
                doSelect(readSelector, timeOutMS,
                        "Configured server quiescent time of {0,number,#} MS exceeded to: {1}");
            }
        }
        // Flipped so the caller reads from 0 up to the bytes filled.
        buf.flip();
    }

    @Override
    public void writeFully(final ByteBuffer buf,long timeoutMS) throws IOException {
        checkOpen();
        // The first write is tried before any select, so a writable socket needs no wait.
        int result = channel.write(buf);
        if (result < 0) {
            throw new EOFException(BAD_EOF_MESSAGE);
        }
        while (buf.remaining() > 0) {
            checkOpen();
            doSelect(writeSelector, timeoutMS,"Timeout {0,number,#}ms exceeded on write to: {1}");

            result = channel.write(buf);
            if (result < 0) {
                throw new EOFException(BAD_EOF_MESSAGE);
            }
        }
    }

    /**
     * A zero select result counts as a timeout only when a positive timeout was given, since
     * select(0) blocks with no limit.
     */
    private int doSelect(Selector selector, long timeoutMS, String errorMsgFormat) throws IOException {
        int result = select(selector, timeoutMS);
        if (timeoutMS > 0 && result == 0) {
            throw new SocketTimeoutException(Msg.format(errorMsgFormat, timeoutMS, addr));
        }
        return result;
    }

    private int select(Selector selector, final long timeout) throws IOException {
        try {
            int ret = selector.select(timeout);
            // The selector never removes keys from its selected set by itself, so the set is
            // cleared after each successful select.
            if (ret > 0) {
                //cleanup internal key cache
                cleanSelectorKeys(selector);
            }
            if (ret == 0 && !selector.isOpen()) {
                // a closed selector returns 0 with no ready keys; treat it as EOF
                throw new EOFException(Msg.format(
                        "Selector closed while waiting for timeout of {0}", timeout));
            }
            return ret;
        } catch (CancelledKeyException e) {
            throw new EOFException(e.getMessage());
        }
        catch (ClosedSelectorException e) {
            throw new EOFException(e.getMessage());
        }
    }

    private void cleanSelectorKeys(Selector s) {
        if (!(s == null || !s.isOpen() || s.selectedKeys() == null)) {
            s.selectedKeys().clear();
        }
    }

    public SocketChannel getChannel() {
        return channel;
    }
}
