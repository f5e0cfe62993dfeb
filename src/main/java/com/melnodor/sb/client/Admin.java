/*
 * Declares the server administration operations a client needs: deploying and changing containers,
 * controlling operators, reading and setting dynamic variables and operator properties, looking up
 * streams, schemas and tables, subscribing, enqueuing and managing connections. AdminFactory picks
 * the implementation, and BaseClient keeps the result and calls through it. Every method except
 * isHA, setConnectionID and getConnectionID takes a timeout as its first argument and declares
 * StreamBaseException. BaseClient fills that argument from ClientSettings.getXmlRpcTimeoutMS(),
 * which can be 0: in non-HA mode with the XML-RPC timeout property unset, ClientProperties yields
 * 0.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Package-private, so code outside com.melnodor.sb.client cannot name this type.
 */
interface Admin {
    /**
     * The deployment calls take raw byte content plus a list of option strings and return the
     * server's answer as a String array.
     */
    String[] addContainer(long timeout, String name, byte[] data, List<String> options) throws StreamBaseException;
    String[] addDeploy(long timeout, byte[] data, List<String> options) throws StreamBaseException;
    String[] removeContainer(long timeout, String name, List<String> options) throws StreamBaseException;
    String[] modifyContainer(long timeout, String name, List<String> options) throws StreamBaseException;
    String[] restartContainer(long timeout, String name) throws StreamBaseException;
    /**
     * The boolean is passed through unchanged, and the answer is one StreamProperties per
     * typechecked stream.
     */
    StreamProperties[] typecheck(long timeout, String fileName, boolean optimizeForConcurrency) throws StreamBaseException;
    String shutdown(long timeout, String restartCommand) throws StreamBaseException;
    /**
     * Dynamic variables are addressed by Path throughout: read here as a Tuple, written through
     * setDynamicVariable with an untyped Object, and described by getDynamicVariableField.
     */
    Tuple getDynamicVariables(long timeout, Path path) throws StreamBaseException;
    void setDynamicVariable(long timeout, Path key, Object value) throws StreamBaseException;
    /**
     * The target time goes in as an untyped Object, but getTargetTime reports it back as a String.
     */
    void fastForwardTime(long timeout, Object targetTime) throws StreamBaseException;
    String getTargetTime(long timeout) throws StreamBaseException;
    String getEvalCacheContent(long timeout, String operatorName) throws StreamBaseException;
    String clearEvalCache(long timeout, String operatorName) throws StreamBaseException;
    String getMapperCacheContent(long timeout, String operatorName) throws StreamBaseException;
    String[] getOperatorProperties(long timeout, String name) throws StreamBaseException;
    String getOperatorProperty(long timeout, String operatorName, String propertyName) throws StreamBaseException;
    void setOperatorProperty(long timeout, String operatorName, String propertyName,
            String value) throws StreamBaseException;
    void shutdownOperators(long timeout, List<String> operatorNames) throws StreamBaseException;
    void restartOperators(long timeout, List<String> operatorNames) throws StreamBaseException;
    void suspendOperators(long timeout, List<String> operatorNames) throws StreamBaseException;
    void suspend(long timeout, String containerName) throws StreamBaseException;
    void resumeOperators(long timeout, List<String> operatorNames) throws StreamBaseException;
    void resume(long timeout, String containerName) throws StreamBaseException;
    String describe(long timeout, String entityName) throws StreamBaseException;
    boolean checkLicense(long timeout, String requireLicense) throws StreamBaseException;
    StreamProperties getStreamProperties(long timeout, String streamName) throws StreamBaseException;
    /**
     * An overload that also takes a CaptureTransformStrategy, which listEntities accepts as well.
     */
    StreamProperties getStreamProperties(long timeout, String streamName, CaptureTransformStrategy strategy)
            throws StreamBaseException;
    /**
     * Hash lookups take the hash as raw bytes, as getSchemaByHash does.
     */
    StreamProperties getStreamPropertiesByHash(long timeout, byte[] hash) throws StreamBaseException;
    String[] listEntities(long timeout, String type, int filter, CaptureTransformStrategy strategy) throws StreamBaseException;
    Schema getSchemaByHash(long timeout, byte[] hash) throws StreamBaseException;
    Schema getSchemaByName(long timeout, String name) throws StreamBaseException;
    void drain(long timeout, String outputHandleName) throws StreamBaseException;
    String[] operatorStatus(long timeout, String containerName) throws StreamBaseException;
    String[] status(long timeout, boolean verbose) throws StreamBaseException;
    /**
     * Both subscribe and unsubscribe receive the caller's full list of stream tuple connections
     * along with the subscription itself.
     */
    SubscriptionEntry subscribe(long timeout, SubscriptionEntry sub, List<TupleConnections.StreamTupleConnection> allConns)
            throws StreamBaseException;
    void unsubscribe(long timeout, StreamProperties streamProps, String name,
            List<TupleConnections.StreamTupleConnection> allConns) throws StreamBaseException;
    /**
     * The parameters are varargs strings, so a caller may pass any number of them, including none.
     */
    String[] internalCommand(long timeout, String... params) throws StreamBaseException;

    String[] listConnections(long timeout, StreamBaseAdminClient.ListConnectionArgument... _args) throws StreamBaseException;
    String[] killConnection(long timeout, byte[] connectionid) throws StreamBaseException;
    String[] killAllConnections(long timeout) throws StreamBaseException;

    String[] manageJdbcConnections(long timeout, List<String> params) throws StreamBaseException;

    void enqueue(long timeout, StreamProperties streamProps, Collection<String> list) throws StreamBaseException;
    void setRuntimeParam(long timeout, String variableName, String variableValue, String format) throws StreamBaseException;
    /**
     * isHA, setConnectionID and getConnectionID are the only members with no timeout and no
     * checked exception.
     */
    boolean isHA();
    ByteOrder getByteOrder(long timeout) throws StreamBaseException;
    void setConnectionID(ByteString connectionID);
    /**
     * Deprecated but still abstract, so every implementation must keep providing it, as it must
     * for getLeadershipStatus.
     */
    @Deprecated
    void setLeadershipStatus(long timeout, Constants.LeadershipStatus status) throws StreamBaseException;
    @Deprecated
    Constants.LeadershipStatus getLeadershipStatus(long timeout) throws StreamBaseException;
    Schema.Field getDynamicVariableField(long timeout, Path dynamicVariable) throws StreamBaseException;
    ByteString getConnectionID();
    /**
     * The limit and the aggregate function name go to the server alongside the table search spec.
     */
    List<Tuple> readTable(long timeout, String tableSearchSpec, int limit, String aggregateFunction) throws StreamBaseException;
    Map<Integer,String> getNamesForContainer(long timeout, int containerID) throws StreamBaseException;
}
