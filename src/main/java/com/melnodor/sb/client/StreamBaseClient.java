package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ResetableCountDownLatch;
import com.melnodor.sb.util.RingBuffer;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client API class for sending and receiving tuples to and from a StreamBase
 * server instance. This class also contains convenience methods for performing
 * admin functions like getting stream metadata information and typechecking
 * modules on the server.
 * <p>
 * <B>Enqueuing</B>
 * <p>
 * Enqueue (inserting tuples into StreamBase) can be done one-by-one or in
 * batches. Use {@link #enqueue(String, Tuple)} or
 * {@link #enqueue(StreamProperties, Tuple)} to enqueue one tuple at-a-time.
 * <p>
 * Use {@link #enqueue(String, Collection)} or
 * {@link #enqueue(StreamProperties, Collection)} to enqueue tuple batches.
 * Enqueuing a batch avoids repeating per-call work such as stream lookups.
 * <p>
 * Further batching by time or size can be enabled. See
 * {@link #enableBuffering(int, long)}.
 *
 * @see StreamProperties
 */
public class StreamBaseClient extends BaseClient {
    /**
     * The DequeueResultsQueue instance for all dequeue operations. This may be
     * altered via {@link #setDequeueQueue(DequeueResultsQueue)}.
     *
     */
    private DequeueResultsQueue dequeuer;

    /**
     * Data saved during enqueue before sending to the server.
     *
     */
    public abstract class TupleBuffer {
        /**
         * StreamProperties of the stream this buffer enqueues to.
         */
        private StreamProperties streamProps;

        /**
         * Number of tuples in this buffer (associated with the current stream)
         */
        int bufferTupleCount = 0;

        /**
         * @param props the properties of the stream this buffer enqueues to
         */
        TupleBuffer(StreamProperties props) {
            this.streamProps = props;
        }

        /**
         * Add a single tuple to this buffer.
         *
         * @param tuple the tuple to add
         * @return true if the tuple has been added, false if it can't fit.
         * @throws StreamBaseException if the tuple cannot be added
         */
        boolean addTuple(Tuple tuple) throws StreamBaseException {
            // The buffer accepts a tuple only while the count after adding stays strictly below
            // getMaxTuplesInDequeueQueue(), so one buffer holds at most that limit minus one. With
            // a limit of 100, a buffer holding 98 accepts one more (99 < 100), and one holding 99
            // refuses.
            if ((tupleCount() + 1) < getSettings().getMaxTuplesInDequeueQueue()) {
                doAdd(tuple);
                // After adding, the flusher may be woken if the client-wide count is now past
                // maxQueueSize.
                flush();
                return true;
            }

            return false;
        }

        /**
         * Add a collection of tuples to this buffer.
         *
         * @param tuples the tuples to add
         * @return true if the tuples has been added, false if they can't fit.
         * @throws StreamBaseException if the tuples cannot be added
         */
        boolean addTuples(Collection<Tuple> tuples) throws StreamBaseException {
            // The fit check covers the whole collection before anything is added, so a batch that
            // does not fit leaves this buffer untouched. If checkTuple throws part way, the tuples
            // added before the failing one stay in the buffer and in the counts.
            if ((tupleCount() + tuples.size()) < getSettings().getMaxTuplesInDequeueQueue()) {
                for (Tuple t : tuples) {
                    doAdd(t);
                }
                flush();
                return true;
            }

            return false;
        }

        private void doAdd(Tuple t) throws StreamBaseException {
            // The check runs before any counter moves, so a rejected tuple leaves all counts
            // unchanged.
            checkTuple(t);
            // currentQueueSize and tupleIdCounter are client-wide, while bufferTupleCount belongs
            // to this buffer. The id is incremented before use, so the first tuple the client ever
            // buffers gets id 1.
            ++currentQueueSize;
            ++bufferTupleCount;
            ++tupleIdCounter;

            addToBuffer(t, tupleIdCounter);
        }

        /**
         * Wake the flusher thread once more tuples are queued than the buffer size.
         */
        private void flush() {
            // flusher is null unless buffering was enabled. With maxQueueSize 100, the flusher is
            // woken once 101 tuples are queued across all buffers.
            if (flusher != null && currentQueueSize > maxQueueSize) {
                flusher.wakeup();
            }
        }

        /**
         * Internal routine to add a tuple. No checking is done in this method.
         *
         * @param tuple The tuple to add
         * @param id the sequential counter of this tuple
         *
         * @throws TupleException Thrown only if the method type needs to write to a
         *                        buffer.
         */
        protected abstract void addToBuffer(Tuple tuple, int id) throws TupleException;

        /**
         * Must return the number of bytes in this buffer.
         *
         * @return The number of bytes in this buffer.
         */
        abstract long numBytes();

        /**
         * Reset this buffer after its tuples have been sent, so it can be reused.
         */
        void recycle() {
            // The client-wide count drops by exactly what this buffer held. bufferTupleCount must
            // therefore be cleared only after the subtraction.
            currentQueueSize = currentQueueSize - bufferTupleCount;
            bufferTupleCount = 0;
        }

        /**
         * Enqueue this buffer to the server connection.
         *
         * @param delayed true if more buffers follow in the same batch
         * @throws StreamBaseException If any exception in the enqueue
         */
        abstract void enqueue(boolean delayed) throws StreamBaseException;

        /**
         * Accessor for the stream buffer properties
         *
         * @return the properties
         */
        public StreamProperties props() {
            return streamProps;
        }

        /**
         * Check that the tuple has the stream's schema and byte order.
         *
         * @param tuple the tuple to verify
         */
        protected void checkTuple(Tuple tuple) {
            // Every tuple in a buffer must share the stream's field types and byte order. The
            // serialized form is written in the schema's byte order.
            Schema streamSchema = streamProps.getSchema();
            Schema tupleSchema = tuple.getSchema();

            if (!streamSchema.sameFieldTypes(tupleSchema)) {
                throw new IllegalArgumentException(Msg.format("Not all tuples have the same schema: "
                        + "found: {0} and {1}", streamSchema.getName(), tupleSchema.getName()));
            }

            if (tuple.getByteOrder() != streamSchema.getByteOrder()) {
                throw new IllegalArgumentException(Msg.format("Not all tuples have the "
                        + "correct byte order for the connection.  Expecting: {0}",
                        streamSchema.getByteOrder()));
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only streamProps, which is reassigned when a buffer is reused.
            // A buffer must not sit in a hash-based collection while it is retargeted.
            return (obj instanceof TupleBuffer) && streamProps.equals(((TupleBuffer) obj).streamProps);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return streamProps.hashCode();
        }

        /**
         * Return the number of tuples in this TupleBuffer.
         *
         * @return number of tuples in this buffer
         */
        public int tupleCount() {
            return bufferTupleCount;
        }

        /**
         * Check whether tuples for stream props can be enqueued by this TupleBuffer.
         *
         * @param props stream props
         *
         * @return true if this buffer can enqueue, else false
         */
        public boolean canEnqueue(StreamProperties props) {
            return this.streamProps.equals(props);
        }

        /**
         * Check whether this buffer holds tuples for the given stream.
         *
         * @param props the stream properties, or null to match any stream
         * @return true if props is null or matches this buffer's stream
         */
        public boolean canDequeue(StreamProperties props) {
            // A null props matches any stream, which lets flushBuffer() send every queued buffer.
            return props == null || streamProps.equals(props);
        }
    }

    /**
     * A TupleBuffer that serializes tuples into a byte buffer.
     *
     */
    public class SerializedTupleBuffer extends TupleBuffer {
        /**
         * This buffer's array of bytes
         */
        private final ByteOrderedDataOutput bytes;

        /**
         * Construct and set byte order.
         *
         * @param props the properties of the stream this buffer enqueues to
         * @throws StreamBaseException if the buffer cannot be created
         */
        SerializedTupleBuffer(StreamProperties props) throws StreamBaseException {
            super(props);
            // Starts with 1024 bytes of capacity, written in the stream schema's byte order.
            bytes = new ByteOrderedDataOutput(1024, props.getSchema().getByteOrder());
            // tuples are written after the first 32 bytes
            bytes.setPosition(32);
        }

        @Override
        protected void addToBuffer(Tuple tuple, int id) throws TupleException {
            tuple.serialize(bytes, id);
        }

        /**
         * @return Returns the buffer.
         */
        public ByteBuffer getBuffer() {
            return bytes.toByteBuffer();
        }

        /**
         * The byte array buffer will be reused for the next tuple buffer, so reset
         * the write position.
         */
        @Override
        void recycle() {
            super.recycle();
            // Must match the constructor's starting position, so a recycled buffer leaves the same
            // 32 leading bytes free. numBytes() counts those bytes, so an empty buffer reports 32.
            bytes.setPosition(32);
        }

        /**
         * Enqueue this buffer to the server connection.
         *
         * @param delayed true if more buffers follow in the same batch
         * @throws StreamBaseException If any exception in the enqueue
         */
        @Override
        void enqueue(boolean delayed) throws StreamBaseException {
            /*
             * We use a synchronized block here to prevent interleaving of enqueue outputs
             * from direct enqueues and the flusher.
             */
            synchronized (enqueueLock) {
                try {
                    // The buffer is recycled only after a successful send. On failure the client
                    // is closed, and the buffer keeps its tuples and counts.
                    connections.enqueueTupleBuffer(this, delayed);
                    recycle();
                } catch (StreamBaseException e) {
                    closeInternal(Msg.format("Enqueue exception {0}", e.getMessage()));
                    throw e;
                }
            }
        }

        /**
         * @return The number of bytes in this buffer.
         */
        @Override
        long numBytes() {
            return bytes.getPosition();
        }
    }

    /**
     * Ensure that the client can connect to a server that accepts enqueue
     * operations for the specified stream.
     *
     * @param props Stream description for enqueuing.
     * @throws StreamBaseException if a connection to the desired stream is not
     *                             available or was closed.
     */
    public void ensureIsConnected(StreamProperties props) throws StreamBaseException {
        connections.getConnections(props);
    }

    /**
     * Enable heartbeating on the client's connections.
     */
    public void enableHeartbeating() {
        connections.enableHeartbeating();
    }

    /**
     * A TupleBuffer that just keeps the StreamProperties and Tuple list.
     *
     */
    private class ListTupleBuffer extends StreamBaseClient.TupleBuffer {
        private List<String> tuples = new ArrayList<String>();
        private long numBytes = 0;

        /**
         * Main constructor
         *
         * @param props StreamProperties this buffer will be associated with
         */
        ListTupleBuffer(StreamProperties props) {
            super(props);
        }

        /**
         * Add a tuple to this buffer.
         *
         * @param tuple the tuple to be added
         * @param id    the sequential id
         */
        @Override
        protected void addToBuffer(Tuple tuple, int id) throws TupleException {
            // numBytes is an estimate of two bytes per character of the text form. A tuple
            // rendered as "1,abc" adds 10.
            String t = tuple.toString(',', '"', false);
            numBytes = numBytes + (t.length() * 2);
            tuples.add(t);
        }

        /**
         * @return The tuples contained in the buffer
         */
        public Collection<String> getTuples() {
            return tuples;
        }

        @Override
        void recycle() {
            super.recycle();
            tuples.clear();
            numBytes = 0;
        }

        @Override
        void enqueue(boolean delayed) throws StreamBaseException {
            synchronized (enqueueLock) {
                // enqueueTupleBuffer() closes the client and throws when the send fails. recycle()
                // therefore runs only after a successful send.
                enqueueTupleBuffer(this);
                recycle();
            }
        }

        @Override
        long numBytes() {
            return numBytes;
        }
    }

    /**
     * Interceptor that drops dequeue results whose leadership status is not
     * LEADER.
     *
     */
    private class LeadershipDequeueResultInterceptor implements DequeueResult.Interceptor {
        @Override
        public DequeueResult processResult(DequeueResult results) {
            if (Msg.debug2()) {
                Msg.debug2("Result: num: {0}, leadership: {1}", results.getTupleCount(),
                        results.getLeadershipStatus());
            }
            // Returning null drops the result, and doDequeue() then pops the next one instead of
            // returning.
            if (results.getLeadershipStatus() == Constants.LeadershipStatus.LEADER) {
                return results;
            }
            return null;
        }
    }

    /**
     * Flags used for listing entities of the client. Combine flags with the
     * bitwise OR operator |.
     *
     */
    public interface ListEntityFlags {
        /** No flags specified. */
        public static final int NO_FLAGS = 0;

        /** Use fully qualified names in output (default is short names.) */
        public static final int FULLY_QUALIFIED_NAMES = 1;

        /** Include modules (StreamBase applications.) */
        public static final int INCLUDE_MODULES = 2;

        /** Include all container types */
        public static final int ALL_CONTAINERS = 5;

        /** List adapters only */
        public static final int ADAPTERS_ONLY = 8;

        /** List custom Java operators only */
        public static final int CUSTOM_JAVA_OPERATORS_ONLY = 16;
    }

    /*
     * Instance data
     */

    private DequeueResult _lastDequeueResult = null;
    private final TupleConnections connections;
    private final Object lock = new Object();
    /**
     * Keys are either a ByteString of the schema hash or a qualified schema name String.
     */
    private final ConcurrentHashMap<Comparable<?>, Schema> schemaCache = new ConcurrentHashMap<Comparable<?>, Schema>();
    /**
     * Keys are a Pair of qualified name and capture strategy, a ByteString of the stream hash, or
     * a plain container-qualified name String.
     */
    private final ConcurrentHashMap<Comparable<?>, StreamProperties> streamPropertiesCache = new ConcurrentHashMap<Comparable<?>, StreamProperties>();
    /**
     * Held around every send to the server, whether from direct enqueue or the flusher, so their
     * outputs never interleave.
     */
    private final Object enqueueLock = new Object();
    /**
     * One buffer shared by every unbuffered enqueue and retargeted to each call's stream.
     */
    private TupleBuffer directEnqueueBuffer;
    /**
     * Stays 0 until enableBuffering() sets it. It is the client-wide queued-tuple count past which
     * the flusher is woken.
     */
    private int maxQueueSize = 0;
    /**
     * Total tuples currently held in all enqueue buffers. It rises in doAdd() and falls in
     * recycle().
     */
    private int currentQueueSize = 0;
    /**
     * Volatile so the flusher thread and waiting enqueuers see a close made on another thread.
     */
    private volatile boolean isClientClosed;
    private int tupleIdCounter = 0;
    private final AtomicLong tuplesEnqueued = new AtomicLong();
    private final AtomicLong tuplesDequeued = new AtomicLong();
    private ByteString connectionID;
    private final ConcurrentHashMap<String, SubscriptionEntry> subscribedStreams = new ConcurrentHashMap<String, SubscriptionEntry>();
    /**
     * Set only by the flusher thread when it dies on a send failure. Once set, it stays set.
     */
    private StreamBaseException exceptionFromFlushThread = null;
    private boolean connectionlessEnqueue = ClientProperties.CONNECTIONLESS_ENQUEUE;
    private DequeueResult.Interceptor drInterceptor = null;
    private FlusherThread flusher;
    private String connectionError = null;
    private ConnectionStatus connectionStatus = ConnectionStatus.CREATED;
    private final List<ConnectionStatusCallback> connectionStatusCallbacks;

    /*
     * Static Initialization
     */
    static {
        // Runs when the class loads. Setting the property before any sockets are opened is what
        // lets the JVM honour it.
        if (ClientProperties.PREFER_IPV4STACK) {
            System.setProperty("java.net.preferIPv4Stack", Boolean.TRUE.toString());
        }
    }

    /**
     * Convenience constructor to create a new StreamBaseClient instance and
     * connect with the server.
     *
     * @param uriStrings The URI(s) of the server instance(s) to connect to.
     * @throws StreamBaseException if the client cannot be created.
     *
     * @see ClientSettings
     */
    public StreamBaseClient(String uriStrings) throws StreamBaseException {
        this(StreamBaseURI.listFromString(uriStrings), null);
    }

    /**
     * Convenience constructor to create a new StreamBaseClient instance and
     * connect with the server, using URIs taken from the environment.
     *
     * @throws URIException        thrown if no URI can be taken from the
     *                             environment.
     * @throws StreamBaseException if the client cannot be created.
     *
     * @see ClientSettings
     * @see StreamBaseURI
     */
    public StreamBaseClient() throws StreamBaseException, URIException {
        this(StreamBaseURI.listFromEnvironment(), null);
    }

    /**
     * Convenience constructor to create a new StreamBaseClient instance and
     * connect with the server.
     *
     * @param uri The URI of a single instance to create a connection for
     *            reading/writing.
     * @throws StreamBaseException if the client cannot be created.
     *
     * @see ClientSettings
     */
    public StreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
        this(Arrays.asList(uri), null);
    }

    /**
     * Constructor that builds connections to the given StreamBase servers using
     * default client settings.
     *
     * @param uris List of destination URIs.
     *
     * @throws StreamBaseException if the client cannot be created.
     */
    public StreamBaseClient(List<StreamBaseURI> uris) throws StreamBaseException {
        this(uris, null);
    }

    /**
     * Constructor that builds connections to the given StreamBase servers and
     * sets up the dequeue queue and client settings.
     *
     * @param uris    List of destination URIs.
     * @param setting The settings for the created connection.
     * @throws StreamBaseException if the client cannot be created.
     */
    public StreamBaseClient(List<StreamBaseURI> uris, ClientSettings setting) throws StreamBaseException {
        super(uris, setting);

        // The leadership filter is installed only when this system property is true.
        if (Util.isTrue(Util.getBooleanSystemProperty("streambase.use-leadership-dequeue-result-interceptor", false))) {
            setDequeueResultInterceptor(new LeadershipDequeueResultInterceptor());
        }
        // set up the dequeuer
        this.dequeuer = new DequeueResultsQueueImpl(ClientProperties.MAX_QUEUE_SIZE,
                getSettings().getMaxTuplesInDequeueQueue());

        // create the connections
        this.connections = new TupleConnections(this, haModeOn());
        this.connectionStatusCallbacks = new ArrayList<ConnectionStatusCallback>();
        // Maps per-connection events onto client status. CONNECTED is reported as soon as any
        // connection comes up. DISCONNECTED is reported only once none remain.
        this.connections.addConnectionStatusCallback(new ConnectionStatusCallback() {

            @Override
            public void stateChanged(ConnectionStatus state, StreamBaseClient streamBaseClient,
                    String additionalInfo) {
                switch (state) {
                    case CONNECTED:
                        setConnectionStatus(ConnectionStatus.CONNECTED, additionalInfo);
                        break;
                    case DISCONNECTED:
                        //	Only when all of our TupleConnections are disconnected can we say that
                        //	the StreamBaseClient is disconnected.
                        if (!StreamBaseClient.this.connections.isConnected()) {
                            setConnectionStatus(ConnectionStatus.DISCONNECTED, additionalInfo);
                        }
                        break;
                    default:
                        break;

                }
            }
        });
    }

    /**
     * Close this StreamBaseClient instance, this will clear all in memory caches.
     *
     * @throws StreamBaseException If an exception occurred in the flusher thread
     *                             or while flushing buffers.
     */
    @Override
    public void close() throws StreamBaseException {
        close("StreamBase client finished normally");
    }

    /**
     * Close this StreamBaseClient instance, this will clear all in memory caches.
     *
     * @param msg Reason for closing; logged and passed to the connection status
     *            callbacks
     * @throws StreamBaseException If an exception occurred in the flusher thread
     *                             or while flushing buffers.
     */
    public void close(String msg) throws StreamBaseException {
        // closeInternal() still runs when a flusher exception is rethrown. If closeInternal()
        // itself throws, that exception replaces the flusher's one.
        try {
            if (msg != null) {
                Msg.debug(msg);
            }
            if (exceptionFromFlushThread != null) {
                throw exceptionFromFlushThread;
            }
        } finally {
            closeInternal(msg);
        }
    }

    /**
     * Internal close routine
     *
     * @param msg Reason for closing; passed to the connection status callbacks
     *
     * @throws StreamBaseException when flusher thread throws an exception or
     *                             flushing to the server.
     */
    private void closeInternal(String msg) throws StreamBaseException {
        // A second close returns at once, which also stops send failures from closing the client
        // repeatedly.
        if (isClientClosed) {
            return;
        }
        isClientClosed = true;
        try {
            // close flusher first, then flush buffers.
            Util.close(flusher);
            Util.join(flusher);
            flushAllBuffers();
        } finally {
            // The finally block still releases the dequeuer and connections and clears the caches
            // when the final flush throws.
            synchronized (lock) {
                dequeuer.close();
                connections.close();
                isClientClosed = true;

                //	The client is closed, so clear our caches
                schemaCache.clear();
                streamPropertiesCache.clear();

                // The closing message becomes the connection error reported by
                // getConnectionError().
                setConnectionStatus(ConnectionStatus.DISCONNECTED, msg);
            }
        }
    }

    /**
     * Check without blocking whether a call to {@link #dequeue()} will return
     * immediately.
     *
     * @return true if a dequeue result is pending or the dequeue side is closed
     *         (in which case dequeue() returns null), false if nothing is pending
     */
    public boolean canDequeue() {
        // do we have a pending DequeueResult?
        if (_lastDequeueResult != null) {
            // just return immediately -- we know we've got data
            return true;
        }

        // is the queue closed?
        if (isDequeueClosed()) {
            // Reporting true here means a call to dequeue() will not block; it will return null.
            return true;
        }

        // is there a tuple in the Dequeue queue?
        if (getDequeuer().size() == 0) {
            // no - return false
            return false;

        } else {
            // A result taken here is kept in _lastDequeueResult, and the next dequeue() returns it
            // without waiting.
            _lastDequeueResult = doDequeue(-1);

            // status 1: timed out
            if (_lastDequeueResult.getStatus() == DequeueResult.TIMEOUT) {
                _lastDequeueResult = null;
                return false;
            } else {
                // yep: we've got a result to return
                return true;
            }
        }
    }

    /**
     * Return true if client has been closed.
     *
     * @return True if client has been closed
     */
    public boolean isClosed() {
        return isClientClosed;
    }

    /**
     * Dequeue from the client instance, blocking until a result is available.
     * <P>
     * Note that this method is not synchronized; it is meant to be called from a
     * single dequeue thread.
     *
     * @throws StreamBaseException When closing the client fails.
     *
     * @return A {@link DequeueResult}, or null once dequeuing is closed.
     *
     * @see #dequeue(long)
     */
    public DequeueResult dequeue() throws StreamBaseException {
        return dequeue(0);
    }

    /**
     * Dequeue from the client instance, waiting at most the given timeout.
     * <P>
     * Note that this method is not synchronized; it is meant to be called from a
     * single dequeue thread.
     *
     * @param timeoutMS the timeout in milliseconds
     * @return A {@link DequeueResult}, or null once dequeuing is closed.
     *
     * @throws StreamBaseException When closing the client fails.
     *
     * @see #dequeue()
     */
    public DequeueResult dequeue(long timeoutMS) throws StreamBaseException {
        // A result stored by canDequeue() is returned first, ignoring timeoutMS.
        DequeueResult dr = _lastDequeueResult;
        _lastDequeueResult = null;
        if (dr == null) {
            dr = doDequeue(timeoutMS);
        }
        assert dr != null;

        // status 2: closed
        if (dr.checkStatus() == DequeueResult.CLOSED) {
            // semantics: return null when dequeue is stopped
            dr = null;
        }
        // The end of dequeuing closes the client, but only when subscriptions exist. A timeout
        // returns a status 1 result, not null, so it does not trigger this.
        if (dr == null && subscribedStreams.size() > 0) {
            closeInternal("Dequeue finished");
        }
        return dr;
    }

    /**
     * Method to change the DequeueQueue instance. This may be used to alter the
     * size of the underlying queue or to insert another queue implementation.
     * <P>
     * Note that pending results in the current queue, and any dequeue result
     * already taken by {@link #canDequeue()}, are NOT placed in the new queue.
     *
     * @param dequeuer the new queue to replace the old queue
     * @return the old queue
     */
    public DequeueResultsQueue setDequeueQueue(DequeueResultsQueue dequeuer) {
        if (dequeuer == null)
            throw new NullPointerException("DequeueQueue may not be null");

        // Results pending in the old queue stay there, and this client no longer reads them.
        DequeueResultsQueue oldDQ = this.dequeuer;
        this.dequeuer = dequeuer;

        // note: doesn't do anything with any pending DequeueResult
        return oldDQ;
    }

    /**
     * Add/remove a DequeueResult.Interceptor.
     *
     * @param dri the interceptor or null
     * @return the old interceptor or null if there wasn't one
     */
    public DequeueResult.Interceptor setDequeueResultInterceptor(DequeueResult.Interceptor dri) {
        DequeueResult.Interceptor oldDri = this.drInterceptor;
        this.drInterceptor = dri;
        return oldDri;
    }

    /**
     * Return the current DequeueResult.Interceptor
     *
     * @return the current interceptor or null if there wasn't one
     */
    public DequeueResult.Interceptor getDequeueResultsInterceptor() {
        return this.drInterceptor;
    }

    /**
     * Get an XML description of a StreamBase entity.
     *
     * @param name the name of the entity
     * @return An XML document containing metadata on the specified StreamBase
     *         entity.
     * @throws StreamBaseException for general errors that occur communicating with the server.
     */
    public String describe(String name) throws StreamBaseException {
        return _admin.describe(getSettings().getXmlRpcTimeoutMS(), name);
    }

    /**
     * Check the server's license for a specific feature string.
     *
     * @param featureName The feature to be contained in the server's
     *                    license.
     * @return True if the feature is present in the server's license.
     * @throws StreamBaseException for general errors that occur communicating with the server.
     */
    public boolean checkLicense(String featureName) throws StreamBaseException {
        return _admin.checkLicense(getSettings().getXmlRpcTimeoutMS(), featureName);
    }

    /**
     * Enable buffering for batching up tuples before enqueuing to the server.
     * Buffered tuples are sent by a flusher thread at each flush interval, or
     * sooner once more than maxQueueSize tuples are queued.
     * <P>
     * Once buffering is enabled, it stays enabled until the client is closed.
     *
     * @param maxQueueSize number of queued tuples that wakes the flusher
     * @param millis       flush interval in milliseconds
     * @throws StreamBaseException If buffering has already been turned on.
     *
     * @see #enqueue(String, Tuple)
     * @see #enqueue(StreamProperties, Tuple)
     */
    public void enableBuffering(int maxQueueSize, long millis) throws StreamBaseException {
        // The check and the start share the instance monitor, so two concurrent calls cannot start
        // two flushers.
        synchronized (this) {
            if (flusher != null) {
                throw new StreamBaseException("Buffering can only be enabled once.");
            }
            // Set before the flusher starts, so it is in place for the first wakeup check.
            this.maxQueueSize = maxQueueSize;

            flusher = new FlusherThread(millis);
            flusher.start();
        }
    }

    /**
     * Enable buffering for tuples before enqueuing to the server. Calling
     * enableBuffering will flush enqueue buffers every 250 milliseconds (.25
     * seconds), or sooner once more than maxQueueSize tuples are queued.
     * <P>
     * Once buffering is enabled, it stays enabled until the client is closed.
     *
     * @param maxQueueSize number of queued tuples that wakes the flusher
     * @throws StreamBaseException If buffering has already been turned on.
     *
     * @see #enqueue(String, Tuple)
     * @see #enqueue(StreamProperties, Tuple)
     */
    public void enableBuffering(int maxQueueSize) throws StreamBaseException {
        // The default flush interval is 250 milliseconds.
        enableBuffering(maxQueueSize, 250);
    }

    /**
     * Enqueue a tuple into the named StreamBase stream. A more efficient version
     * of this call is {@link #enqueue(StreamProperties, Tuple)}
     *
     * @param streamName   The name of the StreamBase stream to insert tuple into
     * @param tuple The tuple to enqueue
     * @throws StreamBaseException thrown if the server(s) does not exist or cannot
     *                             be connected to
     *
     * @see #enableBuffering
     * @see #flushAllBuffers()
     */
    public void enqueue(String streamName, Tuple tuple) throws StreamBaseException {
        StreamProperties streamProperties = getStreamProperties(streamName);
        enqueue(streamProperties, tuple);
    }

    /**
     * Enqueue a tuple into StreamBase using the supplied {@link StreamProperties},
     * avoiding the stream lookup done by {@link #enqueue(String, Tuple)}.
     *
     * @param props The StreamProperties for the destination StreamBase stream
     * @param tuple The tuple to enqueue
     * @throws StreamBaseException thrown if the server(s) does not exist or cannot
     *                             be connected to
     *
     * @see #enableBuffering
     * @see #flushAllBuffers()
     */
    public void enqueue(StreamProperties props, Tuple tuple) throws StreamBaseException {
        // The path is chosen by whether buffering was enabled. Without a flusher, each call sends
        // at once on the caller's thread.
        if (flusher == null) {
            directEnqueue(props, tuple);
        } else {
            // A failed flusher is reported to enqueuers here, and every later call also throws,
            // because the field is never cleared.
            if (exceptionFromFlushThread != null) {
                throw exceptionFromFlushThread;
            }
            flusher.bufferedEnqueue(props, tuple);
        }
    }

    /**
     * Used if enqueueing through the administrative interface.
     *
     * @param buffer the connectionless enqueue buffer
     * @throws StreamBaseException if there's no connection to the server
     */
    private void enqueueTupleBuffer(ListTupleBuffer buffer) throws StreamBaseException {
        StreamProperties bufferProps = buffer.props();

        // The flag-in-finally form catches unchecked failures as well. The new exception thrown
        // from finally discards the original one.
        boolean enqueued = false;
        try {
            _admin.enqueue(getSettings().getXmlRpcTimeoutMS(), bufferProps, buffer.getTuples());

            incrementTuplesEnqueued(buffer.bufferTupleCount);

            enqueued = true;
        } finally {
            if (!enqueued) {
                String message = "Unable to enqueue tuple(s), no connection to server(s)";
                closeInternal(message);
                throw new StreamBaseException(message);
            }
        }
    }

    /**
     * Enable connectionless enqueue.
     * <P>
     * Tuples are then sent as strings through the administrative interface
     * instead of the tuple connections.
     *
     * @param enable flag for enabling iff true
     */
    public void enableConnectionlessEnqueue(boolean enable) {
        this.connectionlessEnqueue = enable;
    }

    /**
     * Get the status of the ConnectionlessEnqueue operation.
     *
     * @return true iff enabled
     */
    public boolean getIsConnectionlessEnqueue() {
        return this.connectionlessEnqueue;
    }

    /**
     * Enqueue a collection of tuples into the named StreamBase stream. The tuples
     * should all have the same schema, otherwise an exception occurs.
     *
     * @param streamName   The name of the StreamBase stream to insert tuples
     *                     into
     * @param tuples The collection of Tuple instances to enqueue
     * @throws StreamBaseException thrown if the server(s) does not exist or cannot
     *                             be connected to
     *
     * @see #enableBuffering
     * @see #flushAllBuffers()
     */
    public void enqueue(String streamName, Collection<Tuple> tuples) throws StreamBaseException {
        enqueue(getStreamProperties(streamName), tuples);
    }

    /**
     * Enqueue a collection of tuples into the StreamBase stream. The tuples should
     * all have the same schema, otherwise an exception occurs.
     *
     * @param props  The StreamProperties for the destination StreamBase
     *                     stream
     * @param tuples The collection of Tuple instances to enqueue
     * @throws StreamBaseException thrown if the server(s) does not exist or cannot
     *                             be connected to
     *
     * @see #enableBuffering
     * @see #flushAllBuffers()
     */
    public void enqueue(StreamProperties props, Collection<Tuple> tuples) throws StreamBaseException {
        // An empty collection does nothing: no stream check and no send.
        if (tuples.size() > 0) {
            if (flusher == null) {
                directEnqueue(props, tuples);
            } else {
                if (exceptionFromFlushThread != null) {
                    throw exceptionFromFlushThread;
                }
                flusher.bufferedEnqueue(props, tuples);
            }
        }
    }

    private TupleBuffer newEnqueueBuffer(StreamProperties props) {
        // The buffer type is fixed when a buffer is created. Changing connectionless enqueue later
        // does not affect buffers that already exist, including the shared direct buffer.
        if (connectionlessEnqueue) {
            return new ListTupleBuffer(props);
        }

        try {
            return new SerializedTupleBuffer(props);
        } catch (StreamBaseException e) {
            // Wrapped because the callers of this method declare no checked exception.
            throw new RuntimeException(e);
        }
    }

    private TupleBuffer directEnqueueBuffer(StreamProperties props) {
        if (directEnqueueBuffer == null) {
            directEnqueueBuffer = newEnqueueBuffer(props);
        }
        // Retargeting the shared buffer relies on each direct enqueue emptying it before the next
        // call.
        directEnqueueBuffer.streamProps = props;
        return directEnqueueBuffer;
    }

    private void directEnqueue(StreamProperties props, Tuple tuple) throws StreamBaseException {
        synchronized (enqueueLock) {
            TupleBuffer bufferEntry = directEnqueueBuffer(props);
            // addTuple() fails on an empty buffer only when getMaxTuplesInDequeueQueue() is 1 or less,
            // since 0 + 1 < 1 is false.
            if (!bufferEntry.addTuple(tuple)) {
                throw new StreamBaseException(Msg.format("MaxQueueBufferSize {0} is too small to enqueue 1 tuple",
                        getSettings().getMaxTuplesInDequeueQueue()));
            }
            // delayed=false because no other buffer follows a direct enqueue.
            bufferEntry.enqueue(false);
        }
    }

    private void directEnqueue(StreamProperties props, Collection<Tuple> tuples) throws StreamBaseException {
        synchronized (enqueueLock) {
            TupleBuffer bufferEntry = directEnqueueBuffer(props);
            // A batch of N tuples needs N below getMaxTuplesInDequeueQueue(). A batch of 100 with a
            // limit of 100 is refused whole.
            boolean added;
            try {
                added = bufferEntry.addTuples(tuples);
            } catch (RuntimeException | StreamBaseException e) {
                // A tuple rejected part way must not leave the earlier ones in the shared buffer.
                bufferEntry.recycle();
                throw e;
            }
            if (!added) {
                throw new StreamBaseException(Msg.format("MaxQueueBufferSize {0} is too small to enqueue {1} tuple",
                        getSettings().getMaxTuplesInDequeueQueue(), tuples.size()));
            }
            bufferEntry.enqueue(false);
        }
    }

    /**
     * Flush all buffered tuples to the server.
     *
     * @throws StreamBaseException thrown if there's no connection to a StreamBase
     *                             sever.
     */
    public void flushAllBuffers() throws StreamBaseException {
        // only flush if has been enabled
        if (flusher != null) {
            flusher.flushAllBuffers();
        }
    }

    /**
     * Flush the buffered tuples for the given stream to the server.
     *
     * @param stream_name The name of the StreamBase stream.
     *
     * @throws StreamBaseException thrown if there's no connection to a StreamBase
     *                             sever.
     */
    public void flushBuffer(String stream_name) throws StreamBaseException {
        flushBuffer(getStreamProperties(stream_name));
    }

    /**
     * Flush the buffered tuples for the given stream to the server.
     *
     * @param props The StreamProperties of the StreamBase stream.
     *
     * @throws StreamBaseException thrown if there's no connection to a StreamBase
     *                             sever.
     */
    public void flushBuffer(StreamProperties props) throws StreamBaseException {
        // only flush if has been enabled
        if (flusher != null) {
            flusher.flushBuffer(props);
        }
    }

    /**
     * Set the quiescent limit of the client's connections.
     *
     * @param timeoutMS the timeout in milliseconds
     */
    public void setQuiescentLimit(long timeoutMS) throws StreamBaseException {
        connections.setQuiescentLimit(timeoutMS);
    }

    /**
     * Get a schema from the server by the schema hash code bytes array.
     *
     * @param hash Hash of the Schema, obtained via the
     *             {@link Schema#getHash()} method.
     * @throws StreamBaseException thrown if an error while receiving information
     *                             invalid Server(s) provided.
     */
    public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
        // Wrapped because a raw byte[] key would be compared by identity.
        ByteString bhash = new ByteString(hash);

        Schema s = schemaCache.get(bhash);
        if (null == s) {
            s = _admin.getSchemaByHash(getSettings().getXmlRpcTimeoutMS(), hash);
            schemaCache.put(bhash, s);
        }

        return s;
    }

    /**
     * Does a schema with the given name exists anywhere accessible to this client
     * instance.
     *
     * @param schemaName Name of the schema to test
     * @return true if the schema was able to be fetched
     */
    public boolean hasSchema(String schemaName) {
        try {
            Schema schema = getSchemaByName(schemaName);
            return (schema != null);
        } catch (StreamBaseException e) {
            return false;
        }
    }

    /**
     * Get schema metadata from the server specified by the schema name.
     *
     * @param name Name of the schema; the URI's container is prefixed when the
     *             name has none.
     *
     * @return {@link Schema} instance on the server specified by the input name.
     *
     * @throws StreamBaseException thrown if an error while receiving information
     *                             invalid Server(s) provided or schema not found.
     */
    public Schema getSchemaByName(String name) throws StreamBaseException {
        if (null != name) {
            // Schemas get no "default." prefix, so an unqualified name with no container in the
            // URI is looked up as given.
            String qualifiedName = getNameWithContainer(name, false);
            Schema s = schemaCache.get(qualifiedName);
            if (null == s) {
                s = _admin.getSchemaByName(getSettings().getXmlRpcTimeoutMS(), qualifiedName);
                // Store the cached value with a fully qualified key
                schemaCache.put(qualifiedName, s);
            }
            return s;
        }
        throw new StreamBaseException("Provided schema name is null");
    }

    /**
     * Do stream properties for the given stream name exist anywhere accessible to
     * this client instance.
     *
     * @param streamName Name of the stream to test
     * @return true if the stream properties were able to be fetched
     */
    public boolean hasStreamProperties(String streamName) {
        try {
            StreamProperties props = getStreamProperties(streamName);
            return (props != null);
        } catch (StreamBaseException e) {
            return false;
        }
    }

    /**
     * Get stream properties, specifying how to transform the data.
     *
     * @param streamName   Qualified name, including module path, of the stream to
     *                     get properties.
     * @param strategy how envelope tuple headers are transformed.
     *
     * @return the {@link StreamProperties} describing the metadata of the given
     *         stream.
     *
     * @throws StreamBaseException thrown if an error while receiving information
     *                             invalid Server(s) provided or stream not found.
     */
    public StreamProperties getStreamProperties(String streamName, CaptureTransformStrategy strategy) throws StreamBaseException {
        if (streamName == null) {
            throw new StreamBaseException("Provided stream name is null");
        }

        String qualifiedName = getNameWithContainer(streamName, true);
        // Each capture strategy is cached separately for the same stream name.
        StreamProperties stream = streamPropertiesCache.get(Pair.create(qualifiedName, strategy));
        if (null == stream) {
            stream = _admin.getStreamProperties(getSettings().getXmlRpcTimeoutMS(), qualifiedName, strategy);
            // cache by qualified name and strategy, and by hash
            addStreamPropertiesCache(qualifiedName, stream);
        }
        return stream;
    }

    /**
     * Get metadata from the server specified by the full path of the stream, using
     * the FLATTEN strategy.
     *
     * @param streamName Name, with container, of the stream to return metadata
     *                   for.
     *
     * @return {@link StreamProperties} instance on the server specified by the
     *         input name.
     *
     * @throws StreamBaseException thrown if an error while receiving information
     *                             invalid Server(s) provided or stream not found.
     */
    public StreamProperties getStreamProperties(String streamName) throws StreamBaseException {
        return getStreamProperties(streamName, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * Expand the logical name to include the base StreamProperties container name
     * if not already present.
     *
     * @param base        The reference StreamProperties instance to get the
     *                    container name.
     * @param logicalName The logical name to expand/assure.
     */
    protected static String assureNameStartsWithContainer(StreamProperties base, String logicalName) {
        // The dot is part of the prefix test. With container "app", "out" becomes "app.out" and
        // "app.out" stays as is, but "application.out" still gets the prefix.
        String container = base.getContainerName() + ".";
        if (logicalName.startsWith(container)) {
            return logicalName;
        }
        return container + logicalName;
    }

    /**
     * Prefix a name without a dot with the URI's container.
     * @param name The name to qualify.
     * @param includeDefaultContainer If true, prefix "default." when the URI has no container.
     * @return Qualified name if not already so.
     */
    private String getNameWithContainer(String name, boolean includeDefaultContainer) {
        // Only names with no dot at all are prefixed, so anything containing a dot is taken as
        // already qualified. With container "app", "in" becomes "app.in". With no container, it
        // becomes "default.in" when includeDefaultContainer is true, else "in".
        int dot = name.indexOf('.');
        if (dot == -1)  {
            String containerName = getURI().getContainer();
            if (Util.isEmpty(containerName)) {
                return includeDefaultContainer ? "default." + name : name;
            }
            return containerName + "." + name;
        }
        return name;
    }

    /**
     * Get stream properties by the stream's hash.
     *
     * @param hashHexString The hash (as returned from StreamProperties#getHash())
     *             as a hex-string.
     * @return The StreamProperties instance associated with that hash.
     * @throws StreamBaseException if a server error occurs
     */
    public StreamProperties getStreamPropertiesByHash(String hashHexString) throws StreamBaseException {
        return getStreamPropertiesByHash(Util.fromHexString(hashHexString));
    }

    /**
     * Get stream properties by the stream's hash.
     *
     * @param hash The hash (as returned from StreamProperties#getHash())
     * @return The StreamProperties instance associated with that hash.
     * @throws StreamBaseException if a server error occurs
     */
    public StreamProperties getStreamPropertiesByHash(byte[] hash) throws StreamBaseException {
        ByteString bhash = new ByteString(hash);
        StreamProperties stream = streamPropertiesCache.get(bhash);
        if (stream == null) {
            stream = _admin.getStreamPropertiesByHash(getSettings().getXmlRpcTimeoutMS(), hash);
            // Cached under the plain qualified name and the hash, in addition to any Pair keys.
            streamPropertiesCache.put(stream.getContainerName() + "." + stream.getName(), stream);
            streamPropertiesCache.put(bhash, stream);
        }

        return stream;
    }

    /**
     * Returns the properties of all streams of the given type.
     *
     * @param type      Must be <code>STREAM, INPUT_STREAMS, OUTPUT_STREAMS</code>
     *
     * @param strategy strategy used when listing the streams.
     *
     * @return set of StreamProperties known to the cluster
     *
     * @throws StreamBaseException if invalid parameter given, or can't get the
     *                             StreamProperties from the server.
     */
    public Set<StreamProperties> getAllStreamProperties(EntityType type, CaptureTransformStrategy strategy) throws StreamBaseException {
        Set<StreamProperties> props = new HashSet<StreamProperties>();
        // Only stream entity types are accepted. Other types fail here before any server call.
        if (type != EntityType.STREAM && type != EntityType.INPUT_STREAMS && type != EntityType.OUTPUT_STREAMS) {
            throw new StreamBaseException("EntityType must be STREAM, INPUT_STREAMS, OUTPUT_STREAMS");
        }
        // With flags 0, names come back short, and getStreamProperties() qualifies them again.
        int flags = ListEntityFlags.NO_FLAGS;
        String[] result = listEntities(type, flags, strategy);
        for (int i = 0; i < result.length; ++i) {
            // One lookup per listed stream, each a server call on a cache miss. The HashSet
            // collapses properties that compare equal.
            StreamProperties prop = getStreamProperties(result[i]);
            props.add(prop);
        }
        return props;

    }

    /**
     * Returns the properties of all streams of the given type.
     *
     * @param type      Must be <code>STREAM, INPUT_STREAMS, OUTPUT_STREAMS</code>
     *
     * @return set of StreamProperties known to the cluster
     *
     * @throws StreamBaseException if invalid parameter given, or can't get the
     *                             StreamProperties from the server.
     */
    public Set<StreamProperties> getAllStreamProperties(EntityType type) throws StreamBaseException {
        return getAllStreamProperties(type, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * Tests whether a stream with the given name exists.
     *
     * @param streamName Name of the stream to test
     * @return true if a stream was found
     */
    public boolean hasStream(String streamName) {
        try {
            Schema schema = getSchemaForStream(streamName);
            return (schema != null);
        } catch (StreamBaseException e) {
            return false;
        }
    }

    /**
     * Get the schema of a stream.
     *
     * @param streamName Name, including module path, of the stream.
     *
     * @return {@link Schema} instance of the stream specified by the input name.
     *
     * @throws StreamBaseException thrown if an error while receiving information
     *                             invalid Server(s) provided.
     */
    public Schema getSchemaForStream(String streamName) throws StreamBaseException {
        return getStreamProperties(streamName).getSchema();
    }

    /**
     * Get the version of the client API.
     *
     * @return The version information line of this client.
     */
    public static String getVersion() {
        return Version.INFO_LINE;
    }

    /**
     * List all catalog entities using flags of 0.
     *
     * @param entityType must be a valid EntityType.
     * @param strategy describing how envelope header should be processed.
     *
     * @return An array of Strings listing entities requested.
     *
     * @throws StreamBaseException If and invalid EntityType is passed
     */
    public String[] listEntities(EntityType entityType, CaptureTransformStrategy strategy) throws StreamBaseException {
        return listEntities(entityType.toString(), ListEntityFlags.NO_FLAGS, strategy);
    }
   /**
    * List all catalog entities using flags of 0.
    *
    * @param entityType must be a valid EntityType.
    *
    * @return An array of Strings listing entities requested.
    *
    * @throws StreamBaseException If and invalid EntityType is passed
    */
   public String[] listEntities(EntityType entityType) throws StreamBaseException {
       return listEntities(entityType.toString(), ListEntityFlags.NO_FLAGS, CaptureTransformStrategy.FLATTEN);
   }

    /**
     * List the names of all entities of the given type.
     *
     * @param entityType must be a valid EntityType.
     * @param flags can be one or more of the {@link StreamBaseClient.ListEntityFlags} values.
     * @param strategy describing how envelope header should be processed.
     *
     * @return An array of Strings listing entities requested.
     *
     * @throws StreamBaseException if an invalid entity type is passed in
     */
    public String[] listEntities(EntityType entityType, int flags, CaptureTransformStrategy strategy) throws StreamBaseException {
        return listEntities(entityType.toString(), flags, strategy);
    }

    /**
     * List the names of all entities of the given type.
     *
     * @param entityType must be a valid EntityType.
     * @param flags can be one or more of the {@link StreamBaseClient.ListEntityFlags} values.
     *
     * @return An array of Strings listing entities requested.
     *
     * @throws StreamBaseException if an invalid entity type is passed in
     */
    public String[] listEntities(EntityType entityType, int flags) throws StreamBaseException {
        return listEntities(entityType.toString(), flags, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * List the names of the entities under an entity path.
     *
     * @param entityPath The entity path of the object to list
     * @param flags can be one or more of the {@link StreamBaseClient.ListEntityFlags} values.
     * @param strategy describing how envelope header should be processed.
     *
     * @return An array of Strings listing entities requested.
     *
     * @throws StreamBaseException if an invalid entity type is passed in
     */
    public String[] listEntities(String entityPath, int flags, CaptureTransformStrategy strategy) throws StreamBaseException {
        return _admin.listEntities(getSettings().getXmlRpcTimeoutMS(), entityPath, flags, strategy);
    }

    /**
     * List the names of the entities under an entity path.
     *
     * @param entityPath The entity path of the object to list
     * @param flags can be one or more of the {@link StreamBaseClient.ListEntityFlags} values.
     *
     * @return An array of Strings listing entities requested.
     *
     * @throws StreamBaseException if an invalid entity type is passed in
     */
    public String[] listEntities(String entityPath, int flags) throws StreamBaseException {
        return _admin.listEntities(getSettings().getXmlRpcTimeoutMS(), entityPath, flags, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * Subscribe to the named stream. Equivalent to
     * {@link #subscribe(StreamProperties)} with the stream's properties.
     *
     * @param streamname Name, including module path, of the stream.
     * @return The stream properties of the stream subscribed to.
     * @throws StreamBaseException thrown if the name is empty, or the server(s)
     *                             does not exist or cannot be connected to.
     */
    public StreamProperties subscribe(String streamname) throws StreamBaseException {
        checkValidStreamname(streamname);
        return subscribe(getStreamProperties(streamname));
    }

    /**
     * Subscribe to the named stream with a specific transformation strategy.
     * Equivalent to {@link #subscribe(StreamProperties)} with the stream's
     * properties.
     *
     * @param streamName   Name, including module path, of the stream.
     * @param strategy how to transform the stream's envelope headers
     * @return The stream properties of the stream subscribed to.
     * @throws StreamBaseException thrown if the name is empty, or the server(s)
     *                             does not exist or cannot be connected to.
     */
    public StreamProperties subscribe(String streamName, CaptureTransformStrategy strategy) throws StreamBaseException {
        checkValidStreamname(streamName);
        return subscribe(getStreamProperties(streamName, strategy));
    }


    /**
     * Subscribe to a stream with the supplied metadata.
     * <P>
     * When a subscription occurs, the connections for the stream are created if
     * they do not already exist.
     *
     * @param props properties of the stream to subscribe to
     * @return A stream properties instance describing that subscription
     * @throws StreamBaseException if already subscribed, the connection fails, or
     *                             the server rejects the subscription.
     */
    public StreamProperties subscribe(StreamProperties props) throws StreamBaseException {
        if (Msg.debug()) {
            Msg.debug("subscribe: {0}: {1}", props.getQualifiedName(), subscribedStreams.keySet());
        }
        // Duplicates are detected by qualified name, so subscribing twice to the same stream
        // throws even with another strategy.
        if (!subscribedStreams.containsKey(props.getQualifiedName())) {
            SubscriptionEntry entry = _admin.subscribe(getSettings().getXmlRpcTimeoutMS(),
                    new SubscriptionEntry(props, props.getQualifiedName(), ""), getConnections(props));

            // if the subscribe passed exception handling and gave us a response, add
            // the stream to cache.
            if (entry != null) {
                subscribedStreams.put(entry.getQualifiedName(), entry);
                addStreamPropertiesCache(entry.logicalName(), entry.props());
                return entry.props();
            }

            return props;
        } else {
            throw new StreamBaseException("Already subscribed to stream : " + props.getQualifiedName());
        }
    }

    private List<TupleConnections.StreamTupleConnection> getConnections(StreamProperties props)
            throws StreamBaseException {

        // Failing to connect closes the whole client, not just this subscription.
        try {
            return connections.getConnections(props);
        } catch (StreamBaseException e) {
            closeInternal(Msg.format("Exception establish connection: {0}", e.getMessage()));
            throw e;
        }
    }

    /**
     * Return whether we are currently connected.
     *
     * @return whether we're connected.
     */
    public boolean isConnected() {
        return connections.isConnected();
    }

    /**
     * Cache stream properties by name and capture strategy, and by hash.
     *
     * @param streamName name to cache the properties under
     * @param prop       the properties to cache
     */
    void addStreamPropertiesCache(String streamName, StreamProperties prop) {
        streamPropertiesCache.put(Pair.create(streamName, prop.getCaptureTransformStrategy()), prop);
        streamPropertiesCache.put(new ByteString(prop.getHash()), prop);
    }

    /**
     * Subscribe to a logical stream derived from the named stream, filtered by a
     * predicate, using the FLATTEN strategy.
     *
     * @param streamName        The stream that data will be supplied from on the server.
     * @param logicalStreamName the name of the logical stream to subscribe to (as derived from the stream).
     * @param predicate         the constraint expression describing the substream to return to the client.
     * @return The stream properties of the (logical stream) subscribed to
     * @throws StreamBaseException thrown if the name is empty, already subscribed,
     *                             or the server(s) does not exist or cannot be
     *                             connected to.
     */
    public StreamProperties subscribe(String streamName, String logicalStreamName, String predicate)
            throws StreamBaseException {
        return subscribe(streamName, CaptureTransformStrategy.FLATTEN, logicalStreamName, predicate);
    }

    /**
     * Subscribe to a logical stream derived from the named stream, filtered by a
     * predicate.
     *
     * @param streamName        qualified name (including module) of the stream to subscribe to
     * @param strategy          how to transform stream's the envelope headers
     * @param logicalStreamName the name of the logical stream to subscribe to (as derived from the stream).
     * @param predicate         the constraint expression describing the substream to return to the client.
     * @return The stream properties of the (logical stream) subscribed to
     * @throws StreamBaseException thrown if the name is empty, already subscribed,
     *                             or the server(s) does not exist or cannot be
     *                             connected to.
     */
    public StreamProperties subscribe(String streamName, CaptureTransformStrategy strategy, String logicalStreamName, String predicate)
            throws StreamBaseException {
        checkValidStreamname(streamName);
        return subscribe(getStreamProperties(streamName, strategy), logicalStreamName, predicate);
    }

    /**
     * Subscribe to a logical stream derived from the given stream, filtered by a
     * predicate. An empty logical stream name means the stream's qualified name.
     *
     * @param props             stream properties of the stream to subscribe to
     * @param logicalStreamName the name of the logical stream to subscribe to (as derived from the stream).
     * @param predicate         the filter description to apply on the server
     * @return The stream properties of the (logical stream) subscribed to
     * @throws StreamBaseException if already subscribed, the connection fails, or
     *                             the server rejects the subscription.
     */
    public StreamProperties subscribe(StreamProperties props, String logicalStreamName, String predicate)
            throws StreamBaseException {
        // Since logicalStreamName may be a shortname or a name that is missing the
        // container; expand it to not duplicate the container prefix.
        if (Util.isEmpty(logicalStreamName)) {
            logicalStreamName = props.getQualifiedName();
        } else {
            logicalStreamName = assureNameStartsWithContainer(props, logicalStreamName);
        }

        // Keyed by logical name, so one stream can carry several logical subscriptions with
        // different predicates.
        if (!subscribedStreams.containsKey(logicalStreamName)) {
            SubscriptionEntry entry = _admin.subscribe(getSettings().getXmlRpcTimeoutMS(),
                    new SubscriptionEntry(props, logicalStreamName, predicate), getConnections(props));

            // if the subscribe passed exception handling and gave us a response, add
            // the stream to cache.
            if (entry != null) {
                subscribedStreams.put(entry.getQualifiedName(), entry);
                // Store the logical name, pointing to the underlying stream.
                addStreamPropertiesCache(entry.getQualifiedName(), entry.props());
                return entry.props();
            }

            return props;
        } else {
            throw new StreamBaseException("Already subscribed to logical stream : " + logicalStreamName);
        }
    }

    /**
     * Subscribe to a logical stream of the named stream again, even if already
     * subscribed.
     *
     * @param streamName        Qualified stream name (including module).
     * @param logicalStreamName the name of the logical stream to subscribe to (as derived from the stream).
     * @param predicate         the filter description to apply on the server
     *
     * @return The stream properties of the (logical stream) subscribed to
     * @throws StreamBaseException thrown if the name is empty, or the server(s)
     *                             does not exist or cannot be connected to.
     */
    public StreamProperties resubscribe(String streamName, String logicalStreamName, String predicate)
            throws StreamBaseException {
        checkValidStreamname(streamName);
        return resubscribe(getStreamProperties(streamName), logicalStreamName, predicate);
    }

    /**
     * Subscribe to a logical stream of the given stream again, even if already
     * subscribed. The capture transform strategy must match that of an existing
     * subscription to the stream.
     *
     * @param props             properties of the stream to subscribe to
     * @param logicalStreamName the name of the logical stream to subscribe to (as derived from the stream).
     * @param predicate         the filter description to apply on the server
     * @return The stream properties of the (logical stream) subscribed to
     * @throws StreamBaseException if the strategy differs from an existing
     *                             subscription, the connection fails, or the
     *                             server rejects the subscription.
     */
    public StreamProperties resubscribe(StreamProperties props, String logicalStreamName, String predicate)
            throws StreamBaseException {
        // An empty name is not defaulted here. With container "app" it becomes "app.".
        logicalStreamName = assureNameStartsWithContainer(props, logicalStreamName);

        // The strategy check runs only when a subscription exists under the stream's qualified
        // name.
        if (subscribedStreams.containsKey(props.getQualifiedName())) {
            SubscriptionEntry oldEntry = subscribedStreams.get(props.getQualifiedName());
            if (oldEntry.props().getCaptureTransformStrategy() != props.getCaptureTransformStrategy()) {
                throw new StreamBaseException(Msg.format(
                            "Stream {0} was previously subscribed using {1}, cannot "
                          + "resubscribe using {2}",
                          props.getQualifiedName(),
                          oldEntry.props().getCaptureTransformStrategy(),
                          props.getCaptureTransformStrategy()));
            }
        }
        SubscriptionEntry entry = _admin.subscribe(getSettings().getXmlRpcTimeoutMS(),
                    new SubscriptionEntry(props, logicalStreamName, predicate), getConnections(props));

        // if the subscribe passed exception handling and gave us a response, add
        // the stream to cache.
        if (entry != null) {
            // An existing entry under the same name is kept, not replaced by the new one.
            if (!subscribedStreams.containsKey(entry.getQualifiedName())) {
                subscribedStreams.put(entry.getQualifiedName(), entry);
                addStreamPropertiesCache(entry.getQualifiedName(), entry.props());
            }
            return entry.props();
        }

        return props;
    }

    /**
     * Typecheck an application on the server.
     *
     * @param application The application to typecheck.
     *
     * @return The stream properties returned by the typecheck.
     *
     * @throws StreamBaseException thrown if the server(s) transmits failed compile
     *                             information.
     */
    public StreamProperties[] typecheck(String application) throws StreamBaseException {
        return _admin.typecheck(getSettings().getXmlRpcTimeoutMS(), application, false);
    }

    /**
     * Typecheck an application on the server.
     *
     * @param application The application to typecheck.
     * @param forceDataDependencies whether to perform a full typecheck.
     *
     * @return The stream properties returned by the typecheck.
     *
     * @throws StreamBaseException thrown if the server(s) transmits failed compile
     *                             information.
     */
    public StreamProperties[] typecheck(String application, boolean forceDataDependencies) throws StreamBaseException {
        return _admin.typecheck(getSettings().getXmlRpcTimeoutMS(), application, forceDataDependencies);
    }

    /**
     * Remove a subscribed stream name from the client system. If the stream is not
     * subscribed an exception is thrown.
     *
     * @param logicalStreamName Name of the (logical) stream in this client to unsubscribe from.
     * @throws StreamBaseException if not subscribed, or something went wrong trying
     *                             to unsubscribe.
     */
    public void unsubscribe(String logicalStreamName) throws StreamBaseException {
        checkValidStreamname(logicalStreamName);
        unsubscribeInternal(getStreamProperties(logicalStreamName));
    }

    /**
     * Remove a stream from the client system. If the stream is not subscribed an
     * exception is thrown.
     *
     * @param props The stream properties of the stream.
     *
     * @throws StreamBaseException if not subscribed, or something went wrong trying
     *                             to unsubscribe.
     */
    public void unsubscribe(StreamProperties props) throws StreamBaseException {
        unsubscribeInternal(props);
    }

    /**
     * Internal function to unsubscribe to a stream.
     *
     * @param logicalProps properties of the (logical) stream to unsubscribe from.
     *
     * @throws StreamBaseException If were not subscribed to the stream.
     */
    protected void unsubscribeInternal(StreamProperties logicalProps) throws StreamBaseException {
        // The local entry is removed before the server call. If that call fails, the subscription
        // is already gone from this client.
        SubscriptionEntry subscription = subscribedStreams.remove(logicalProps.getQualifiedName());
        if (subscription != null) {
            _admin.unsubscribe(getSettings().getXmlRpcTimeoutMS(), subscription.props(), subscription.logicalName(),
                    getConnections(subscription.props()));
            // All three strategy keys are dropped because the cached properties may have been
            // stored under any of them.
            streamPropertiesCache.remove(Pair.create(logicalProps.getQualifiedName(),
                    CaptureTransformStrategy.FLATTEN));
            streamPropertiesCache.remove(Pair.create(logicalProps.getQualifiedName(),
                    CaptureTransformStrategy.NEST));
            streamPropertiesCache.remove(Pair.create(logicalProps.getQualifiedName(),
                    CaptureTransformStrategy.RAW));
        } else {
            throw new StreamBaseException(
                    "Unable to unsubscribe to stream: " + logicalProps.getQualifiedName() + ". Not subscribed to the stream");
        }
    }

    /**
     * Returns the connection ID for this client, or null if this client has
     * not yet established the connection ID.
     *
     * @return Bytes representing the assigned connection ID, or null if this client
     *         has not yet established one.
     */
    public byte[] getConnectionID() {
        // The field is read once, so the null test and the use see the same value.
        ByteString connId = this.connectionID;

        return (connId == null) ? null : connId.getBytes();
    }

    /**
     * Return the connection ID as a hex string.
     *
     * @return The connection ID represented as a string, or null if it
     *         hasn't been set yet.
     */
    public String getConnectionIdAsHexString() {
        ByteString connId = this.connectionID;

        return (connId == null) ? null : connId.toString();
    }

    /**
     * Get the set of all streams that this client is subscribed to. The set is
     * an unmodifiable view backed by this instance -- it is not a snapshot.
     *
     * @return A Set of all streams currently subscribed to.
     */
    public Set<String> getSubscribedStreamNames() {
        return Collections.unmodifiableSet(subscribedStreams.keySet());
    }

    /**
     * Determine if the client is subscribed to a given stream, by its qualified
     * name.
     *
     * @param stream The stream to check
     *
     * @return True if the client has already subscribed to the stream.
     */
    public boolean isSubscribed(StreamProperties stream) {
        return subscribedStreams.containsKey(stream.getQualifiedName());
    }

    /**
     * Method to access the connectionID object.
     *
     * @return the Id
     */
    ByteString connectionIDObject() {
        return connectionID;
    }

    /**
     * Set the connection ID, ignoring null.
     *
     * @param connectionID The connection ID as transmitted from the server.
     */
    void setConnectionID(ByteString connectionID) {
        // A null ID is ignored and the previous one kept. A new ID is passed to the admin side
        // too.
        if (connectionID != null) {
            this.connectionID = connectionID;
            this._admin.setConnectionID(this.connectionID);
        }
    }

    /**
     * Get the streams that this StreamBaseClient instance is interested in.
     *
     * @return the subscribed streams
     */
    Map<String, SubscriptionEntry> getSubscribedStreams() {
        return subscribedStreams;
    }

    protected static void checkValidStreamname(String streamname) throws StreamBaseException {
        if (Util.isEmpty(streamname)) {
            throw new StreamBaseException("Stream name cannot be empty");
        }
    }

    /**
     * The thread that flushes and sends buffers to the server. Buffers are
     * sent either at the end of the flush interval, or when woken up because
     * more tuples than the buffer size are queued.
     */
    private class FlusherThread extends Thread implements Closeable {
        /**
         * All the buffers that currently hold tuples.
         */
        private final Queue<TupleBuffer> queue = new RingBuffer<TupleBuffer>(/* arbitrary */ 10, true);
        private final ReentrantLock queueLock = new ReentrantLock();

        private TupleBuffer lastBuffer;
        private final long flushInterval;
        private volatile boolean done = false;
        /**
         * The count is one, so a single wakeup() or close() releases the waiting run loop.
         */
        private ResetableCountDownLatch latch = new ResetableCountDownLatch(1);

        /**
         * A cache of buffers ready to be filled again with new tuples to enqueue. These
         * can be allocated on demand, so don't need to be created up-front.
         */
        private final LinkedBlockingQueue<TupleBuffer> enqueueBufferCache = new LinkedBlockingQueue<TupleBuffer>(ClientProperties.MAX_TUPLE_BUFFER_CACHE_SIZE);

        /**
         * Number of allocated enqueue buffers, counted up to
         * MAX_TUPLE_BUFFER_CACHE_SIZE.
         */
        private int allocatedEnqueueBuffers = 0;

        /**
         * Temporary staging queue between the main queue and the enqueue buffer cache.
         */
        private final Queue<TupleBuffer> tmpFlushQueue = new RingBuffer<TupleBuffer>(/* arbitrary */ 10, true);

        public FlusherThread(long flushInterval) {
            super("FlusherThread(" + StreamBaseClient.this.getURI().getBaseURI() + ")");
            this.flushInterval = flushInterval;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            Msg.debug("Flusher started: {0}", getURIs());

            try {
                while (!done) {
                    // The latch is re-armed before sending, not after. A wakeup() that arrives
                    // during the send then counts down the new latch, the following await returns
                    // at once, and the wakeup is not lost.
                    latch.reset(1, ResetableCountDownLatch.ResetBehavior.LeaveThreadsBlocked);
                    sendBuffersToServer();

                    // A flush interval of 0 or less disables timed flushing, and the thread then
                    // sends only when woken by wakeup() or close().
                    if (flushInterval > 0) {
                        latch.await(flushInterval, TimeUnit.MILLISECONDS);
                    } else {
                        latch.await();
                    }
                }
            } catch (StreamBaseException e) {
                // A send failure closes the whole client and stops this thread. The exception is
                // kept in exceptionFromFlushThread, and every later enqueue() and close() rethrows
                // it.
                try {
                    closeInternal(Msg.format("Flusher exception: {0}", e.getMessage()));
                } catch (StreamBaseException e1) {
                    Msg.debug(e1);
                    Msg.warn("Exception caught while closing client: {0}", e1.getMessage());
                }

                exceptionFromFlushThread = e;

            } catch (InterruptedException e) {
                // An interrupt ends the thread quietly. No exception is recorded, so callers are
                // not told.
                Msg.debug(e);
            } finally {
                Msg.debug("Flusher ended: {0}", getURIs());

            }
        }

        /**
         * Two-phase flush. The queue is drained into tmpFlushQueue under queueLock, and the
         * network send happens only under enqueueLock. Enqueuing threads can therefore fill new
         * buffers while the old ones are being sent.
         */
        private void sendBuffersToServer() throws StreamBaseException {
            ReentrantLock myQueueLock = queueLock;
            try {
                // grab the entire current queue fast
                myQueueLock.lock();
                tmpFlushQueue.addAll(queue);
                queue.clear();
                // Clearing lastBuffer makes the next enqueue take a fresh buffer instead of
                // appending to one that is about to be sent.
                lastBuffer = null;

                /*
                 * We use a synchronized block here to prevent interleaving of enqueue outputs
                 * from direct enqueues and the flusher. The queue lock is released once the
                 * enqueue lock is held.
                 */
                synchronized (enqueueLock) {
                    // queueLock is released only once enqueueLock is held. A direct enqueue
                    // therefore cannot slip its output between this drain and the send.
                    myQueueLock.unlock();
                    // Nulled so that the finally block's unlock targets the lock only when this
                    // method still holds it.
                    myQueueLock = null;

                    // flush the entire queue to the server
                    sendBuffersToServer(tmpFlushQueue);
                }
            } finally {
                // Runs even when a send fails. Buffers still in the staging queue are then
                // discarded rather than returned to the cache.
                tmpFlushQueue.clear();
                Util.unlock(myQueueLock);
            }
        }

        /**
         * Count down the latch so the flusher runs now.
         */
        void wakeup() {
            latch.countDown();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.io.Closeable#close()
         */
        @Override
        public void close() {
            // done must be set before the countdown. Otherwise the loop could wake, see done still
            // false and wait again. Tuples still queued after the thread exits are sent by
            // closeInternal's flushAllBuffers().
            done = true;
            latch.countDown();
        }

        /**
         * Add a collection of tuples to be eventually enqueued.
         *
         * @param props   we want to enqueue into
         * @param tupleList a collection of tuples to enqueue
         * @throws StreamBaseException
         */
        private void bufferedEnqueue(StreamProperties props, Collection<Tuple> tupleList) throws StreamBaseException {
            // Called before taking queueLock because it may poll and sleep, and holding the lock
            // there would block the flusher's drain.
            ensureBufferAvailable(props);

            try {
                queueLock.lock();

                // A full buffer is not an error. Clearing lastBuffer makes the next pass start a
                // fresh buffer for the same stream, and the loop retries.
                while (true) {
                    TupleBuffer bufferEntry = getBufferedEnqueuedBuffer(props);
                    if (bufferEntry.addTuples(tupleList)) {
                        return;
                    }
                    lastBuffer = null;
                }
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * Add a single tuple to be eventually enqueued.
         *
         * @param props properties of tuple to enqueue
         * @param tuple tuple to enqueue
         * @throws StreamBaseException
         */
        private void bufferedEnqueue(StreamProperties props, Tuple tuple) throws StreamBaseException {
            ensureBufferAvailable(props);

            try {
                queueLock.lock();

                while (true) {
                    TupleBuffer bufferEntry = getBufferedEnqueuedBuffer(props);
                    if (bufferEntry.addTuple(tuple)) {
                        return;
                    }
                    lastBuffer = null;
                }
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * For bufferedEnqueue, verify that tuples can be added to at least one buffer.
         *
         * @param props       we want to enqueue into
         * @throws StreamBaseException
         */
        private void ensureBufferAvailable(StreamProperties props) throws StreamBaseException {
            /*
             * When all enqueue buffers are allocated and none is free, wake the flusher
             * and poll briefly for a freed buffer until one is available.
             */
            while (allocatedEnqueueBuffers >= ClientProperties.MAX_TUPLE_BUFFER_CACHE_SIZE
                    && enqueueBufferCache.isEmpty()) {
                try {
                    queueLock.lock();

                    // if the last buffer is for this stream and still has room, no new buffer is needed
                    if (lastBuffer == null || !lastBuffer.canEnqueue(props)
                            || lastBuffer.bufferTupleCount >= maxQueueSize) {
                        flusher.wakeup();
                    } else {
                        return;
                    }
                } finally {
                    queueLock.unlock();
                }

                try {
                    // A freed buffer is taken only to prove that one exists, then offered straight
                    // back. getTupleBuffer() will claim it later under queueLock.
                    TupleBuffer buf = enqueueBufferCache.poll(20, TimeUnit.MILLISECONDS);
                    if (null != buf) {
                        // a buffer was freed; put it back and proceed
                        enqueueBufferCache.offer(buf);
                        return;
                    }
                } catch (InterruptedException e) {
                    // ignore and check again
                }
                // Without this check, a client closed during the wait would leave the caller
                // polling forever.
                if (isClientClosed) {
                    throw new StreamBaseException("Client closed while waiting for enqueue buffer");
                }
            }
        }

        /**
         * lastBuffer is reused only while consecutive enqueues target the same stream. Each switch
         * of stream appends a new buffer to the queue, so sends keep the enqueue order. For
         * example, tuples for A, A, B, A give three buffers: [A], [B], [A].
         */
        private TupleBuffer getBufferedEnqueuedBuffer(StreamProperties props) {
            TupleBuffer bufferEntry = lastBuffer;
            if (bufferEntry == null || !bufferEntry.canEnqueue(props)) {
                bufferEntry = getTupleBuffer(props);
                queue.offer(bufferEntry);
                lastBuffer = bufferEntry;
            }
            return bufferEntry;
        }

        /**
         * Enqueue all pending buffers to the server(s).
         *
         * @throws StreamBaseException thrown if enqueueing to a StreamBase server fails.
         */
        public void flushAllBuffers() throws StreamBaseException {
            // Runs on the caller's thread and keeps queueLock for the whole send, so enqueuing
            // threads block until it finishes.
            try {
                queueLock.lock();

                sendBuffersToServer(queue);
                lastBuffer = null;
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * Send all queued buffers for the given stream to the server, keeping the
         * buffers of other streams queued.
         *
         * @param props the tuple properties of the stream to enqueue to
         * @throws StreamBaseException
         */
        private void flushBuffer(StreamProperties props) throws StreamBaseException {

            // Matching buffers are sent one step behind, so each send knows whether another
            // matching buffer follows. Within a run, a buffer goes out delayed while the running
            // total stays below getMaxTuplesInDequeueQueue(). With a limit of 100 and matching
            // buffers of 60, 60 and 60, the sends are delayed (60), final (120, reset) and final
            // (last). A null props matches every stream through canDequeue().
            TupleBuffer previousEntry = null;
            try {
                queueLock.lock();

                List<TupleBuffer> leftOver = new ArrayList<TupleBuffer>(queue.size());
                try {
                    int numTuples = 0;
                    TupleBuffer bufferEntry = queue.poll();
                    while (bufferEntry != null) {
                        if (bufferEntry.canDequeue(props)) {
                            if (previousEntry == null) {
                                previousEntry = bufferEntry;

                            } else {
                                numTuples += previousEntry.tupleCount();

                                if (numTuples < getSettings().getMaxTuplesInDequeueQueue()) {
                                    previousEntry.enqueue(true);
                                } else {
                                    previousEntry.enqueue(false);
                                    numTuples = 0;
                                }

                                // Add the previous entry back to the buffer cache
                                if (!enqueueBufferCache.offer(previousEntry)) {
                                    Msg.debug("flushBuffer: dropping an extra enqueue buffer");
                                }

                                previousEntry = bufferEntry;
                            }
                        } else {
                            // Buffers for other streams are held aside and put back in their
                            // original relative order.
                            leftOver.add(bufferEntry);
                        }

                        bufferEntry = queue.poll();
                    }

                    // send the last matching buffer
                    if (previousEntry != null) {
                        previousEntry.enqueue(false);
                        if (!enqueueBufferCache.offer(previousEntry)) {
                            Msg.debug("flushBuffer last: dropping an extra enqueue buffer");
                        }
                    }
                } finally {
                    // Even after a failure, non-matching buffers are restored and lastBuffer is
                    // cleared. Matching buffers already taken off the queue are not put back.
                    assert queue.isEmpty();
                    lastBuffer = null;
                    queue.addAll(leftOver);
                }
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * Get a TupleBuffer. Preference is given to getting this out of an existing
         * cache. If no buffer exists, a new one is allocated.
         * <P>
         *
         * @param props StreamProperties for the stream
         * @return A TupleBuffer instance
         */
        private TupleBuffer getTupleBuffer(StreamProperties props) {
            // Cached buffers are retargeted to the new stream by reassigning streamProps. This is
            // only sound because every cached buffer has been recycled and is empty.
            TupleBuffer buf = enqueueBufferCache.poll();
            if (null != buf) {
                buf.streamProps = props;
                return buf;
            } else {
                // The counter stops at MAX_TUPLE_BUFFER_CACHE_SIZE, but a new buffer is still
                // created past that point. Such extra buffers are dropped when the cache offer
                // fails.
                if (allocatedEnqueueBuffers < ClientProperties.MAX_TUPLE_BUFFER_CACHE_SIZE) {
                    ++allocatedEnqueueBuffers;
                }

                return newEnqueueBuffer(props);
            }
        }

        /**
         * Sends each buffer while looking one buffer ahead. A buffer goes out with delayed=true
         * only when another buffer follows and the running tuple total is still below
         * getMaxTuplesInDequeueQueue(); otherwise it goes out with delayed=false and the total
         * restarts at 0. With a limit of 100 and buffers of 30, 30 and 50, the sends are delayed
         * (30), delayed (60), then final because nothing follows. With 70, 50 and 10, the sends
         * are delayed (70), final (120, total reset), then final (last buffer).
         */
        private void sendBuffersToServer(Queue<TupleBuffer> queue) throws StreamBaseException {
            TupleBuffer currentBuffer = queue.poll();
            int numTuples = 0;
            // Java monitors are reentrant, so callers that already hold enqueueLock can enter here
            // again without blocking.
            synchronized (enqueueLock) {
                while (currentBuffer != null) {
                    TupleBuffer nextBuffer = queue.poll();

                    numTuples += currentBuffer.tupleCount();
                    if (nextBuffer != null && numTuples < getSettings().getMaxTuplesInDequeueQueue()) {
                        currentBuffer.enqueue(true);
                    } else {
                        currentBuffer.enqueue(false);
                        numTuples = 0;
                    }

                    // Add the current entry back to the buffer cache
                    if (!enqueueBufferCache.offer(currentBuffer)) {
                        Msg.debug("sendBuffersToServers: dropping an extra enqueue buffer");
                    }

                    currentBuffer = nextBuffer;
                }
            }
        }
    }

    /**
     * Return the current dequeue buffer size.
     *
     * @return the size of the dequeue queue
     */
    public int getDequeueBufferSize() {
        return getDequeuer().size();
    }

    /**
     * Get the value of a dynamic variable in the path dynamicVariablePath. If the
     * path has no module part, the "default" module is used.
     *
     * @param dynamicVariablePath Dynamic Variable path.
     * @return Object bound to the specified field name
     *
     * @throws StreamBaseException When retrieving the value of the dynamic
     *                             variable fails or it is not found.
     */
    public Object getDynamicVariable(String dynamicVariablePath) throws StreamBaseException {
        // A path with a single component is looked up in the "default" module.
        Path dynvarPath = new Path(dynamicVariablePath);

        Path modulePath = dynvarPath.getAllButLastComponent();
        if (Path.isEmpty(modulePath)) {
            modulePath = new Path("default");
        }

        Tuple vars = _admin.getDynamicVariables(getSettings().getXmlRpcTimeoutMS(), modulePath);
        // All of the module's variables are fetched in one call. A variable that is missing throws
        // rather than returning null.
        if (vars != null && vars.getSchema().hasField(dynvarPath.getLastComponent())) {
            return vars.getField(dynvarPath.getLastComponent());
        }

        throw new StreamBaseException(MessageFormat.format("Dynamic variable {0} not found", dynvarPath));
    }

    /**
     * Get all the values of the dynamic variables of a module.
     *
     * @param modulePath The path of the module.
     * @return A tuple holding the dynamic variables' values.
     * @throws StreamBaseException When retrieving the dynamic variables fails.
     */
    public Tuple getDynamicVariables(String modulePath) throws StreamBaseException {
        return _admin.getDynamicVariables(getSettings().getXmlRpcTimeoutMS(), new Path(modulePath));
    }

    /**
     * Get the schema field of the dynamic variables at the given path.
     *
     * @param modulePath The path to look up.
     * @return the field
     *
     * @throws StreamBaseException When retrieving the dynamic variable field type fails.
     */
    public Schema.Field getDynamicVariableField(String modulePath) throws StreamBaseException {
        return _admin.getDynamicVariableField(getSettings().getXmlRpcTimeoutMS(), new Path(modulePath));
    }

    /**
     * Set a value to the given dynamic variable.
     *
     * @param dynvarPath Dynamic Variable path.
     * @param value        Value to put for the name given.
     *
     * @throws StreamBaseException When setting the dynamic variable fails.
     */
    public void setDynamicVariable(String dynvarPath, Object value) throws StreamBaseException {
        _admin.setDynamicVariable(getSettings().getXmlRpcTimeoutMS(), new Path(dynvarPath), value);
    }

    // --------- Statistics Routines --------------------

    /**
     * The number of tuples that this client has enqueued.
     *
     * @return the number enqueued
     */
    public long getTupleEnqueueCount() {
        return tuplesEnqueued.get();
    }

    /**
     * The number of tuples that this client has dequeued.
     *
     * @return the number dequeued
     */
    public long getTupleDequeueCount() {
        return tuplesDequeued.get();
    }

    /*
     * Package level routines to update the counters
     */

    /**
     * Add a value to the number enqueued
     *
     * @param additionalTuples added value
     */
    void incrementTuplesEnqueued(long additionalTuples) {
        tuplesEnqueued.addAndGet(additionalTuples);
    }

    /**
     * Add a value to the number dequeued
     *
     * @param additionalTuples added value
     */
    void incrementTuplesDequeued(long additionalTuples) {
        tuplesDequeued.addAndGet(additionalTuples);
    }

    /**
     * Access method for the DequeueQueue, which may be replaced via
     * {@link #setDequeueQueue(DequeueResultsQueue)}.
     * <P>
     * The method is not synchronized: the implementer is responsible for doing the
     * appropriate synchronization.
     *
     * @return the dequeuer
     */
    DequeueResultsQueue getDequeuer() {
        return dequeuer;
    }

    /**
     * Internal dequeue call. Counts dequeued tuples and passes normal results
     * through the DequeueResult.Interceptor, if any.
     *
     * @param timeoutMS The timeout to wait for tuples
     *
     * @return An {@link DequeueResult} instance
     */
    private DequeueResult doDequeue(long timeoutMS) {
        try {
            // Runs until the queue is empty and no connection remains. Every pop gets the full
            // timeoutMS, so a result dropped by the interceptor restarts the wait.
            while (!isDequeueClosed()) {
                // dequeue (blocking)
                DequeueResult dr = getDequeuer().pop(timeoutMS);

                if (dr == null) {
                    // don't increment tuple count

                    // status 1: timed out
                    return new InternalDequeueResult(DequeueResult.TIMEOUT);

                } else if (dr.getStatus() == DequeueResult.CLOSED) {
                    // status 2: closed; don't increment tuple count

                    // only a legit close once the client's connections are closed
                    if (!connections.isConnected()) {
                        return dr;
                    }
                } else {
                    // increment tuple count regardless of it being a tuple or punctuation
                    DequeueResult.Interceptor dri = getDequeueResultsInterceptor();

                    // Counted before interception, so results the interceptor drops still add to
                    // the dequeue count.
                    incrementTuplesDequeued(dr.getTupleCount());

                    // status 0: normal
                    if (dri == null || (dr.getStatus() != DequeueResult.GOOD)) {
                        return dr;
                    } else {
                        DequeueResult newDr = dri.processResult(dr);
                        if (newDr != null) {
                            return newDr;
                        }
                    }
                }
            }

            // tried to call dequeue on a closed dequeue
            return new InternalDequeueResult(DequeueResult.CLOSED);

        } catch (InterruptedException e) {

            // An interrupt is returned as a result carrying the exception. It bypasses both the
            // counters and the interceptor.
            return new InternalDequeueResult(e, null, Constants.LeadershipStatus.LEADER);
        }
    }

    /**
     * Results queued before the last connection dropped are still delivered, because both
     * conditions must hold.
     */
    private boolean isDequeueClosed() {
        // closed once the queue is empty and no connection remains
        return (getDequeuer().size() == 0) && !connections.isConnected();
    }

    /**
     * Return the current enqueue buffer size.
     *
     * @return The number of tuples currently buffered for delivery to the server.
     */
    public int getEnqueueBufferSize() {
        // Read without locking, so the value may be momentarily out of date while other threads
        // enqueue or flush.
        return currentQueueSize;
    }

    /**
     * Read up to rowLimit tuples from tablePath.
     *
     * @see #readTable(String, int, String)
     *
     * @param tablePath Qualified table path, including module.
     * @param rowLimit maximum number of rows to return.
     *
     * @return list of tuples from the table
     *
     * @throws StreamBaseException if an error occurs reading from the table.
     */
    public List<Tuple> readTable(String tablePath, int rowLimit) throws StreamBaseException {
       return readTable(tablePath, rowLimit, null);
    }

    /**
     * Read up to rowLimit records from tablePath, optionally filtering them via a
     * predicate.
     *
     * @param tablePath Qualified table path, including module.
     * @param rowLimit maximum number of rows to return.
     * @param predicate optional filter applied to the table, or null
     * @return list of tuples from the table
     *
     * @throws StreamBaseException if an error occurs reading from the table.
     */
    public List<Tuple> readTable(String tablePath, int rowLimit, String predicate) throws StreamBaseException {
        return _admin.readTable(getSettings().getXmlRpcTimeoutMS(), tablePath, rowLimit, predicate);
    }

    /**
     * Register a callback for connection status changes.
     *
     * @param callback the callback to add
     */
    public void addConnectionStatusCallback(ConnectionStatusCallback callback) {
        connectionStatusCallbacks.add(callback);
    }

    /**
     * Unregister a connection status callback.
     *
     * @param callback the callback to remove
     */
    public void removeConnectionStatusCallback(ConnectionStatusCallback callback) {
        connectionStatusCallbacks.remove(callback);
    }

    /**
     * Sets the connection status and calls all ConnectionStatusCallbacks that are
     * registered with this client
     *
     * @param status         ConnectionStatus
     * @param additionalInfo Additional information about the transition to
     *                       new status
     */
    protected void setConnectionStatus(ConnectionStatus status, String additionalInfo) {
        // Callbacks fire only on a real change, so repeated reports of the same status are silent.
        if (status != connectionStatus) {
            connectionStatus = status;

            if (status == ConnectionStatus.DISCONNECTED) {
                // The error text is recorded only for DISCONNECTED, and is reported only while
                // that status holds.
                connectionError = additionalInfo;
            }

            for (ConnectionStatusCallback callback : connectionStatusCallbacks) {
                callback.stateChanged(status, this, additionalInfo);
            }
        }
    }

    /**
     * @return the current connection status
     */
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * @return the information given when disconnected, or null if not
     *         disconnected
     */
    public String getConnectionError() {
        // A reconnect hides the old error without clearing it.
        return connectionStatus == ConnectionStatus.DISCONNECTED ? connectionError : null;
    }

	/**
	 * Get map from container IDs to names.
	 * @param containerId the container ID passed to the server.
	 * @return map of container IDs to names.
	 * @throws StreamBaseException
	 */
	public Map<Integer, String> getNamesForContainer(int containerId) throws StreamBaseException {
		return _admin.getNamesForContainer(getSettings().getXmlRpcTimeoutMS(), containerId);
	}
}
