package com.melnodor.sb.monitor;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Reads StreamBase statistics and assembles them into a
 * {@link Snapshot}. You create a StreamBaseMonitor with
 * a URI (or none to use the environment) to create
 * a {@link com.melnodor.sb.client.StreamBaseClient}, or with
 * the name of a stats file. The monitor reads the stats stream
 * (system.statv2 or system.statv3 by default) and aggregates
 * the measurements into snapshots that are passed to the
 * registered listeners.
 */
public class StreamBaseMonitor implements Closeable {
    /**
     * system.stats stream minimum schema.
     */
    public static final Schema STAT_SCHEMA = new Schema("statv2:schema", Arrays.asList(Schema.createField(DataType.INT, "cycle"), Schema.createField(DataType.STRING, "what"), Schema.createField(DataType.STRING, "name"),
            Schema.createField(DataType.INT, "index"), Schema.createField(DataType.LONG, "value"), Schema.createField(DataType.STRING, "status"), Schema.createField(DataType.TIMESTAMP, "time")));

    /**
     * V3 stats tuples carry a cycle, an integer code and a long time, with the measurements packed
     * into the data blob rather than one row per measurement as in STAT_SCHEMA.
     */
    public static final Schema STAT_SCHEMA_V3 = new Schema("statv2:schema", Arrays.asList(Schema.createField(DataType.INT, "cycle"), Schema.createField(DataType.INT, "what"), Schema.createField(DataType.LONG, "time"),
            Schema.createField(DataType.BLOB, "data")));

    /** Stats file name that means standard input */
    private static final String STDIN = "-";

    /**
     * Logical name for the subscription used when ClientProperties.STATS_STREAM_PREDICATE is set,
     * so the filtered view is subscribed under its own name.
     */
    private static final String LOGICAL_STAT_STREAM_NAME = "system.LogicalStatStream";

    /** see {@link #sysTags} */
    private static final String[] sysTagNames = { "begn", "begc", "freq", "gctm", "mtkb", "mfkb", "mxkb", "mzmb", "ndeq", "nclt", "tott" };

    /** see {@link #opTags} */
    private static final String[] opTagNames = { "bsta", "ienq", "ideq", "oenq", "size", "bprh", "btph" };

    /** see {@link #thrTags} */
    private static final String[] thrTagNames = { "tutm", "tstm" };

    /** see {@link #modTags} */
    private static final String[] modTagNames = { "mimq", "micq", "mtsq", "mltq", "mbpt", "mbps" };

    /** see {@link #streamTags} */
    static final String[] streamTagNames = { "stup" };

    /** see {@link #sysTagNames} */
    static final Set<String> sysTags = new HashSet<String>(Arrays.asList(sysTagNames));

    /** see {@link #opTagNames} */
    static final Set<String> opTags = new HashSet<String>(Arrays.asList(opTagNames));

    /** see {@link #thrTagNames} */
    static final Set<String> thrTags = new HashSet<String>(Arrays.asList(thrTagNames));

    /** see {@link #modTagNames} */
    static final Set<String> modTags = new HashSet<String>(Arrays.asList(modTagNames));

    /** see {@link #streamTagNames} */
    static final Set<String> streamTags = new HashSet<String>(Arrays.asList(streamTagNames));

    /** This is all we need to read the tuples */
    private StreamBaseClient sbClient = null;

    /** the current StreamBase URI or null if using a snapshot file */
    private final StreamBaseURI uri;

    /**
     * Name of the stats stream. Either set by the constructor or in {@link #run()}.
     */
    private String statsStreamName;

    /**
     * Schema for {@link #statsStreamName}
     */
    private Schema statsSchema;

    /**
     * Passed to {@link Snapshot#createSnapshot} to enable operator details.
     */
    private boolean enableOperatorDetails = false;

    /**
     * True while {@link #run()} is looping; cleared by {@link #terminate()}.
     */
    private volatile boolean running = false;

    /** Cleared once {@link #run()} is invoked */
    private boolean notInitialized = true;

    /**
     * This list is iterated by {@link #run} when it receives a {@link Snapshot} from the engine.
     */
    private final List<MonitorListener> monitorListeners = Collections.synchronizedList(new ArrayList<MonitorListener>());

    /**
     * Non-null if the constructor accepted a file name to take the place of a StreamBase URI.
     */
    private final String statsFile;

    /**
     * When false, close() and the end of run() leave sbClient open because the caller supplied it.
     */
    private final boolean ownsSBClient;

