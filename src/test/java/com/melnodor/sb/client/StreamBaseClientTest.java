/*
 * Runs StreamBaseClient against an in-process EventServer loaded from stubs/example.sbapp, started
 * once for the class on port 0, with the chosen port read back through getPort(). Every client a
 * test makes goes through open(), so closeClients closes it after the test whether it passed or
 * failed. Tuples are sent by one client and read by another through take(), which shares one
 * 10-second deadline across dequeues, and assertNothingMore shows that nothing further arrives.
 * Some tests start their own servers, drive leadership and connections through
 * StreamBaseAdminClient, or check the exact messages given for misuse.
 */
package com.melnodor.sb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.Constants.LeadershipStatus;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EventServer;

/**
 * The library's enqueue, subscribe, dequeue, connection-status and several-server jobs, called
 * as a program calls them, against the stand-in event server (stubs/example.sbapp: input stream
 * in (symbol string, price double), output stream out, dynamic variable threshold). The paths
 * sbc already takes (buffered enqueue flushed by the flusher or on close, plain and logical
 * subscribe, dynamic variables on one server) are tested in SBClientTest.
 */
public class StreamBaseClientTest {

    /**
     * Shared by every test in the class; set in startServer and stopped in stopServer.
     */
    private static EventServer server;
    private static StreamBaseURI uri;

