/*
 * Presents several StreamBase nodes as one Admin by sending each administrative call to per-node
 * admin clients built from a URI list. The constructor opens one XmlRpcAdmin per URI and skips any
 * that fail. Each supported operation wraps its delegate call in a Command or VoidCommand and
 * hands it to runCommand or runListCommand, which walk _admins in URI order.
 * RETURN_ON_FIRST_SUCCESS stops at the first node that answers, while RUN_ALL_NODES calls every
 * node. Per-node failures are gathered by addExceptions and folded by processExceptions into one
 * exception tagged with the base URIs; many state-changing operations throw NotSupportedException
 * instead.
 */
package com.melnodor.sb.client;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Converter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Array;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Class that runs highly available administrator commands
 */
class HAAdmin implements Admin {
    
    /**
     * Enumeration of the types of HA commands
     */
    enum CommandOption {
        /**
         * The runners return the value of the first admin whose call does not throw; admins after
         * it are never called.
         */
        RETURN_ON_FIRST_SUCCESS,
        /**
         * Every admin is called, and the command fails only when no admin succeeds; failures on
         * some nodes are then dropped silently.
         */
        RUN_ALL_NODES,
    }
    
    /** 
     * Interface of HA commands (for commands that return a value)
     *
     * @param <R> the class of the return type
     */
    private static interface Command<R> {
        /**
         * Implementations forward exactly one call to the given per-node admin; an exception
         * thrown here counts as a failure of that node only, and the runner moves on to the next
         * admin.
         */
        R execute(Admin admin) throws StreamBaseException;
    }
    
    /** Interface of HA commands that will return nothing */
    private static interface VoidCommand {
        /**
         * Same contract as Command, for calls that produce no result.
         */
        void execute(Admin admin) throws StreamBaseException;
    }
    
    /** The list of individual Admin classes */
    private final List<Admin> _admins = new ArrayList<Admin>();

    /** URIs of the StreamBase nodes */
    private final List<StreamBaseURI> uris;
    
    /**
     * Creates an HAAdmin with the given URIs
     *
     * @param uris the URIs to connect
     * @throws StreamBaseException if unable to connect to any host in the URIs
     */
    HAAdmin(List<StreamBaseURI> uris) throws StreamBaseException {
        Msg.debug("HAAdmin uri: {0}", uris);
        // The full URI list is kept, including hosts that failed to connect, so every error built
        // by processExceptions names all configured nodes.
        this.uris = uris;
        
        // Add each hostname in the uri to the admins list.
        int connectCount = 0;
        // Admins are added in URI order, and this order decides which node answers first for
        // RETURN_ON_FIRST_SUCCESS commands.
        for (StreamBaseURI uri : uris) {
            try {
                XmlRpcAdmin admin = new XmlRpcAdmin(uri);
                _admins.add(admin);
                connectCount++;
            } catch (StreamBaseException e) {
                // Doesn't matter if connecting to this host fails
                Msg.debug(e);
            }
        }
        
        // connectCount always equals _admins.size() here. Construction fails only when every URI
        // failed, including an empty list; with three URIs of which two fail, the HAAdmin runs
        // with a single admin.
        if (connectCount == 0) {
            throw new StreamBaseException(Msg.format("Unable to connect to any host in the uri list: {0}", uris));
        }
    }
    
