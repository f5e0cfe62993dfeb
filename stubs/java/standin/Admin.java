/*
 * Stand-in for the event server, NOT the real one: a small test program that lets the client
 * code run against it. It runs no application logic.
 */
package standin;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants.LeadershipStatus;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.XmlRpcAdmin.ListConnectionTags;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stand-in's state (containers, tuple connections, leadership, parameters) and its answers
 * to the XML-RPC methods the client calls. Every answer is an array computed from that state.
 * Most errors are plain-text faults; an unknown container or operator is a fault whose text is
 * the XML that {@code StreamBaseException.fromXml} reads.
 */
final class Admin {
    private static final String SYSTEM = "system";
    private static final String DEFAULT = "default";
    private static final String OPEN = "OK/open";
    private static final Object[] NONE = new Object[0];

    /** A running application under a name. */
    static final class Container {
        final String name;
        final int id;
        /** The application text it was added with, null for the built-in system container. */
        byte[] source;
        Application app;
        /** RUNNING or SUSPENDED. */
        String state = "RUNNING";
        /** The options it was added with (stream mappings, -a file name), as given. */
        final List<String> options = new ArrayList<>();

        Container(String name, int id, byte[] source, Application app) {
            this.name = name;
            this.id = id;
            this.source = source;
            this.app = app;
        }
    }

    private final EventServer server;
    private final Map<String, Container> containers = new LinkedHashMap<>();
    /** Every stream hash handed out, with its properties and the stream it stands for. */
    private final Map<ByteString, StreamProperties> issued = new HashMap<>();
    private final Map<ByteString, String> issuedStreams = new HashMap<>();
    private final List<Connection> current = new ArrayList<>();
    private final List<Connection> old = new ArrayList<>();
    private final Map<String, String> runtimeParams = new LinkedHashMap<>();
    private int leadership = LeadershipStatus.LEADER.toInt();
    private long targetTime;
    private int nextContainerId;
    private volatile boolean shutdownRequested;