    /**
     * JUnit makes a new instance for each test, so this list holds only the clients of the current
     * test.
     */
    private final List<BaseClient> clients = new ArrayList<BaseClient>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new EventServer(0, new File("stubs/example.sbapp"));
        server.start();
        uri = new StreamBaseURI("localhost", "", server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeClients() throws Exception {
        for (BaseClient c : clients) {
            c.close();
        }
    }

    /**
     * Records the client for closeClients and returns it with its own type.
     */
    private <C extends BaseClient> C open(C client) {
        clients.add(client);
        return client;
    }

    private StreamBaseClient client() throws StreamBaseException {
        return open(new StreamBaseClient(uri));
    }

    /**
     * The tuple is built from stream in's schema as fetched from the server; a null price leaves
     * the field null, which renders as "null".
     */
    private static Tuple quote(StreamBaseClient c, String symbol, Double price) throws StreamBaseException {
        Tuple t = c.getStreamProperties("in").getSchema().createTuple();
        t.setString("symbol", symbol);
        if (price == null) {
            t.setNull("price");
        } else {
            t.setDouble("price", price);
        }
        return t;
    }

    /** Dequeues until n tuples came, each as "stream:tuple"; fails after 10 s. */
    private static List<String> take(StreamBaseClient c, int n) throws StreamBaseException {
        List<String> got = new ArrayList<String>();
        // One deadline for the whole wait: each dequeue waits at most the time left, results whose
        // status is not GOOD are skipped, and a null result means the dequeue ended.
        long deadline = System.currentTimeMillis() + 10000;
        while (got.size() < n) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                fail("only " + got + " of " + n + " tuples came");
            }
            DequeueResult r = c.dequeue(left);
            assertTrue("the dequeue ended", r != null);
            if (r.getStatus() == DequeueResult.GOOD) {
                for (Tuple t : r) {
                    got.add(r.getStreamName() + ":" + t);
                }
            }
        }
        return got;
    }

    /** Nothing more comes: the next dequeue waits out its timeout. */
    private static void assertNothingMore(StreamBaseClient c) throws StreamBaseException {
        // A 300 ms wait must end with TIMEOUT; on failure the message shows whatever result came
        // instead.
        DequeueResult r = c.dequeue(300);
        assertEquals(String.valueOf(r), DequeueResult.TIMEOUT, r.getStatus());
    }

    /**
     * Polls the condition every 10 ms and fails the test if it is still false after 10 s.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Waits until every buffer flusher thread waits for its interval to end or to be woken, so
     * that what is enqueued next stays buffered until a flush or a full buffer sends it.
     */
    private static void awaitFlushersIdle() throws InterruptedException {
        // Flushers are found by the thread-name prefix across all threads, including other
        // clients' flushers; if no such thread exists, allMatch is true at once.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("FlusherThread("))
                .allMatch(t -> t.getState() == Thread.State.TIMED_WAITING || t.getState() == Thread.State.WAITING));
    }

    @Test
    public void bufferedTuplesGoOutOnFlushOrWhenMoreThanTheBufferSizeAreQueued() throws Exception {
        StreamBaseClient reader = client();
        reader.subscribe("in");

        StreamBaseClient writer = client();
        // A 100-tuple buffer with a 60000 ms interval means neither a full buffer nor the interval
        // sends the three tuples during the test, so they wait for flushAllBuffers.
        writer.enableBuffering(100, 60000);
        awaitFlushersIdle();
        writer.enqueue("in", Arrays.asList(quote(writer, "A", 1.0), quote(writer, "B", 2.0)));
        writer.enqueue("in", quote(writer, "C", 3.0));
        // Three tuples sit in the buffer while the enqueue count stays 0, so only tuples actually
        // sent are counted.
        assertEquals(3, writer.getEnqueueBufferSize());
        assertEquals(0, writer.getTupleEnqueueCount());
        writer.flushAllBuffers();
        assertEquals(0, writer.getEnqueueBufferSize());
        assertEquals(3, writer.getTupleEnqueueCount());
        assertEquals(Arrays.asList("in:A,1.0", "in:B,2.0", "in:C,3.0"), take(reader, 3));

        // With a buffer size of 2 the third queued tuple wakes the flusher, long before its
        // interval ends.
        StreamBaseClient full = client();
        full.enableBuffering(2, 60000);
        awaitFlushersIdle();
        full.enqueue("in", quote(full, "D", 4.0));
        full.enqueue("in", quote(full, "E", 5.0));
        full.enqueue("in", quote(full, "F", 6.0));
        assertEquals(Arrays.asList("in:D,4.0", "in:E,5.0", "in:F,6.0"), take(reader, 3));
        assertNothingMore(reader);
    }

    @Test
    public void connectionlessEnqueueSendsTheTuplesAsTextWithoutATupleConnection() throws Exception {
        StreamBaseClient reader = client();
        reader.subscribe("in");

        StreamBaseClient writer = client();
        // No connection ID shows that no tuple connection was opened; the value "a,b" arrives
        // quoted and the null price arrives as null.
        writer.enableConnectionlessEnqueue(true);
        writer.enqueue("in", Arrays.asList(quote(writer, "a,b", 1.5), quote(writer, "c", null)));
        assertEquals(2, writer.getTupleEnqueueCount());
        assertNull(writer.getConnectionID());
        assertEquals(Arrays.asList("in:\"a,b\",1.5", "in:c,null"), take(reader, 2));
    }

    @Test
    public void unsubscribeEndsOneLogicalSubscriptionAndLeavesTheOther() throws Exception {
        StreamBaseClient reader = client();
        // Logical name A is qualified into the default container; results carry the logical name
        // as their stream name, so the one tuple arrives twice, as A and as B.
        StreamProperties a = reader.subscribe("in", "A", "");
        assertEquals("default.A", a.getQualifiedName());
        reader.subscribe("in", "B", "");
        StreamBaseClient writer = client();

        writer.enqueue("in", quote(writer, "X", 1.0));
        List<String> both = take(reader, 2);
        assertTrue(both.toString(), both.containsAll(Arrays.asList("A:X,1.0", "B:X,1.0")));

        // Unsubscribing by logical name A leaves subscription B on the same stream working.
        reader.unsubscribe("A");
        writer.enqueue("in", quote(writer, "Y", 2.0));
        assertEquals(Arrays.asList("B:Y,2.0"), take(reader, 1));
        assertNothingMore(reader);
    }

    @Test
    public void interceptorsSeeEachResultAndMayDropIt() throws Exception {
        StreamBaseClient reader = client();
        reader.subscribe("in");
        reader.subscribe("out");
        // An interceptor that returns null drops the result, and returning r keeps it;
        // setDequeueResultInterceptor returns the previous interceptor, which is null at first.
        DequeueResult.Interceptor dropIn = r -> r.getStreamName().equals("in") ? null : r;
        assertNull(reader.setDequeueResultInterceptor(dropIn));

        StreamBaseClient writer = client();
        Tuple out = writer.getStreamProperties("out").getSchema().createTuple();
        out.setString("symbol", "O");
        out.setDouble("price", 1.0);
        out.setBoolean("alert", true);
        writer.enqueue("in", quote(writer, "I", 2.0));
        writer.enqueue("out", out);
        assertEquals(Arrays.asList("out:O,1.0,true"), take(reader, 1));
        assertNothingMore(reader);

        // Clearing the interceptor returns dropIn as the previous one, after which in's tuples
        // arrive again.
        assertSame(dropIn, reader.setDequeueResultInterceptor(null));
        writer.enqueue("in", quote(writer, "J", 3.0));
        assertEquals(Arrays.asList("in:J,3.0"), take(reader, 1));

        // A client made while streambase.use-leadership-dequeue-result-interceptor is true drops
        // what a server that is not the leader sends.
        StreamBaseAdminClient admin = open(new StreamBaseAdminClient(uri));
        StreamBaseClient leaderOnly;
        // The property is set before client() builds the client and cleared in finally, so it
        // affects this one client only.
        System.setProperty("streambase.use-leadership-dequeue-result-interceptor", "true");
        try {
            leaderOnly = client();
        } finally {
            System.clearProperty("streambase.use-leadership-dequeue-result-interceptor");
        }
        leaderOnly.subscribe("in");
        try {
            // K is dropped while the server is not the leader; finally restores LEADER, so L
            // arrives and later tests see a leader.
            admin.setLeadershipStatus(LeadershipStatus.NON_LEADER);
            writer.enqueue("in", quote(writer, "K", 4.0));
            assertNothingMore(leaderOnly);
        } finally {
            admin.setLeadershipStatus(LeadershipStatus.LEADER);
        }
        writer.enqueue("in", quote(writer, "L", 5.0));
        assertEquals(Arrays.asList("in:L,5.0"), take(leaderOnly, 1));
    }

    @Test
    public void connectionStatusCallbacksSeeTheServerCloseTheConnection() throws Exception {
        StreamBaseClient c = client();
        List<ConnectionStatus> seen = new CopyOnWriteArrayList<ConnectionStatus>();
        // The list is written by the callback and read by the test, and a CopyOnWriteArrayList
        // lets both use it without extra locking.
        c.addConnectionStatusCallback((status, client, message) -> seen.add(status));
        c.subscribe("in");
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTED), seen);

        // The admin client kills this client's connection by its ID; dequeue then returns null,
        // and the callback has recorded DISCONNECTED.
        open(new StreamBaseAdminClient(uri)).killConnection(c.getConnectionID());
        assertNull(c.dequeue(10000));
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), seen);
        assertEquals(ConnectionStatus.DISCONNECTED, c.getConnectionStatus());
    }

    @Test
    public void severalServersAnswerFirstOrAllAndACallFailsOnlyWhenEveryServerFails() throws Exception {
        EventServer first = new EventServer(0, new File("stubs/example.sbapp"));
        EventServer second = new EventServer(0, new File("stubs/example.sbapp"));
        first.start();
        second.start();
        try {
            // Comma-separated URIs make one client for both servers, while onFirst and onSecond
            // each talk to a single server.
            StreamBaseClient both = open(new StreamBaseClient(
                    "sb://localhost:" + first.getPort() + ",sb://localhost:" + second.getPort()));
            StreamBaseClient onFirst = client(first);
            StreamBaseClient onSecond = client(second);

            // status runs on every server, the first one's lines first.
            String[] status = both.status();
            assertEquals(Arrays.toString(status), 2, status.length);
            assertTrue(status[0], status[0].startsWith("stand-in event server at 127.0.0.1:" + first.getPort() + ";"));
            assertTrue(status[1], status[1].startsWith("stand-in event server at 127.0.0.1:" + second.getPort() + ";"));

            // Setting a dynamic variable runs on every server; reading it asks the first that answers.
            both.setDynamicVariable("threshold", 7.0);
            assertEquals(7.0, onFirst.getDynamicVariable("threshold"));
            assertEquals(7.0, onSecond.getDynamicVariable("threshold"));
            onSecond.setDynamicVariable("threshold", 8.0);
            // The read asks the first server, which still holds 7, though the second now holds 8.
            assertEquals(7.0, both.getDynamicVariable("threshold"));

            // With the first server stopped, the read falls to the second, the set reaches the
            // server left, and status returns one line.
            first.stop();
            assertEquals(8.0, both.getDynamicVariable("threshold"));
            both.setDynamicVariable("threshold", 9.0);
            assertEquals(9.0, onSecond.getDynamicVariable("threshold"));
            assertEquals(1, both.status().length);

            // With every server stopped, both the read and the set throw.
            second.stop();
            try {
                both.getDynamicVariable("threshold");
                fail("read a dynamic variable with every server stopped");
            } catch (StreamBaseException e) {
                // expected
            }
            try {
                both.setDynamicVariable("threshold", 10.0);
                fail("set a dynamic variable with every server stopped");
            } catch (StreamBaseException e) {
                // expected
            }
        } finally {
            first.stop();
            second.stop();
        }
    }

    private StreamBaseClient client(EventServer s) throws StreamBaseException {
        return open(new StreamBaseClient(new StreamBaseURI("localhost", "", s.getPort())));
    }

    /** One reader thread per server pushes into the shared queue; close must free them all. */
    @Test
    public void closingTheDequeueQueueReleasesEveryBlockedReader() throws Exception {
        // One result is pushed up front; the two threads' pushes then block, as the WAITING check
        // shows, and close must release both.
        DequeueResultsQueueImpl q = new DequeueResultsQueueImpl(10, 1);
        List<Tuple> one = Arrays.asList(new Schema(null, Schema.createField(DataType.INT, "n")).createTuple());
        assertTrue(q.push(new SimpleDequeueResult(one, null, uri, LeadershipStatus.LEADER)));
        List<Thread> readers = new ArrayList<Thread>();
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(() -> {
                try {
                    q.push(new SimpleDequeueResult(one, null, uri, LeadershipStatus.LEADER));
                } catch (InterruptedException e) {
                }
            });
            t.setDaemon(true);
            t.start();
            readers.add(t);
        }
        // The test waits until both threads block, so close acts on threads that are actually
        // waiting.
        waitUntil(() -> readers.stream().allMatch(t -> t.getState() == Thread.State.WAITING));
        q.close();
        for (Thread t : readers) {
            t.join(5000);
            assertTrue("a reader still waits after close", !t.isAlive());
        }
    }

    @Test
    public void misuseIsRefused() throws Exception {
        StreamBaseClient c = client();
        c.subscribe("in");
        try {
            // A second subscription to the same stream is refused, and the message gives the
            // qualified name.
            c.subscribe("in");
            fail("subscribed twice");
        } catch (StreamBaseException e) {
            assertEquals("Already subscribed to stream : default.in", e.getMessage());
        }
        c.subscribe("in", "A", "");
        try {
            // Logical name A is already taken, even though the stream is different.
            c.subscribe("out", "A", "");
            fail("subscribed twice under one logical name");
        } catch (StreamBaseException e) {
            assertEquals("Already subscribed to logical stream : default.A", e.getMessage());
        }
        try {
            // Unsubscribing from a stream this client never subscribed to is refused.
            c.unsubscribe(c.getStreamProperties("out"));
            fail("unsubscribed from a stream not subscribed to");
        } catch (StreamBaseException e) {
            assertEquals("Unable to unsubscribe to stream: default.out. Not subscribed to the stream", e.getMessage());
        }

        c.enableBuffering(10);
        try {
            // A second enableBuffering is refused even with the same size.
            c.enableBuffering(10);
            fail("enabled buffering twice");
        } catch (StreamBaseException e) {
            assertEquals("Buffering can only be enabled once.", e.getMessage());
        }
        Tuple wrong = new Schema(null, Schema.createField(DataType.INT, "n")).createTuple();
        try {
            // A fresh client refuses a tuple whose schema is not stream in's, throwing
            // IllegalArgumentException.
            client().enqueue("in", wrong);
            fail("enqueued a tuple of another schema");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Not all tuples have the same schema"));
        }

        try {
            c.getDynamicVariable("nosuch");
            fail("read a dynamic variable that does not exist");
        } catch (StreamBaseException e) {
            // Reading an unknown dynamic variable throws, and the message names the variable.
            assertEquals("Dynamic variable nosuch not found", e.getMessage());
        }

        // Hosts that cannot be resolved ("[x]" is not an IPv6 literal, and is not looked up).
        try {
            new StreamBaseClient(Arrays.asList(new StreamBaseURI("[x]", 1), new StreamBaseURI("[y]", 2)));
            fail("made a client of unresolvable hosts");
        } catch (StreamBaseException e) {
            // No host in the list can be connected, so construction fails with a single exception
            // for the whole list.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to connect to any host in the uri list"));
        }
    }
}