    /**
     * Constructs a StreamBaseMonitor object with the given URI, or the environment's URI if null.
     * 
     * @throws StreamBaseException if a problem occurs when starting
     */
    public StreamBaseMonitor(StreamBaseURI uri) throws StreamBaseException {
        this(uri, null);
    }

    /**
     * No stream name is set here, so run() chooses between system.statv2 and system.statv3.
     */
    public StreamBaseMonitor(StreamBaseClient client) throws StreamBaseException {
        this.uri = client.getURI();
        this.statsFile = null;
        this.sbClient = client;
        this.ownsSBClient = false;
    }

    public StreamBaseMonitor(String uri) throws StreamBaseException {
        if (Util.isEmpty(uri)) {
            this.uri = StreamBaseURI.fromEnvironment();
            this.statsFile = null;
        } else if ((STDIN.equals(uri) == false) && (new File(uri).canRead() == false)) {
            this.uri = new StreamBaseURI(uri);
            this.statsFile = null;
        } else {
            statsFile = uri;
            this.uri = null;
        }
        this.ownsSBClient = true;
    }

    /**
     * Construct a StreamBaseMonitor on an already open client with an optional stats stream name.
     * 
     * @throws StreamBaseException if a problem occurs when starting
     */
    public StreamBaseMonitor(StreamBaseClient sbClient, String streamName) throws StreamBaseException {
        // Delegates to the client constructor so run() uses this client instead of opening one
        // from the URI, and leaves it open.
        this(sbClient);
        this.statsStreamName = streamName;
    }

    /**
     * Construct a StreamBaseMonitor with an optional stats stream name with a default URI from the environment.
     * 
     * @throws StreamBaseException if a problem occurs when starting.
     */
    public StreamBaseMonitor(StreamBaseURI uri, String streamName) throws StreamBaseException {
        // no file but a URI
        this.uri = (uri == null) ? StreamBaseURI.fromEnvironment() : uri;
        this.statsStreamName = streamName;
        this.statsFile = null;
        this.ownsSBClient = true;
    }

    /** {@inheritDoc} */
    @Override
    protected void finalize() {
        this.close();
    }

    /** Close the StreamBase client if this monitor owns it. */
    @Override
    public void close() {
        if (ownsSBClient) {
            Util.close(sbClient);
        }
        // Cleared even when not owned, so getClient() no longer returns the client after close.
        sbClient = null;
    }

    /** Enable or disable statistics monitoring for operators; returns the previous setting */
    public boolean enableOperatorDetail(boolean enable) {
        boolean ret = enableOperatorDetails;
        enableOperatorDetails = enable;
        return ret;
    }

    /** tests whether SB is running or not */
    public boolean isClosed() {
        // A stats file has no connection to lose, so a file monitor is never reported closed.
        if (statsFile != null) {
            return false;
        } else if (sbClient != null) {
            return sbClient.isClosed();
        } else if (notInitialized) {
            try {
                sbClient = new StreamBaseClient(uri);
                return false;
            } catch (StreamBaseException sbe) {
                return true;
            }
        }
        return true;
    }

    /**
     * Stop this monitor's polling loop.
     * 
     * @throws IllegalStateException if the monitor is not running.
     */
    public void terminate() {
        if (!running) {
            throw new IllegalStateException();
        }
        running = false;
    }

