/*
 * Implements the admin operations by turning each one into an XML-RPC call. Calls go over HTTP or
 * HTTPS to "/XMLRPC/" plus the container named in the StreamBaseURI. Every command goes through
 * the private execute method. It starts an asynchronous call with a TimingOutCallback, waits up to
 * the timeout, turns every failure into a StreamBaseException tagged with "streambase.uri", and
 * checks how many values came back. The state shared by the methods is the client, the HTTP header
 * map and the byte order. The byte order comes from the first status call and is needed before
 * schemas or tuples are decoded. addHeader discards the client, so the next execute rebuilds it
 * with the new headers.
 */
package com.melnodor.sb.client;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.SBUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.channels.UnresolvedAddressException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@link Admin} implementation that talks to the server over XML-RPC.
 */
public class XmlRpcAdmin implements Admin {
    /** HTTP header carrying the protocol version,
     * See {@link XmlRpcAdmin#addHeader(String, String)}
     */
    public static final String PROTOCOL_STRING = "protocol";

    /** HTTP header carrying the connection id,
     * See {@link XmlRpcAdmin#addHeader(String, String)}
     */
    public static final String CONNECTION_ID_STRING = "connectionid";

    /**
     * Sentinel passed as numResponse to tell execute not to check the result count; commands that
     * return a list of any length use it.
     */
    private final static int VARIABLE_RESPONSE = 0x7FFFFFFF;
    private final static Logger _LOGGER = LoggerFactory.getLogger(XmlRpcAdmin.class);

    /**
     * Source of host, port, container, credentials and SSL settings for every client built, and of
     * the base URI stamped on every error.
     */
    private final StreamBaseURI _uri;
    /**
     * Becomes null after each addHeader and is rebuilt on the next execute, so it must not be
     * cached elsewhere.
     */
    private XmlRpcClient _xmlRpcClient;
    /**
     * Null until the first status call has parsed the server's byte order; it is set at most once
     * after that.
     */
    private ByteOrder _byte_order;
    /**
     * Kept here and also sent as the CONNECTION_ID_STRING header by setConnectionID.
     */
    private ByteString _connectionID;
    /**
     * Handed to the transport factory of each client built; the constructor always puts the
     * protocol version here.
     */
    private final Map<String, String> _httpHeaders = new HashMap<>();
    /**
     * Chosen once in the constructor and reused by every rebuilt client; null when the URI is not
     * SSL.
     */
    private final SSLSocketFactory sslFactory;
    /**
     * Guards the byte-order parse in status so that only the first status call sets _byte_order;
     * getByteOrder checks it too.
     */
    private boolean _statusCalled = false;
    
    /**
     * @throws StreamBaseException if the host can't be resolved or SSL setup fails
     */
    XmlRpcAdmin(StreamBaseURI uri) throws StreamBaseException
    {
        _LOGGER.trace("XmlRpcAdmin URI: {} SSL? {}", uri, uri.isSSL());
        _uri = uri;
        // An InetSocketAddress built from a host name tries to resolve it at once, so an unknown
        // host fails here instead of on the first call.
        if (new InetSocketAddress(uri.getHost(), uri.getPort()).isUnresolved()) {
            throw new StreamBaseException(MessageFormat.format("UnresolvedAddressException: {0}", uri),
                    new UnresolvedAddressException());
        }
        // SSL with a keystore uses its passphrases; SSL without one uses SSLUtils' default setup;
        // plain HTTP needs no factory.
        if (uri.isSSL()) {
            if (uri.getKeystore() != null) {
                sslFactory = SSLUtils.initSSL(uri.getKeystore(),
                        uri.getKeystorePassphrase(), uri.getKeyPassphrase());
            } else {
                sslFactory = SSLUtils.initSSL();
            }
        } else {
            sslFactory = null;
        }

        // The header goes in before the client is built, because addHeader sets _xmlRpcClient to
        // null and the next step must leave a live client.
        addHeader(PROTOCOL_STRING, String.valueOf(Protocol.PROTOCOL_VERSION));
        
        _xmlRpcClient = newXmlRpcClient(_uri);
    }

    /**
     * Creates a new XmlRpcClient configured for the given URI.
     * 
     * @param uri The uri to connect to
     * @return a new configured XmlRpcClient
     * @throws StreamBaseException if there's an error creating the client
     */
    XmlRpcClient newXmlRpcClient(StreamBaseURI uri) throws StreamBaseException {
        // Builds a fresh client whose transport carries the current header map and SSL factory,
        // pointed at the URL built from the URI.
        XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        client.setTransportFactory(new SBHTTPTransportFactory(client, _httpHeaders, sslFactory));
        try {
            String path = "/XMLRPC/" + uri.getContainer();
            String protocol = uri.isSSL() ? "https" : "http";
            URL jURL = new URL(protocol, uri.getHost(), uri.getPort(), path);
            _LOGGER.trace("xmlrpc URL is {}", jURL);
            config.setServerURL(jURL);
        } catch (MalformedURLException e) {
            throw new StreamBaseException(e);
        }
        // Basic authentication is set only when a user is present; the password is passed exactly
        // as the URI holds it.
        if (uri.getUser() != null) {
            config.setBasicUserName(uri.getUser());
            config.setBasicPassword(uri.getPassword());
        }
        client.setConfig(config);
        return client;
    }
    