    /**
     * Runs multiple StreamBase commands on different hosts for a single logical command.
     *
     * @param <R>             the class of the return type
     * @param method          the method that will be called in the command
     * @param option          an enumeration of the types of how to run the command
     * @param command         the Command to run with the Admin
     * @return the result of executing command
     * @throws StreamBaseException if the command fails on all hosts
     */
    private <R> R runCommand(XmlRpcCommands method, CommandOption option, Command<R> command) throws StreamBaseException {
        // Created lazily by addExceptions on the first failure; while it stays null,
        // processExceptions treats it as nothing recorded.
        List<Throwable> exceptions = null;

        // Holds the value of the last admin that succeeded, so with RUN_ALL_NODES earlier values
        // are overwritten. For admins A, B and C where B fails, C's value is returned.
        R result = null;
        int commandCount = 0;
        
        for (Admin admin : _admins) {
            try {
                // A null result still counts as a success.
                result = command.execute(admin);
                // The early return comes before commandCount is incremented, so commandCount only
                // counts successes in RUN_ALL_NODES mode.
                if (option == CommandOption.RETURN_ON_FIRST_SUCCESS)
                    return result;
                commandCount++;
            }
            catch (Exception current) {
                // Any Exception is caught, including runtime ones, so one misbehaving node does
                // not stop the loop.
                exceptions = addExceptions(exceptions, current);
            }
        }
        // One success is enough to return a value; the failures of the other nodes are discarded.
        if (commandCount > 0) {
            return result;
        }
        
        // Reached only when every admin failed; the folded exception is thrown here rather than
        // inside processExceptions.
        throw processExceptions(method, exceptions);
    }

    /**
     * Runs multiple StreamBase commands on different hosts for a single logical list-returning command.
     *
     * @param <R>               the class of the return type
     * @param method            the method that will be called in the command
     * @param option            an enumeration of the types of how to run the command
     * @param resultType        the class of the return type
     * @param command           the Command to run with the Admin
     * @return the result of executing command
     * @throws StreamBaseException if the command fails on all hosts
     */
    private <R> R[] runListCommand(XmlRpcCommands method, CommandOption option, Class<?> resultType, Command<R[]> command) throws StreamBaseException {
        List<Throwable> exceptions = null;

        // Collects the arrays from all succeeding admins in admin order; duplicate entries from
        // different nodes are kept.
        List<R> result = new ArrayList<R>(); 
        int commandCount = 0;
        
        for (Admin admin : _admins) {
            try {
                // In RETURN_ON_FIRST_SUCCESS mode the first node's array is returned as is, and
                // result is never used.
                if (option != CommandOption.RETURN_ON_FIRST_SUCCESS) {
                    Util.addAll(result, command.execute(admin));
                    commandCount++;
                } else {
                    return command.execute(admin);
                }
            } catch (Exception current) {
                exceptions = addExceptions(exceptions, current);
            }
        }

        if (commandCount > 0) {
            // A generic R[] cannot be created directly, so the array is built by reflection from
            // resultType. If resultType does not fit the element type, toArray throws
            // ArrayStoreException. For example, status with String.class and two nodes returning 3
            // and 2 lines yields a String[5] that toArray fills in place.
            @SuppressWarnings("unchecked")
            R[] r = (R[])Array.newInstance(resultType, result.size());
            return result.toArray(r);
        }
        
        // All admins failed, so the folded exception is thrown.
        throw processExceptions(method, exceptions);
    }
    
    /**
     * Runs multiple StreamBase commands on different hosts for a single logical void command.
     *
     * @param method           the method that will be called in the command
     * @param option           an enumeration of the types of how to run the command
     * @param command          the Command to run with the Admin
     * @throws StreamBaseException if the command fails on all hosts
     */
    private void runCommand(XmlRpcCommands method, CommandOption option, VoidCommand command) throws StreamBaseException {
        List<Throwable> exceptions = null;
        int commandCount = 0;
        
        for (Admin admin : _admins) {
            try {
                command.execute(admin);
                // Here the counter is incremented before the early return, unlike in the value
                // runner; only whether it is zero matters.
                commandCount ++;
                if (option == CommandOption.RETURN_ON_FIRST_SUCCESS)
                    return;
            } catch (StreamBaseException current) {
                // Only StreamBaseException is caught here; any other exception type escapes at
                // once and the remaining admins are skipped.
                exceptions = addExceptions(exceptions, current);
            }
        }
        
        // No return value exists, so at least one success simply means the method falls through
        // without error.
        if (commandCount == 0)
            throw processExceptions(method, exceptions);
    }