    /**
     * Start monitoring. This loop continues until {@link #terminate} or the end of the stats. Create {@link Snapshot}s as stats
     * are received and broadcast each snapshot to all {@link #monitorListeners}.
     * 
     * @throws StreamBaseException if a communications error occurs.
     */
    public void run() throws StreamBaseException {
        // Cleared first so isClosed() stops opening clients once run() manages the connection.
        notInitialized = false;

        Snapshot.Source snapSource;
        StreamProperties statsProps;
        if (statsFile != null) {
            snapSource = new FileSnapshotSource(statsFile);
        } else {
            if (sbClient == null) {
                sbClient = new StreamBaseClient(uri);
            }

            // Fails with StreamBaseException when the server has monitoring disabled, before
            // anything is subscribed.
            checkStatsEnabled();

            if (Util.isEmpty(statsStreamName)) {
                // With no stream name given, system.statv2 is tried first; any failure looking it
                // up falls back to system.statv3, whose failure propagates.
                try {
                    statsProps = sbClient.getStreamProperties("system.statv2");
                    statsStreamName = "system.statv2";
                } catch (StreamBaseException sbe) {
                    statsProps = sbClient.getStreamProperties("system.statv3");
                    statsStreamName = "system.statv3";
                }
            } else {
                statsProps = sbClient.getStreamProperties(statsStreamName);
            }
            statsSchema = statsProps.getSchema();

            // Skips a second subscription when the supplied client is already subscribed to the
            // stats stream.
            if (!sbClient.isSubscribed(statsProps)) {
                if (Util.isEmpty(ClientProperties.STATS_STREAM_PREDICATE)) {
                    sbClient.subscribe(statsProps);
                } else {
                    sbClient.subscribe(statsProps, LOGICAL_STAT_STREAM_NAME,
                            ClientProperties.STATS_STREAM_PREDICATE);
                }
            }

            snapSource = new LiveSnapshotSource(sbClient);
        }

        Snapshot.Status status;
        Snapshot snap;
        try {
            snap = Snapshot.createSnapshot(this, enableOperatorDetails);
            // Set before the first read so terminate() can be called while run() is blocked
            // waiting for stats.
            running = true;
            status = snap.readNextMonitorSnap(sbClient, snapSource);

            // The first snapshot is discarded; only later ones go to the listeners.
            if (Snapshot.Status.END == status) {
                return;
            }
            // The same Snapshot object is reused for every cycle, so listeners must copy anything
            // they keep beyond snapshotReceived.
            snap.recycle();
            while (running) {
                status = snap.readNextMonitorSnap(sbClient, snapSource);
                if (Snapshot.Status.END == status) {
                    // Reaching the end of the stats stops the loop without terminate(); the
                    // finally block still releases the source.
                    running = false;
                    return;
                }

                // The list lock keeps add and remove calls from other threads out while the
                // listeners are being called.
                synchronized (monitorListeners) {
                    for (MonitorListener cb : monitorListeners) {
                        cb.snapshotReceived(snap);
                    }
                }

                snap.recycle();
                reportMonitorStatus();
            }
        } finally {
            // Runs on END, terminate() and exceptions alike; the client is closed only when this
            // monitor owns it.
            snapSource.close();
            if (ownsSBClient) {
                Util.close(sbClient);
                sbClient = null;
            }
        }
    }

    /**
     * Report memory and GC info when the streambase.log.level system property is at least 2.
     */
    protected void reportMonitorStatus() {
        // Below level 2 (the default is 0) the runtime and GC queries are skipped entirely.
        if (Util.getIntSystemProperty("streambase.log.level", 0) >= 2) {
            Runtime runtime = Runtime.getRuntime();
            Msg.debug("Max memory: {0}, total memory: {1}, free memory: {2}", runtime.maxMemory(), runtime.totalMemory(),
                    runtime.freeMemory());
            for (GarbageCollectorMXBean gcbean : ManagementFactory.getGarbageCollectorMXBeans()) {
                Msg.debug("{0} time: {1}, count: {2}", gcbean.getName(), gcbean.getCollectionTime(), gcbean.getCollectionCount());
            }
        }
    }

    /**
     * Checks that the {@link com.melnodor.sb.client.StreamBaseClient} connection is valid and that performance monitoring is
     * enabled on the target server.
     * 
     * @see #checkStatsEnabled()
     */
    public boolean isStatsEnabled() {
        // A file source needs no server, so monitoring counts as enabled.
        if (statsFile != null) {
            return true;
        }

        // A client opened here is kept and later reused by run().
        if (sbClient == null) {
            try {
                sbClient = new StreamBaseClient(uri);
            } catch (Exception ex) {
                return false;
            }
        }

        try {
            checkStatsEnabled();
            return true;
        } catch (StreamBaseException ex) {
            return false;
        }
    }

    /**
     * Check whether the server to which the StreamBase client is connected has performance monitoring enabled.
     * 
     * @throws StreamBaseException if performance monitoring is disabled, the answer is unexpected, or a communications error
     *             occurs.
     * @see #isStatsEnabled()
     */
    private void checkStatsEnabled() throws StreamBaseException {
        // A separate admin client on the same URIs asks the question; try-with-resources closes it
        // whatever the outcome.
        try (StreamBaseAdminClient sba = new StreamBaseAdminClient(sbClient.getURIs())) {
            String[] results;
            results = sba.internalCommand("statsEnabled");

            // Exactly one reply is expected, and its value must read as true under Util.isTrue.
            if (results.length != 1) {
                throw new StreamBaseException("Unexpected result of statsEnabled command, expect 1 result got: " + results.length);
            }

            if (!Util.isTrue(results[0])) {
                throw new StreamBaseException("Performance monitoring is disabled on the server at: " + sbClient.getURIs());
            }
        }
    }