    // The byte order is learned from the first status call
    @Override
    public ByteOrder getByteOrder(long timeoutMS) throws StreamBaseException {
        // The first call costs an extra status round trip with verbose off; later calls return the
        // stored value.
        if (!this._statusCalled)  status(timeoutMS, false);
        return _byte_order;
    }
    
    @Override
    public boolean isHA() {
        // This transport always reports itself as not HA.
        return false;
    }
    
    public void modifyApplication(long timeoutMS, byte[] application) throws StreamBaseException
    {
        // The application bytes go as one parameter, and no values are expected back.
        execute(XmlRpcCommands.MODIFY_APPLICATION, new Object[]{application}, 0, timeoutMS);
    }
    
    @Override
    public StreamProperties[] typecheck(long timeoutMS, String application, boolean full) throws StreamBaseException
    {
        // Expects one XML string whose root must be <network>; each <stream> element beneath it
        // becomes one StreamProperties.
        List<?> results = execute(XmlRpcCommands.TYPECHECK, new Object[]{application, full}, 1, timeoutMS);
        String streamstr = (String) results.get(0);
        Document doc = Xml.parseString(streamstr);
        Element elt = doc.getDocumentElement();
        if (!elt.getTagName().equals("network")) throw new StreamBaseException("Expected <network>");
        NodeList nodes = elt.getElementsByTagName("stream");
        StreamProperties[] streams = new StreamProperties[nodes.getLength()];
        for (int i = 0; i < nodes.getLength(); ++i)
            streams[i] = SBUtils.newStreamProperties((Element)nodes.item(i), getByteOrder(timeoutMS));
        return streams;
    }

    @Override
    public String shutdown(long timeoutMS, String containerName) throws StreamBaseException {
        Object[] args;
        if (!Util.isEmpty(containerName)) {
            args = new Object[] {containerName};
        } else {
            args = new Object[] {};
        }
        try {
            List<?> results = execute(XmlRpcCommands.SHUTDOWN, args, VARIABLE_RESPONSE, timeoutMS);
            // The server may return no value, in which case an empty string stands for the result.
            if (results.size() == 0) {
                return "";
            } else {
                return (String)results.get(0);
            }
        } catch (StreamBaseException e) {
            /* When the whole server shuts down, the connection may drop before a
             * response arrives, so a connection error is treated as success.
             */
            if (Util.isEmpty(containerName) && e.getCause() instanceof XmlRpcException &&
                    (e.getCause().getCause() instanceof ConnectException ||
                     e.getCause().getCause() instanceof SocketException)) {
                // This is reached only for a whole-server shutdown whose XmlRpcException wraps a
                // ConnectException or SocketException; a failed named-container shutdown is always
                // rethrown.
                _LOGGER.debug("Ignoring connection error, assuming server shutdown quickly: {}", e);
                _LOGGER.trace(e.getLocalizedMessage());
                return "";
            }
            throw e;
        }
    }
    
