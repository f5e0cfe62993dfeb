/*
 * Holds the mutable timeouts, the queue limit and the socket options for one client. They are
 * seeded from system properties through a ClientProperties built for the given HA mode. Each
 * setter returns this, so calls can chain, e.g. new
 * ClientSettings(false).setXmlRpcTimeoutMS(5000).setReconnectSleepMS(1000). Only the initial read
 * buffer size is fixed at construction, and only package code can read it.
 */
package com.melnodor.sb.client;

public class ClientSettings {
    private long openTimeoutMS;
    private long writeTimeoutMS;
    /**
     * BaseClient uses this as the timeout for every Admin call it makes.
     */
    private long xmlrpcTimeoutMS;
    /**
     * After construction this is never above a nonzero XML-RPC timeout, but setExitStatusTimeoutMS
     * does not keep that rule.
     */
    private long exitStatusTimeoutMS;
    /**
     * Comes from the older quiescent property, then streambase.quiescent-limit, then 120000 ms.
     */
    private long quiescentTimeoutMS;
    private long reconnectSleepMS;
    private int maxTuplesInDequeueQueue;
    /** 
     * The initial size of tuple read buffers
     */
    private final int initialReadBufSize;
    private boolean socketKeepAlive;
    /** 
     * True if the client operates with low latency mode, for sending 
     * very time-sensitive but small transactions. The default value is 
     * configured with property TCP_NODELAY.
     */
    private boolean tcpNoDelay;

    /**
     * In HA mode, open, write and XML-RPC timeouts left at 0 take the tuple connection timeout
     * (15000 ms unless set); otherwise they stay 0. The exit status timeout is 5000 ms capped by a
     * nonzero XML-RPC timeout, e.g. an XML-RPC timeout of 2000 gives 2000.
     */
    public ClientSettings(boolean haModeOn) {
        ClientProperties props = new ClientProperties(haModeOn);
        setOpenTimeoutMS(props.TUPLE_OPEN_TIMEOUT);
        setWriteTimeoutMS(props.TUPLE_WRITE_TIMEOUT);
        setXmlRpcTimeoutMS(props.XMLRPC_TIMEOUT);
        setExitStatusTimeoutMS(props.EXIT_STATUS_TIMEOUT);
        setQuiescentTimeoutMS(props.TUPLE_CONNECTION_QUIESCENT_TIMEOUT);
        setReconnectSleepMS(props.RECONNECT_SLEEP);
        setMaxTuplesInDequeueQueue(props.MAX_TUPLES_IN_QUEUE);
        // Keep-alive and no-delay come from static ClientProperties fields read once at class
        // load, unlike the per-instance values above.
        setSocketKeepAlive(ClientProperties.SO_KEEPALIVE);
        setTcpNoDelay(ClientProperties.TCP_NODELAY);
        // Defaults to 32*1024 = 32768 bytes unless streambase.read-buf-size is set.
        this.initialReadBufSize = props.READ_BUF_SIZE;
    }
    
    int getInitialReadBufSize() {
        return this.initialReadBufSize;
    }

    public long getOpenTimeoutMS() {
        return openTimeoutMS;
    }

    public ClientSettings setOpenTimeoutMS(long openTimeoutMS) {
        this.openTimeoutMS = openTimeoutMS;
        return this;
    }

    public long getWriteTimeoutMS() {
        return writeTimeoutMS;
    }

    public ClientSettings setWriteTimeoutMS(long writeTimeoutMS) {
        this.writeTimeoutMS = writeTimeoutMS;
        return this;
    }

    public long getXmlRpcTimeoutMS() {
        return xmlrpcTimeoutMS;
    }

    public ClientSettings setXmlRpcTimeoutMS(long xmlrpcTimeoutMS) {
        this.xmlrpcTimeoutMS = xmlrpcTimeoutMS;
        return this;
    }

    public long getExitStatusTimeoutMS() {
        return exitStatusTimeoutMS;
    }

    public ClientSettings setExitStatusTimeoutMS(long exitStatusTimeoutMS) {
        this.exitStatusTimeoutMS = exitStatusTimeoutMS;
        return this;
    }

    public long getQuiescentTimeoutMS() {
        return quiescentTimeoutMS;
    }

    public ClientSettings setQuiescentTimeoutMS(long quiescentTimeoutMS) {
        this.quiescentTimeoutMS = quiescentTimeoutMS;
        return this;
    }

    public long getReconnectSleepMS() {
        return reconnectSleepMS;
    }

    public ClientSettings setReconnectSleepMS(long reconnectSleepMS) {
        this.reconnectSleepMS = reconnectSleepMS;
        return this;
    }

    public int getMaxTuplesInDequeueQueue() {
        return maxTuplesInDequeueQueue;
    }

    /**
     * The value is stored without checks, so zero or negative values are kept as given; the
     * constructor's default is 10000.
     */
    public ClientSettings setMaxTuplesInDequeueQueue(int maxTuplesInDequeueQueue) {
        this.maxTuplesInDequeueQueue = maxTuplesInDequeueQueue;
        return this;
    }

    public boolean isSocketKeepAlive() {
        return socketKeepAlive;
    }

    public ClientSettings setSocketKeepAlive(boolean socketKeepAlive) {
        this.socketKeepAlive = socketKeepAlive;
        return this;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public ClientSettings setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }
}