    /** add to list that gets notified when snapshots arrive */
    public void addMonitorListener(MonitorListener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        // Identity comparison: adding the same instance twice is a no-op, but distinct listeners
        // that are equal are both kept.
        synchronized (monitorListeners) {
            for (MonitorListener ml : monitorListeners) {
                if (ml == listener) {
                    return;
                }
            }
        }
        monitorListeners.add(listener);
    }

    /** remove from list that gets notified when snapshots arrive */
    public void removeMonitorListener(MonitorListener listener) {
        monitorListeners.remove(listener);
    }

    public void removeMonitorListeners() {
        monitorListeners.clear();
    }

    public String getStatsStreamName() {
        return statsStreamName;
    }

    public Schema getStatsSchema() {
        return statsSchema;
    }

    public StreamBaseClient getClient() {
        return sbClient;
    }

    public static void main(String[] args) {
        StreamBaseMonitor monitor = null;
        try {
            String uri = null;
            // With no argument the environment URI is used; a single argument may be a URI, a
            // stats file path or "-" for standard input.
            if (args.length == 0) {
                uri = StreamBaseURI.fromEnvironment().toString();
            } else if (args.length == 1) {
                uri = args[0];
            } else {
                Msg.error("usage: StreamBaseMonitor uri");
                System.exit(1);
            }
            monitor = new StreamBaseMonitor(uri);
            monitor.addMonitorListener(new MonitorListener() {
                @Override
                public void snapshotReceived(Snapshot monSnap) {
                    monSnap.prettyPrint();
                }
            });
            monitor.run();
        } catch (StreamBaseException e) {
            Util.close(monitor);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private class LiveSnapshotSource implements Snapshot.Source {
        final StreamBaseClient client;

        LiveSnapshotSource(StreamBaseClient client) {
            this.client = client;
        }

        @Override
        public Iterator<Tuple> nextResult() throws StreamBaseException {
            DequeueResult dr = client.dequeue();
            // A null result or any nonzero dequeue status is reported as the end of the stats.
            if (dr == null || dr.getStatus() != DequeueResult.GOOD) {
                return null;
            } else {
                return dr.iterator();
            }
        }

        @Override
        public void close() {
            if (ownsSBClient) {
                Util.close(client);
            }
        }
    }

    private class FileSnapshotSource implements Snapshot.Source {
        /*
         * Max lines to read per result.
         */
        final int NUM_LINES = 100;

        /**
         * Reads the stats stream file.
         */
        private BufferedReader reader = null;

        FileSnapshotSource(String snapFile) throws StreamBaseException {
            try {
                if (STDIN.equals(snapFile)) {
                    this.reader = new BufferedReader(new InputStreamReader(System.in));
                } else if (snapFile.endsWith(".gz")) {
                    try {
                        this.reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(snapFile))));
                    } catch (IOException e) {
                        throw new StreamBaseException(e);
                    }
                } else {
                    this.reader = new BufferedReader(new FileReader(snapFile));
                }
            } catch (FileNotFoundException e) {
                throw new StreamBaseException(e);
            }
        }

        @Override
        public Iterator<Tuple> nextResult() throws StreamBaseException {
            /*
             * buffer lines until we have NUM_LINES or reach end of file.
             */
            List<Tuple> tuples = new ArrayList<Tuple>(NUM_LINES);
            String line;
            try {
                // At most NUM_LINES lines per call; with 250 lines left, calls return 100, 100 and
                // 50 tuples, then null.
                while ((tuples.size() < NUM_LINES) && ((line = reader.readLine()) != null)) {
                    // File lines are always parsed with the V2 schema, one measurement per CSV
                    // line.
                    Tuple tuple = STAT_SCHEMA.createTuple();
                    CSV.readCSVLine(line, CSV.DEFAULT_FORMAT, tuple);
                    tuples.add(tuple);
                }
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
            // An empty batch means end of file and is reported as null, the same signal a failed
            // dequeue gives.
            if (tuples.size() == 0) {
                return null;
            }
            return tuples.iterator();
        }

        @Override
        public void close() {
            Util.close(reader);
        }
    }
}