    /*
     * Methods that are invoked against the cluster
     */
    
    @Override
    public boolean isHA() {
        // Always true, letting callers tell this multi-node view apart from a single-node admin.
        return true;
    }
    
    @Override
    public ByteOrder getByteOrder(final long timeoutMS) throws StreamBaseException {
        // The byte order comes from whichever node answers first. If every node fails, the error
        // message carries the STATUS command description.
        return runCommand(XmlRpcCommands.STATUS, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<ByteOrder>() {
                    @Override
                    public ByteOrder execute(Admin admin) throws StreamBaseException {
                        return admin.getByteOrder(timeoutMS);
                    }
                }
            );
    }

    
    public void modifyApplication(final long timeoutMS, final byte[] application) throws StreamBaseException {
        // Rejected without contacting any node: the NotSupportedException carries the command
        // description.
        throw new NotSupportedException(XmlRpcCommands.MODIFY_APPLICATION.getDescription());
    }

    @Override
    public StreamProperties[] typecheck(final long timeoutMS, final String application, 
                                        final boolean full) throws StreamBaseException {
        // Typechecking runs on the first node that answers and returns that node's stream
        // properties alone.
        return runCommand(XmlRpcCommands.TYPECHECK, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<StreamProperties[]>() {
                    @Override
                    public StreamProperties[] execute(Admin admin) throws StreamBaseException {
                        return admin.typecheck(timeoutMS, application, full);
                    }
                }
              );
    }

    @Override
    public String shutdown(final long timeoutMS, final String containerName) throws StreamBaseException {
        // Not available through the multi-node view; no node is contacted.
        throw new NotSupportedException(XmlRpcCommands.SHUTDOWN.getDescription());
    }
    
