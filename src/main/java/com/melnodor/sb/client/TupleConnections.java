package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages the socket connections that sb java clients maintain to StreamBase
 * server instances. Tuples/enqueing and subscription requests call into this
 * class when doing their work.
 */
class TupleConnections {

    /**
     * Runs on the fixed-delay schedule set up in the constructor, only in HA mode. Each pass
     * retries every disconnected server and then reissues all subscriptions on each connected one.
     * Failures are logged at debug level and retried on the next pass.
     */
    class Reconnector implements Runnable {
        @Override
        public void run() {
            Msg.debug("Running Reconnector: {0}", _connectionsByAddress
                    .size());
            // Iterates the live map view, so addresses added or cleared during a pass may or may
            // not be seen.
            for (TupleConnection c : _connectionsByAddress.values()) {
                // _closed is volatile, so a close() on another thread stops the pass between
                // connections.
                if (_closed) {
                    break;
                }
                if (!c.isConnected()) {
                    try {
                        Msg.debug("Running Reconnector: {0}", c.getURI()
                                .safeString());
                        openConnection(c);
                    } catch (StreamBaseException e) {
                        Msg.debug("reconnect problem: {0}: {1}", c.getURI()
                                .safeString(), e);
                        // ignore - we'll try again in a moment.
                    }
                }
                // Checked again after the open attempt, so a connection reopened in this pass has
                // its subscriptions restored in the same pass.
                if (c.isConnected()) {
                    try {
                        c.subscribeAll(_client.getSettings()
                                .getXmlRpcTimeoutMS(), true);
                    } catch (StreamBaseException e) {
                        Msg
                                .debug(
                                        "problem with doing a subscribe all: {0}: {1}",
                                        c.getURI().safeString(), e);
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Pairs one stream with one server connection. A stream sent to several servers has one entry
     * per server.
     */
    class StreamTupleConnection {
        /**
         * Constructor to create a StreamProperties -> TupleConnection
         * association.
         */
        StreamTupleConnection(StreamProperties props, TupleConnection connection) {
            _props = props;
            this.connection = connection;
        }

        @Override
        public boolean equals(Object obj) {
            return _props.equals(obj);
        }

        @Override
        public int hashCode() {
            // Hashes by stream properties only, ignoring which connection is held.
            return _props.hashCode();
        }

        private final StreamProperties _props;

        final TupleConnection connection;
    }

    /**
     * Maps each stream to its per-server entries. Compound updates to this and
     * _connectionsByAddress are made while holding the _connectionsByAddress monitor.
     */
    private final ConcurrentHashMap<StreamProperties, CopyOnWriteArrayList<StreamTupleConnection>> _connections;
    /**
     * Keyed by "host:port", e.g. "localhost:10000". One TupleConnection per server is shared by
     * all streams sent to it.
     */
    private final ConcurrentHashMap<String, TupleConnection> _connectionsByAddress;
    private StreamBaseClient _client;

    private boolean _haModeOn;
    /**
     * Used as a concurrent set of "host:port" keys that are currently connected. Its size is the
     * connected-server count.
     */
    private final ConcurrentHashMap<String, String> _connected_uris;
    private long _clientHeartbeatTimeout;
    private boolean _clientHeartbeatLimitSet = false;

    private volatile boolean _closed = false;
    private final ScheduledExecutorService _executor;

    private final List<ConnectionStatusCallback> _connectionStatusCallbacks;

    /**
     * The heartbeat timeout starts at the quiescent timeout setting until setQuiescentLimit
     * replaces it.
     */
    TupleConnections(StreamBaseClient client, boolean enableFTSupport) {
        _connections = new ConcurrentHashMap<StreamProperties, CopyOnWriteArrayList<StreamTupleConnection>>();
        // use a map so we can quickly determine if we've already created this
        // address (host/port).
        _connectionsByAddress = new ConcurrentHashMap<String, TupleConnection>();
        _connected_uris = new ConcurrentHashMap<String, String>();
        _client = client;
        _haModeOn = enableFTSupport;
        _clientHeartbeatTimeout = client.getSettings()
                .getQuiescentTimeoutMS();
        _connectionStatusCallbacks = new ArrayList<ConnectionStatusCallback>();

        // only create reconnector if HA is enabled
        if (_haModeOn) {
            _executor = Executors.newScheduledThreadPool(1);
            // The initial delay and the period are both the reconnect sleep. With a sleep of 500
            // ms, passes start 500 ms after construction and 500 ms after each pass ends.
            _executor.scheduleWithFixedDelay(new Reconnector(), client
                    .getSettings().getReconnectSleepMS(), client
                    .getSettings().getReconnectSleepMS(),
                    TimeUnit.MILLISECONDS);
        } else {
            _executor = null;
        }
    }

    /**
     * Order matters. An existing stream/server pair returns at once. An existing server is reused.
     * Otherwise a new connection is registered in both maps before it is opened, so a failed open
     * in HA mode leaves it where the Reconnector will retry it.
     */
    void addConnection(StreamBaseURI uri, StreamProperties props)
            throws StreamBaseException {

        String uriKey = uri.getHost() + ":" + uri.getPort();
        synchronized (_connectionsByAddress) {
            List<StreamTupleConnection> conns = _connections.get(props);
            if (conns != null) {
                for (StreamTupleConnection entry : conns) {
                    if (uri.getPort() == entry.connection.getURI()
                            .getPort()
                            && uri.getHost().equals(
                                    entry.connection.getURI().getHost())) {
                        // if we find an exact match, drop out of this method.
                        return;
                    }
                }
            }

            TupleConnection conn = _connectionsByAddress.get(uriKey);
            if (conn != null) {
                // we already have this connection, so just add the props side
                // of
                // the association
                addConnectionEntry(props, conn);
                return;
            }

            // Once closed, no new sockets are created.
            if (_closed) {
                throw new StreamBaseException(
                        "Unable to create tuple connection for: "
                                + props.getQualifiedName());
            }

            // if here, then neither the port/host or stream property
            // match...so
            // start a pairing.
            conn = new TupleConnection(uri, _client, this,
                    _clientHeartbeatTimeout);
            addConnectionEntry(props, conn);
            _connectionsByAddress.put(uriKey, conn);
            openConnection(conn);

        }
    }

    /**
     * In HA mode, an open failure is logged, the connection is closed and the method returns
     * normally. The connection stays in the maps for the Reconnector. Otherwise the failure
     * propagates to the caller.
     */
    private void openConnection(TupleConnection conn)
            throws StreamBaseException {
        try {
            conn.open();
        } catch (StreamBaseException e) {
            if (_haModeOn) {
                Msg.debug(e);
                conn.close();
                // keep trying until we get a connection
                return;
            } else {
                throw e;
            }
        }

        // when heartbeating is enabled but nothing is subscribed yet,
        // subscribe to the internal control stream on this connection.
        if (_clientHeartbeatLimitSet
                && _client.getSubscribedStreams().isEmpty()) {
            conn.subscribeInternalControl(_client.getSettings()
                    .getXmlRpcTimeoutMS());
        }
    }

    private void addConnectionEntry(StreamProperties props,
            TupleConnection conn) {
        // Reentrant when called from addConnection, which already holds this monitor.
        synchronized (_connectionsByAddress) {
            CopyOnWriteArrayList<StreamTupleConnection> conns = _connections
                    .get(props);
            if (conns == null) {
                conns = new CopyOnWriteArrayList<StreamTupleConnection>();
            }
            conns.add(new StreamTupleConnection(props, conn));
            // The put is needed only when a new list was created. For an existing list it stores
            // the same list again.
            _connections.put(props, conns);
        }
    }

    void close() {
        // Set before anything else so the Reconnector and addConnection stop acting on this
        // object.
        _closed = true;
        if (_executor != null) {
            _executor.shutdown();
        }

        // close all our connections and clear out the maps.
        ArrayList<TupleConnection> connections;
        // Snapshot and clear under the lock, then close the sockets outside it.
        synchronized (_connectionsByAddress) {
            connections = new ArrayList<TupleConnection>(
                    _connectionsByAddress.values());
            _connections.clear();
            _connectionsByAddress.clear();
        }
        for (TupleConnection conn : connections) {
            conn.close();
        }
    }

    /**
     * Returns true if at least one server connection is currently connected.
     */
    public boolean isConnected() {
        return !_connected_uris.isEmpty();
    }

    /**
     * Obtains (creating if necessary) the TupleConnections for the provided
     * stream, in which one tuple connection will correspond to one server
     * instance. Throws if there is a problem adding a connection to the
     * server.
     * 
     * @throws StreamBaseException
     */
    List<StreamTupleConnection> getConnections(StreamProperties props)
            throws StreamBaseException {
        // Lazily registers the stream against every client URI. Returns an empty list when nothing
        // ends up registered, e.g. when the client has no URIs.
        List<StreamTupleConnection> conns = _connections.get(props);
        if (conns == null) {
            for (StreamBaseURI uri : _client.getURIs()) {
                addConnection(uri, props);
            }
            conns = _connections.get(props);
            if (conns == null) {
                conns = Collections.emptyList();
            }
        }
        return conns;

    }

    /**
     * FT/HA support...
     * @param conn
     */
    void tupleConnectionConnected(TupleConnection conn) {
        StreamBaseURI uri = conn.getURI();
        // Same "host:port" key as addConnection, so a repeated connect of one server is counted
        // once.
        String key = uri.getHost() + ":" + uri.getPort();
        _connected_uris.put(key, key);
        String msg = Msg.format("{0}: connected: {1}", uri
                .safeString(), _connected_uris.size());
        if (ClientProperties.LOG_CONNECTION_STATUS) {
            Msg.warn(msg);
        } else {
            Msg.debug(msg);
        }
        fireConnectConnected(conn);
    }

    /**
     * FT/HA support...
     * 
     * @param conn
     * @param reason
     */
    void tupleConnectionDisconnected(TupleConnection conn, String reason) {
        StreamBaseURI uri = conn.getURI();
        String key = uri.getHost() + ":" + uri.getPort();
        // Removing a key that is not present leaves the count unchanged.
        _connected_uris.remove(key);
        String msg = Msg
                .format("{0}: disconnected: {1}", uri.safeString(), 
                        _connected_uris.size());
        if (ClientProperties.LOG_CONNECTION_STATUS) {
            Msg.error(msg);
        } else {
            Msg.debug(msg);
        }
        fireConnectDisconnected(conn, reason);
    }

    /**
     * FT/HA support...
     */
    int getConnectionCount() {
        return _connected_uris.size();
    }

    /**
     * Marks that heartbeat work should be performed on the connections.
     */
    public void enableHeartbeating() {
        _clientHeartbeatLimitSet = true;
    }

    /**
     * Enables heartbeating and updates the quiescent limit on all
     * connections.
     * 
     * @throws StreamBaseException
     *             if we can't communicate with the server
     */
    public void setQuiescentLimit(long timeoutMS)
            throws StreamBaseException {

        enableHeartbeating();

        // The finally block stores the new timeout even if a server call throws partway.
        // Connections already updated keep the new value. The rest keep the old one.
        try {
            for (TupleConnection c : _connectionsByAddress.values()) {
                c.setQuiescentLimit(timeoutMS);
            }
        } finally {
            // connections created later use this timeout
            _clientHeartbeatTimeout = timeoutMS;
        }
    }

    void processLeadershipStatusChange(TupleConnection connection,
            Constants.LeadershipStatus newStatus) {
        // does not currently notify clients
    }

    public void addConnectionStatusCallback(ConnectionStatusCallback callback) {
        _connectionStatusCallbacks.add(callback);
    }

    public void removeConnectionStatusCallback(ConnectionStatusCallback callback) {
        _connectionStatusCallbacks.remove(callback);
    }

    private void fireConnectConnected(TupleConnection connect) {
        for (ConnectionStatusCallback callback : _connectionStatusCallbacks) {
            callback.stateChanged(ConnectionStatus.CONNECTED, _client,
                    "Connected");
        }
    }

    private void fireConnectDisconnected(TupleConnection connect, String reason) {
        for (ConnectionStatusCallback callback : _connectionStatusCallbacks) {
            callback.stateChanged(ConnectionStatus.DISCONNECTED, _client,
                    reason);
        }
    }

    /**
     * Adds the client provided tuple data to the internal queue of all
     * connected TupleConnections associated with the stream name properties.
     * 
     * @param more
     *            passed through to each TupleConnection's enqueue
     * @throws StreamBaseException
     *             if the buffer could not be enqueued on any connection
     */
    void enqueueTupleBuffer(StreamBaseClient.SerializedTupleBuffer buffer, boolean more)
            throws StreamBaseException {
        // Only connected servers receive the buffer. Success on any one of them counts as
        // enqueued. Per-connection failures are collected rather than thrown.
        StreamProperties props = buffer.props();
        boolean enqueued = false;
        List<Throwable> exceptions = null;
        try {
            for (StreamTupleConnection conn : getConnections(props)) {
                // do not allow Connections to accumulate tuples if the
                // connection is down.
                if (conn.connection.isConnected()) {
                    try {
                        conn.connection.enqueue(buffer, more);
                        enqueued = true;
                    } catch (Throwable current) {
                        Msg.debug("conn: {0}", conn.connection.getURI()
                                .safeString());
                        Msg.debug(current);
                        exceptions = HAAdmin.addExceptions(
                                exceptions, current);
                    }
                }
            }
        } finally {
            // if nothing was enqueued, report the worst connection status
            if (!enqueued) {
                // Starts at OK, so if every connection reports OK the generic no-connection
                // message is used.
                Status exitStatus = Status.OK;
                for (StreamTupleConnection conn : getConnections(props)) {
                    Status s = conn.connection.getExitStatus();
                    if (s.isWorseThan(exitStatus)) {
                        exitStatus = s;
                    }
                }
                String errorMsg = exitStatus.ok() ? 
                        "Unable to enqueue tuple(s), no connection to server(s)" :
                        exitStatus.getMessage();
                
                throw HAAdmin.processExceptions(errorMsg, exceptions, 
                        HAAdmin.createBaseURIString(_client.getURIs()),
                        NetworkException.class);
            }
        }
    }
}