    @Override
    public void shutdownOperators(long timeoutMS, List<String> operatorNames) throws StreamBaseException {
        // Each operator name becomes its own XML-RPC parameter through the List overload of
        // execute.
        execute(XmlRpcCommands.SHUTDOWN_OPERATORS, operatorNames, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public void restartOperators(long timeoutMS, List<String> operatorNames) throws StreamBaseException {
        execute(XmlRpcCommands.RESTART_OPERATORS, operatorNames, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public void suspendOperators(long timeoutMS, List<String> operatorNames)
            throws StreamBaseException {
        execute(XmlRpcCommands.SUSPEND_OPERATORS, operatorNames, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public void suspend(long timeoutMS, String name) throws StreamBaseException {
        // Same empty-name rule as shutdown: no name sends no argument.
        Object[] args;
        if (!Util.isEmpty(name)) {
            args = new Object[] {name};
        } else {
            args = new Object[] {};
        }
        execute(XmlRpcCommands.SUSPEND, args, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public void resumeOperators(long timeoutMS, List<String> operatorNames)
            throws StreamBaseException {
        execute(XmlRpcCommands.RESUME_OPERATORS, operatorNames, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public void resume(long timeoutMS, String containerName) throws StreamBaseException {
        Object[] args;
        if (!Util.isEmpty(containerName)) {
            args = new Object[] {containerName};
        } else {
            args = new Object[] {};
        }
        execute(XmlRpcCommands.RESUME, args, 0 /*numResponse*/, timeoutMS);
    }
    
    @Override
    public String describe(long timeoutMS, String entityName) throws StreamBaseException
    {
        // Expects exactly one value, the description string.
        List<?> response = execute(XmlRpcCommands.DESCRIBE, new Object[]{entityName}, 1, timeoutMS);
        return (String)response.get(0);
    }
    
    @Override
    public boolean checkLicense(long timeoutMS, String entityName) throws StreamBaseException
    {
        List<?> response = execute(XmlRpcCommands.CHECK_LICENSE, new Object[]{entityName}, 1, timeoutMS);
        // The single value must be a Boolean; it is unboxed for the return.
        return (Boolean)response.get(0);
    }
    
    @Override
    public StreamProperties getStreamProperties(long timeoutMS, String streamName) throws StreamBaseException 
    {
        // Defaults to the FLATTEN capture strategy.
        return getStreamProperties(timeoutMS, streamName, CaptureTransformStrategy.FLATTEN);
    }

    @Override
    public StreamProperties getStreamProperties(long timeoutMS, String streamName,
            CaptureTransformStrategy strategy) throws StreamBaseException {
        Object[] args = new Object[] {streamName};
        // Only NEST adds the strategy name as a second parameter; any other strategy sends the
        // stream name alone.
        if (strategy == CaptureTransformStrategy.NEST) args = Util.concat(args, new Object[] {strategy.toString()});
        List<?> response = execute(XmlRpcCommands.GET_STREAM_PROPERTIES, args, 1, 
                timeoutMS);
        return SBUtils.newStreamProperties((String)response.get(0), getByteOrder(timeoutMS));
    }

    @Override
    public StreamProperties getStreamPropertiesByHash(long timeoutMS, byte[] hash) throws StreamBaseException
    {
        // The hash goes as a byte array, which Apache XML-RPC sends as base64.
        List<?> response = execute(XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH, new Object[]{hash}, 
                1, timeoutMS);
        return SBUtils.newStreamProperties((String)response.get(0), getByteOrder(timeoutMS));
    }

    public String[] listEntities(long timeoutMS, String entityType, int flags) throws StreamBaseException 
    {
        // Sends no strategy, as the FLATTEN case of the overload below does.
        return toStringArray(execute(XmlRpcCommands.LIST_ENTITIES, new Object[]{entityType, flags}, 
                VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public String[] listEntities(long timeoutMS, String entityType, int flags,
            CaptureTransformStrategy strategy) throws StreamBaseException {
        Object[] args = new Object[] {entityType, flags};
        // As in getStreamProperties, only NEST adds the strategy name after the type and flags.
        if (strategy == CaptureTransformStrategy.NEST) args = Util.concat(args, new Object[] {strategy.toString()});
        return toStringArray(execute(XmlRpcCommands.LIST_ENTITIES, 
                args, VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public Schema getSchemaByHash(long timeoutMS, byte[] hash) throws StreamBaseException
    {
        // The schema comes back as one string and is decoded with the byte order, which may cost a
        // status call.
        List<?> response = execute(XmlRpcCommands.GET_SCHEMA_BY_HASH, new Object[]{hash}, 1, timeoutMS);
        return SBUtils.newSchema((String)response.get(0), getByteOrder(timeoutMS));
    }
    
    @Override
    public Schema getSchemaByName(long timeoutMS, String schemaName) throws StreamBaseException
    {
        List<?> response = execute(XmlRpcCommands.GET_SCHEMA_BY_NAME, new Object[]{schemaName}, 1, timeoutMS);
        return SBUtils.newSchema((String)response.get(0), getByteOrder(timeoutMS));
    }
    
    @Override
    public void drain(long timeoutMS, String containerName) throws StreamBaseException
    {
        Object[] args;
        if (!Util.isEmpty(containerName)) {
            args = new Object[] {containerName};
        } else {
            args = new Object[] {};
        }
        // Same empty-name rule as shutdown.
        execute(XmlRpcCommands.DRAIN, args, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public String[] getOperatorProperties(long timeoutMS, String operatorName) throws StreamBaseException {
        return toStringArray(execute(XmlRpcCommands.GET_OPERATOR_PROPERTIES,
                new Object[] {operatorName}, VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public String getOperatorProperty(long timeoutMS, String operatorName, String propertyName) throws StreamBaseException {
        List<?> results = execute(XmlRpcCommands.GET_OPERATOR_PROPERTY,
                new Object[] {operatorName, propertyName}, VARIABLE_RESPONSE, timeoutMS);
        // No value gives an empty string; otherwise the first value's toString is returned and any
        // further values are ignored.
        return (results.size() == 0) ? "" : results.get(0).toString();
    }

    @Override
    public void setOperatorProperty(long timeoutMS, String operatorName, String propertyName, String value) 
            throws StreamBaseException {
        execute(XmlRpcCommands.SET_OPERATOR_PROPERTY,
                new Object[] {operatorName, propertyName, value}, 0 /*numResponse*/, timeoutMS);
    }

    @Override
    public String[] operatorStatus(long timeoutMS, String containerName) throws StreamBaseException {
        Object[] args;
        if (!Util.isEmpty(containerName)) {
            args = new Object[] {containerName};
        } else {
            args = new Object[] {};
        }
        // Same empty-name rule; each returned value becomes one status string.
        return toStringArray(execute(XmlRpcCommands.OPERATOR_STATUS,
                args, VARIABLE_RESPONSE, timeoutMS));
    }
    
    @Override
    public String[] status(long timeoutMS, boolean verbose) throws StreamBaseException {
        // The reply must hold the byte-order string first, then the status lines, so fewer than
        // two values is treated as an error.
        List<?> status = execute(XmlRpcCommands.STATUS,
                new Object[] {verbose}, VARIABLE_RESPONSE, timeoutMS);
        if (status.size() < 2) {
            throw new StreamBaseException("Unable to process status return from "
                    + "daemon. Could be a sign of client/server version mismatch.");
        }
        // The flag is set before the string is checked, so the byte order is parsed from the first
        // status reply only.
        if (!_statusCalled) {
            _statusCalled = true;
            String byteOrderString = (String) status.get(0);
            if (byteOrderString.equals("little-endian")) {
                _byte_order = ByteOrder.LITTLE_ENDIAN;
            } else if (byteOrderString.equals("big-endian")) {
                _byte_order = ByteOrder.BIG_ENDIAN;
            } else {
                throw new StreamBaseException("Unable to determine tuple protocol byte order");
            }
        }
        // Drops the byte-order entry so callers get only status lines; this works because execute
        // returns a fresh ArrayList.
        status.remove(0);
        return toStringArray(status);
    }

    @Override
    public SubscriptionEntry subscribe(long timeoutMS, SubscriptionEntry subscription, List <TupleConnections.StreamTupleConnection> connections) throws StreamBaseException {
        // Subscribes on every tuple connection and returns the entry from the last one; an empty
        // list returns null.
        SubscriptionEntry retSubscription = null;
        for (TupleConnections.StreamTupleConnection conn : connections) {
            retSubscription = conn.connection.subscribe(timeoutMS, subscription);
        }
        
        return retSubscription;
    }

    @Override
    public void unsubscribe(long timeoutMS, StreamProperties props, String logicalstream, List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException {
        // Unsubscribes on every tuple connection in list order and stops at the first one that
        // throws.
        for (TupleConnections.StreamTupleConnection conn : connections) {
            conn.connection.unsubscribe(timeoutMS, props, logicalstream);
        }
    }

    /**
     * Tag names for the fields of a list-connections entry, gathered here as constants.
     */
    public interface ListConnectionTags {
        public static final String CONNECTION = "connection";
        public static final String STATUS     = "status";
        public static final String PROTOCOL_FAMILY = "protocolFamily";

        public static final String ENQUEUED_STREAMS = "enqueuedStreams";
        public static final String ENQUEUE_PACKETS = "enqueuePackets";
        public static final String DEQUEUE_PACKETS = "dequeuePackets";

        public static final String ENQUEUED = "enqueued";
        public static final String DEQUEUED = "dequeued";

        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String MEMORY = "memory";
        public static final String LOCAL = "local";
        public static final String PEER = "peer";
        public static final String ID = "id";
        public static final String ENQUEUE_BUFFER_SIZE = "enqueueBufferSize";
    }

    @Override
    public String[] listConnections(long timeoutMS, StreamBaseAdminClient.ListConnectionArgument... args)
            throws StreamBaseException {
        // Each argument's toString becomes a parameter; the server replies with one XML document
        // listing the connections.
        String[] stringArgs = new String[args.length];
        for (int i = 0; i < args.length; ++i) stringArgs[i] = args[i].toString();
        List<?> result = execute(XmlRpcCommands.LIST_CONNECTIONS, stringArgs, 1,
                timeoutMS);
        return processListConnections((CharSequence)result.get(0));
    }

    /**
     * Static, so any list-connections XML can be converted without a server call.
     */
    public static String[] processListConnections(CharSequence xmlListConnections) throws StreamBaseException {
        Document d = Xml.parseString(xmlListConnections);
        // Takes every <connection> child of the root; NOT_REQUIRED lets a document with none yield
        // an empty array.
        List<Element> elements = Xml.manyTags(d.getDocumentElement(), "connection", Xml.NOT_REQUIRED);
        String[] results = new String[elements.size()];
        for (int i = 0; i < results.length; ++i) {
            // Each connection element is flattened into one delimited string by Xml.xml2Delimited.
            results[i] = Xml.xml2Delimited(elements.get(i));
        }
        return results;
    }

    @Override
    public String[] killAllConnections(long timeoutMS) throws StreamBaseException {
        // With no parameter the server acts on every connection.
        return toStringArray(execute(XmlRpcCommands.KILL_CONNECTIONS,
                Collections.EMPTY_LIST, VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public String[] killConnection(long timeoutMS, byte[] connectionId) throws StreamBaseException {
        // The single byte-array parameter picks one connection; it is the same command as
        // killAllConnections.
        List<Object> params = new ArrayList<>();
        params.add(connectionId);
        return toStringArray(execute(XmlRpcCommands.KILL_CONNECTIONS, params, VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public String[] manageJdbcConnections(long timeoutMS, List<String> args)
            throws StreamBaseException {
        // Copies the strings into a List<Object> so they can be passed to execute.
        List<Object> params = new ArrayList<>();
        params.addAll(args);
        return toStringArray(execute(XmlRpcCommands.MANAGE_JDBC_CONNECTIONS, params,
                VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public void enqueue(long timeoutMS, StreamProperties props,
            Collection<String> tuples) throws StreamBaseException {
        // An empty collection makes no call at all.
        if (tuples.size() > 0) {
            List<String> params = new ArrayList<>();
            String nameParam = props.getQualifiedName();
            // Any strategy other than FLATTEN is appended after a "+", so stream "s" with NEST is
            // sent as "s+NEST".
            if (props.getCaptureTransformStrategy() != CaptureTransformStrategy.FLATTEN) {
                nameParam += ("+" + props.getCaptureTransformStrategy().toString());
            }
            // The first parameter is the stream name and each tuple string follows as its own
            // parameter.
            params.add(nameParam);
            params.addAll(tuples);
            execute(XmlRpcCommands.ENQUEUE, params, 0,
                    timeoutMS);
        }
    }

    @Override
    public void setRuntimeParam(long timeoutMS, String paramName,
            String paramValue, String operator) throws StreamBaseException {
        // A null operator is sent as an empty string, so the call always has three string
        // parameters.
        if (operator == null) operator = "";
        execute(XmlRpcCommands.SET_RUNTIME_PARAM,
                new Object[] { paramName, paramValue, operator }, 0,
                timeoutMS);
    }
    
    @Override
    public String[] internalCommand(long timeoutMS, String... args) throws StreamBaseException {
        // Each vararg becomes one parameter, and every returned value must be a String.
        return toStringArray(execute(XmlRpcCommands.INTERNAL_COMMAND, args, VARIABLE_RESPONSE, timeoutMS));
    }

    private static String[] toStringArray(List<?> varray) {
        // toArray into String[] throws ArrayStoreException if any element is not a String.
        return varray.toArray(new String[varray.size()]);
    }

    private List<?> execute(XmlRpcCommands method, List<?> args,
            int numResponse, long timeoutMS) throws StreamBaseException {
        // Spreads the list so that each element becomes a separate XML-RPC parameter.
        return execute(method, args.toArray(), numResponse, timeoutMS);
    }

    private List<?> execute(XmlRpcCommands method, Object[] args,
            int numResponse, long timeoutMS) throws StreamBaseException {

        // All commands end up here: it rebuilds the client if needed, makes the call, maps errors,
        // then checks the shape of the reply.
        _LOGGER.trace("Execute xmlrpc method: {} to: {}", method, _uri);

        // Re-create the rpc client if addHeader() has discarded it
        if (_xmlRpcClient == null) {
            _xmlRpcClient = newXmlRpcClient(_uri);
        }

        // Yield to other threads before issuing the call
        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
        }

        // The callback's wait gives up after timeoutMS, which is reported below as a timeout.
        TimingOutCallback callback = new TimingOutCallback(timeoutMS);
        Object response = null;

        try {
            // Only failures that happen while the request is being started surface here; failures
            // on the server or the network arrive through the callback.
            _xmlRpcClient.executeAsync(method.getDescription(), args, callback);
        } catch (XmlRpcException e) {
            throw newExceptionWithURI(e);
        }
        
        try {
            // Blocks until a result, an error or the timeout.
            response = callback.waitForResponse();
            
            if (_LOGGER.isTraceEnabled()) { 
                if (response instanceof Collection<?>)
                    _LOGGER.trace("Got response: [{}]",	Util.join("; ", (Collection<?>)response));
                else if (response instanceof Object[]) 
                    _LOGGER.trace("Got response: [{}]",	Util.join("; ", (Object[])response));
                else
                    _LOGGER.trace("Got response: {}", response);
            }
        } catch (TimingOutCallback.TimeoutException e) {
            // The {1,number,#} pattern prints the timeout without grouping, so 5000 shows as
            // "5000", not "5,000".
            throw new StreamBaseException(MessageFormat.format("Connection to {0} " +
            "timed out after {1,number,#} milliseconds", _uri.getBaseURI(), timeoutMS));
        } catch (XmlRpcException e) {
            // An XML error message is parsed back into a StreamBaseException
            String errorString = e.getMessage();
            // A message starting with "<" is taken as a serialized StreamBaseException and is
            // rebuilt from its XML.
            if (errorString.startsWith("<")) {
                Document exdoc = null;
                try {
                    exdoc = Xml.parseString(e.getMessage());
                } catch (Exception innerException) {
                    // If the xml can't be parsed, give up
                    // and throw the original exception.
                    throw newExceptionWithURI(e);
                }
                // fromXml restores the exception sent by the server, then the URI is added to it.
                throw newExceptionWithURI(StreamBaseException.fromXml(exdoc.getDocumentElement()));
            } else if (e.getCause() != null && e.getCause() instanceof SSLException) {
                if (_uri.isSSL()) {
                    throw new StreamBaseException(MessageFormat.format(
                            "SSL initialization failed to {0} ", _uri.toString()), e);
                } else {
                    throw new StreamBaseException(MessageFormat.format(
                            "Can not make non-ssl connection to ssl-enabled server at {0}",
                            _uri.toString()), e);
                }
            } else {
                throw newExceptionWithURI(e);
            }
        } catch (StreamBaseException e) {
            // Caught before Throwable so an existing StreamBaseException is not wrapped a second
            // time.
            throw e;
        } catch (Throwable e) {
            // Any other failure from the wait is wrapped with the URI attached.
            throw newExceptionWithURI(e);
        }

        if (response == null) {
            throw newExceptionWithURI("XMLRPC result was null");
        }

        // Apache XML-RPC returns XML-RPC arrays as Object[], so every command must reply with an
        // array.
        if (!(response instanceof Object[])) {
            throw newExceptionWithURI(method + ": Expecting XmlRpcClient.execute() to return Object array: returned: "
                    + response.getClass().getName());
        }
        
        // Copies into a mutable list, which status relies on when it removes the first entry.
        List<Object> vresponse = new ArrayList<Object>();
        if (response instanceof Object[]) {
            Object[] array = (Object[]) response;
            for (Object item : array) {
                _LOGGER.trace("response: type {} is {}", item.getClass(), item.toString());
                vresponse.add(item);
            }
        }
        // With a fixed count the sizes must match; describe expects 1, so a reply with two values
        // fails with "Expecting: 1 parameters but got: 2".
        if (numResponse != VARIABLE_RESPONSE && vresponse.size() != numResponse) {
            throw newExceptionWithURI(method + ": Expecting: " + numResponse
                            + " parameters but got: " + vresponse.size());
        }
        return vresponse;
    }

    private StreamBaseException newExceptionWithURI(StreamBaseException cause) {
        // Adds the URI to the given exception and returns that same exception.
        return cause.setParam("streambase.uri", _uri.getBaseURI().toString());
    }

    private StreamBaseException newExceptionWithURI(Throwable cause) {
        // Wraps any Throwable as the cause of a new exception that carries the URI.
        return new StreamBaseException(cause).setParam("streambase.uri", _uri.getBaseURI().toString());
    }

    private StreamBaseException newExceptionWithURI(String message) {
        // Builds a new exception from a message, with the URI attached.
        return new StreamBaseException(message).setParam("streambase.uri", _uri.getBaseURI().toString());
    }

    
    /**
     * Adds an HTTP header sent with every subsequent request.
     * @param param the header name
     * @param value the header value
     */
    public void addHeader(String param, String value)
    {
        // Adding to _httpHeaders will have no effect on the current _xmlrpcclient
        // So we null that and it will be re-created when needed
        _xmlRpcClient = null;
        // A repeated name replaces the earlier value, so only the latest connection id is sent.
        _httpHeaders.put(param, value);
    }
    
    


    @Override
    public String[] addContainer(long timeoutMS, String containerName, byte[] application,
            List<String> containerStreamMappings) throws StreamBaseException {
        // Parameter order is name, application bytes, then one parameter per stream mapping; null
        // mappings add nothing.
        List<Object> l = new ArrayList<>();
        l.add(containerName);
        l.add(application);
        l.addAll(containerStreamMappings == null ? Collections.emptyList()
                : containerStreamMappings);
        return toStringArray(execute(XmlRpcCommands.ADD_CONTAINER, l,
                VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public String[] addDeploy(long timeoutMS 
                              , byte[] deployFile
                              , List<String> args) throws StreamBaseException
    {
        // The deploy bytes come first and the arguments follow; args must not be null, since
        // addAll(null) throws NullPointerException.
        List<Object> l = new ArrayList<>();
        l.add(deployFile);
        l.addAll(args);
        return toStringArray(execute(XmlRpcCommands.ADD_DEPLOY, l, VARIABLE_RESPONSE, timeoutMS));
    }
    
    @Override
    public String[] removeContainer(long timeoutMS, String containerName, List<String> args)
            throws StreamBaseException {
        // The name comes first, then each argument; args must not be null.
        List<Object> l = new ArrayList<>();
        l.add(containerName);
        l.addAll(args);
        return toStringArray(execute(XmlRpcCommands.REMOVE_CONTAINER, l,
                VARIABLE_RESPONSE, timeoutMS));
    }

    @Override
    public String[] modifyContainer(long timeoutMS, String containerName, List<String> args)
            throws StreamBaseException {
        // Null args are allowed here; the name is put in front of a copy, so the caller's list is
        // not changed.
        List<String> allArgs = new ArrayList<>(args == null ? Collections.emptyList() : args);
        allArgs.add(0, containerName);
        return toStringArray(execute(XmlRpcCommands.MODIFY_CONTAINER, allArgs.toArray(),
                VARIABLE_RESPONSE, timeoutMS));
    }

    public List<?> subscribe(long timeoutMS, SubscriptionEntry subscription) throws StreamBaseException {
        // Sends qualified stream name, logical name and predicate, and adds "NEST" only for that
        // strategy.
        Object[] args = {subscription.props().getQualifiedName(), subscription.logicalName(), 
                subscription.predicate()};
        if (subscription.props().getCaptureTransformStrategy() == CaptureTransformStrategy.NEST) 
                args = Util.concat(args, new Object[] {CaptureTransformStrategy.NEST.toString()});
        
        // Returns the single raw result to the caller without decoding it.
        return execute(XmlRpcCommands.SUBSCRIBE, args, 1, timeoutMS);
    }

    public void unsubscribe(long timeoutMS, String streamName, String logicalName) throws StreamBaseException {
        // Expects no values back.
        execute(XmlRpcCommands.UNSUBSCRIBE,  new Object[]{streamName, logicalName}, 0, timeoutMS);    
    }

    @Override
    public void setLeadershipStatus(long timeoutMS, Constants.LeadershipStatus leadershipStatus) throws StreamBaseException
    {
        // The status is sent as its integer code and decoded from the same form by
        // getLeadershipStatus.
        execute(XmlRpcCommands.SET_LEADERSHIP_STATUS, new Object[]{leadershipStatus.toInt()}, 0, timeoutMS);
    }
    
    @Override
    public Constants.LeadershipStatus getLeadershipStatus(long timeoutMS) throws StreamBaseException
    {
        List<?> response = execute(XmlRpcCommands.GET_LEADERSHIP_STATUS, new Object[]{}, 1, timeoutMS);
        return Constants.LeadershipStatus.decode((Integer)response.get(0));
    }
    
    @Override
    public Tuple getDynamicVariables(long timeoutMS, Path modulePath) throws StreamBaseException {
    	// Expects two values: the Base64 tuple bytes first, then the schema XML; an empty schema
    	// string means the module has no dynamic variables, so null is returned.
    	List<?> response = execute(XmlRpcCommands.GET_DYNAMIC_VARIABLES, new Object[]{modulePath.toString()}, 2, timeoutMS);
    	if (!Util.isEmpty((String) response.get(1))) {
    		Schema dynvarSchema = new Schema(Xml.parseString((String) response.get(1)).getDocumentElement());
    		byte[] bytes = Base64.decode((String) response.get(0));
    		// The whole tuple is read from offset 0 of the decoded bytes.
    		return dynvarSchema.createTuple(bytes, 0);
    	}
        return null;
    }
    
    @Override
    public Schema.Field getDynamicVariableField(long timeoutMS, Path dynvarPath) throws StreamBaseException {
        // The last path component names the variable and the rest names the module; a
        // one-component path uses module "default".
        Path modPath = dynvarPath.getAllButLastComponent();
        if (Path.isEmpty(modPath)) modPath = new Path("default");
        Tuple t = getDynamicVariables(timeoutMS, modPath);
        
        // Fails when the module has no variables or its schema has no field by that name.
        if (t != null && t.getSchema().hasField(dynvarPath.getLastComponent()))
            return t.getSchema().getField(dynvarPath.getLastComponent());
        else 
            throw new StreamBaseException(MessageFormat.format("Dynamic variable {0} not found", dynvarPath));
    }

    @Override
    public void fastForwardTime(long timeoutMS, Object msecs) throws StreamBaseException 
    {
        // The value is passed as-is, so its Java type decides its XML-RPC type.
        execute(XmlRpcCommands.FAST_FORWARD_TIME, new Object[]{msecs}, 0, timeoutMS);
    } 
        
    @Override
    public String getTargetTime(long timeoutMS) throws StreamBaseException 
    {
        // Expects one string value.
        return (String)execute(XmlRpcCommands.GET_TARGET_TIME, new Object[0], 1, timeoutMS).get(0);
    } 

    @Override
    public void setDynamicVariable(long timeoutMS, Path dynamicVariablePath, Object value) throws StreamBaseException 
    {
        // Builds a one-field tuple of the variable's type, serializes it, Base64-encodes it and
        // sends it with the variable's path.
        Schema.Field f = getDynamicVariableField(timeoutMS, dynamicVariablePath);
        Schema singular = new Schema(null, f);
        Tuple t = singular.createTuple();
        // Takes the field from the new one-field schema, so setField gets a field that belongs to
        // t's own schema.
        f = singular.getField(0);
        t.setField(f, value);
        // Serializes in the byte order stored from the status reply.
        ByteOrderedDataOutput output = new ByteOrderedDataOutput(1000, _byte_order);
        t.serialize(output);
        // Encodes only the bytes written, from 0 to the current position, not the whole buffer.
        String valueEncoded = Base64.encodeBytes(output.getBuffer(), 0, output.getPosition());
        execute(XmlRpcCommands.SET_DYNAMIC_VARIABLE, new Object[] {dynamicVariablePath.toString(), valueEncoded}, 
                0, timeoutMS);
    }
    
    @Override
    public void setConnectionID(ByteString connectionid) {
        _connectionID = connectionid;
        // Also sets the connection id header, which discards the client so the next call carries
        // the new id.
        addHeader(CONNECTION_ID_STRING, _connectionID.toString());
    }
    @Override
    public ByteString getConnectionID() {
        return _connectionID;
    }
    
    @Override
    public List<Tuple> readTable(long timeoutMS, String tablePath, int rowLimit, String predicate) 
            throws StreamBaseException {
        // A null path fails before any call; a null predicate is sent as an empty string.
        if (tablePath == null) {
            throw new IllegalArgumentException("tablePath was null");
        }
        if (predicate == null) {
            predicate = "";
        }
        Object []args = {tablePath, rowLimit, predicate};
        // Expects three values: the schema XML, the tuple count, then all tuples as one Base64
        // block.
        List<?> response = execute(XmlRpcCommands.READ_TABLE, args, 3, timeoutMS);
        String schemaString = (String) response.get(0);
        if (!Util.isEmpty(schemaString)) {
            Schema schema = new Schema(Xml.parseString(schemaString).getDocumentElement());
            byte[] bytes = Base64.decode((String) response.get(2));
            int totalCount = (Integer) response.get(1);
            int offset = 0;
            ArrayList<Tuple> ret = new ArrayList<>();
            // Tuples lie back to back, so the offset grows by each tuple's length; tuples of 20,
            // 24 and 20 bytes start at 0, 20 and 44.
            for (int count = 0; count < totalCount; count++) {
                // Running out of bytes before the count is reached means a short packet.
                if (offset >= bytes.length) 
                    throw new StreamBaseException(MessageFormat.format("Malformed tuple packet. Expected {0} tuples, got only {1} and packet ended after {2} bytes.",
                            totalCount, count, offset));
                final Tuple t = schema.createReadOnlyTuple(bytes, offset);
                ret.add(t);
                offset += t.getTupleLength();
            }
            return ret;
        } else {
            // An empty schema string means there is no table at that path.
            throw new StreamBaseException(MessageFormat.format("No table found at path {0}", 
                    Util.quote(tablePath)));
        }
    }

    
    @Override
    public String[] restartContainer(long timeoutMS, String containerName) throws StreamBaseException {
        // A count of 0 is required, so a successful call always returns an empty array.
        return toStringArray(execute(XmlRpcCommands.RESTART_CONTAINER, new Object[] {containerName}, 0, timeoutMS));
    }
    
    @Override
    public String getEvalCacheContent(long timeoutMS, String containerName) throws StreamBaseException {
        // Expects one string value.
        return (String)execute(XmlRpcCommands.GET_EVAL_CACHE_CONTENT, new Object[]{containerName}, 1, timeoutMS).get(0);
    }
    
    @Override
    public String clearEvalCache(long timeoutMS, String containerName) throws StreamBaseException {
        // Expects one string value.
        return (String) execute(XmlRpcCommands.CLEAR_EVAL_CACHE, new Object[]{containerName}, 1, timeoutMS).get(0);
    }    
    
    @Override
    public String getMapperCacheContent(long timeoutMS, String containerName) throws StreamBaseException {
        // Expects one string value.
        return (String) execute(XmlRpcCommands.GET_MAPPER_CACHE_CONTENT, new Object[]{containerName}, 1, timeoutMS).get(0);
    }
    
    @Override
    public Map<Integer, String> getNamesForContainer(long timeoutMS, int id) throws StreamBaseException {
        // The single value is a map with string keys; each key is parsed as an int, so a
        // non-numeric key throws NumberFormatException.
        @SuppressWarnings("unchecked")
        Map<String, String> raw = (Map<String, String>) execute(XmlRpcCommands.GET_NAMES_FOR_CONTAINER, new Object[]{id}, 1, timeoutMS).get(0);
        Map<Integer, String> result = new HashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            // A map such as {"3": "x"} becomes {3: "x"}.
            result.put(Integer.parseInt(e.getKey()), e.getValue());
        }
        return result;
    }
}