    @Override
    public void shutdownOperators(final long timeoutMS, final List<String> operatorNames) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.SHUTDOWN_OPERATORS.getDescription());
    }

    @Override
    public void restartOperators(long timeoutMS, List<String> operatorNames) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.RESTART_OPERATORS.getDescription());
    }

    
    @Override
    public void suspendOperators(final long timeoutMS, final List<String> operatorNames) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.SUSPEND_OPERATORS.getDescription());
    }

    @Override
    public void suspend(final long timeoutMS, final String name) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.SUSPEND.getDescription());
    }
    
    @Override
    public void resumeOperators(final long timeoutMS, final List<String> operatorsNames) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.RESUME_OPERATORS.getDescription());
    }
    
    @Override
    public void resume(final long timeoutMS, final String containerName) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.RESUME.getDescription());
    }
    
    @Override
    public String describe(final long timeoutMS, final String entityName) throws StreamBaseException {
        // The description comes from the first reachable node only.
        return runCommand(XmlRpcCommands.DESCRIBE, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<String>() {
                    @Override
                    public String execute(Admin admin) throws StreamBaseException {
                        return admin.describe(timeoutMS, entityName);
                    }
                }
        );
    }

    @Override
    public boolean checkLicense(final long timeoutMS, final String featureName) throws StreamBaseException {
        // The answer is boxed into Boolean inside the command and unboxed on return; since the
        // delegate returns a primitive boolean, the boxed value is never null.
        return runCommand(XmlRpcCommands.CHECK_LICENSE, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<Boolean>() {
                    @Override
                    public Boolean execute(Admin admin) throws StreamBaseException {
                        return admin.checkLicense(timeoutMS, featureName);
                    }
                }
        );
    }

    
    @Override
    public StreamProperties getStreamProperties(final long timeoutMS, final String streamName, final CaptureTransformStrategy strategy) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_STREAM_PROPERTIES, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<StreamProperties>() {
                    @Override
                    public StreamProperties execute(Admin admin) throws StreamBaseException {
                        // The capture transform strategy is passed through unchanged to the
                        // answering node.
                        return admin.getStreamProperties(timeoutMS, streamName, strategy);
                    }
                }
        );
    }

    
    @Override
    public StreamProperties getStreamProperties(final long timeoutMS, final String streamName) throws StreamBaseException {
        // Defaults the strategy to FLATTEN and goes through the three-argument overload, so the
        // same first-success runner applies.
        return getStreamProperties(timeoutMS, streamName, CaptureTransformStrategy.FLATTEN); 
    }

    @Override
    public StreamProperties getStreamPropertiesByHash(final long timeoutMS, final byte[] hash) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<StreamProperties>() {
                    @Override
                    public StreamProperties execute(Admin admin) throws StreamBaseException {
                        // The hash is passed by reference to each node tried; nothing here copies
                        // it.
                        return admin.getStreamPropertiesByHash(timeoutMS, hash);
                    }
                }
        );
    }
    
    @Override
    public String[] listEntities(final long timeoutMS, final String entityType, final int flags, 
            final CaptureTransformStrategy strategy) throws StreamBaseException {
        return runCommand(XmlRpcCommands.LIST_ENTITIES, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<String[]>() {
                    @Override
                    public String[] execute(Admin admin) throws StreamBaseException {
                        // Uses the value runner rather than runListCommand, so only the first
                        // answering node's entity list is returned, not a merge across nodes.
                        return admin.listEntities(timeoutMS, entityType, flags, strategy);
                    }
                }
        );
    }

    @Override
    public Schema getSchemaByHash(final long timeoutMS, final byte[] hash) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_SCHEMA_BY_HASH, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<Schema>() {
                    @Override
                    public Schema execute(Admin admin) throws StreamBaseException {
                        // Schema lookup by hash stops at the first node that resolves it; a node
                        // that throws, for example because it does not know the hash, makes the
                        // runner try the next one.
                        return admin.getSchemaByHash(timeoutMS, hash);
                    }
                }
        );
    }

    
    @Override
    public Schema getSchemaByName(final long timeoutMS, final String schemaName) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_SCHEMA_BY_NAME, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<Schema>() {
                    @Override
                    public Schema execute(Admin admin) throws StreamBaseException {
                        // Same first-success lookup as getSchemaByHash, keyed by schema name.
                        return admin.getSchemaByName(timeoutMS, schemaName);
                    }
                }
        );
    }

    @Override
    public void drain(final long timeoutMS, final String containerName) throws StreamBaseException {
        // Draining is not offered across the cluster and always throws.
        throw new NotSupportedException(XmlRpcCommands.DRAIN.getDescription());
    }
    
    @Override
    public String[] getOperatorProperties(final long timeoutMS, final String operatorName) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_OPERATOR_PROPERTIES, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<String[]>() {
                    @Override
                    public String[] execute(Admin admin) throws StreamBaseException {
                        // Returns the property list of the first node that answers.
                        return admin.getOperatorProperties(timeoutMS, operatorName);
                    }
                }
        );
    }
    
    @Override
    public String getOperatorProperty(final long timeoutMS, final String operatorName, final String propertyName) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_OPERATOR_PROPERTY, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<String>() {
                    @Override
                    public String execute(Admin admin) throws StreamBaseException {
                        // A single property value from the first node that answers; other nodes
                        // are not compared.
                        return admin.getOperatorProperty(timeoutMS, operatorName, propertyName);
                    }
                }
        );
    }
    
    @Override
    public void setOperatorProperty(final long timeoutMS, final String operatorName, final String propertyName, final String value) throws StreamBaseException {
        // Writing operator properties is unsupported here, whereas reading them is supported
        // above.
        throw new NotSupportedException(XmlRpcCommands.SET_OPERATOR_PROPERTY.getDescription());
    }
    
    @Override
    public String[] operatorStatus(final long timeoutMS, final String containerName) throws StreamBaseException {
        // Status lines from every reachable node are concatenated into one String[]; a node that
        // fails contributes nothing and raises no error as long as another node succeeds.
        return runListCommand(XmlRpcCommands.OPERATOR_STATUS, CommandOption.RUN_ALL_NODES, String.class, 
                new Command<String[]>() {
                    @Override
                    public String[] execute(Admin admin) throws StreamBaseException {
                        return admin.operatorStatus(timeoutMS, containerName);
                    }
                }
        );
    }

    @Override
    public String[] status(final long timeoutMS, final boolean verbose) throws StreamBaseException {
        // Merged like operatorStatus. With nodes returning 4 and 6 lines and a third node failing,
        // the caller gets 10 lines and no exception.
        return runListCommand(XmlRpcCommands.STATUS, CommandOption.RUN_ALL_NODES, String.class, 
                new Command<String[]>() {
                    @Override
                    public String[] execute(Admin admin) throws StreamBaseException {
                        return admin.status(timeoutMS, verbose);
                    }
                }
        );
    }

    @Override
    public SubscriptionEntry subscribe(final long timeoutMS, final SubscriptionEntry subscription, 
            final List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException {
        // Iterates over the caller-supplied connections instead of _admins, calling each
        // connection's own subscribe.
        List<Throwable> exceptions = null;
        SubscriptionEntry retSubscription = null;
        int commandCount = 0;
        for (TupleConnections.StreamTupleConnection conn : connections) {
            try {
                SubscriptionEntry tcProps = conn.connection.subscribe(timeoutMS, subscription);
                if (tcProps != null) {
                    // The last non-null SubscriptionEntry wins; a connection returning null still
                    // counts as a success.
                    retSubscription = tcProps;
                }
                commandCount++;
            } catch (StreamBaseException current) {
                exceptions = addExceptions(exceptions, current);
            }
        }
        // Both a success and a non-null entry are required. If every connection succeeds but
        // returns null, exceptions is still null and processExceptions yields a plain
        // StreamBaseException with the message and URI parameter.
        if (commandCount > 0 && retSubscription != null) {
            return retSubscription;
        } else {
            throw processExceptions(XmlRpcCommands.SUBSCRIBE, exceptions);
        }
    }
    
    @Override
    public void unsubscribe(final long timeoutMS, final StreamProperties props, final String logicalstream,
            final List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException {
        List<Throwable> exceptions = null;
        int commandCount = 0;
        for (TupleConnections.StreamTupleConnection conn : connections) {
            try {
                // Each connection is unsubscribed independently, and failures are collected rather
                // than stopping the loop.
                conn.connection.unsubscribe(timeoutMS, props, logicalstream);
                commandCount++;
            } catch (StreamBaseException current) {
                exceptions = addExceptions(exceptions, current);
            }
        }
        // Fails only when no connection unsubscribed. An empty connections list also lands here
        // with exceptions null, producing a plain exception.
        if (commandCount == 0) {
            throw processExceptions(XmlRpcCommands.SUBSCRIBE, exceptions);
        }
    }

    @Override
    public String[] listConnections(long timeoutMS, StreamBaseAdminClient.ListConnectionArgument... args) throws StreamBaseException {
        // Connection listing is unsupported for the multi-node view.
        throw new NotSupportedException(XmlRpcCommands.LIST_CONNECTIONS.getDescription());
    }
    
    @Override
    public String[] internalCommand(long timeoutMS, String... args) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.INTERNAL_COMMAND.getDescription());
    }
    
    @Override
    public void enqueue(final long timeoutMS, final StreamProperties props, final Collection<String> tuples)
        throws StreamBaseException {
        // Tuples are sent to every node. The call succeeds if at least one node accepted them, and
        // nodes that rejected them are not reported to the caller.
        runCommand(XmlRpcCommands.ENQUEUE, CommandOption.RUN_ALL_NODES,
                new VoidCommand() {
                    @Override
                    public void execute(Admin admin) throws StreamBaseException {
                        admin.enqueue(timeoutMS, props, tuples);
                    }
                }
        );
    }
    
    @Override
    public void setRuntimeParam(long timeoutMS, String paramName, String paramValue, String operator)
        throws StreamBaseException { 
        // Runtime parameters cannot be set through this view.
        throw new NotSupportedException(XmlRpcCommands.SET_RUNTIME_PARAM.getDescription());
    }
    
    @Override
    public String[] addContainer(long timeoutMS, String containerName, byte[] application, List<String> containerStreamMappings)
        throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.ADD_CONTAINER.getDescription());
    }
    
    @Override
    public String[] addDeploy(long timeoutMS, byte[] deploy, List<String> args) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.ADD_DEPLOY.getDescription());
    }
    
    @Override
    public String[] restartContainer(long timeoutMS, String containerName) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.REMOVE_CONTAINER.getDescription());
    }
    
    @Override
    public String[] removeContainer(long timeoutMS, String containerName, List<String> args) throws StreamBaseException {
        // Container removal is unsupported here and always throws.
        throw new NotSupportedException(XmlRpcCommands.REMOVE_CONTAINER.getDescription());
    }
    
    @Override
    public String[] modifyContainer(long timeoutMS, String containerName, List<String> args) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.MODIFY_CONTAINER.getDescription());
    }
    
    @Override
    public String[] killConnection(long timeoutMS, byte[] connectionId) throws StreamBaseException {
        // Both killConnection and killAllConnections throw with the same command description.
        throw new NotSupportedException(XmlRpcCommands.KILL_CONNECTIONS.getDescription());
    }
    
    @Override
    public String[] killAllConnections(long timeoutMS) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.KILL_CONNECTIONS.getDescription());
    }
    
    @Override
    public String[] manageJdbcConnections(long timeoutMS, List<String> args) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.MANAGE_JDBC_CONNECTIONS.getDescription());
    }

    @Override
    public void setLeadershipStatus(long timeoutMS, Constants.LeadershipStatus leadershipStatus) throws StreamBaseException {
        // Leadership status can be neither set nor read through this view.
        throw new NotSupportedException(XmlRpcCommands.SET_LEADERSHIP_STATUS.getDescription());
    }
    
    @Override
    public Constants.LeadershipStatus getLeadershipStatus(long timeoutMS) throws StreamBaseException {
        throw new NotSupportedException(XmlRpcCommands.GET_LEADERSHIP_STATUS.getDescription());
    }
    
    private StreamBaseException processExceptions(XmlRpcCommands method, List<Throwable> exceptions) {
        // Prefixes the command description, renders every configured node's base URI, and passes
        // XmlRpcException as the kind of failure ranked below all others.
        return processExceptions("Unable to run command: " + method.getDescription(), 
                exceptions, createBaseURIString(uris), XmlRpcException.class);
    }
    
    /**
     * Add exception to a list of exceptions
     *
     * @param exceptions a list of existing exceptions
     * @param current a new exception to be added to the list
     * @return a combined list of exceptions, after current has been appended to exceptions
     */
    public static List<Throwable> addExceptions(List<Throwable> exceptions, Throwable current) {
        // A null list is replaced by a new one, so callers must keep the returned reference, as
        // the runners do by reassigning exceptions.
        if (exceptions == null) {
            exceptions = new ArrayList<Throwable>();
        }
        exceptions.add(current);
        return exceptions;
    }
    
    /**
     * Processes a list of exceptions from running several commands against StreamBase nodes
     * and turns them into a single StreamBaseException
     *
     * @param message Message to display to customer describing the error
     * @param exceptions a list of Exceptions that needs to be bundled
     * @param baseURIString The base URI to display
     * @param exceptionsCheck the exception type that is expected; the first exception
     *                        not caused by it is returned directly
     *
     * @return an appropriate StreamBaseException bundling all of the errors
     */
    public static StreamBaseException processExceptions(String message, List<Throwable> exceptions, 
            String baseURIString, Class<?> exceptionsCheck) {
        // With nothing recorded, a bare exception carrying only the message and the streambase.uri
        // parameter is returned.
        if (exceptions == null)
            return new StreamBaseException(message).setParam("streambase.uri", baseURIString);
        
        // Return the first exception that is not caused by exceptionsCheck
        for (Throwable e : exceptions) {
            // The first exception for which Util.hasException reports no link to exceptionsCheck
            // is returned alone, and the rest are discarded. For example, if node A fails through
            // an XmlRpcException and node B with some other error, B's error is returned.
            if (!Util.hasException(e, exceptionsCheck)) {
                // An existing StreamBaseException is reused, keeping any URI parameter it already
                // has; any other Throwable is wrapped and tagged.
                return ((e instanceof StreamBaseException) ? addURIParam((StreamBaseException)e, baseURIString) :
                                                             new StreamBaseException(e).setParam("streambase.uri", baseURIString));
            }
        }
        
        // Reached only when every exception is of the checked kind. A single one is returned
        // unwrapped as above; several are bundled into a StreamBaseListException under the
        // message.
        if (exceptions.size() == 1) {
            return ((exceptions.get(0) instanceof StreamBaseException) ? addURIParam((StreamBaseException)exceptions.get(0), baseURIString) :
                                                                         new StreamBaseException(exceptions.get(0)).setParam("streambase.uri", baseURIString));
        } else {
            return new StreamBaseListException(message, exceptions).setParam("streambase.uri", baseURIString);
        }
    }
    
    private static StreamBaseException addURIParam(StreamBaseException e, String baseURIString) {
        // Fills the URI parameter only when it is empty, so a node-specific URI set earlier is
        // kept; the same instance is modified and returned.
        if (Util.isEmpty(e.getParam("streambase.uri")))
            e.setParam("streambase.uri", baseURIString);
        
        return e;
    }

    @Override
    public void setConnectionID(ByteString _connectionid) {
        for (Admin admin : _admins) {
            // Every admin receives the same connection id, whichever node later answers a command.
            admin.setConnectionID(_connectionid);
        }
    }

    @Override
    public ByteString getConnectionID() {
        // Returns the first non-null id in admin order, or null when no admin holds one.
        for (Admin admin : _admins) {
            ByteString connId = admin.getConnectionID(); 
            if (connId != null)
                return connId;
        }
        return null;
    }
    
    public static String createBaseURIString(Collection<StreamBaseURI> uris) {
        // Maps each URI to its base URI and lets StreamBaseURI.toString render the collection as
        // the single string stored in the streambase.uri parameter.
        return StreamBaseURI.toString(Util.transform(uris, new Converter<StreamBaseURI, StreamBaseURI>() {
            @Override
            public StreamBaseURI convert(StreamBaseURI input) {
                return input.getBaseURI();
            }}));
    }

    @Override
    public Tuple getDynamicVariables(final long timeoutMS, final Path modulePath) throws StreamBaseException {
        return runCommand(XmlRpcCommands.GET_DYNAMIC_VARIABLES, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<Tuple>() {
                    @Override
                    public Tuple execute(Admin admin) throws StreamBaseException {
                        // The dynamic variables are read from the first node that answers for the
                        // given module path.
                        return admin.getDynamicVariables(timeoutMS, modulePath);
                    }
                }
        );
    }

    @Override
    public void setDynamicVariable(final long timeoutMS, final Path dynamicVariablePath, final Object value) throws StreamBaseException {
        // The variable is set on every node, and the call succeeds if any node accepted it.
        runCommand(XmlRpcCommands.SET_DYNAMIC_VARIABLE, CommandOption.RUN_ALL_NODES, new VoidCommand() {
            @Override
            public void execute(Admin admin) throws StreamBaseException {
                admin.setDynamicVariable(timeoutMS, dynamicVariablePath, value);
            }
        });
    }

    @Override
    public void fastForwardTime(final long timeout, final Object value) throws StreamBaseException {
        // Time is advanced on every reachable node, with the same tolerance for partial failure.
        runCommand(XmlRpcCommands.FAST_FORWARD_TIME, CommandOption.RUN_ALL_NODES, new VoidCommand() {
            @Override
            public void execute(Admin admin) throws StreamBaseException {
                admin.fastForwardTime(timeout, value);
            }
        });
    }

    @Override
    public String getEvalCacheContent(final long timeout, final String containerName) throws StreamBaseException {
        // Although every node is queried, the value runner returns only the last successful node's
        // content, not a concatenation.
        return runCommand(XmlRpcCommands.GET_EVAL_CACHE_CONTENT, CommandOption.RUN_ALL_NODES, new Command<String>() {
            @Override
            public String execute(Admin admin) throws StreamBaseException {
                return admin.getEvalCacheContent(timeout, containerName);
            }          
        });
    }

    @Override
    public String getTargetTime(final long timeout) throws StreamBaseException {
        // Every node is asked, and the target time of the last node that answers is returned.
        return runCommand(XmlRpcCommands.GET_TARGET_TIME, CommandOption.RUN_ALL_NODES, new Command<String>() {
            @Override
            public String execute(Admin admin) throws StreamBaseException {
                return admin.getTargetTime(timeout);
            }          
        });
    }

    @Override
    public Schema.Field getDynamicVariableField(final long timeoutMS, final Path dynamicVariablePath) throws StreamBaseException {       
        // A single field description from the first node that answers; if all fail, the error
        // names the GET_DYNAMIC_VARIABLES command.
        return runCommand(XmlRpcCommands.GET_DYNAMIC_VARIABLES, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<Schema.Field>() {
                    @Override
                    public Schema.Field execute(Admin admin) throws StreamBaseException {
                        return admin.getDynamicVariableField(timeoutMS, dynamicVariablePath);
                    }
                }
        );   
    }

    @Override
    public List<Tuple> readTable(final long timeoutMS, final String tablePath, final int rowLimit, final String predicate) throws StreamBaseException {
        // The table is read from the first node that answers; rowLimit and predicate are passed
        // through unchanged.
        return runCommand(XmlRpcCommands.READ_TABLE, CommandOption.RETURN_ON_FIRST_SUCCESS, new Command<List<Tuple>>() {
            @Override
            public List<Tuple> execute(Admin admin) throws StreamBaseException {
                return admin.readTable(timeoutMS, tablePath, rowLimit, predicate);
            }
        });
    }

    @Override
    public String clearEvalCache(final long timeoutMS, final String containerName) throws StreamBaseException {
        // The cache is cleared on every reachable node, but only the reply of the last successful
        // node is returned.
        return runCommand(XmlRpcCommands.CLEAR_EVAL_CACHE, CommandOption.RUN_ALL_NODES, new Command<String>() {
            @Override
            public String execute(Admin admin) throws StreamBaseException {
                return admin.clearEvalCache(timeoutMS, containerName);
            }
        });
    }
    
    @Override
    public String getMapperCacheContent(final long timeoutMS, final String containerName) throws StreamBaseException {
        // Queried on all nodes like getEvalCacheContent, returning the last successful node's
        // content.
        return runCommand(XmlRpcCommands.GET_MAPPER_CACHE_CONTENT, CommandOption.RUN_ALL_NODES, new Command<String>() {
            @Override
            public String execute(Admin admin) throws StreamBaseException {
                return admin.getMapperCacheContent(timeoutMS, containerName);
            }
        });
    }

    @Override
    public Map<Integer, String> getNamesForContainer(final long timeoutMS, final int id) throws StreamBaseException {
        // The id-to-name map comes from the first node that answers.
        return runCommand(XmlRpcCommands.GET_NAMES_FOR_CONTAINER, CommandOption.RETURN_ON_FIRST_SUCCESS, 
                new Command<Map<Integer, String>>() {
                    @Override
                    public Map<Integer, String> execute(Admin admin) throws StreamBaseException {
                        return admin.getNamesForContainer(timeoutMS, id);
                    }
                }
        );                
    }
}
