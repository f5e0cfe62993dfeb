/*
 * Drives sbadmin commands against one EventServer shared by the whole class and started on a free
 * port. Most checks go through run, which swaps System.out and System.in, drives init, execute and
 * close on a fresh client, and returns the captured text. Child JVMs started through Programs are
 * used where a dequeue must block or an exit code matters. Tests that add containers remove or
 * shut them down again, and leadershipStatus puts LEADER back, because every test talks to the
 * same server.
 */
package com.melnodor.sb.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EventServer;

/**
 * sbadmin's commands against the stand-in event server, run in-process through
 * init/execute/close as sbadmin's main runs them, or as a program where the exit code or a
 * running client matters.
 */
public class SBAdminClientTest {

    /**
     * A small application with input stream orders, output stream filled (one int field id each)
     * and a java box Filler whose params javaclass and rate=7 are what getOperatorProperty later
     * prints. Each test writes it under its own file name, and that name shows up in
     * addContainer's options as -a followed by the file name.
     */
    private static final String APP = "<application>\n"
            + "  <stream name=\"orders\"><schema><field name=\"id\" type=\"int\"/></schema></stream>\n"
            + "  <output-stream name=\"filled\"><schema><field name=\"id\" type=\"int\"/></schema></output-stream>\n"
            + "  <box name=\"Filler\" type=\"java\"><param name=\"javaclass\" value=\"com.example.Filler\"/>"
            + "<param name=\"rate\" value=\"7\"/></box>\n"
            + "</application>\n";

    private static EventServer server;
    private static int port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; getPort then gives the one in use, which every
        // in-process and child command targets through -p.
        server = new EventServer(0, new File("stubs/example.sbapp"));
        server.start();
        port = server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs an sbadmin command in-process and returns what it printed. */
    private static String admin(String... args) throws StreamBaseException {
        return run(true, port, null, args);
    }

    /** Runs an sbc command in-process, with the given standard input, and returns what it printed. */
    private static String sbc(String stdin, String... args) throws StreamBaseException {
        return run(false, port, stdin, args);
    }

