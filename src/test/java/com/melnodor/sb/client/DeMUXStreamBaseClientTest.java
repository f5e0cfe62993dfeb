/*
 * Checks that one demultiplexing client hands each listener only the results of the stream it
 * subscribed for. It also checks that every listener learns when the server kills the shared
 * connection, and which subscriptions with predicates and logical names are refused. The server
 * starts once for the class, and its port is read back with getPort. Each test opens a fresh demux
 * client and a separate writer that enqueues. Results reach the listeners apart from the test's
 * own calls, so checks poll with waitUntil.
 */
package com.melnodor.sb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EventServer;

/**
 * One DeMUXStreamBaseClient with a DequeueListener per stream, against the stand-in event
 * server (stubs/example.sbapp: streams in and out).
 */
public class DeMUXStreamBaseClientTest {

    private static EventServer server;
    private static StreamBaseURI uri;

    private DeMUXStreamBaseClient demux;
    private StreamBaseClient writer;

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

    @Before
    public void open() throws Exception {
        demux = new DeMUXStreamBaseClient(uri);
        writer = new StreamBaseClient(uri);
    }

    @After
    public void close() throws Exception {
        demux.close();
        writer.close();
    }

    /** Keeps what it is given, each tuple as "stream:tuple", and counts the closes it is told of. */
    private static final class Listener implements DeMUXStreamBaseClient.DequeueListener {
        /**
         * Concurrent types, because the test reads these while polling as results are delivered.
         */
        final List<String> got = new CopyOnWriteArrayList<String>();
        final AtomicInteger closed = new AtomicInteger();

        @Override
        public void consume(DequeueResult result) {
            for (Tuple t : result) {
                got.add(result.getStreamName() + ":" + t);
            }
        }

        @Override
        public void connectionClosed() {
            closed.incrementAndGet();
        }
    }

    /**
     * Polls every 10 ms and fails once 10 s have passed. A condition that is already true returns
     * at once.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Builds the tuple from string field values in schema order; for example, "I", "1.5" fills
     * in's symbol and price.
     */
    private void enqueue(String stream, String... fields) throws StreamBaseException {
        writer.enqueue(stream, writer.getStreamProperties(stream).getSchema().createTuple(fields));
    }

    @Test
    public void eachListenerGetsTheResultsOfItsOwnStream() throws Exception {
        Listener in = new Listener();
        Listener out = new Listener();
        demux.subscribe("in", null, null, in);
        // "true" is no predicate, so no logical name of its own is needed.
        demux.subscribe("out", null, "true", out);

        enqueue("in", "I", "1.5");
        enqueue("out", "O", "2.5", "true");
        enqueue("in", "J", "3.5");
        // Waits for both counts, then compares order: the two in tuples keep the order they were
        // enqueued in.
        waitUntil(() -> in.got.size() == 2 && out.got.size() == 1);
        assertEquals(Arrays.asList("in:I,1.5", "in:J,3.5"), in.got);
        assertEquals(Arrays.asList("out:O,2.5,true"), out.got);

        // When the server closes the connection, every listener is told.
        try (StreamBaseAdminClient admin = new StreamBaseAdminClient(uri)) {
            admin.killConnection(demux.getConnectionID());
        }
        // Each listener must be told exactly once.
        waitUntil(() -> in.closed.get() == 1 && out.closed.get() == 1);
    }

    @Test
    public void aPredicateNeedsItsOwnLogicalNameAndALogicalNameOneListener() throws Exception {
        Listener l = new Listener();
        // With a real predicate, both a null logical name and the stream's own name are refused.
        for (String logical : new String[] { null, "in" }) {
            try {
                demux.subscribe("in", logical, "price > 1", l);
                fail("subscribed with a predicate under the stream's own name " + logical);
            } catch (UnsupportedOperationException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Logicalstream name is required"));
            }
        }

        // An empty predicate under the logical name cheap is accepted.
        demux.subscribe("in", "cheap", "", l);
        try {
            // default.cheap is the qualified form of cheap, so it clashes even though the stream
            // differs. This refusal is a StreamBaseException, not an
            // UnsupportedOperationException.
            demux.subscribe("out", "default.cheap", "", new Listener());
            fail("two listeners for one logical name");
        } catch (StreamBaseException e) {
            assertEquals("DequeueListener for default.cheap already exists", e.getMessage());
        }
    }
}
