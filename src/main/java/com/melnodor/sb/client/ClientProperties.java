package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

/**
 * Class for default client property settings
 *
 */
public class ClientProperties {

	/**
	 * Property specifier. Controls read buffer size. This is the initial size that the 
	 * client will allocate for tuple buffers.
	 * 
	 */
	public static final String READ_BUF_SIZE_PROP = "streambase.read-buf-size";

    /**
     * Default logging configuration properties.
     */
	public static class Logging {
		/**
		 * All fields of this class are read once, when the class is first loaded; changing the
		 * system property later has no effect.
		 */
		private final static String LOG_PATTERN_DEFAULT = "%d{yyyy-MM-dd HH:mm:ss.SSSZ} [%thread] %-5level %logger{36} - %msg%n";
    	/**
    	 * Pattern for the System logger
    	 */
    	public final static String LOG_PATTERN = Util.getSystemProperty("streambase.log-pattern", LOG_PATTERN_DEFAULT);
    	/** 
    	 * Log level for the System logger
    	 */
    	public final static int LOG_LEVEL = Util.getIntSystemProperty("streambase.log-level",
                Util.getIntSystemProperty("log-level", 0));
    	
    	public static final int DUMP_OPERATOR_PARAMETERS_LOG_LEVEL =
    			 Util.getIntSystemProperty("streambase.operator.parameters.log-level",0);
    	
    	/**
    	 * Property specifier for System logger decoupling.
    	 */
    	public final static boolean DECOUPLE_SYSTEM_LOGGER = Util.getBooleanSystemProperty("streambase.decouple.operator.log-level", false);
    	
    }
    
    /**
     * Unlike the static fields, instance fields are read from system properties each time a
     * ClientProperties is built. Default 32*1024 = 32768.
     */
    public final int READ_BUF_SIZE = Util.getIntSystemProperty(READ_BUF_SIZE_PROP, 32*1024);

    /**
     * Property specifier. Controls the size of dequeue queues.
     *
     * @deprecated use {@link #MAX_TUPLES_IN_QUEUE_PROP} instead.
     * 
     * @see TupleConnections  
     */
    public static final String MAX_QUEUE_SIZE_PROP = "streambase.max-queue-size";
    /**
     * Still read; the constructor only warns when this deprecated property is set.
     */
    public static final int MAX_QUEUE_SIZE = Util.getIntSystemProperty(MAX_QUEUE_SIZE_PROP, 0);
    
    /**
     * Property specifier. Controls the buffer size for dequeues queue
     * 
     * @see TupleConnections  
     */
    public static final String MAX_TUPLES_IN_QUEUE_PROP = "streambase.client.max-tuples-in-queue";
    public static final int MAX_TUPLES_IN_QUEUE_DEFAULT = 10000;
    public final int MAX_TUPLES_IN_QUEUE = Util.getIntSystemProperty(MAX_TUPLES_IN_QUEUE_PROP, MAX_TUPLES_IN_QUEUE_DEFAULT);

    /**
     * Property specifier. Controls the exit status timeout.
     * 
     */
    public static final String EXIT_STATUS_TIMEOUT_PROP = "streambase.client.exit-status-timeout";
    /**
     * Assigned in the constructor after XMLRPC_TIMEOUT, because it is capped by that value.
     */
    public final long EXIT_STATUS_TIMEOUT;

    public static final String TUPLE_OPEN_TIMEOUT_PROP = "streambase.tuple-open-timeout";
    public final long TUPLE_OPEN_TIMEOUT;
    
    public static final String TUPLE_WRITE_TIMEOUT_PROP = "streambase.tuple-write-timeout";
    public final long TUPLE_WRITE_TIMEOUT;

    public static final String XMLRPC_TIMEOUT_PROP = "streambase.xmlrpc-timeout";
    public final long XMLRPC_TIMEOUT;

    public static final boolean CHECK_CLIENT_EXIT_STATUS = Util.getBooleanSystemProperty("streambase.client-check-exit-status", true);
    