    /**
     * Captures what a client prints by swapping the process-wide System.out for a buffer; stdin is
     * only replaced when given. The port always goes first as -p plus the port, ahead of the
     * command. execute only runs when init returns true, and an exception from init or execute
     * reaches the caller after close has run.
     */
    private static String run(boolean admin, int port, String stdin, String... args) throws StreamBaseException {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        if (stdin != null) {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        }
        // SBAdminClient is assigned to an SBClient variable, so it is a kind of SBClient and also
        // accepts sbc commands such as readTable; the name given is the program name that messages
        // and usage print.
        SBClient client = admin ? new SBAdminClient("jsbadmin") : new SBClient("jsbc");
        try {
            List<String> all = new ArrayList<>();
            all.add("-p" + port);
            all.addAll(Arrays.asList(args));
            if (client.init(all.toArray(new String[0]))) {
                client.execute();
            }
        } finally {
            // close runs even when init or execute throws, and the inner finally restores
            // System.out and System.in even when close throws, so a failing test cannot leave
            // later tests printing into this buffer.
            try {
                client.close();
            } finally {
                System.setOut(out);
                System.setIn(in);
            }
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Starts a program in a new JVM on the test class path; its output goes to the file. */
    private static Process start(File output, String... args) throws Exception {
        // Output goes to a file instead of a pipe, so the child never waits on an unread pipe and
        // the test can read everything it printed after it exits.
        return Programs.java(args).redirectErrorStream(true).redirectOutput(output).start();
    }

    /**
     * Polls every 50 ms and fails the test after about 15000 ms; an exception from the condition
     * ends the wait at once and propagates.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * TemporaryFolder.newFile throws when the name is already used in the same test, so each call
     * in a test needs a distinct name.
     */
    private File app(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), APP.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Returns the message of whatever the command throws. fail throws an AssertionError, which the
     * catch of Exception does not catch, so the trailing return only satisfies the compiler.
     */
    private static String failure(String... args) {
        try {
            admin(args);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error from " + Arrays.toString(args));
        return null;
    }

    @Test
    public void addContainerMakesItsStreamsUsableAndRemoveContainerTakesThemAway() throws Exception {
        File app = app("orders.sbapp");
        // Without --verbose addContainer prints nothing; with it, one summary line whose options
        // keep the order given, leave out --verbose itself and end with -a plus the application
        // file's name.
        assertEquals("added container orders: RUNNING; streams=[orders, filled]; options=[orders=default.out, "
                + "--enqueue=ENABLED, --verbose, -aorders.sbapp]\n",
                admin("addContainer", "orders", app.getPath(), "orders=default.out", "--enqueue=ENABLED", "--verbose"));
        assertEquals("stream\torders\nstream\tfilled\n", sbc(null, "list", "-Corders", "stream"));

        File out = tmp.newFile("dequeue.out");
        // The 2000 ms dequeue-timeout makes the child exit once no tuple has arrived for that
        // long, which is what lets waitFor below return. The child needs its own -p because
        // Programs adds no port.
        Process dequeue = start(out, "-Dstreambase.sbc.dequeue-timeout=2000", sbc.class.getName(), "-p" + port,
                "dequeue", "orders.filled");
        try {
            // Wait until the child's subscription is listed, so the tuple enqueued next is not
            // sent before anyone is subscribed.
            waitUntil(() -> admin("listConnections").contains("orders.filled"));
            assertEquals("", sbc("7\n", "enqueue", "orders.filled"));
            assertTrue(dequeue.waitFor(15, TimeUnit.SECONDS));
        } finally {
            // Keeps a child that did not finish in time from outliving the test.
            dequeue.destroy();
        }
        assertEquals(0, dequeue.exitValue());
        assertEquals("7\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        // Once the container is removed, both a read-only command and an enqueue fail with an
        // error naming it.
        assertEquals("", admin("removeContainer", "orders"));
        try {
            sbc(null, "list", "-Corders", "stream");
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Unknown container: orders", e.getMessage());
        }
        try {
            sbc("1\n", "enqueue", "orders.orders");
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Unknown container: orders", e.getMessage());
        }
    }

    @Test
    public void modifyContainerRestartContainerAndAddDeploy() throws Exception {
        // --suspend makes the container start SUSPENDED, which the summary line and status below
        // report.
        admin("addContainer", "mod", app("mod.sbapp").getPath(), "--suspend");
        assertEquals("", admin("modifyContainer", "mod", "addConnection", "orders=default.in"));
        assertEquals("", admin("modifyContainer", "mod", "--dequeue=DISABLED"));
        assertEquals("", admin("modifyContainer", "mod", "trace", "true", "--traceStreamPattern=o.*"));
        // The summary gathers the options of all modifications: the connection added and then
        // removed is gone, trace true has become --trace, and the options keep the order they were
        // given in.
        assertEquals("modified container mod: SUSPENDED; streams=[orders, filled]; options=[--suspend, -amod.sbapp, "
                + "--dequeue=DISABLED, --trace, --traceStreamPattern=o.*]\n",
                admin("modifyContainer", "mod", "removeConnection", "orders=default.in", "--verbose"));

        assertTrue(sbc(null, "status", "--verbose").contains("container mod: SUSPENDED;"));
        assertEquals("", admin("restartContainer", "mod"));
        assertTrue(sbc(null, "status", "--verbose").contains("container mod: RUNNING;"));
        admin("removeContainer", "mod");

        File deploy = tmp.newFile("two.sbdeploy");
        // One deploy file holding two applications, each with its own container attribute, so a
        // single addDeploy creates both alpha and beta.
        Files.write(deploy.toPath(), ("<deploy>\n"
                + "  <application container=\"alpha\"><stream name=\"a\"><schema><field name=\"n\" type=\"int\"/>"
                + "</schema></stream></application>\n"
                + "  <application container=\"beta\"><output-stream name=\"b\"><schema><field name=\"s\" "
                + "type=\"string\"/></schema></output-stream></application>\n"
                + "</deploy>\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("", admin("addDeploy", deploy.getPath()));
        assertEquals("stream\ta\n", sbc(null, "list", "-Calpha", "stream"));
        assertEquals("stream\tb\n", sbc(null, "list", "-Cbeta", "stream"));
        admin("removeContainer", "alpha");
        admin("removeContainer", "beta");
    }

    @Test
    public void runStateOfContainersAndOperators() throws Exception {
        admin("addContainer", "ops", app("ops.sbapp").getPath());
        // With a container name only that container changes; without one, as below, default and
        // ops change together.
        admin("suspend", "ops");
        assertTrue(sbc(null, "status", "--verbose").contains("container ops: SUSPENDED;"));
        admin("resume", "ops");
        assertTrue(sbc(null, "status", "--verbose").contains("container ops: RUNNING;"));
        admin("suspend");
        String status = sbc(null, "status", "--verbose");
        assertTrue(status, status.contains("container default: SUSPENDED;") && status.contains("container ops: SUSPENDED;"));
        admin("resume");
        status = sbc(null, "status", "--verbose");
        assertTrue(status, status.contains("container default: RUNNING;") && status.contains("container ops: RUNNING;"));
        admin("drain", "ops");
        assertTrue(sbc(null, "status", "--verbose").contains("container ops: DRAINED;"));
        admin("drain");
        assertTrue(sbc(null, "status", "--verbose").contains("container default: DRAINED;"));
        admin("resume");

        // Each command paired with the state that status --operators must then report for both
        // operators; restart comes after shutdown, so it brings shut-down operators back to
        // RUNNING.
        String[][] steps = { { "suspend", "SUSPENDED" }, { "resume", "RUNNING" }, { "shutdown", "SHUTDOWN" },
                { "restart", "RUNNING" } };
        for (String[] step : steps) {
            // The unqualified name PriceCheck resolves to the default container and is reported as
            // default.PriceCheck; one call handles both operators and prints nothing.
            assertEquals("", admin(step[0], "PriceCheck", "ops.Filler"));
            String operators = sbc(null, "status", "--operators");
            assertTrue(operators, operators.contains("default.PriceCheck (java): " + step[1])
                    && operators.contains("ops.Filler (java): " + step[1]));
        }

        // shutdown with a container name prints that name and takes ops out of the container list,
        // so this test needs no removeContainer.
        assertEquals("ops\n", admin("shutdown", "ops"));
        assertFalse(sbc(null, "list", "container").contains("ops"));
    }

    @Test
    public void shutdownWithoutArgumentsStopsTheWholeServer() throws Exception {
        // A server of its own, because a shutdown without arguments stops the server, and the
        // shared one must stay up for the other tests.
        EventServer own = new EventServer(0, new File("stubs/example.sbapp"));
        own.start();
        try {
            assertEquals("", run(true, own.getPort(), null, "shutdown"));
            try {
                run(false, own.getPort(), null, "status");
                fail();
            } catch (StreamBaseException e) {
                // whichever of the program's two clients asks first is refused
                assertTrue(ErrorFormatter.format(e), ErrorFormatter.format(e).contains("Connection refused"));
            }
        } finally {
            own.stop();
        }
    }

    @Test
    public void operatorPropertiesAndParameters() throws Exception {
        admin("addContainer", "props", app("props.sbapp").getPath());
        // With only the operator named, each property name and its value are printed on separate
        // lines, in the order of the box's params in APP.
        assertEquals("javaclass\ncom.example.Filler\nrate\n7\n", admin("getOperatorProperty", "props.Filler"));
        assertEquals("7\n", admin("getOperatorProperty", "props.Filler", "rate"));
        assertEquals("", admin("setOperatorProperty", "props.Filler", "rate", "9"));
        assertEquals("9\n", admin("getOperatorProperty", "props.Filler", "rate"));

        // Without an operator setParam sets a server parameter that status --verbose lists; with
        // one, the parameter is shown next to that operator in status --operators.
        admin("setParam", "ClassLoader", "3");
        assertTrue(sbc(null, "status", "--verbose").contains("\nparameter ClassLoader=3\n"));
        admin("setParam", "StreamBaseThreadPoolSize", "4", "props.Filler");
        assertTrue(sbc(null, "status", "--operators")
                .contains("props.Filler (java): RUNNING; parameters={StreamBaseThreadPoolSize=4}"));
        admin("removeContainer", "props");
    }

    @Test
    public void listAndKillConnections() throws Exception {
        File out = tmp.newFile("dequeue.out");
        // No dequeue-timeout is passed, so this child only exits because killConnection ends its
        // connection.
        Process dequeue = start(out, sbc.class.getName(), "-p" + port, "dequeue", "default.out");
        Process other = null;
        Process third = null;
        try {
            waitUntil(() -> admin("listConnections").contains("default.out"));
            String line = admin("listConnections");
            // The only current connection is the child's: a 32-digit uppercase hex id, the local
            // peer, nothing enqueued or dequeued yet, and subscriptions that include default.out.
            assertTrue(line, line.matches("id=[0-9A-F]{32};peer=127\\.0\\.0\\.1:\\d+;status=OK/open;enqueued=0;"
                    + "dequeued=0;subscriptions=[^\n]*default\\.out\n"));
            assertEquals(line, admin("listConnections", "--current"));
            assertTrue(admin("listConnections", "--all").contains(line));
            // The id follows the three characters of id=, so it spans indexes 3 to 35 (3 + 32).
            String id = line.substring(3, 35);

            // killConnection reports the id and the peer it cut off, after which the child's
            // dequeue ends and the process exits.
            assertTrue(admin("killConnection", id).startsWith("Killed connection " + id + " from 127.0.0.1:"));
            assertTrue(dequeue.waitFor(15, TimeUnit.SECONDS));
            assertEquals("", admin("listConnections"));
            // A killed connection moves to the old list, which --clearOld empties while printing
            // nothing.
            assertTrue(admin("listConnections", "--old").contains("id=" + id + ";"));
            assertEquals("", admin("listConnections", "--clearOld"));
            assertEquals("", admin("listConnections", "--old"));

            // Two more children without a timeout, one on an output and one on an input stream, so
            // that killAllConnections has exactly two connections to end.
            other = start(tmp.newFile("other.out"), sbc.class.getName(), "-p" + port, "dequeue", "default.out");
            third = start(tmp.newFile("third.out"), sbc.class.getName(), "-p" + port, "dequeue", "default.in");
            waitUntil(() -> admin("listConnections").split("\n").length == 2);
            String killed = admin("killAllConnections");
            // killAllConnections prints one line per killed connection.
            assertEquals(killed, 2, killed.split("\n").length);
            assertTrue(other.waitFor(15, TimeUnit.SECONDS));
            assertTrue(third.waitFor(15, TimeUnit.SECONDS));
        } finally {
            // Destroys every child that was started, even after a failed assertion; entries still
            // null were never started.
            for (Process p : new Process[] { dequeue, other, third }) {
                if (p != null) {
                    p.destroy();
                }
            }
        }
    }

    @Test
    public void leadershipStatus() throws Exception {
        try {
            assertEquals("LEADER\n", admin("getLeadershipStatus"));
            admin("setLeadershipStatus", "NON_LEADER");
            assertEquals("NON_LEADER\n", admin("getLeadershipStatus"));
            // 1 is accepted as LEADER, while lower-case leader is rejected, as argumentChecks
            // shows.
            admin("setLeadershipStatus", "1");
            assertEquals("LEADER\n", admin("getLeadershipStatus"));
        } finally {
            // Puts LEADER back even when an assertion fails, since later tests share this server.
            admin("setLeadershipStatus", "LEADER");
        }
    }

    @Test
    public void fastForwardTimeMovesTheTargetTime() throws Exception {
        // getTargetTime prints a number and a line end; trim drops the line end before parsing.
        long before = Long.parseLong(admin("getTargetTime").trim());
        assertEquals("", admin("fastForwardTime", "5000"));
        // The target time moves by exactly the amount given: a value of 1000 before becomes 6000.
        assertEquals((before + 5000) + "\n", admin("getTargetTime"));
    }

    @Test
    public void cacheCommandsPrintTheServersAnswer() throws Exception {
        assertEquals("eval cache of container default: 0 entries\n", admin("getEvalCacheContent", "default"));
        assertEquals("eval cache of container default: 0 entries\n", admin("clearEvalCache", "default"));
        assertEquals("mapper cache of container default: 0 entries\n", admin("getMapperCacheContent", "default"));
    }

    @Test
    public void manageJdbcConnections() throws Exception {
        assertEquals("0\n", admin("manageJdbcConnections", "count"));
        assertEquals("", admin("manageJdbcConnections", "close"));
    }

    @Test
    public void streambyhashFindsTheStream() throws Exception {
        String described = sbc(null, "describe", "default.in");
        // (?s) lets .* run across line ends, so the whole output is replaced by the 32-digit uuid;
        // with no match replaceFirst returns the text unchanged, and the length check fails.
        String hash = described.replaceFirst("(?s)^<stream [^>]*uuid=\"([0-9A-F]{32})\".*", "$1");
        assertEquals(32, hash.length());

        String xml = admin("streambyhash", hash);
        assertTrue(xml, xml.startsWith("<stream ") && xml.contains(" name=\"default.in\"")
                && xml.contains(" uuid=\"" + hash + "\"") && xml.contains("<field description=\"\" name=\"price\""));

        // --name prints one name per hash; the lower-case hash finds the same stream, and the name
        // may be qualified or not but must be a suffix of default.in.
        String[] names = admin("streambyhash", "--name", hash, hash.toLowerCase()).split("\n");
        assertEquals(2, names.length);
        assertEquals(names[0], names[1]);
        assertTrue(names[0], !names[0].isEmpty() && "default.in".endsWith(names[0]));
    }

    @Test
    public void cmdSendsAnInternalCommand() throws Exception {
        assertEquals("true\n", admin("cmd", "statsEnabled"));
    }

    @Test
    public void usageNeedsNoServerAndSbcCommandsWork() throws Exception {
        // Port 1 is passed instead of the server's port; -h still prints sbadmin's usage, headed
        // by the program name jsbadmin.
        String usage = run(true, 1, null, "-h");
        assertTrue(usage, usage.startsWith("Usage:\n     jsbadmin [OPTIONS] command [command-arguments]\n"));
        assertTrue(usage, usage.contains("\n     addContainer container-name ")
                && usage.contains("\n     setLeadershipStatus [ NON_LEADER | LEADER ]\n"));

        // sbadmin also runs sbc's commands, so readTable prints the prices table of
        // stubs/example.sbapp.
        assertEquals("IBM,120.5\nMSFT,410.25\n", admin("readTable", "prices"));
    }

    @Test
    public void argumentChecks() throws Exception {
        // Each row holds the expected message followed by the command and its arguments; the
        // wording of the message differs from command to command.
        String[][] cases = {
                { "Expecting: at least: 2 argument(s) but got: 1", "addContainer", "c" },
                { "Expecting: between: 1 and 1 argument(s) but got: 2", "addDeploy", "f.sbdeploy", "--verbose" },
                { "Expecting: between: 1 and 2 argument(s) but got: 0", "removeContainer" },
                { "Expecting: at least: 2 argument(s) but got: 1", "modifyContainer", "c" },
                { "Expecting: between: 1 and 1 argument(s) but got: 0", "restartContainer" },
                { "Expecting: at least: 1 argument(s) but got: 0", "restart" },
                { "Expecting: between: 0 and 1 argument(s) but got: 2", "drain", "a", "b" },
                { "Expecting: 1 or 2 argument(s) but got: 3", "getOperatorProperty", "a", "b", "c" },
                { "Expecting: 3 argument(s) but got: 2", "setOperatorProperty", "a", "b" },
                { "Invalid argument: --bogus", "listConnections", "--bogus" },
                { "Invalid argument: -current", "listConnections", "-current" },
                { "Expecting: 1 argument(s) but got: 0", "killConnection" },
                { "Expecting: 0 argument(s) but got: 1", "killAllConnections", "x" },
                { "Expecting: 0 argument(s) but got: 1", "getLeadershipStatus", "x" },
                { "Unknown leadership status: leader", "setLeadershipStatus", "leader" },
                { "usage: setParam parameter value [operator]", "setParam", "a" },
                { "usage: streambyhash [--name] stream-hash-key-in-hex0 stream-hash-key-in-hex1 ...", "streambyhash" },
                { "Expecting at least 1 argument: 0", "cmd" },
                { "Illegal Argument: unknown command: nosuch", "nosuch" } };
        for (String[] c : cases) {
            // copyOfRange drops the message at index 0 and keeps the command and its arguments.
            assertEquals(c[0], failure(Arrays.copyOfRange(c, 1, c.length)));
        }

        // As a program, the same mistake exits with 1 and prints its message after jsbadmin:
        // Error:, where the in-process run only throws it.
        String[] r = Programs.run(sbadmin.class.getName(), "-p" + port, "restart");
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].startsWith("jsbadmin: Error: Expecting: at least: 1 argument(s) but got: 0\n"));
    }

    @Test
    public void serverFaultsArePrintedReadably() throws Exception {
        // Faults that come from the server are prefixed by the program name and the server's URI
        // with its port.
        String base = "jsbadmin: sb://localhost:" + port + "/: ";
        String[] xml = Programs.run(sbadmin.class.getName(), "-p" + port, "getOperatorProperty", "Nope", "limit");
        assertEquals("1", xml[0]);
        // The unqualified operator name comes back qualified with the default container, and the
        // operator field is printed before Error.
        assertTrue(xml[1], xml[1].startsWith(base + "operator=default.Nope, Error: Unknown operator: default.Nope\n"));

        // cmd joins its arguments with a space into one internal command, no such, which the
        // server rejects.
        String[] plain = Programs.run(sbadmin.class.getName(), "-p" + port, "cmd", "no", "such");
        assertEquals("1", plain[0]);
        assertTrue(plain[1], plain[1].startsWith(base + "Error: XmlRpcException: Unknown internal command: no such\n"));
    }
}
