package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.internal.ClientUtils;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * This client is used to perform administrative tasks against a StreamBase server. Note that a single
 * instance of this object should not be accessed from multiple threads simultaneously.
 * Please note this object should be closed after use by {@link #close()} to ensure all resources are cleaned up.
 * 
 */
public class StreamBaseAdminClient extends BaseClient
{
    /**
     * These are the options accepted for the {@link #listConnections(ListConnectionArgument...)} method.
     */
    public static enum ListConnectionArgument
    {
        /**
         * List only current clients
         */
        current,
        /**
         * List only old clients
         */
        old,
        /**
         * List current and old clients
         */
        all,
        /**
         * Clear old clients
         */
        clearOld;
    }

    /**
     * Create a new Administrative client by using the value of the <code>STREAMBASE_SERVER</code> 
     * environment variable or the system property <code>streambase.uri</code>.
     * @throws StreamBaseException StreamBase error
     *
     */
    public StreamBaseAdminClient() throws StreamBaseException
    {
        this(StreamBaseURI.listFromEnvironment(), null);
    }
    
    /**
     * Create an admin client instance based on the given URI.
     * @param uri the StreamBaseURI for connection
     * @throws StreamBaseException StreamBase error
     */
    public StreamBaseAdminClient(final StreamBaseURI uri) throws StreamBaseException
    {
        // Wraps the single URI in a one-element list so every constructor ends in the
        // list-and-settings form, where the one-URI rule is applied in one place.
        this(Arrays.asList(uri), null);
    }

    
    /**
     * Create an admin client instance based on the given URI.
     * @param uri the StreamBaseURI for connection
     * @throws StreamBaseException StreamBase error
     */
    public StreamBaseAdminClient(final String uri) throws StreamBaseException
    {
        // The string goes through listFromString, so it is split on commas and each part is parsed
        // and validated there. A string naming two servers parses without error but is then
        // refused by the one-URI check below.
        this(StreamBaseURI.listFromString(uri), null);
    }
    
    /**
     * Create an admin client instance based on the given URI.
     * @param uris the StreamBaseURIs for connection
     * @throws StreamBaseException StreamBase error
     */
    public StreamBaseAdminClient(final List<StreamBaseURI> uris) throws StreamBaseException
    {
        // Null settings are passed through, so the base client picks its defaults as documented on
        // the list-and-settings constructor.
        this(uris, null);
    }

    /**
     * Create an admin client instance based on the given URI and settings.
     * @param uris the StreamBaseURIs for connection
     * @param settings the settings used for this client. If null, use default settings.
     * @throws StreamBaseException StreamBase error
     */
    public StreamBaseAdminClient(final List<StreamBaseURI> uris, final ClientSettings settings) throws StreamBaseException
    {
        // The base client must be built first, because the URI count below is read back through
        // getURIs().
        super(uris, settings);
        // Administrative commands address exactly one server. Lists of several URIs are refused
        // here even when listFromString has already accepted them as sharing a container on
        // distinct host/port pairs.
        if (getURIs().size() > 1)
        {
            throw new StreamBaseException(Msg.format("Providing multiple URIs is not supported by StreamBase Administrative clients" +
                                                     ":Multiple URIs not supported with administration commands: {0}", getURIs()));
        }
    }


    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.client.BaseClient#close()
     */
    @Override
    public void close()
    {
        // Nothing to do yet
    }
    
    /**
     * Add a full application to a StreamBase Server.  This deployment must
     * be a full .sbapp application to be processed.
     * <p>
     * An example for the <code>options</code> array follows.
     * <pre>
     *   {
     *       "-up:myFilter",             // update myFilter if it exists, else create it.
     *       "-container:myContainer",   // containerName "myContainer"
     *       // "-shard:2:3",            // Use shard spec: # of servers:server #
     *       // "-replace:noprompt"      // Replace existing application, don't prompt
     *   }
     * </pre>
     * </p>
     * @param deployText The text of the Studio deploy file.
     * @param options    Options for the deployment.
     * @return           The names of existing modules that were replaced
     * @throws StreamBaseException StreamBase error
     * @deprecated use {@link #addContainer(String, String, List)}
     */
    @Deprecated
    public String[] addDeploy(final String deployText, String ... options) 
                                           throws StreamBaseException
    {
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run; it exists only because getBytes(String) declares the checked
            // exception. A null deployText fails with a NullPointerException before any server
            // call.
            return addDeploy(deployText.getBytes("UTF-8"), options);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Add a full application to a StreamBase Server.  This deployment must
     * be a full .sbapp application to be processed.
     * <p>
     * An example for the <code>options</code> array follows.
     * <pre>
     *   {
     *       "-up:myFilter",             // update myFilter if it exists, else create it.
     *       "-container:myContainer",   // containerName "myContainer"
     *       // "-shard:2:3",            // Use shard spec: # of servers:server #
     *       // "-replace:prompt"        // Replace existing application, prompt the user
     *       // "-replace:noprompt"      // Replace existing application, don't prompt
     *   }
     * </pre>
     * </p>
     * @param deployBytes  The data of the Studio deploy file.
     * @param options      Options for the deployment.
     * @return             The names of existing modules that were replaced
     * @throws StreamBaseException StreamBase error
     * @see #addContainer(String, String, List)
     * @see #addContainer(String, File, List)
     * @deprecated use {@link #addContainer(String, byte[], List)}
     */
    @Deprecated
    public String[] addDeploy(final byte[] deployBytes, String ... options)
                                           throws StreamBaseException
    {
        // Each admin call reads the XML-RPC timeout from the current settings at call time rather
        // than storing it, so every request in this class uses that one limit. A call with no
        // options turns the empty varargs array into an empty list.
        return _admin.addDeploy(getSettings().getXmlRpcTimeoutMS(),
                                              deployBytes,
                                              Util.asList(options));
    }

    /**
     * Add a full application to a StreamBase Server.  This deployment must
     * be a full .sbapp application to be processed.
     * <p>
     * An example for the <code>options</code> array follows.
     * <pre>
     *   {
     *       "-up:myFilter",             // update myFilter if it exists, else create it.
     *       "-container:myContainer",   // containerName "myContainer"
     *       // "-shard:2:3",            // Use shard spec: # of servers:server #
     *       // "-replace:noprompt"      // Replace existing application, don't prompt
     *   }
     * </pre>
     * </p>
     * @param deployFile Studio deploy file.
     * @param options    Options for the deployment.
     * @return The names of existing modules that were replaced
     * @throws StreamBaseException StreamBase error
     * @deprecated use {@link #addContainer(String, File, List)}
     */
    @Deprecated
    public String[] addDeploy(final File deployFile, String ... options)
                                           throws StreamBaseException
    {
        // The whole file is read into a byte array before the request is built, so its size is
        // bounded by memory. Any failure while reading arises before the server is contacted,
        // because arguments are evaluated before the call.
        return addDeploy(Util.readFileIntoBytes(deployFile),  options);
    }

    /**
     * Adds a new container to StreamBase with the specified containerName and
     * fully application EventFlow class text.  It is very similar to {@link #addDeploy(String, String...)}
     * but uses more accurate terminology. A container is a running instance of an application.
     * 
     * <p>The <code>options</code> parameter is a string with zero or more of these option keywords:
     * <table border="1">
     *    <tr><td>{@link Constants#OPTION_ADD_FILENAME}</td><td>File name for application</td></tr>
     *    <tr><td>{@link Constants#OPTION_ADD_LOAD_COUNT}</td><td>Tells LoadBalancers to load this many times</td></tr>
     *    <tr><td>{@link Constants#OPTION_ADD_PARTITION}</td><td>Define the partition name for this container</td></tr>
     *    <tr><td>{@link Constants#OPTION_ADD_REPLICATION_COUNT}</td><td>Replication count for the container</td></tr>
     *    <tr><td>{@link Constants#OPTION_ADD_REPLACE}</td><td>Replacement options</td></tr>
     *    <tr><td>{@link Constants#OPTION_ADD_DRY_RUN}</td><td>Boolean value. Indicates if the add container request should return the impact</td></tr>
     * </table>
     * <p>
     * Here's an example options:
     * 
     * <p>
     *    <table border="1">
     *       <tr><td>{@link Constants#OPTION_ADD_REPLACE}</td><td>{@link Constants#OPTION_ADD_REPLACE_YES}</td><td>Replace if it exists, no prompt</td></tr>
     *       <tr><td>{@link Constants#OPTION_ADD_REPLICATION_COUNT}</td><td>3</td><td>Replication count</td></tr>
     *    </table>
     *    
     *    
     * @param containerName    Containername to associate with this deploy.
     * @param applicationText     EventFlow text for this application.
     * @param options             List of options (see above)
     * @return the server's response strings
     * @throws StreamBaseException StreamBase error
     */
    public String[] addContainer(final String containerName, final String applicationText, final List<String> options)
    throws StreamBaseException
    {
        try
        {
            // The text is sent as UTF-8 bytes, the same encoding the deprecated addDeploy(String,
            // ...) uses. The byte[] overload therefore behaves the same when given UTF-8 data.
            return _admin.addContainer(getSettings().getXmlRpcTimeoutMS(),
                                                     containerName, 
                                                     applicationText.getBytes("UTF-8"), 
                                                     options);
        }
        catch (UnsupportedEncodingException e)
        {
            // Should never happen
            throw new StreamBaseException(e);
        }
        
    }
    
    
    
    /** 
     * See {@link #addContainer(String, String, List)}
     * @param containerName       Containername to associate with this deploy.
     * @param application         EventFlow binary application
     * @param options             List of options
     * @return the server's response strings
     * @throws StreamBaseException StreamBase error
     */
    public String[] addContainer(String containerName, byte[] application, List<String> options) 
    throws StreamBaseException
    {
        // Name, bytes and options are handed on as given; no checks on an empty name or malformed
        // options happen in this method.
        return _admin.addContainer(getSettings().getXmlRpcTimeoutMS(),
                                                 containerName,
                                                 application,
                                                 options);
    }
    
    /**
     * See {@link #addContainer(String, String, List)}. The file name will automatically be appended as "{@value Constants#OPTION_ADD_FILENAME}".
     * @param containerName       Containername to associate with this deploy.
     * @param application         EventFlow application file
     * @param options             List of options
     * @return the server's response strings
     * @throws StreamBaseException StreamBase error
     */    
    public String[] addContainer(String containerName, File application, List<String> options)
    throws StreamBaseException
    {
        // Arguments are evaluated left to right, so the file is read before the options are
        // touched, and a missing file fails first. The list actually sent is the one returned by
        // ClientUtils.addFileNameOption, not necessarily the caller's own list.
        return addContainer(containerName, 
                            Util.readFileIntoBytes(application),
                            ClientUtils.addFileNameOption(options, application));
    }

    /**
     * Get all the properties of a running operator which are avail for
     * modification.
     * <p>The result is a string array with {label, value, label, value, ...}
     * <p>For example:
     * <pre>
     *  { "Limit", "100", "Operation", "SUM", "RetryTime", "2000" }
     *  </pre>
     *  
     * @param operatorName The operator module name
     * @return String list with name, value entries in seperate strings.
     * @throws StreamBaseException StreamBase error
     */
    public String[] getOperatorProperties(final String operatorName) throws StreamBaseException
    {
        // The result alternates labels and values: names sit at even indexes and each value at the
        // next odd index. With the example above, "Operation" is at index 2 and "SUM" at index 3.
        return _admin.getOperatorProperties(getSettings().getXmlRpcTimeoutMS(), 
                                                          operatorName);
    }
    
    /**
     * Get the value of a property of a running operator.
     * @param operatorName The operator module name
     * @param propertyName Property name (must be exact)
     * @return String property value
     * @throws StreamBaseException StreamBase error
     */
    public String getOperatorProperty(final String operatorName, final String propertyName)
                                           throws StreamBaseException
    {
        // The property name is forwarded exactly as given; no trimming or case folding is done
        // here.
        return _admin.getOperatorProperty(getSettings().getXmlRpcTimeoutMS(), 
                                                        operatorName, 
                                                        propertyName);
    }

    /**
     * Set the value of a property of a running operator, see
     * <em>getOperatorProperties</em> for more info.
     * @param operatorName   Fully qualified name of the operator whose property
     *                       you wish to set.
     * @param propertyName   The property name
     * @param value          The property value
     * @throws StreamBaseException StreamBase error
     */
    public void setOperatorProperty(final String operatorName,
                                             final String propertyName, final String value)
                                           throws StreamBaseException
    {
        // The value travels as a string; no conversion to the property's type is done in this
        // client.
        _admin.setOperatorProperty(getSettings().getXmlRpcTimeoutMS(), 
                                                 operatorName, 
                                                 propertyName, 
                                                 value);
    }

    
    
    /**
     * Removes a container from the StreamBase server.
     *
     * @param containerName    The name of the container.
     * @param options          An array of additional options (such as -save)
     * @return                 The names of modules that were unloaded.
     * @throws StreamBaseException StreamBase error
     */
    public String[] removeContainer(String containerName, String ... options)
                                           throws StreamBaseException
    {
        // Calling with no options is allowed and sends an empty list.
        return _admin.removeContainer(getSettings().getXmlRpcTimeoutMS(), 
                                                    containerName, 
                                                    Util.asList(options));
    }



    /**
     *  This is an alias for operator control: operatorsStart
     * @param operatorNames    List of operators to be started.
     * @throws StreamBaseException StreamBase error
     */
    public void restartOperators(List<String> operatorNames) throws StreamBaseException
    {
        // All names go in one list, so the whole group is sent in a single request.
        _admin.restartOperators(getSettings().getXmlRpcTimeoutMS(), operatorNames);
    }

    /**
     * Restarts the given container.
     * @param containerName    The name of the container to restart.
     * @return                 The server's response strings.
     * @throws StreamBaseException StreamBase error
     */
    public String[] restartContainer(final String containerName) throws StreamBaseException
    {
        return _admin.restartContainer(getSettings().getXmlRpcTimeoutMS(), 
                                                     containerName);
    }

    /**
     *  Fast forward logical time from its current value by interval
     *  expressed in milliseconds.<BR>
     *  The time, in milliseconds, between the current time
     *  and the new intermediate target time is spread out
     *  evenly over a period of 100 milliseconds.  Obviously,
     *  the system is not so fast that all events pending
     *  delivery before the intermediate target time are
     *  actually delivered in this very short time.  However
     *  they are being delivered with monotonically increasing
     *  logical timestamps for a sufficient length of time
     *  to ensure that they all are perceived as being within
     *  the requested bump of logical time.<BR>
     *  To be valid for fastForwardTime, the LockStepMode
     *  configuration element must have a value of "external".
     *  @param time the time expression for when to fast-forward. (see applications guide)
     * @throws StreamBaseException StreamBase error
     */
    public void fastForwardTime(final String time) throws StreamBaseException
    {
        // The time expression is forwarded without parsing. As described above, it only applies
        // when LockStepMode is "external".
        _admin.fastForwardTime(getSettings().getXmlRpcTimeoutMS(), 
                               time);
    }

    /**
     * Returns the target time at which the application
     * will pause.
     * @return the target time.
     * @throws StreamBaseException StreamBase error
     */
    public String getTargetTime() throws StreamBaseException
    {
        return _admin.getTargetTime(getSettings().getXmlRpcTimeoutMS());
    }

    /**
     * Returns a string containing a dump of the current contents
     * of the EvalCache.
     * <p>
     *  <pre>
        "Hash: 1794820247, size=2
          &nbsp;&nbsp;&nbsp;&nbsp;  Key sz=2, hits=337 entry={boolean, int} -> value={boolean, double}
          &nbsp;&nbsp;&nbsp;&nbsp;  Key sz=2, hits=0 entry={boolean, string} -> value={boolean, double}

        "Hash: 2004423567, size=2
          &nbsp;&nbsp;&nbsp;&nbsp;  Key sz=1, hits=4 entry={string} -> value={string}
          &nbsp;&nbsp;&nbsp;&nbsp;  Key sz=1, hits=0 entry={int} -> value={DateFormatter:1}
     * </pre>
     * @param containerName    empty string for the current container; otherwise the fully qualified container name to query.
     * @throws StreamBaseException StreamBase error
     */
    public String getEvalCacheContent(final String containerName) throws StreamBaseException
    {
        // The name is forwarded unchanged; the empty string selects the current container.
        return _admin.getEvalCacheContent(getSettings().getXmlRpcTimeoutMS(), containerName);
    }
    
    /**
     * Forces the cache to be reloaded
     * @param containerName    "" for current container or a fully qualified container name.
     * @throws StreamBaseException StreamBase error
     */
    public String clearEvalCache(final String containerName) throws StreamBaseException
    {
        // The name is forwarded unchanged; "" selects the current container, as in
        // getEvalCacheContent.
        return _admin.clearEvalCache(getSettings().getXmlRpcTimeoutMS(), containerName);
    }

    
    /**
     *  Same as <code>getEvalCacheContent</code>, but for Java Plugins.
     * @param containerName    "" for current container or a fully qualified container name.
     * @throws StreamBaseException StreamBase error
     */
    public String getMapperCacheContent(final String containerName) throws StreamBaseException
    {
        // The same container-name convention as getEvalCacheContent applies.
        return _admin.getMapperCacheContent(getSettings().getXmlRpcTimeoutMS(), containerName);
    }

    /**
     * This is an alias for operator control: operatorsStart
     * @param operatorNames    The operators to resume.
     * @throws StreamBaseException StreamBase error
     */
    public void resumeOperators(final List<String> operatorNames) throws StreamBaseException
    {
        _admin.resumeOperators(getSettings().getXmlRpcTimeoutMS(),
                               operatorNames);
    }

    /**
     * Resumes the given container.
     * @param containerName the container to resume
     * @throws StreamBaseException StreamBase error
     */
    public void resume(final String containerName) throws StreamBaseException
    {
        _admin.resume(getSettings().getXmlRpcTimeoutMS(), containerName);
    }


    /**
     *  This is the same as sbadmin shutdown and will cause the default 
     *  container to be shutdown and the server to shutdown if the default container is the
     *  only container running.  See {@link #shutdown(String)} to shutdown specific containers.
     * @return    List of modules unloaded.
     * @throws StreamBaseException StreamBase error
     */ 
    public String shutdown() throws StreamBaseException
    {
        // Null is passed as the container name, so the choice of container is left to how the
        // server treats a missing name. The description above names the default container.
        return shutdown(null);
    }

    /**
     * Shutdown a specific container. This may result in the full server shutdown if this is the last container.
     * @param containerName    The name of the container to shutdown.
     * @return                 List of modules unloaded.
     * @throws StreamBaseException StreamBase error
     */
    public String shutdown(final String containerName) throws StreamBaseException
    {
        // The timeout bounds only this request. As the description above says, shutting down the
        // last container can also stop the server.
        return _admin.shutdown(getSettings().getXmlRpcTimeoutMS(), containerName);
    }

    /**
     * This is an alias for operator control: operatorsShutdown
     * @param operatorNames    Operators (and their children) to shutdown/unload
     * @throws StreamBaseException StreamBase error
     */
    public void shutdownOperators(final List<String> operatorNames) throws StreamBaseException
    {
        _admin.shutdownOperators(getSettings().getXmlRpcTimeoutMS(), operatorNames);
    }

    /**
     * This is an alias for operator control: operatorsSuspend
     * @param operatorNames    List of operators to be suspended.
     * @throws StreamBaseException StreamBase error
     */
    public void suspendOperators(final List<String> operatorNames) throws StreamBaseException
    {
        _admin.suspendOperators(getSettings().getXmlRpcTimeoutMS(), operatorNames);
    }

    /**
     * Suspend a container (all containers if empty)
     * Tuples stop flowing immediately.
     * @param containerName empty for "default" container, a valid container name, or "*" for all containers
     * @throws StreamBaseException StreamBase error
     */
    public void suspend(final String containerName) throws StreamBaseException
    {
        // Unlike drain, "*" is documented as valid here and addresses every container.
        _admin.suspend(getSettings().getXmlRpcTimeoutMS(), containerName);
    }
    
    /**
     * Stops input streams. No new tuples are accepted, and client is not allowed to submit any new tuples.
     * Existing queued tuple is processed and all tuples in memory will be flushed.
     * Cancels heartbeats being emitted if they are enabled.
     * FastForward is also immediately suspend if enabled.
     * @throws StreamBaseException StreamBase error
     */
    public void drain() throws StreamBaseException
    {
        // Passes null for the container, the same convention as shutdown().
        drain(null);
    }
    
    /**
     * See {@link #drain()}
     * @param containerName empty for 'default' container otherwise the name of the container. "*" is not supported here.
     * @throws StreamBaseException StreamBase error
     */
    public void drain(final String containerName) throws StreamBaseException
    {
        // The name, including the null from drain(), is forwarded unchanged; "*" is documented as
        // unsupported for this call.
        _admin.drain(getSettings().getXmlRpcTimeoutMS(), containerName);
    }
    
    /**
     * Return the current subscribers to tuples. All enqueue, subscribe, timerOperator and user to the default container will be shown.
     *  See {@link #listEntities(String, int)} if you also want the query tables and streams listed.
     * <p>The result is an array of strings, an entry for each connection.</p>
     * <pre>{[{
     *    "user": "admin",
     *    "host_group_id": -428163523,
     *    "container": "default",
     *    "host": "e:52831",
     *    "version": "2.0",
     *    "type": "admin",
     *    "in_use_total": 0,
     *    "id": "SB2:u33"
     * },
     * {
     *    "user": "admin-thpool",
     *    "host_group_id": 1671307808,
     *    "container": "",
     *    "host": "f:52832",
     *    "version": "6.0",
     *    "type": "admin",
     *    "in_use_total": 0,
     *    "id": "SB6:u32"
     *}]}</pre> 
     * @param options which connections to list, see {@link ListConnectionArgument}
     * @return an entry for each connection
     * @throws StreamBaseException StreamBase error
     */
    public String[] listConnections(ListConnectionArgument ... options) throws StreamBaseException
    {
        // The enum values are sent as the raw varargs array; a call with no arguments sends an
        // empty array.
        return _admin.listConnections(getSettings().getXmlRpcTimeoutMS(), options);
    }
    
    /**
     * Return all connections and entities requested.
     * <pre>{ 
     *[ {"type": "client",...},
     *   {"type": "stream",
     *    "display_name":"Orders", 
     *    "full_name":"file.eventflow.Orders",
     *    "is_enqueue":false,
     *    "schema_name": "file.eventflow.Orders_type" ,
     *    "in_use_total": 2,
     *    "subscription_count": 1,
     *    "statement_type": "test code",
     *    "schema_display_name": "file.eventflow.Orders"... },
     *   {"type": "query_table",...},
     *   {"type": "modulename",...},...
     * ]
     * }</pre>
     * @see #listConnections(ListConnectionArgument...)
     * @param entityType the type of entities to list
     * @param flags flags controlling the listing
     * @return an entry for each entity
     * @throws StreamBaseException StreamBase error
     */
    public String[] listEntities(String entityType, int flags) throws StreamBaseException
    {
        // The capture transform strategy is fixed at FLATTEN, so callers of this method cannot
        // choose another strategy.
        return _admin.listEntities(getSettings().getXmlRpcTimeoutMS(), 
                                   entityType, 
                                   flags, 
                                   CaptureTransformStrategy.FLATTEN);
    }

    /**
     * Kill all Admin Client connections to the server.  This will include
     * ClientUtils connections etc.   This should not be used to stop BE or
     * other client applications in production code.  The equivalent command 
     * line tool is sbadmin killconnections.
     * @return                 String array summarizing the killed(k) and skipped(s) connections
     * @throws StreamBaseException StreamBase error
     */
    public String[] killAllConnections() throws StreamBaseException
    {
        return _admin.killAllConnections(getSettings().getXmlRpcTimeoutMS());
    }

    
    /**
     * Kills a connection identified by the connection id.
     * @param connectionId    The connection id.
     * @return          String array summarizing the killed(k) and skipped(s) connections
     * @throws StreamBaseException StreamBase error
     */
    public String[] killConnection(final byte[] connectionId) throws StreamBaseException
    {
        // The id is passed as raw bytes with no conversion.
        return _admin.killConnection(getSettings().getXmlRpcTimeoutMS(), connectionId);
    }

    /**
     * Internal interface to control JDBC connections. For future use.
     * @param options a list of strings
     * @return the server's response strings
     * @throws StreamBaseException StreamBase error
     */
    public String[] manageJdbcConnections(final List<String> options) throws StreamBaseException
    {
        return _admin.manageJdbcConnections(getSettings().getXmlRpcTimeoutMS(), options);
    }

    
    /**
     * Internal command interface for test code.
     * @param argString an array of strings containing the command and arguments.
     * @return an array of Strings contain the response.
     * @throws StreamBaseException StreamBase error
     */
    public String[] internalCommand(final String ... argString) throws StreamBaseException
    {
        // The varargs array is forwarded as is; the first element is documented as the command and
        // the rest as its arguments.
        return _admin.internalCommand(getSettings().getXmlRpcTimeoutMS(), argString);
    }

    /**
     * Modifies a StreamBase runtime parameter
     * @param paramName  string to identify the parameter to modify. May be one of "ClassLoader" or "StreamBaseThreadPoolSize:value" (without the quotes)
     * @param paramValue the value of the parameter.  Must be an int value.
     * @param operator   the operator the parameter applies to
     * @throws StreamBaseException StreamBase error
     */
    public void setRuntimeParam(final String paramName, final String paramValue,
                                final String operator)
                                           throws StreamBaseException
    {
        // The value stays a string here even though it is documented to hold an int; no parsing
        // happens in this client.
        _admin.setRuntimeParam(getSettings().getXmlRpcTimeoutMS(), 
                               paramName, 
                               paramValue, 
                               operator);
    }

    /**
     * Modifies a running container.
     *
     * @param containerName the container to modify
     * @param options options for the modification
     * @return the server's response strings
     * @throws StreamBaseException StreamBase error
     */
    public String[] modifyContainer(final String containerName, List<String> options)
    throws StreamBaseException
    {
        return _admin.modifyContainer(getSettings().getXmlRpcTimeoutMS(), 
                                      containerName, 
                                      options);
    }
    


    /**
     * Returns the current leadership status. For Frameworks internal use. See {@link Constants.LeadershipStatus}
     * @return a LeadershipStatus that the server currently holds
     * @throws StreamBaseException StreamBase error
     * @deprecated 
     */
    @Deprecated
    public Constants.LeadershipStatus getLeadershipStatus()
        throws StreamBaseException
    {
        // Kept only for compatibility, as the deprecation marks.
        return _admin.getLeadershipStatus(getSettings().getXmlRpcTimeoutMS());
    }
    
    
    /**
     * Sets the current leadership status. For Frameworks internal use. See {@link Constants.LeadershipStatus}
     * @param leadershipStatus The type to set
     * @throws StreamBaseException StreamBase error
     * @deprecated 
     */
    @Deprecated
    public void setLeadershipStatus(final Constants.LeadershipStatus leadershipStatus)
        throws StreamBaseException
    {
        // The enum value is forwarded as given; the matching getter reads the status back.
        _admin.setLeadershipStatus(getSettings().getXmlRpcTimeoutMS(), leadershipStatus);
    }
    
}