    public final static String TUPLE_CONNECTION_TIMEOUT_PROP = "streambase.tuple-connection-timeout";
    /**
     * Declared with an initializer, so it is set before the constructor body uses it as the HA
     * fallback. Default 15000 ms.
     */
    public final long TUPLE_CONNECTION_TIMEOUT = Util.getLongSystemProperty(TUPLE_CONNECTION_TIMEOUT_PROP, 15000L);

    public final static String TUPLE_CONNECTION_QUIESCENT_TIMEOUT_PROP = "streambase.tuple-connection-quiescent-limit";
    // streambase.quiescent-limit is the newer name; it is used when the older
    // name is not set
    public final static String STREAMBASE_QUIESCENT_LIMIT_PROP = "streambase.quiescent-limit";
    /**
     * Example: with only streambase.quiescent-limit=60000 set the value is 60000; with neither
     * property set it is 120000.
     */
    public final long TUPLE_CONNECTION_QUIESCENT_TIMEOUT = 
        Util.getLongSystemProperty(TUPLE_CONNECTION_QUIESCENT_TIMEOUT_PROP, Util.getLongSystemProperty(STREAMBASE_QUIESCENT_LIMIT_PROP, 120000L));
    
    public final static String RECONNECT_SLEEP_PROP = "streambase.reconnect-sleep";
    public final long RECONNECT_SLEEP = Util.getLongSystemProperty(RECONNECT_SLEEP_PROP, 5000L);

    /**
     * Controls whether tuple connections run without a separate dequeue thread.
     */
    public final static boolean TUPLE_CONNECTION_NO_DEQUEUE_THREAD = Util.getBooleanSystemProperty("streambase.tuple-connect-no-dequeue-thread", false);

    /**
     * Controls the default value for socket KeepAlive.
     * This setting can be overridden programatically using {@link ClientSettings#setSocketKeepAlive(boolean)}
     */
    public final static boolean SO_KEEPALIVE = Util.getBooleanSystemProperty("streambase.client.so_keepalive");
    
    /**
     * Create a connection for each enqueue operation, and then close it.
     */
    public static final boolean CONNECTIONLESS_ENQUEUE = Util.getBooleanSystemProperty("streambase.client.connectionless-enqueue",false);
    
    /**
     * Controls the default value for nodelay. Defaults to the low latency mode setting.
     * This setting can be overridden programatically using {@link ClientSettings#setTcpNoDelay(boolean)}
     */
    public static final boolean TCP_NODELAY = Util.getBooleanSystemProperty("streambase.tcp.nodelay", InternalProperties.StreamBase.LOW_LATENCY_MODE);

    /**
     * Property specifier. Classpath used by the feed simulator to find plugin classes.
     */
    public final static String FEEDSIM_PLUGIN_CLASSPATH = "streambase.feedsim.plugin-classpath";

    /**
     * The key file location.
     */
    public static final String STREAMBASE_KEY_FILE = Util.getSystemProperty("streambase.security.key-file");

    public static final int MAX_TUPLE_BUFFER_CACHE_SIZE = Util.getIntSystemProperty("max-tuple-buffer-cache-size", 2);

    /**
     * Controls if the schemas printed to the terminal are {@link com.melnodor.sb.Schema#toHumanString()} or
     * {@link com.melnodor.sb.Schema#toString()}.
     */
    public static final boolean PRINT_HUMAN_SCHEMAS = Util.getBooleanSystemProperty("streambase.print-human-schemas", false);

    /**
     * Empty string when the property is unset.
     */
    public static final String STATS_STREAM_PREDICATE =
        Util.getSystemProperty("streambase.monitor.predicate", "");

    public static final boolean SCHEMA_INTERN_HASHES = Util.getBooleanSystemProperty("streambase.schema-intern-hashes", true);

    /**
     * Property to control of the property for PreferIPv4Stack.
     */
	public static final boolean PREFER_IPV4STACK = Util.getBooleanSystemProperty("streambase.client.preferipv4stack", true);

