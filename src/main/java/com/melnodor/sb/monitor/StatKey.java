/*
 * Collects the short string codes that name individual statistics. The older schema matches them
 * against StatTuple.what, and the version 3 schema passes them as field keys to StatTuplev3
 * accessors.
 */
package com.melnodor.sb.monitor;

/**
 * A centralized collection of the stat keys used in {@link StatTuple} and
 * {@link StatTuplev3}
 */
public final class StatKey {

    /**
     * extractQueueInfo reads this key as a long, because queue stats carry a numeric id instead of
     * a resolvable identity.
     */
    public static final String ID = "id";
    public static final String MOD_ID = "moid";

    public static final String TIME_RUNNING = "tmru";

    /**
     * In the older schema a tuple with this tag opens a cycle, and its "cycle" and "time" fields
     * are read.
     */
    public static final String BEGIN = "begn";
    /**
     * A tuple with this tag adds its name to the snapshot's container set.
     */
    public static final String BEGIN_CONTAINER = "begc";

    public static final String MEMORY_TOTAL_KB = "mtkb";
    public static final String MEMORY_FREE_KB = "mfkb";
    public static final String MEMORY_MAX_KB = "mxkb";

    public static final String GC_TIME = "gctm";
    public static final String GC_COUNT = "gcct";
    
    public static final String TOTAL_NUM_THREADS = "tott";

    // Operator
    public static final String OP_STATUS_ALWAYS_SENT = "bsta";
    public static final String OP_IENQ = "ienq";
    public static final String OP_IDEQ = "ideq";
    public static final String OP_OENQ = "oenq";
    public static final String OP_SIZE = "size";
    public static final String OP_PROFILER_HITS = "bprh";
    public static final String OP_TOTAL_PROFILER_HITS = "btph";

    // Module
    public static final String MOD_INPUT_QUEUE_MAXLEN_ALWAYS_SENT = "mimq";
    public static final String MOD_INPUT_QUEUE_CURRENTLEN = "micq";
    public static final String MOD_INPUT_QUEUE_AVGLATENCY = "mltq";
    public static final String MOD_INPUT_QUEUE_BATCHPROCESSINGTIME = "mbpt";
    public static final String MOD_INPUT_QUEUE_BATCHSIZE = "mbps";

    /**
     * For this key the reported name is used as the module name directly, while other module keys
     * are first passed through getModName.
     */
    public static final String MOD_TASK_LEN = "mtsq";

    // Thread
    public static final String THREAD_USER_TIME_ALWAYS_SENT = "tutm";
    public static final String THREAD_SYSTEM_TIME = "tstm";
    public static final String NUM_DEQ_CLIENTS = "ndeq";
    public static final String NUM_CLIENTS = "nclt";
    
    // Stream
    public static final String STREAM_NTUPS  = "stup";

}
