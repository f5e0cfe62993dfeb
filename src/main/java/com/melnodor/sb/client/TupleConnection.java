/*
 * Manages one client connection to a server. open builds a fresh I/O channel, sends an HTTP-style
 * text request, and reads the header reply to learn the tuple byte order. It then swaps hello
 * packets, so the client and the XML-RPC admin both use the server-assigned connection ID.
 * Outbound tuples go out through enqueue. Inbound packets are read by one daemon DequeueThread,
 * started by the first subscription; it pushes results to the client's dequeuer and handles
 * control-stream tuples (leadership and heartbeat changes) itself. Subscriptions go through the
 * admin object and are mirrored in a local map by logical name, which close empties. open, close,
 * enqueue and the subscription methods run under one lock, while _die and connectStatus are
 * volatile so the reader thread and status queries see changes without it.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.HATupleFields;
import com.melnodor.sb.SBUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.packet.HelloPacket;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.client.packet.TuplePacket;
import com.melnodor.sb.client.packet.TypedPacket;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Xml;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedSelectorException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TupleConnection {
    private static final String UNABLE_TO_DO_INITIAL_HANDSHAKE = "Unable to do initial handshake";
    private static final String ENCODING = "US-ASCII";
    public static final String INTERNAL_CONTROL_STREAM_NAME = "_internal_control";
    public static final String INTERNAL_CONTROL_STREAM = "system._internal_control";
    private DequeueThread dequeueThread;
    /**
     * Guards only the dequeueThread field, apart from lock, so starting the reader and the
     * reader's exit bookkeeping do not need the main lock.
     */
    private final Object dequeueThreadLock = new Object();
    /**
     * Held by open, close, enqueue and every subscription change, so these never interleave on the
     * same connection.
     */
    private final Object lock = new Object();

    private final StreamBaseURI _uri;
    private final StreamBaseClient _client;
    private final TupleConnections _connections;


    /**
     * Holds bytes received but not yet consumed. It is shared by the handshake's readChar and by
     * readExpectedAmount, which the packet reader calls; its byte order follows byteOrder once the
     * handshake has run.
     */
    private final ByteBuffer readBuffer;
    private final XmlRpcAdmin _admin;
    /**
     * Native order only until the handshake replaces it with the order the server announces;
     * packets written or parsed before then would use the wrong order.
     */
    private ByteOrder byteOrder = ByteOrder.nativeOrder();
    /**
     * Checked by the DequeueThread on each loop pass; close sets it to stop the loop, and open
     * clears it again.
     */
    private volatile boolean _die = false;
    private int _clientHeartbeatInterval; // as specified by server
    /**
     * Starts as the constructor's clientReadTimeout and is used as the read timeout for packets
     * while a server heartbeat interval is in force.
     */
    private long _clientHeartbeatTimeout;
    /**
     * Created anew by each open and set back to null by close, so any read or write after close
     * has no channel to use.
     */
    private TupleIO _ioHandler = null;

    /**
     * Starts at OK and, through setExitStatus, only ever moves to a worse status.
     */
    private Status exitStatus = Status.OK;

    // @GuardedBy(lock)
    private volatile ConnectionStatus connectStatus = ConnectionStatus.CREATED;

    /**
     * Local record of subscriptions actually made on this connection, keyed by logical stream
     * name. Clients subscribe through it, and close clears it, so after a reopen subscribeAll must
     * subscribe again.
     */
    private final ConcurrentHashMap<String, SubscriptionEntry> _subscribedStreams = new ConcurrentHashMap<>();


    /**
     *
     * @param uri
     * @param client
     * @param connections
     * @param clientReadTimeout
     * @throws StreamBaseException
     */
    TupleConnection(StreamBaseURI uri, StreamBaseClient client, TupleConnections connections, long clientReadTimeout) throws StreamBaseException {
        int readBufSize;

        readBufSize = client.getSettings().getInitialReadBufSize();

        _clientHeartbeatTimeout = clientReadTimeout;

        _uri = uri;
        _client = client;
        _connections = connections;

        // Position and limit are set to 0, so the buffer starts with no readable bytes and the
        // first read goes to the channel.
        readBuffer = ByteBuffer.allocate(readBufSize).order(byteOrder);
        readBuffer.clear();
        readBuffer.position(0);
        readBuffer.limit(0);

        // Admin calls (subscribe, unsubscribe, describe) go through this object rather than the
        // tuple channel.
        _admin = new XmlRpcAdmin(_uri);
    }

    /**
     * Open the connection to the server and do the handshake
     */
    boolean open() throws StreamBaseException {
        Msg.debug2("open: isSSL? " + _uri.isSSL());

        synchronized (lock) {
            connectStatus = ConnectionStatus.DISCONNECTED; // Target of a transition *to* CONNECTED.
            // Cleared so that a reader thread started after a reopen does not stop at once on the
            // flag an earlier close left set.
            _die = false;

            // Drops any bytes left from a previous connection, so the new handshake starts reading
            // from an empty buffer.
            readBuffer.clear();
            readBuffer.position(0);
            readBuffer.limit(0);

            try {
                // Any exception from creating the channel or from the handshake lands in the catch
                // below; handshake has already closed the connection by then.
                _ioHandler = TupleIOFactory.makeTupleIO(_uri, _client.getSettings());
                handshake();

                // The connection registry is told before connectStatus turns CONNECTED, so
                // isConnected is still false while that callback runs.
                _connections.tupleConnectionConnected(this);
                connectStatus = ConnectionStatus.CONNECTED;
                Msg.debug("Connection established: " + _client.getConnectionIdAsHexString());
            } catch (Exception e) {
                // Every failure comes out as ClientConnectException carrying the URI's safe
                // string; on success the method always returns true.
                throw new ClientConnectException(_uri.safeString() + ": " + e.getMessage(), e);
            }
        }

        return true;
    }

    void close() {
        // Both package-level close variants set the die flag, so the reader thread stops after
        // either.
        close(true, null, null);
    }

    void close(Throwable t) {
        close(true, t, null);
    }

    private void close(boolean setDieFlag, Throwable t, String msg) {
        synchronized (lock) {
            Msg.debug("close called: {0}", getURI().safeString());

            if (setDieFlag) {
                _die = true;
            }

            if (t != null) {
                // With a cause and no message, the text becomes "Exception: " followed by the
                // throwable's toString, for example "Exception: java.io.IOException: Broken pipe".
                if (msg == null) {
                    msg = "Exception";
                }
                msg = Msg.format("{0}: {1}", msg, t);
            }

            // Set before the registry callback, so anything it calls sees the connection as down.
            connectStatus = ConnectionStatus.DISCONNECTED;

            _connections.tupleConnectionDisconnected(this, msg);
            // Local subscriptions are dropped; the client-level list read by subscribeAll is
            // untouched, so a reopen can restore them.
            _subscribedStreams.clear();

            if (_ioHandler != null) {
                // A failure to close the channel is only logged; the handler is still set to null,
                // so close can be repeated.
                try {
                    _ioHandler.close();
                } catch (IOException e) {
                    Msg.error(e);
                }

                _ioHandler = null;
            }
        }
    }

    /**
     *
     * @return boolean
     */
    public boolean isConnected() {
        // Only CONNECTED counts; CREATED and DISCONNECTED both return false.
        return (connectStatus == ConnectionStatus.CONNECTED);
    }

    /**
     * Get ConnectionStatus for this TupleConnection.
     */
    public ConnectionStatus getConnectionStatus() {
        return connectStatus;
    }

    /**
     * Get the URI for this object.
     *
     * @return the StreamBaseURI of this connection.
     */
    public StreamBaseURI getURI() {
        return _uri;
    }

    /**
     * @return the byteOrder
     */
    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    /**
     *
     * @param buffer
     * @param hasMore
     * @throws StreamBaseException
     */
    boolean enqueue(StreamBaseClient.SerializedTupleBuffer buffer, boolean hasMore) throws StreamBaseException {
        synchronized (lock) {
            // A buffer with no tuples and no more data pending returns at once, so nothing is sent
            // and no packet is written.
            if (buffer.tupleCount() == 0 && !hasMore) {
                return true;
            }

            try {
                // The last argument is a flag passed to the packet writer: 1 when more data
                // follows, 0 otherwise.
                TuplePacket.writePacket(buffer, this, _client.getSettings().getWriteTimeoutMS(), hasMore ? (short) 1 : (short) 0);
                // Counted only after the write returns, so a failed write does not raise the
                // enqueued total.
                _client.incrementTuplesEnqueued(buffer.tupleCount());
                return true;
            } catch (NullPointerException t) {
                // The NPE could come from deep inside the NIO layer in _ioHandler.writeFully, after _ioHandler was closed.
                close(t);
                throw new NetworkException(checkExitStatus(t));
            } catch (IOException t) {
                // The connection is closed before the exception is built, and checkExitStatus may
                // swap the I/O error for the server-reported status message.
                close(t);
                throw new NetworkException(checkExitStatus(t));
            }
        }
    }

    /**
     * This method assumes that lock has been taken
     *
     * @param timeoutMS
     * @throws StreamBaseException
     */
    public void setQuiescentLimit(long timeoutMS) throws StreamBaseException {
        // timeoutMS cannot be less than two times the heart beat from the server
        // but if the heart beat is zero, the quiescent limit does not matter
        if (timeoutMS < (2 * _clientHeartbeatInterval)) {
            // For example, with a server heartbeat of 5000 ms, 9000 is rejected and 10000
            // accepted. With no heartbeat (0), any value of 0 or more passes.
            throw new StreamBaseException("Requested quiescent limit of " + timeoutMS + " is not at least two times the heart beat of "
                    + _clientHeartbeatInterval);
        } else {
            // Later read timeouts in the DequeueThread use this value whenever the server
            // heartbeat interval is non-zero.
            _clientHeartbeatTimeout = timeoutMS;
        }
    }

    /**
     * @return the quiescent limit in milliseconds.
     */
    public long getQuiescentLimit() {
        return _clientHeartbeatTimeout;
    }

    /**
     * @return the server heart beat in milliseconds.
     */
    public long getServerHeartBeat() {
        return _clientHeartbeatInterval;
    }

    /*
     * This method assumes that the lock has been taken.
     */
    private void writeString(String s, long timeout) throws IOException {
        // The handshake text is sent as US-ASCII bytes, one byte per character.
        ByteBuffer buf = ByteBuffer.wrap(s.getBytes(ENCODING)).order(byteOrder);
        write(buf, timeout);
    }

    public void write(ByteBuffer buf, long timeout) throws IOException, SocketTimeoutException {
        if (Msg.debug2()) {
            Msg.debug2("Writing {0} bytes", buf);
        }

        // Blocks until the whole buffer is written or the timeout passes, and throws if the
        // handler is missing after close.
        _ioHandler.writeFully(buf, timeout);
    }

    private char readChar(long timeout) throws IOException {
        // Reads from the channel only when no buffered bytes remain; a negative read count is
        // treated as end of stream.
        while (!readBuffer.hasRemaining()) {
            readBuffer.clear();

            if (_ioHandler.read(readBuffer, timeout) < 0) {
                throw new EOFException("Unexpected EOF on read");
            }
        }

        // Returns a single byte as a char, which suits the ASCII header lines the handshake scans.
        return (char) readBuffer.get();
    }

    /**
     * Interface for dequeue thread to call.
     *
     * @param buf
     * @param amount
     * @param timeout
     */
    public void readExpectedAmount(byte[] buf, int amount, long timeout) throws IOException, EOFException, NullPointerException {
        int position = 0;
        int amountToCopyFromBuffer;

        if (Msg.debug2()) {
            Msg.debug2("readExpectedAmount: {0} buf {1}", amount, readBuffer);
        }

        while (position < amount) {
            // Bytes already buffered are used first. For example, with amount 10 and 4 bytes
            // buffered, the first pass copies 4 and then reads from the channel before copying the
            // remaining 6.
            amountToCopyFromBuffer = Math.min(amount - position, readBuffer.remaining());
            readBuffer.get(buf, position, amountToCopyFromBuffer);

            position += amountToCopyFromBuffer;

            if (position < amount) {
                // A negative count from the channel ends the read with EOFException, even if part
                // of the amount has already been copied.
                if (_ioHandler.read(readBuffer, timeout) < 0) {
                    throw new EOFException("Unexpected EOF on read");
                }
            }
        }
    }

    /**
     * Internal implementation of subscription, also used to subscribe to
     * the internal control stream.
     *
     * @param timeoutMS
     * @param subscription
     * @throws StreamBaseException
     */
    private SubscriptionEntry subscribeInternal(long timeoutMS, SubscriptionEntry subscription) throws StreamBaseException {
        synchronized (lock) {
            // Any subscription, including the internal control one, first makes sure the reader
            // thread is running, so tuples for it have a consumer.
            startDequeueThread();

            SubscriptionEntry entry = _subscribedStreams.get(subscription.logicalName());

            Msg.debug2("SubscribeInternal: {0}: contains? {1}: {2}", subscription, entry != null, _uri.safeString());

            // The server is called only when the logical name is new or its predicate changed. A
            // repeat with the same name and predicate returns without a round trip.
            if ((entry == null) || !entry.predicate().equals(subscription.predicate())) {
                List<?> response = _admin.subscribe(timeoutMS, subscription);
                // The first element of the admin response is a string of stream properties,
                // decoded in the connection's byte order; the inner schema is then replaced with
                // the one the caller's subscription already held.
                StreamProperties newProps = SBUtils.newStreamProperties((String) response.get(0), byteOrder);
                newProps.replaceInnerSchema(subscription.props().getSchema());
                subscription.resetProperties(newProps);

                // Replaces any earlier entry under the same logical name, so a changed predicate
                // overwrites the old subscription.
                _subscribedStreams.put(subscription.logicalName(), subscription);

                return subscription;
            } else {
                return subscription;
            }
        }
    }

    /**
     * This method assumes that the lock has been taken.
     *
     *
     * @param timeoutMS
     * @throws StreamBaseException
     */
    public SubscriptionEntry subscribeInternalControl(long timeoutMS) throws StreamBaseException {
        // Subscribes to the internal control stream under the system.control stream's properties
        // with an empty predicate. The result is cached under the internal stream name so its
        // tuples can be decoded.
        SubscriptionEntry internalControlSubscription = subscribeInternal(timeoutMS, new SubscriptionEntry(
                _client.getStreamProperties("system.control"),
                INTERNAL_CONTROL_STREAM, ""));

        if (internalControlSubscription != null) {
            _client.addStreamPropertiesCache(INTERNAL_CONTROL_STREAM, internalControlSubscription.props());
        }

        return internalControlSubscription;
    }

    /**
     *
     * @param timeoutMS
     * @param subscription
     * @throws StreamBaseException
     */
    SubscriptionEntry subscribe(long timeoutMS, SubscriptionEntry subscription) throws StreamBaseException {
        // The internal control stream can be subscribed only through subscribeInternalControl,
        // never by callers.
        if (INTERNAL_CONTROL_STREAM.equals(subscription.logicalName())) {
            throw new StreamBaseException(Msg.format("Invalid Operation: {0} is for internal use only", subscription.logicalName()));
        }

        synchronized (lock) {
            // When the client has no subscriptions yet, the control stream is subscribed first, so
            // HA and heartbeat tuples flow once user streams do.
            if (_client.getSubscribedStreams().isEmpty()) {
                subscribeInternalControl(timeoutMS);
            }

            return subscribeInternal(timeoutMS, subscription);
        }
    }

    /**
     *
     * @param timeoutMS
     * @param ignoreErrors if true, failed subscriptions do not cause an exception.
     * @throws StreamBaseException
     */
    void subscribeAll(long timeoutMS, boolean ignoreErrors) throws StreamBaseException {
        synchronized (lock) {
            // The control stream is subscribed only when there is something to restore. A failure
            // here throws at once instead of being collected.
            if (!_client.getSubscribedStreams().isEmpty()) {
                subscribeInternalControl(timeoutMS);
            }

            List<Exception> exceptions = new ArrayList<>();

            // Each failure is collected and the loop goes on, so one bad stream does not stop the
            // rest from being restored.
            for (SubscriptionEntry entry : _client.getSubscribedStreams().values()) {
                try {
                    subscribeInternal(timeoutMS, entry);
                } catch (StreamBaseException e) {
                    exceptions.add(e);
                }
            }

            // With ignoreErrors false, all collected failures are thrown together, tagged with the
            // base URI.
            if (!ignoreErrors && !exceptions.isEmpty()) {
                throw new StreamBaseListException("SubscribeAll failed", exceptions)
                        .setParam("streambase.uri", getURI().getBaseURI().toString());
            }
        }
    }

    /**
     *
     * @param timeoutMS
     * @param props
     * @param logicalStream
     */
    void unsubscribe(long timeoutMS, StreamProperties props, String logicalStream) throws StreamBaseException{
        // The internal control stream cannot be unsubscribed by callers.
        if (INTERNAL_CONTROL_STREAM.equals(logicalStream)) {
            throw new StreamBaseException(Msg.format("InvalidOperation: {0} is for internal use only", logicalStream));
        }

        synchronized (lock) {

            try {
                // Any exception from the admin call still propagates after the finally block has
                // removed the local entry.
                _admin.unsubscribe(timeoutMS, props.getQualifiedName(), logicalStream);
            } finally {
                // The unsubscribe may have failed. Either way, we want to remove the stream from the
                // locally maintained subscribe list.
                if (_subscribedStreams.remove(logicalStream) == null) {
                    Msg.debug("Could not find subscription for logical stream: {0}", logicalStream);
                }
            }
        }
    }

    /**
     * Do the handshake to the server.  This does not take the lock.
     */
    private void handshake() throws StreamBaseException {
        long openTimeout = _client.getSettings().getOpenTimeoutMS();

        try {
            // With no credentials in the URI, the string is null and no Authorization header is
            // sent.
            String authString = _uri.getBasicAuthenticationString();

            StringBuilder request = new StringBuilder();
            request.append("X-SB /");
            request.append(_uri.getContainer());
            request.append(" HTTP/1.0\r\n");

            if (authString != null) {
                request.append("Authorization: Basic " + authString + "\r\n");
            }
            request.append("protocol: " + Protocol.PROTOCOL_VERSION + "\r\n");

            // An empty line ends the request header, as HTTP requires.
            request.append("\r\n");
            writeString(request.toString(), openTimeout);

            // Read HTTP response.
            Msg.debug2("reading HTTP header");
            StringBuilder data = new StringBuilder(4096);

            // Reads one character at a time until the last four are CRLF CRLF, which marks the end
            // of the reply header.
            do {
                data.append(readChar(openTimeout));
            } while ((data.length() < 4) || !data.substring(data.length() - 4).equals("\r\n\r\n"));
            Msg.debug2("got HTTP header");

            // Scan for status code line.
            String firstLine = data.substring(0, data.indexOf("\r"));
            // The status code is taken as the second space-separated token. For example, "HTTP/1.0
            // 200 OK" yields 200.
            String[] tokens = firstLine.split(" ");
            Msg.debug2("read: " + firstLine);

            if (tokens.length < 2) {
                throw new ProtocolException("Invalid HTTP status line \"" + firstLine + "\"");
            }

            int statusCode;

            try {
                statusCode = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException e) {
                throw new ProtocolException("Invalid HTTP status line \"" + firstLine + "\"", e);
            }

            // 403 maps to an authentication failure, 302 to a cluster redirect, and any other
            // non-200 code to a network failure. All of these are then wrapped by the catches
            // below.
            if (statusCode == 403) {
                throw new NetworkException("Authentication failure");
            }
            if (statusCode == 302) {
                throw new ClusterRedirectException("Redirect to cluster");
            }
            if (statusCode != 200) {
                throw new NetworkException("HTTP failure: " + firstLine);
            }

            // Scan for protocol byte order flag.
            if (data.indexOf("x-streambase-little-protocol") > 0) {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            } else if (data.indexOf("x-streambase-big-protocol") > 0) {
                byteOrder = ByteOrder.BIG_ENDIAN;
            } else {
                throw new ProtocolException("Unable to determine tuple protocol byte order");
            }

            // The read buffer takes the agreed order, so packet fields parsed from it decode
            // correctly.
            readBuffer.order(byteOrder);
        } catch (StreamBaseException e) {
            String msg = UNABLE_TO_DO_INITIAL_HANDSHAKE;

            close(true, e, msg);
            throw new NetworkException(msg, e);
        } catch (Exception e) {
            String msg = UNABLE_TO_DO_INITIAL_HANDSHAKE;

            close(true, e, msg);
            throw new NetworkException(msg, e);
        }

        // Exchange hello packets with the server.
        HelloPacket hello = new HelloPacket(_client.getConnectionID(), byteOrder);
        TypedPacket response = null;

        try {
            hello.write(this, openTimeout);

            Msg.debug2("Reading server's hello packet...");

            response = Protocol.readPacket(this, openTimeout);

            // The first packet back must be a hello; anything else fails the handshake.
            if (response.getType() != HelloPacket.TYPE) {
                throw new ProtocolException("Unexpected Packet Type.  Expecting: 1 got: " + response.getType());
            }

            Msg.debug2("got HELLO packet from server");

            // The server-assigned ID replaces the client's own and is handed to the admin, which
            // checkExitStatus later uses to look up this connection.
            _client.setConnectionID(new ByteString(((HelloPacket) response).getConnectionID()));
            _admin.setConnectionID(_client.connectionIDObject());

            // The leadership status from the hello is only decoded and logged here.
            Constants.LeadershipStatus leadershipStatus = Constants.LeadershipStatus.decode(((HelloPacket) response).getLeadershipStatus());

            Msg.debug2("Finished handshake: connection id: " + _client.getConnectionIdAsHexString() + " leadership status: " + leadershipStatus);
        } catch (IOException e) {
            close(true, e, UNABLE_TO_DO_INITIAL_HANDSHAKE);
            throw new NetworkException(UNABLE_TO_DO_INITIAL_HANDSHAKE, e);
        } catch (StreamBaseException e) {
            close(true, e, UNABLE_TO_DO_INITIAL_HANDSHAKE);
            throw new NetworkException(UNABLE_TO_DO_INITIAL_HANDSHAKE, e);
        }
    }

    /**
     * Start the dequeue thread if it's not already running.
     *
     */
    private void startDequeueThread() throws StreamBaseException {
        synchronized (dequeueThreadLock) {
            // When the client property disables the thread, no reader runs and inbound packets are
            // not read here.
            if ((dequeueThread == null) && !ClientProperties.TUPLE_CONNECTION_NO_DEQUEUE_THREAD) { // start for the first time
                dequeueThread = new DequeueThread();
                dequeueThread.start();
            }
        }
    }

    /**
     * @return the client
     */
    public StreamBaseClient getClient() {
        return _client;
    }

    /**
     * When CHECK_CLIENT_EXIT_STATUS is true, asks the server for the exit status of this connection
     * and records it with setExitStatus. Returns a new exception carrying the status message if the
     * status is not ok, otherwise the given exception.
     * @param e
     */
    Throwable checkExitStatus(Throwable e) {
        if (ClientProperties.CHECK_CLIENT_EXIT_STATUS) {
            // get the connection id from the server
            ByteString connId = _admin.getConnectionID();
            if (connId == null) {
                return e;
            }

            String describe;
            try {
                describe = _admin.describe(_client.getSettings().getExitStatusTimeoutMS(), connId.toString());
                // The reply must be XML with a root element "connection" holding exactly one
                // "status" element; the decoded status is recorded before the choice of exception.
                Document d = Xml.parseString(describe);
                Xml.assertTag(d.getDocumentElement(), "connection");
                Element statusElement = Xml.onlyTag(d.getDocumentElement(), "status");
                Status status = Status.decode(Xml.getText(statusElement));
                setExitStatus(status);
                return status.ok() ? e : new StreamBaseException(status.getMessage());
            } catch (StreamBaseException e1) {
                // A failed status lookup is only logged, and the caller gets the original
                // exception back.
                Msg.debug(e1);
                Msg.debug("Unable to get exit status: {0}", e1.getMessage());
                return e;
            }
        }

        return e;
    }

    private class DequeueThread extends Thread {

        DequeueThread() throws StreamBaseException {
            super("DequeueThread(" + _uri.getBaseURI() + ")");
            // A daemon thread, so an open connection does not keep the JVM running.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!_die) {
                boolean shouldClose = false;
                String closeMsg = null;
                Throwable closeEx = null;
                InternalDequeueResult dequeueResult;
                boolean doAdd = true;
                try {
                    // With no server heartbeat (interval 0), 0 is passed as the timeout; otherwise
                    // the quiescent limit applies. For example, a 5000 ms heartbeat with a 30000
                    // ms limit waits up to 30000 ms.
                    TypedPacket packet = Protocol.readPacket(TupleConnection.this, (_clientHeartbeatInterval == 0) ? 0
                            : _clientHeartbeatTimeout);
                    // A null packet is reported to the dequeuer as a plain CLOSED result, not as
                    // an error.
                    if (packet == null) {
                        shouldClose = true;
                        dequeueResult = new InternalDequeueResult(DequeueResult.CLOSED);
                    } else {
                        dequeueResult = ((TuplePacket) packet).packedToDequeueResult(TupleConnection.this);
                        // Control-stream packets are handled here and not pushed to the user's
                        // dequeuer.
                        if (dequeueResult.isLogicalControlStreamMessage()) {
                            doAdd = false;
                            handleControlStreamMessage(dequeueResult);
                        }
                    }
                } catch (ClosedSelectorException e) {
                    Msg.debug(e);
                    shouldClose = true;
                    closeEx = e;
                    dequeueResult = new InternalDequeueResult(checkExitStatus(e), getURI(), Constants.LeadershipStatus.LEADER);
                } catch (SocketTimeoutException e) {
                    Msg.debug(e);
                    shouldClose = true;
                    closeEx = e;
                    dequeueResult = new InternalDequeueResult(checkExitStatus(e), getURI(), Constants.LeadershipStatus.LEADER);
                } catch (IOException e) {
                    Msg.debug(e);
                    shouldClose = true;
                    closeEx = e;
                    Throwable exception = checkExitStatus(e);
                    // An EOF-type failure is reported as CLOSED; other I/O errors carry the
                    // exception.
                    if (PlatformWorkarounds.isEOFException(exception)) {
                        dequeueResult = new InternalDequeueResult(DequeueResult.CLOSED);
                    } else {
                        dequeueResult = new InternalDequeueResult(exception, getURI(), Constants.LeadershipStatus.LEADER);
                    }
                } catch (StreamBaseException e) {
                    Msg.debug(e);
                    shouldClose = true;
                    closeEx = e;
                    dequeueResult = new InternalDequeueResult(e, getURI(), Constants.LeadershipStatus.LEADER);
                } catch (NullPointerException e) {
                    Msg.debug(e);
                    closeEx = e;
                    shouldClose = true;
                    dequeueResult = new InternalDequeueResult(new ClosedSelectorException(), getURI(), Constants.LeadershipStatus.LEADER);
                } catch (Throwable t) {
                    // Fatal error: shut this dequeuer down and make it visible to the user
                    closeEx = t;
                    closeMsg = Msg.format("Dequeue Thread caught unrecoverable exception: {0}", t);
                    Msg.error(closeMsg);
                    Msg.error(t);
                    dequeueResult = new InternalDequeueResult(t, getURI(), Constants.LeadershipStatus.LEADER);
                    shouldClose = true;
                }

                try {
                    // The connection is closed before the result is pushed, so consumers see it
                    // already disconnected when the error or CLOSED result arrives.
                    if (shouldClose) {
                        close(true, closeEx, closeMsg);
                    }

                    // A push that returns false, or an interrupt, stops the reader without waiting
                    // for another packet.
                    if (doAdd && !_client.getDequeuer().push(dequeueResult)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }

                if (shouldClose) {
                    close(true, closeEx, closeMsg);
                    break;
                }
            }

            synchronized (dequeueThreadLock) {
                // Clears the field so a later subscription can start a new reader.
                if (dequeueThread == this) { // normal case
                    dequeueThread = null;
                } else { // should not happen
                    Msg.info("Multiple DequeueThreads? dequeueThread={0}, this = {1}", dequeueThread, this);
                    assert false;
                }
            }
        }

        private void handleControlStreamMessage(InternalDequeueResult dequeueResult) throws StreamBaseException {
            for (Tuple controlTuple : dequeueResult) {
                String subsystem = controlTuple.getString(ControlStream.SUBSYSTEM_FIELD);
                // HA tuples forward the new leadership status to the connection registry.
                // Heartbeat tuples update the interval. Tuples of other subsystems are ignored.
                if (subsystem.equals(ControlStream.Subsystems.HA.toString())) {
                    _connections.processLeadershipStatusChange(TupleConnection.this, new HATupleFields(controlTuple).getLeadershipStatus());
                } else if (subsystem.equals(ControlStream.Subsystems.HEARTBEAT.toString())) {
                    int interval = controlTuple.getInt(ControlStream.ID_FIELD);
                    // The interval is taken from the ID field and applied only when a quiescent
                    // limit is set and the value differs from the current one.
                    if ((_clientHeartbeatTimeout != 0L) && (interval != _clientHeartbeatInterval)) {
                        Msg.debug("Changing client heart beat interval from " + Integer.toString(_clientHeartbeatInterval) + " to "
                                + Integer.toString(interval));
                        _clientHeartbeatInterval = interval;
                        // For example, a limit of 8000 ms with a new 5000 ms heartbeat fails 8000
                        // < 10000, so the interval is reset to 0 and reads then pass a timeout of
                        // 0.
                        if (_clientHeartbeatTimeout < (2 * _clientHeartbeatInterval)) {
                            Msg.warn("The configured quiescent limit is " + _clientHeartbeatTimeout + " but the server heart beat interval is "
                                    + _clientHeartbeatInterval + ". The quiescent limit must be at least 2 times the heart beat.");
                            _clientHeartbeatInterval = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only records the <i>worst</i> status.
     * @param newStatus
     */
    void setExitStatus(Status newStatus) {
        // For example, OK followed by an error keeps the error, and a later OK leaves the error
        // recorded.
        if (newStatus.isWorseThan(exitStatus)) {
            exitStatus = newStatus;
            Msg.debug("new exit status: {0}", exitStatus);
        }
    }

    Status getExitStatus() {
        return exitStatus;
    }
}