    Admin(EventServer server, byte[] defaultApplication) throws StreamBaseException {
        this.server = server;
        Application system = new Application();
        system.streams.put("control", new Application.Stream("control", ControlStream.SCHEMA, true));
        system.streams.put("statv2", new Application.Stream("statv2", StreamBaseMonitor.STAT_SCHEMA, true));
        try {
            add(SYSTEM, null, system);
            add(DEFAULT, defaultApplication, Application.read(text(defaultApplication)));
        } catch (XmlRpcException e) {
            throw new StreamBaseException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tuple connections

    synchronized void connectionOpened(Connection c) {
        current.add(c);
    }

    /** Records the end of a connection; a status set before (a kill) is kept. */
    synchronized void connectionClosed(Connection c, String status) {
        if (c.status.equals(OPEN)) {
            c.status = status;
        }
        if (current.remove(c)) {
            old.add(c);
        }
    }

    void closeAllConnections() {
        List<Connection> all;
        synchronized (this) {
            all = new ArrayList<>(current);
        }
        for (Connection c : all) {
            c.close();
        }
    }

    synchronized int getLeadership() {
        return leadership;
    }

    boolean isShutdownRequested() {
        return shutdownRequested;
    }

    /**
     * Takes tuples a client enqueued on its tuple connection and delivers them.
     *
     * @return null, or why the connection must end
     */
    String enqueued(Connection c, byte[] hash, int count, byte[] data, int offset, int length) {
        String stream;
        synchronized (this) {
            stream = issuedStreams.get(new ByteString(hash));
            if (stream == null || findStream(stream) == null) {
                return "enqueue to unknown stream " + Util.toHexString(hash);
            }
            c.enqueued += count;
        }
        deliver(stream, count, data, offset, length);
        return null;
    }

    /** Sends tuples of a stream to every connection subscribed to it, under each logical name. */
    private void deliver(String stream, int count, byte[] data, int offset, int length) {
        List<Connection> to = new ArrayList<>();
        List<byte[]> hashes = new ArrayList<>();
        int lead;
        synchronized (this) {
            for (Connection c : current) {
                for (Connection.Subscription s : c.subscriptions.values()) {
                    if (s.stream.equals(stream)) {
                        to.add(c);
                        hashes.add(s.props.getHash());
                        c.dequeued += count;
                    }
                }
            }
            lead = leadership;
        }
        // Written outside the lock, so that a slow reader holds up no other call.
        for (int i = 0; i < to.size(); i++) {
            try {
                to.get(i).sendTuples(hashes.get(i), lead, count, data, offset, length);
            } catch (IOException e) {
                to.get(i).close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // XML-RPC

    /** Answers one XML-RPC call. */
    Object[] call(String method, Object[] p, EventServer.Call call) throws XmlRpcException {
        switch (method) {
        case "enqueue":
            return enqueue(p, call);
        case "setLeadershipStatus":
            return setLeadershipStatus(p);
        default:
            synchronized (this) {
                return callLocked(method, p, call);
            }
        }
    }

    private Object[] callLocked(String method, Object[] p, EventServer.Call call) throws XmlRpcException {
        switch (method) {
        case "status":
            return status(bool(p, 0));
        case "operatorStatus":
            return operatorStatus(p.length == 0 ? null : str(p, 0));
        case "describe":
            return new Object[] {describe(str(p, 0), call)};
        case "checkLicense":
            str(p, 0);
            return new Object[] {Boolean.FALSE};
        case "getStreamProperties": {
            String name = qualify(str(p, 0), call);
            return new Object[] {xml(props(name, name, stream(name), strategy(p, 1)))};
        }
        case "getStreamPropertiesByHash": {
            StreamProperties props = issued.get(new ByteString(bytes(p, 0)));
            if (props == null) {
                throw fault("No stream with hash " + Util.toHexString(bytes(p, 0)));
            }
            return new Object[] {xml(props)};
        }
        case "getSchemaByHash":
            return new Object[] {schemaByHash(bytes(p, 0))};
        case "getSchemaByName":
            return new Object[] {schemaByName(str(p, 0), call)};
        case "listEntities":
            return listEntities(str(p, 0), integer(p, 1), call);
        case "typecheck":
            return new Object[] {typecheck(str(p, 0))};
        case "subscribe":
            return new Object[] {subscribe(p, call)};
        case "unsubscribe":
            if (liveConnection(call).subscriptions.remove(str(p, 1)) == null) {
                throw fault("Not subscribed to " + str(p, 1));
            }
            return NONE;
        case "getDynamicVariables":
            return getDynamicVariables(str(p, 0));
        case "setDynamicVariable":
            setDynamicVariable(str(p, 0), str(p, 1));
            return NONE;
        case "readTable":
            return readTable(str(p, 0), integer(p, 1), str(p, 2), call);
        case "getOperatorProperties": {
            List<Object> r = new ArrayList<>();
            for (Map.Entry<String, String> e : operator(str(p, 0), call).properties.entrySet()) {
                r.add(e.getKey());
                r.add(e.getValue());
            }
            return r.toArray();
        }
        case "getOperatorProperty": {
            String value = operator(str(p, 0), call).properties.get(str(p, 1));
            return value == null ? NONE : new Object[] {value};
        }
        case "setOperatorProperty":
            operator(str(p, 0), call).properties.put(str(p, 1), str(p, 2));
            return NONE;
        case "setRuntimeParam":
            (str(p, 2).isEmpty() ? runtimeParams : operator(str(p, 2), call).runtimeParams).put(str(p, 0), str(p, 1));
            return NONE;
        case "shutdown":
            if (p.length == 0) {
                shutdownRequested = true;
                return NONE;
            }
            // The answer names what was unloaded: the container.
            remove(str(p, 0));
            return new Object[] {str(p, 0)};
        case "shutdownOperators":
            setOperatorState(p, call, null, "SHUTDOWN");
            return NONE;
        case "restartOperators":
            setOperatorState(p, call, null, "RUNNING");
            return NONE;
        case "suspendOperators":
            setOperatorState(p, call, "RUNNING", "SUSPENDED");
            return NONE;
        case "resumeOperators":
            setOperatorState(p, call, "SUSPENDED", "RUNNING");
            return NONE;
        case "suspend":
            setState(p.length == 0 ? null : str(p, 0), call, "RUNNING", "SUSPENDED");
            return NONE;
        case "resume":
            setState(p.length == 0 ? null : str(p, 0), call, "SUSPENDED", "RUNNING");
            return NONE;
        case "drain":
            // Nothing is ever queued inside the stand-in, so a container is drained at once; it
            // stays DRAINED until resumed.
            for (Container c : p.length == 0 ? containers.values() : List.of(userContainer(str(p, 0)))) {
                if (!c.name.equals(SYSTEM)) {
                    c.state = "DRAINED";
                }
            }
            return NONE;
        case "restartContainer": {
            Container c = userContainer(str(p, 0));
            c.app = read(c.source);
            c.state = "RUNNING";
            return NONE;
        }
        case "addContainer": {
            List<String> options = new ArrayList<>();
            for (int i = 2; i < p.length; i++) {
                options.add(str(p, i));
            }
            Container c = add(str(p, 0), bytes(p, 1), read(bytes(p, 1)));
            c.options.addAll(options);
            if (options.contains("--suspend")) {
                c.state = "SUSPENDED";
            }
            return options.contains("--verbose") ? new Object[] {"added " + summary(c)} : NONE;
        }
        case "addDeploy":
            addDeploy(bytes(p, 0));
            return NONE;
        case "modifyApplication": {
            Container c = containers.get(DEFAULT);
            if (c == null) {
                add(DEFAULT, bytes(p, 0), read(bytes(p, 0)));
            } else {
                c.app = read(bytes(p, 0));
                c.source = bytes(p, 0);
            }
            return NONE;
        }
        case "removeContainer": {
            Container c = userContainer(str(p, 0));
            remove(c.name);
            return Arrays.asList(p).contains("--verbose") ? new Object[] {"removed " + summary(c)} : NONE;
        }
        case "modifyContainer":
            return modifyContainer(p);
        case "listConnections":
            return new Object[] {listConnections(p)};
        case "killConnections":
            return killConnections(p);
        case "manageJdbcConnections":
            // The stand-in has no JDBC data source: count finds 0 open connections, close closes none.
            if (p.length == 0 || p.length > 2 || !(p[0].equals("count") || p[0].equals("close"))) {
                throw fault("usage: manageJdbcConnections close|count [data-source]");
            }
            if (p.length == 2) {
                throw fault("No JDBC data source " + p[1]);
            }
            return p[0].equals("count") ? new Object[] {"0"} : NONE;
        case "internalCommand":
            if (p.length == 1 && "statsEnabled".equals(p[0])) {
                return new Object[] {"true"};
            }
            throw fault("Unknown internal command: " + Util.join(" ", p));
        case "getLeadershipStatus":
            return new Object[] {leadership};
        case "fastForwardTime":
            try {
                targetTime += Long.parseLong(String.valueOf(p[0]));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw fault("fastForwardTime needs a number of milliseconds");
            }
            return NONE;
        case "getTargetTime":
            return new Object[] {Long.toString(targetTime)};
        case "getEvalCacheContent":
        case "clearEvalCache":
        case "getMapperCacheContent":
        {
            // The stand-in evaluates nothing, so these caches are always empty. "" names the
            // container of the request.
            Container c = container(str(p, 0).isEmpty() ? containerOf(qualify("x", call)) : str(p, 0));
            return new Object[] {(method.equals("getMapperCacheContent") ? "mapper" : "eval") + " cache of container "
                    + c.name + ": 0 entries"};
        }
        case "getNamesForContainer":
            return new Object[] {namesForContainer(integer(p, 0))};
        default:
            throw fault("Unknown method: " + method);
        }
    }

    private Object[] status(boolean verbose) {
        List<Object> r = new ArrayList<>();
        r.add("little-endian");
        r.add("stand-in event server at 127.0.0.1:" + server.getPort() + "; leadership="
                + LeadershipStatus.values()[leadership] + "; containers=" + containers.size() + "; connections="
                + current.size());
        if (verbose) {
            for (Container c : containers.values()) {
                r.add("container " + c.name + ": " + c.state + "; streams=" + c.app.streams.size() + "; tables="
                        + c.app.tables.size() + "; operators=" + c.app.operators.size() + "; dynamic-variables="
                        + c.app.dynamicVariables.size() + (c.options.isEmpty() ? "" : "; options=" + c.options));
            }
            for (Map.Entry<String, String> e : runtimeParams.entrySet()) {
                r.add("parameter " + e.getKey() + "=" + e.getValue());
            }
        }
        return r.toArray();
    }

    private Object[] operatorStatus(String containerName) throws XmlRpcException {
        List<Object> r = new ArrayList<>();
        for (Container c : containerName == null ? containers.values() : List.of(container(containerName))) {
            for (Application.Operator op : c.app.operators.values()) {
                r.add(c.name + "." + op.name + " (" + op.type + "): " + op.state
                        + (op.runtimeParams.isEmpty() ? "" : "; parameters=" + op.runtimeParams));
            }
        }
        return r.toArray();
    }

    private String describe(String name, EventServer.Call call) throws XmlRpcException {
        Document d = Xml.newDocument();
        for (List<Connection> list : List.of(current, old)) {
            for (Connection c : list) {
                if (c.id.toString().equalsIgnoreCase(name)) {
                    Element e = Xml.addElement(d, ListConnectionTags.CONNECTION);
                    Xml.addElement(e, ListConnectionTags.ID).setTextContent(c.id.toString());
                    Xml.addElement(e, ListConnectionTags.STATUS).setTextContent(c.status);
                    return Xml.serialize(d);
                }
            }
        }
        if (containers.containsKey(name)) {
            Element e = Xml.addElement(d, "container");
            e.setAttribute("name", name);
            e.setAttribute("state", containers.get(name).state);
            return Xml.serialize(d);
        }
        String qualified = qualify(name, call);
        Container c = container(containerOf(qualified));
        String local = qualified.substring(c.name.length() + 1);
        Application.Stream s = c.app.streams.get(local);
        Application.Table t = c.app.tables.get(local);
        Application.Operator op = c.app.operators.get(local);
        Application.DynamicVariable v = c.app.dynamicVariables.get(local);
        if (s != null) {
            return xml(props(qualified, qualified, s, CaptureTransformStrategy.FLATTEN));
        } else if (t != null) {
            Element e = Xml.addElement(d, "table");
            e.setAttribute("name", qualified);
            e.setAttribute("rows", Integer.toString(t.rows.size()));
            t.schema.as_xml(e, false);
        } else if (op != null) {
            Element e = Xml.addElement(d, "operator");
            e.setAttribute("name", qualified);
            e.setAttribute("type", op.type);
            e.setAttribute("state", op.state);
            for (Map.Entry<String, String> p : op.properties.entrySet()) {
                Element pe = Xml.addElement(e, "param");
                pe.setAttribute("name", p.getKey());
                pe.setAttribute("value", p.getValue());
            }
        } else if (v != null) {
            Element e = Xml.addElement(d, "dynamic-variable");
            e.setAttribute("name", qualified);
            e.setAttribute("type", v.field.getDataType().toString());
            e.setAttribute("value", String.valueOf(v.value));
        } else {
            throw fault("No entity named " + name);
        }
        return Xml.serialize(d);
    }

    private Object[] listEntities(String typeOrPath, int flags, EventServer.Call call) throws XmlRpcException {
        Path path = new Path(typeOrPath);
        EntityType type = EntityType.forName(path.getLastComponent());
        if (type == null) {
            throw fault("Unknown entity type: " + path.getLastComponent());
        }
        List<Container> where = new ArrayList<>();
        if (type == EntityType.CONTAINER) {
            return containers.keySet().toArray();
        } else if ((flags & 4) != 0) {
            for (Container c : containers.values()) {
                if (!c.name.equals(SYSTEM)) {
                    where.add(c);
                }
            }
        } else if (path.getNumComponents() > 1) {
            where.add(container(path.getFirstComponent()));
        } else {
            where.add(container(call.container.isEmpty() ? DEFAULT : call.container));
        }
        List<Object> r = new ArrayList<>();
        for (Container c : where) {
            List<String> names = new ArrayList<>();
            if (type == EntityType.STREAM || type == EntityType.INPUT_STREAMS || type == EntityType.OUTPUT_STREAMS) {
                for (Application.Stream s : c.app.streams.values()) {
                    if (type == EntityType.STREAM || s.output == (type == EntityType.OUTPUT_STREAMS)) {
                        names.add(s.name);
                    }
                }
            } else if (type == EntityType.SCHEMA) {
                names.addAll(c.app.namedSchemas().keySet());
            } else if (type == EntityType.OPERATOR) {
                // No operator of the stand-in is an adapter (flag 8).
                for (Application.Operator op : c.app.operators.values()) {
                    if ((flags & 8) == 0 && ((flags & 16) == 0 || op.type.equals("java"))) {
                        names.add(op.name);
                    }
                }
            } else if (type == EntityType.TABLE) {
                names.addAll(c.app.tables.keySet());
            } else if (type == EntityType.DYNVAR) {
                names.addAll(c.app.dynamicVariables.keySet());
            }
            for (String n : names) {
                r.add((flags & 1) != 0 ? c.name + "." + n : n);
            }
        }
        return r.toArray();
    }

    private static String typecheck(String text) throws XmlRpcException {
        Application app = read(text.getBytes(StandardCharsets.UTF_8));
        Document d = Xml.newDocument();
        Element network = Xml.addElement(d, "network");
        for (Application.Stream s : app.streams.values()) {
            try {
                new StreamProperties(s.name, s.schema, !s.output, s.output, CaptureTransformStrategy.FLATTEN)
                        .as_xml(network);
            } catch (StreamBaseException e) {
                throw fault(e.getMessage());
            }
        }
        return Xml.serialize(d);
    }

    private String subscribe(Object[] p, EventServer.Call call) throws XmlRpcException {
        Connection c = liveConnection(call);
        String stream = qualify(str(p, 0), call);
        String logical = str(p, 1);
        // "true" is the one predicate it takes, as none, so that a logical name can be given.
        if (!str(p, 2).isEmpty() && !str(p, 2).equals("true")) {
            throw fault("The stand-in event server evaluates no predicates: " + str(p, 2));
        }
        StreamProperties props = props(logical, stream, stream(stream), strategy(p, 3));
        c.subscriptions.put(logical, new Connection.Subscription(stream, props));
        return xml(props);
    }

    private Object[] enqueue(Object[] p, EventServer.Call call) throws XmlRpcException {
        String stream;
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(1024, ByteOrder.LITTLE_ENDIAN);
        synchronized (this) {
            String name = str(p, 0);
            stream = qualify(name.endsWith("+NEST") ? name.substring(0, name.length() - 5) : name, call);
            Schema schema = stream(stream).schema;
            for (int i = 1; i < p.length; i++) {
                try {
                    Application.parseTuple(schema, str(p, i)).serialize(out, 0);
                } catch (StreamBaseException e) {
                    throw fault("Tuple " + i + " (" + p[i] + "): " + e.getMessage());
                }
            }
            for (Connection c : current) {
                if (c.id.equals(call.connectionId)) {
                    c.enqueued += p.length - 1;
                }
            }
        }
        deliver(stream, p.length - 1, out.getBuffer(), 0, out.getPosition());
        return NONE;
    }

    private Object[] setLeadershipStatus(Object[] p) throws XmlRpcException {
        LeadershipStatus status;
        try {
            status = LeadershipStatus.decode(integer(p, 0));
        } catch (StreamBaseException e) {
            throw fault(e.getMessage());
        }
        synchronized (this) {
            leadership = status.toInt();
        }
        // Subscribers of the control stream learn of the change, as the HA control tuple.
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(128, ByteOrder.LITTLE_ENDIAN);
        try {
            ControlStream.newTuple(ControlStream.Subsystems.HA, 0, status.name(), null, null).serialize(out, 0);
        } catch (StreamBaseException e) {
            throw fault(e.getMessage());
        }
        deliver(SYSTEM + ".control", 1, out.getBuffer(), 0, out.getPosition());
        return NONE;
    }

    private Object[] getDynamicVariables(String module) throws XmlRpcException {
        Container c = containers.get(module);
        if (c == null || c.app.dynamicVariables.isEmpty()) {
            return new Object[] {"", ""};
        }
        List<Schema.Field> fields = new ArrayList<>();
        for (Map.Entry<String, Application.DynamicVariable> e : c.app.dynamicVariables.entrySet()) {
            fields.add(Schema.createField(e.getValue().field.getDataType(), e.getKey()));
        }
        Schema schema = new Schema(null, fields.toArray(new Schema.Field[0]), ByteOrder.LITTLE_ENDIAN);
        Tuple t = schema.createTuple();
        try {
            int i = 0;
            for (Application.DynamicVariable v : c.app.dynamicVariables.values()) {
                t.setField(i++, v.value);
            }
        } catch (StreamBaseException e) {
            throw fault(e.getMessage());
        }
        return new Object[] {base64(List.of(t)), Xml.serialize(schema.as_xml())};
    }

    private void setDynamicVariable(String path, String value) throws XmlRpcException {
        Path p = new Path(path);
        Path module = p.getAllButLastComponent();
        Container c = container(Path.isEmpty(module) ? DEFAULT : module.toString());
        Application.DynamicVariable v = c.app.dynamicVariables.get(p.getLastComponent());
        if (v == null) {
            throw fault("No dynamic variable " + path);
        }
        Schema one = new Schema(null, new Schema.Field[] {Schema.createField(v.field.getDataType(), v.field.getName())},
                ByteOrder.LITTLE_ENDIAN);
        try {
            v.value = one.createTuple(Base64.getMimeDecoder().decode(value), 0, ByteOrder.LITTLE_ENDIAN).getField(0);
        } catch (IllegalArgumentException | StreamBaseException e) {
            throw fault("Bad value for dynamic variable " + path + ": " + e.getMessage());
        }
    }

    private Object[] readTable(String path, int limit, String predicate, EventServer.Call call) throws XmlRpcException {
        if (!predicate.isEmpty()) {
            throw fault("The stand-in event server evaluates no predicates: " + predicate);
        }
        String qualified = qualify(path, call);
        Container c = container(containerOf(qualified));
        Application.Table t = c.app.tables.get(qualified.substring(c.name.length() + 1));
        if (t == null) {
            return new Object[] {"", 0, ""};
        }
        List<Tuple> rows = t.rows.subList(0, limit < 0 ? t.rows.size() : Math.min(limit, t.rows.size()));
        return new Object[] {Xml.serialize(t.schema.as_xml()), rows.size(), base64(rows)};
    }

    private void setOperatorState(Object[] names, EventServer.Call call, String from, String to)
            throws XmlRpcException {
        List<Application.Operator> ops = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Application.Operator op = operator(str(names, i), call);
            if (from != null && !op.state.equals(from)) {
                throw fault("Operator " + names[i] + " is " + op.state + ", not " + from);
            }
            ops.add(op);
        }
        for (Application.Operator op : ops) {
            op.state = to;
        }
    }

    /** Suspends or resumes every user container, one container, or one operator. */
    private void setState(String name, EventServer.Call call, String from, String to) throws XmlRpcException {
        if (name == null) {
            for (Container c : containers.values()) {
                if (!c.name.equals(SYSTEM)) {
                    c.state = to;
                }
            }
        } else if (containers.containsKey(name)) {
            userContainer(name).state = to;
        } else {
            setOperatorState(new Object[] {name}, call, from, to);
        }
    }

    private void addDeploy(byte[] deploy) throws XmlRpcException {
        try {
            Element root = Xml.parseString(new String(deploy, StandardCharsets.UTF_8)).getDocumentElement();
            Xml.expectTag(root, "deploy");
            Map<String, Application> apps = new LinkedHashMap<>();
            Map<String, byte[]> sources = new LinkedHashMap<>();
            for (Element e : Util.iter(Xml.elements(root, "application"))) {
                String name = Xml.attribute(e, "container", Xml.NON_EMPTY);
                checkNewContainer(name);
                apps.put(name, Application.read(e));
                sources.put(name, Xml.serialize(e).getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, Application> e : apps.entrySet()) {
                add(e.getKey(), sources.get(e.getKey()), e.getValue());
            }
        } catch (StreamBaseException e) {
            throw fault("Bad deploy file: " + e.getMessage());
        }
    }

    /**
     * Changes a container's options, as sbadmin's usage gives them: {@code addConnection
     * streamX=c.streamY [-w'pred']}, {@code removeConnection streamX=c.streamY},
     * {@code --enqueue=STATUS}, {@code --dequeue=STATUS} or {@code trace true|false [--trace...]},
     * each with an optional {@code --verbose}, which answers with the container's new state.
     */
    private Object[] modifyContainer(Object[] p) throws XmlRpcException {
        Container c = userContainer(str(p, 0));
        List<String> args = new ArrayList<>();
        for (int i = 1; i < p.length; i++) {
            args.add(str(p, i));
        }
        boolean verbose = args.remove("--verbose");
        String action = args.isEmpty() ? "" : args.get(0);
        int eq = action.indexOf('=');
        if (action.equals("addConnection") && (args.size() == 2 || args.size() == 3 && args.get(2).startsWith("-w"))
                && args.get(1).contains("=")) {
            c.options.add(String.join(" ", args.subList(1, args.size())));
        } else if (action.equals("removeConnection") && args.size() == 2) {
            String connection = args.get(1);
            if (!c.options.removeIf(o -> o.equals(connection) || o.startsWith(connection + " -w"))) {
                throw fault("Container " + c.name + " has no connection " + connection);
            }
        } else if ((action.startsWith("--enqueue=") || action.startsWith("--dequeue=")) && args.size() == 1) {
            if (!List.of("ENABLED", "DISABLED", "DROP_TUPLES").contains(action.substring(eq + 1))) {
                throw fault("Bad stream status " + action.substring(eq + 1) + ": not ENABLED, DISABLED or DROP_TUPLES");
            }
            c.options.removeIf(o -> o.startsWith(action.substring(0, eq + 1)));
            c.options.add(action);
        } else if (action.equals("trace") && args.size() >= 2 && List.of("true", "false").contains(args.get(1))
                && args.subList(2, args.size()).stream().allMatch(a -> a.startsWith("--trace"))) {
            c.options.removeIf(o -> o.startsWith("--trace"));
            if (args.get(1).equals("true")) {
                c.options.add("--trace");
                c.options.addAll(args.subList(2, args.size()));
            }
        } else {
            throw fault("Unsupported modifyContainer arguments: " + String.join(" ", args));
        }
        return verbose ? new Object[] {"modified " + summary(c)} : NONE;
    }

    /** One line of a container's state, for the answers of the container calls with --verbose. */
    private static String summary(Container c) {
        return "container " + c.name + ": " + c.state + "; streams=" + c.app.streams.keySet() + "; options="
                + c.options;
    }

    private String listConnections(Object[] p) throws XmlRpcException {
        boolean listCurrent = false;
        boolean listOld = false;
        boolean clearOld = false;
        for (int i = 0; i < p.length; i++) {
            switch (str(p, i)) {
            case "current":
                listCurrent = true;
                break;
            case "old":
                listOld = true;
                break;
            case "all":
                listCurrent = true;
                listOld = true;
                break;
            case "clearOld":
                clearOld = true;
                break;
            default:
                throw fault("Bad listConnections argument: " + p[i]);
            }
        }
        Document d = Xml.newDocument();
        Element root = Xml.addElement(d, "connections");
        List<Connection> list = new ArrayList<>();
        if (listCurrent) {
            list.addAll(current);
        }
        if (listOld) {
            list.addAll(old);
        }
        for (Connection c : list) {
            Element e = Xml.addElement(root, ListConnectionTags.CONNECTION);
            Xml.addElement(e, ListConnectionTags.ID).setTextContent(c.id.toString());
            Xml.addElement(e, ListConnectionTags.PEER).setTextContent(c.peer);
            Xml.addElement(e, ListConnectionTags.STATUS).setTextContent(c.status);
            Xml.addElement(e, ListConnectionTags.ENQUEUED).setTextContent(Long.toString(c.enqueued));
            Xml.addElement(e, ListConnectionTags.DEQUEUED).setTextContent(Long.toString(c.dequeued));
            Xml.addElement(e, ListConnectionTags.SUBSCRIPTIONS)
                    .setTextContent(String.join(",", c.subscriptions.keySet()));
        }
        if (clearOld) {
            old.clear();
        }
        return Xml.serialize(d);
    }

    private Object[] killConnections(Object[] p) throws XmlRpcException {
        List<Connection> kill = new ArrayList<>();
        if (p.length == 0) {
            kill.addAll(current);
        } else {
            ByteString id = new ByteString(bytes(p, 0));
            for (Connection c : current) {
                if (c.id.equals(id)) {
                    kill.add(c);
                }
            }
            if (kill.isEmpty()) {
                throw fault("No open connection " + id);
            }
        }
        List<Object> r = new ArrayList<>();
        for (Connection c : kill) {
            c.status = "OK/killed by an administrator";
            c.close();
            r.add("Killed connection " + c.id + " from " + c.peer);
        }
        return r.toArray();
    }

    private Map<String, String> namesForContainer(int id) throws XmlRpcException {
        for (Container c : containers.values()) {
            if (c.id == id) {
                Map<String, String> names = new LinkedHashMap<>();
                List<String> all = new ArrayList<>(c.app.streams.keySet());
                all.addAll(c.app.tables.keySet());
                all.addAll(c.app.operators.keySet());
                for (String n : all) {
                    names.put(Integer.toString(names.size()), c.name + "." + n);
                }
                return names;
            }
        }
        throw fault("No container with id " + id);
    }

    private String schemaByHash(byte[] hash) throws XmlRpcException {
        for (Container c : containers.values()) {
            List<Schema> schemas = new ArrayList<>();
            c.app.streams.values().forEach(s -> schemas.add(s.schema));
            c.app.tables.values().forEach(t -> schemas.add(t.schema));
            for (Schema s : schemas) {
                if (Arrays.equals(s.getHash(), hash)) {
                    return Xml.serialize(s.as_xml());
                }
            }
        }
        throw fault("No schema with hash " + Util.toHexString(hash));
    }

    private String schemaByName(String name, EventServer.Call call) throws XmlRpcException {
        String qualified = qualify(name, call);
        Container c = container(containerOf(qualified));
        Schema s = c.app.namedSchemas().get(qualified.substring(c.name.length() + 1));
        if (s == null) {
            throw fault("No schema named " + name);
        }
        return Xml.serialize(s.as_xml());
    }

    // ---------------------------------------------------------------------------------------
    // Containers, names and lookups

    private Container add(String name, byte[] source, Application app) throws XmlRpcException {
        checkNewContainer(name);
        Container c = new Container(name, nextContainerId++, source, app);
        containers.put(name, c);
        for (Application.Stream s : app.streams.values()) {
            props(name + "." + s.name, name + "." + s.name, s, CaptureTransformStrategy.FLATTEN);
        }
        return c;
    }

    private void checkNewContainer(String name) throws XmlRpcException {
        if (!Util.isValidIdentifier(name)) {
            throw fault("Invalid container name: " + name);
        }
        if (containers.containsKey(name)) {
            throw fault("Container " + name + " already exists");
        }
    }

    /** Removes a user container, and every subscription to its streams. */
    private void remove(String name) throws XmlRpcException {
        userContainer(name);
        containers.remove(name);
        for (Connection c : current) {
            c.subscriptions.values().removeIf(s -> containerOf(s.stream).equals(name));
        }
    }

    private static Application read(byte[] source) throws XmlRpcException {
        try {
            return Application.read(text(source));
        } catch (StreamBaseException e) {
            throw fault("Bad application: " + e.getMessage());
        }
    }

    private static String text(byte[] source) {
        return new String(source, StandardCharsets.UTF_8);
    }

    /** Qualifies a name with the container of the request, or "default", if it has none. */
    private static String qualify(String name, EventServer.Call call) {
        if (new Path(name).getNumComponents() > 1) {
            return name;
        }
        return (call.container.isEmpty() ? DEFAULT : call.container) + "." + name;
    }

    private static String containerOf(String qualified) {
        return new Path(qualified).getFirstComponent();
    }

    private Container container(String name) throws XmlRpcException {
        Container c = containers.get(name);
        if (c == null) {
            throw unknown("container", name);
        }
        return c;
    }

    /** A container other than the system container, which cannot be changed. */
    private Container userContainer(String name) throws XmlRpcException {
        if (name.equals(SYSTEM)) {
            throw fault("The system container cannot be changed");
        }
        return container(name);
    }

    /** @return the stream a qualified name names, or null */
    private Application.Stream findStream(String qualified) {
        Container c = containers.get(containerOf(qualified));
        return c == null ? null : c.app.streams.get(qualified.substring(c.name.length() + 1));
    }

    private Application.Stream stream(String qualified) throws XmlRpcException {
        container(containerOf(qualified));
        Application.Stream s = findStream(qualified);
        if (s == null) {
            throw fault("No stream named " + qualified);
        }
        return s;
    }

    private Application.Operator operator(String name, EventServer.Call call) throws XmlRpcException {
        String qualified = qualify(name, call);
        Container c = container(containerOf(qualified));
        Application.Operator op = c.app.operators.get(qualified.substring(c.name.length() + 1));
        if (op == null) {
            throw unknown("operator", qualified);
        }
        return op;
    }

    /**
     * Properties of a stream under a name, its own or a logical one; their hash is remembered as
     * standing for the stream.
     */
    private StreamProperties props(String name, String stream, Application.Stream s,
            CaptureTransformStrategy strategy) throws XmlRpcException {
        try {
            StreamProperties props = new StreamProperties(name, s.schema, !s.output, s.output, strategy);
            issued.put(props.getHashObject(), props);
            issuedStreams.put(props.getHashObject(), stream);
            return props;
        } catch (StreamBaseException e) {
            throw fault(e.getMessage());
        }
    }

    private Connection liveConnection(EventServer.Call call) throws XmlRpcException {
        if (call.connectionId == null) {
            throw fault("This call needs a tuple connection, and the request names none (no connectionid header)");
        }
        for (Connection c : current) {
            if (c.id.equals(call.connectionId)) {
                return c;
            }
        }
        throw fault("No open tuple connection " + call.connectionId);
    }

    // ---------------------------------------------------------------------------------------
    // Encoding and faults

    private static String xml(StreamProperties props) {
        return Xml.serialize(props.as_xml());
    }

    /** Tuples serialized back to back, little-endian, in base64. */
    private static String base64(List<Tuple> tuples) {
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(1024, ByteOrder.LITTLE_ENDIAN);
        for (Tuple t : tuples) {
            t.serialize(out, 0);
        }
        return Base64.getEncoder().encodeToString(Arrays.copyOf(out.getBuffer(), out.getPosition()));
    }

    private static CaptureTransformStrategy strategy(Object[] p, int i) {
        return p.length > i && "NEST".equals(p[i]) ? CaptureTransformStrategy.NEST : CaptureTransformStrategy.FLATTEN;
    }

    private static String str(Object[] p, int i) throws XmlRpcException {
        if (i >= p.length || !(p[i] instanceof String)) {
            throw fault("Parameter " + (i + 1) + " must be a string");
        }
        return (String) p[i];
    }

    private static int integer(Object[] p, int i) throws XmlRpcException {
        if (i >= p.length || !(p[i] instanceof Integer)) {
            throw fault("Parameter " + (i + 1) + " must be an integer");
        }
        return (Integer) p[i];
    }

    private static boolean bool(Object[] p, int i) throws XmlRpcException {
        if (i >= p.length || !(p[i] instanceof Boolean)) {
            throw fault("Parameter " + (i + 1) + " must be a boolean");
        }
        return (Boolean) p[i];
    }

    private static byte[] bytes(Object[] p, int i) throws XmlRpcException {
        if (i >= p.length || !(p[i] instanceof byte[])) {
            throw fault("Parameter " + (i + 1) + " must be base64 bytes");
        }
        return (byte[]) p[i];
    }

    /** A plain-text fault. */
    private static XmlRpcException fault(String message) {
        return new XmlRpcException(1, message);
    }

    /** A fault whose text is a serialized exception: {@code <exception message=".."><param/></exception>}. */
    private static XmlRpcException unknown(String kind, String name) {
        Document d = Xml.newDocument();
        Element e = Xml.addElement(d, "exception");
        e.setAttribute("message", "Unknown " + kind + ": " + name);
        Element p = Xml.addElement(e, "param");
        p.setAttribute("name", kind);
        p.setAttribute("value", name);
        return new XmlRpcException(1, Xml.serialize(d));
    }
}