	/**
	 * Property to control of the monitoring connection status.
	 */
	public static final boolean LOG_CONNECTION_STATUS = Util.getBooleanSystemProperty("streambase.client.log-connection-status", false);
    
    public ClientProperties(boolean haModeOn) {
        // Only the presence of the property is checked; its value is still read into
        // MAX_QUEUE_SIZE.
        if (System.getProperty(MAX_QUEUE_SIZE_PROP) != null) {
            Msg.warn("The property: \"{0}\" is deprecated use: \"{1}\"", MAX_QUEUE_SIZE_PROP, MAX_TUPLES_IN_QUEUE_PROP);
        }

        // 0 is the unset value for these three timeouts; in HA mode it is replaced below.
        long openTimeout = Util.getLongSystemProperty(TUPLE_OPEN_TIMEOUT_PROP, 0L);
        long writeTimeout = Util.getLongSystemProperty(TUPLE_WRITE_TIMEOUT_PROP, 0L);
        long xmlrpcTimeout = Util.getLongSystemProperty(XMLRPC_TIMEOUT_PROP, 0L);
        long exitStatusTimeout = Util.getLongSystemProperty(EXIT_STATUS_TIMEOUT_PROP, 5000L);

        // Example: HA with no timeout properties gives 15000 for open, write and XML-RPC; without
        // HA all three stay 0.
        if (haModeOn) {
            // default to TUPLE_CONNECTION_TIMEOUT
            TUPLE_OPEN_TIMEOUT = (openTimeout == 0) ? TUPLE_CONNECTION_TIMEOUT : openTimeout;
            TUPLE_WRITE_TIMEOUT = (writeTimeout == 0) ? TUPLE_CONNECTION_TIMEOUT : writeTimeout;
            XMLRPC_TIMEOUT = (xmlrpcTimeout == 0) ? TUPLE_CONNECTION_TIMEOUT : xmlrpcTimeout;
        }
        else {
            TUPLE_OPEN_TIMEOUT = openTimeout;
            TUPLE_WRITE_TIMEOUT = writeTimeout;
            XMLRPC_TIMEOUT = xmlrpcTimeout;
        }

        // if XMLRPC_TIMEOUT > 0 and EXIT_STATUS_TIMEOUT > XMLRPC_TIMEOUT then use the lesser value.
        EXIT_STATUS_TIMEOUT = Math.min(exitStatusTimeout, XMLRPC_TIMEOUT == 0 ? exitStatusTimeout : XMLRPC_TIMEOUT);

        // Checked first so none of the nine calls run when debug2 logging is off.
        if (Msg.debug2()) {
            Msg.debug2("{0}: {1,number,#}", MAX_QUEUE_SIZE_PROP, MAX_QUEUE_SIZE);
            Msg.debug2("{0}: {1,number,#}", MAX_TUPLES_IN_QUEUE_PROP, MAX_TUPLES_IN_QUEUE);
            Msg.debug2("{0}: {1,number,#}", TUPLE_OPEN_TIMEOUT_PROP, TUPLE_OPEN_TIMEOUT);
            Msg.debug2("{0}: {1,number,#}", TUPLE_WRITE_TIMEOUT_PROP, TUPLE_WRITE_TIMEOUT);
            Msg.debug2("{0}: {1,number,#}", XMLRPC_TIMEOUT_PROP, XMLRPC_TIMEOUT);
            Msg.debug2("{0}: {1,number,#}", TUPLE_CONNECTION_QUIESCENT_TIMEOUT_PROP, TUPLE_CONNECTION_QUIESCENT_TIMEOUT);
            Msg.debug2("{0}: {1,number,#}", RECONNECT_SLEEP_PROP, RECONNECT_SLEEP);
            Msg.debug2("{0}: {1,number,#}", READ_BUF_SIZE_PROP, READ_BUF_SIZE);
            Msg.debug2("{0}: {1,number,#}", EXIT_STATUS_TIMEOUT_PROP, EXIT_STATUS_TIMEOUT);
        }
    }
}
