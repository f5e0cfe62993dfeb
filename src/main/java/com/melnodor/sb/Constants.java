/*
 * Gathers the shared names and integer codes for system streams and containers. Each system stream
 * has a bare name, a qualified name built as the container name, a dot and the stream name (for
 * example "system.control"), and a schema name built as the stream name plus ":schema" (for
 * example "control:schema"). Two nested enums map leadership status and container state to integer
 * values and back. Their decoders accept either the number or the exact constant name.
 */
package com.melnodor.sb;

public interface Constants {
    static final String SYSTEM_PREFIX = "_SB";
    static final String SYSTEM_CONTAINER_NAME = "system";
    static final String CONTROL_STREAM_NAME = "control";
    /**
     * Built when the interface is initialized from the container and stream names, so renaming
     * either one changes every qualified name derived from it.
     */
    static final String QUALIFIED_CONTROL_STREAM = SYSTEM_CONTAINER_NAME + '.' + CONTROL_STREAM_NAME;
    static final String CONTROL_SCHEMA = CONTROL_STREAM_NAME + ":schema";
    static final String ERROR_STREAM_NAME = "error";
    static final String QUALIFIED_ERROR_STREAM = SYSTEM_CONTAINER_NAME + '.' + ERROR_STREAM_NAME;
    static final String ERROR_SCHEMA = ERROR_STREAM_NAME + ":schema";
    /**
     * The stat stream exists in two forms, "statv2" and "statv3", and each has its own qualified
     * name and schema name.
     */
    static final String STAT_STREAM_NAME = "statv2";
    static final String QUALIFIED_STAT_STREAM = SYSTEM_CONTAINER_NAME + '.' + STAT_STREAM_NAME;
    static final String STAT_SCHEMA = STAT_STREAM_NAME + ":schema";
    static final String STAT_STREAM_NAME_V3 = "statv3";
    static final String QUALIFIED_STAT_STREAM_V3 = SYSTEM_CONTAINER_NAME + '.' + STAT_STREAM_NAME_V3;
    static final String STAT_SCHEMA_V3 = STAT_STREAM_NAME_V3 + ":schema";
    static final String CONNECTIONS_STREAM_NAME = "connections";
    static final String QUALIFIED_CONNECTIONS_STREAM = SYSTEM_CONTAINER_NAME + '.' + CONNECTIONS_STREAM_NAME;
    static final String CONNECTIONS_SCHEMA = CONNECTIONS_STREAM_NAME + ":schema";
    static final String SUBSCRIPTIONS_STREAM_NAME = "subscriptions";
    static final String QUALIFIED_SUBSCRIPTIONS_STREAM = SYSTEM_CONTAINER_NAME + '.' + SUBSCRIPTIONS_STREAM_NAME;
    static final String SUBSCRIPTIONS_SCHEMA = SUBSCRIPTIONS_STREAM_NAME + ":schema";
    static final int CONTROL_SUBSYS_LEN = 30;
    static final int CONTROL_PARAM_LEN = 50;
    /** Control stream Cluster event type &quot;Quorum&quot; */
    static final int CLUSTER_EVENT_TYPE_QUORUM = 0;
    /** Control stream Cluster event type &quot;Node&quot; */
    static final int CLUSTER_EVENT_TYPE_NODE = 1;
    /** Control stream Cluster event type &quot;Partition&quot; */
    static final int CLUSTER_EVENT_TYPE_PARTITION = 2;
    
    /**
     * Maps the two leadership states to the values 0 and 1, which toInt returns and decode
     * reverses.
     */
    @Deprecated
    public static enum LeadershipStatus {
        NON_LEADER(0),
        LEADER(1);
        
        private final int protocolValue;
        private LeadershipStatus(int protocolValue) {
            this.protocolValue = protocolValue;
        }
        
        public int toInt() {
            return protocolValue;
        }
        
        /**
         * Reverses toInt, and any value other than 0 or 1 throws StreamBaseException.
         */
        public static LeadershipStatus decode(int i) throws StreamBaseException {
            switch (i) {
            case 0: return NON_LEADER;
            case 1: return LEADER;
            default: throw new StreamBaseException("Unknown leadership status: " + i);
            }
        }
        
        /**
         * Accepts the numeric text or the exact, case-sensitive constant name, so "1" and "LEADER"
         * both give LEADER while "leader" throws. The argument must be non-null because the name
         * comparison calls s.equals.
         */
        public static LeadershipStatus decode(String s) throws StreamBaseException {
            if ("1".equals(s) || s.equals(LEADER.name())) {
                return LEADER;
            } else if ("0".equals(s) || s.equals(NON_LEADER.name())) {
                return NON_LEADER;
            } else {
                throw new StreamBaseException("Unknown leadership status: " + s);
            }
        }
    }
    
    /**
     * The container state codes are spaced by 100, with STARTING negative. ContainerState and both
     * of its decoders are keyed on these values, so changing one changes what toInt reports and
     * what decode accepts.
     */
    public static final int CONTAINER_STATE_STARTING = -100;
    
    public static final int CONTAINER_STATE_START = 0;
    
    public static final int CONTAINER_STATE_STOPPING = 100;
    
    public static final int CONTAINER_STATE_STOPPED = 200;
    
    public static enum ContainerState {
        STARTING(CONTAINER_STATE_STARTING),
        START(CONTAINER_STATE_START),
        STOPPING(CONTAINER_STATE_STOPPING),
        STOPPED(CONTAINER_STATE_STOPPED);
        
        private final int status;
        private ContainerState(int s) { status = s; }
        public int toInt() { return status; }
        
        /**
         * The constants can serve as case labels because interface fields initialized with
         * literals are compile-time constants.
         */
        public static ContainerState decode(int i) throws StreamBaseException {
            switch (i) {
            case CONTAINER_STATE_STARTING: return STARTING;
            case CONTAINER_STATE_START: return START;
            case CONTAINER_STATE_STOPPING: return STOPPING;
            case CONTAINER_STATE_STOPPED: return STOPPED;
            default : throw new StreamBaseException("Unknown container status: " + i);
            }
        }
        
        /**
         * Tests each state in turn against its code as decimal text and against its constant name.
         * For example, "100" or "STOPPING" yields STOPPING, while "stopping" or null matches
         * nothing and throws StreamBaseException.
         */
        public static ContainerState decode(String s) throws StreamBaseException {
            if (String.valueOf(CONTAINER_STATE_STARTING).equals(s) || STARTING.name().equals(s)) {
                return STARTING;
            } else if (String.valueOf(CONTAINER_STATE_START).equals(s) || START.name().equals(s)) {
                return START;
            } else if (String.valueOf(CONTAINER_STATE_STOPPING).equals(s) || STOPPING.name().equals(s)) {
                return STOPPING;
            } else if (String.valueOf(CONTAINER_STATE_STOPPED).equals(s) || STOPPED.name().equals(s)) {
                return STOPPED;
            } else {
                throw new StreamBaseException("Unknown container status: " + s);
            }
        }
    }
}
