/*
 * Each test gets its own loopback server, started in @Before and closed in @After. Every accepted
 * connection is handled by serve on its own daemon thread, which tells XML-RPC POSTs from the
 * tuple connection by the request line. A test sets tupleReply before the client connects, and the
 * field is volatile because the server thread reads it. subscribeFails and dequeueAfter build the
 * client on the server's port, and closeClient closes whichever client the test left behind.
 */
package com.melnodor.sb.client.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.ProtocolException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The packet format's and the handshake's failure paths, read by a real StreamBaseClient from a
 * tiny server on 127.0.0.1. The server answers the XML-RPC calls of a subscribe with fixed
 * replies, and answers the X-SB tuple connection with whatever bytes the test gives it, then
 * closes it.
 */
public class ProtocolTest {
    /**
     * A 200 with this header is the handshake reply the client accepts; serve checks for the same
     * prefix to decide whether to read the client's hello.
     */
    private static final String MARKER_REPLY = "HTTP/1.0 200 OK\r\nx-streambase-little-protocol: 1\r\n\r\n";

    private ServerSocket server;
    /** What the server writes on a tuple connection, after reading the client's hello if it is a 200. */
    private volatile byte[] tupleReply;
    /**
     * This is the one-INT-field stream that the fake subscribe returns to the client.
     */
    private StreamProperties stream;

    @Before
    public void start() throws Exception {
        stream = new StreamProperties("default.in",
                new Schema(null, Schema.createField(DataType.INT, "n")), true, false, CaptureTransformStrategy.FLATTEN);
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server local.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when stop closes the socket, which makes accept throw.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    // One thread per connection lets the client make XML-RPC calls, such as
                    // describe, while its tuple connection is still being served.
                    Thread one = new Thread(() -> serve(s));
                    // Daemon threads left over from a test do not keep the JVM alive.
                    one.setDaemon(true);
                    one.start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        // Closing the socket after the reply is the end of stream the client reads.
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String request = line(in);
            int length = 0;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so the substring starts at the
                    // number.
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            // Any request that is not a POST is taken to be the tuple connection.
            if (request.startsWith("POST")) {
                String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                byte[] reply = xmlRpcReply(body).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
            } else {
                out.write(tupleReply);
                if (new String(tupleReply, StandardCharsets.US_ASCII).startsWith(MARKER_REPLY)) {
                    // The server consumes the client's hello, a little-endian length followed by
                    // that many bytes, before the socket is closed.
                    ByteBuffer n = ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN);
                    in.readNBytes(n.getInt()); // the client's hello
                }
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * Each byte is cast to a char, so only ASCII headers read correctly. trim drops the CR, and at
     * end of stream the text read so far is returned, so an empty result ends the header loop in
     * serve.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    /** What a subscribe calls (status, getStreamProperties of system.control, subscribe), and describe. */
    private String xmlRpcReply(String body) throws Exception {
        // The method is picked by a substring of the request body. Known methods get their result
        // wrapped in an array of values, and any other method gets a fault with code 1.
        String result;
        if (body.contains("<methodName>status</methodName>")) {
            result = "<value>little-endian</value><value>fake</value>";
        } else if (body.contains("<methodName>getStreamProperties</methodName>")) {
            result = props("system.control");
        } else if (body.contains("<methodName>describe</methodName>")) {
            // The exit status of the tuple connection, which the client asks for after an I/O error.
            result = string("<connection><status>ERROR/closed by the server</status></connection>");
        } else if (body.contains("<methodName>subscribe</methodName>")) {
            // A subscribe naming _internal_control gets control-stream properties, and any other
            // subscribe gets the test's stream.
            result = body.contains("_internal_control") ? props("system._internal_control")
                    : string(Xml.serialize(stream.as_xml()));
        } else {
            return "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name>"
                    + "<value><int>1</int></value></member><member><name>faultString</name><value>no</value>"
                    + "</member></struct></value></fault></methodResponse>";
        }
        return "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data>" + result
                + "</data></array></value></param></params></methodResponse>";
    }

    private static String props(String name) throws Exception {
        return string(Xml.serialize(new StreamProperties(name, ControlStream.SCHEMA, false, true,
                CaptureTransformStrategy.FLATTEN).as_xml()));
    }

    private static String string(String text) {
        // & is escaped first, so the & that &lt; adds is not escaped a second time.
        return "<value>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</value>";
    }

    /** A frame header, little-endian: length (of what follows it), type, then the given ints. */
    private static byte[] frame(int length, int type, int... ints) {
        // The header takes 8 bytes for length and type, plus 4 per int. For example, frame(16, 1,
        // 1, 4, x) is 20 bytes, and its length field counts the 16 bytes after it.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * ints.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(length).putInt(type);
        for (int i : ints) {
            b.putInt(i);
        }
        return b.array();
    }

    private static byte[] concat(String text, byte[]... parts) {
        // 1024 bytes holds every reply these tests build; longer input would overflow the buffer.
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.put(text.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) {
            b.put(p);
        }
        // Only the bytes actually written are copied out.
        byte[] r = new byte[b.position()];
        b.flip().get(r);
        return r;
    }

    /** The server's hello: leadership LEADER, a 4-byte connection id. */
    private static final byte[] HELLO = concat("", frame(16, 1, 1, 4, 0x04030201));

    /**
     * The helpers assign this field, and closeClient closes it after each test.
     */
    private StreamBaseClient client;

    @After
    public void closeClient() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    /** Subscribes, which opens the tuple connection; returns the exception the opening ended in. */
    private Throwable subscribeFails(byte[] reply) throws Exception {
        tupleReply = reply;
        client = new StreamBaseClient(new StreamBaseURI("localhost", "", server.getLocalPort()));
        try {
            client.subscribe(stream);
        } catch (Exception e) {
            return e;
        }
        // Reaching this line means subscribe succeeded, which these tests count as a failure.
        throw new AssertionError("the tuple connection opened");
    }

    /** Subscribes, the server says hello and sends the frames; returns the first dequeue result. */
    private DequeueResult dequeueAfter(byte[]... frames) throws Exception {
        // The server sends the marker, then the hello, then the frames, and closes the socket
        // after the last frame.
        tupleReply = concat(MARKER_REPLY, HELLO, concat("", frames));
        client = new StreamBaseClient(new StreamBaseURI("localhost", "", server.getLocalPort()));
        client.subscribe(stream);
        return client.dequeue(5000);
    }

    /**
     * Follows getCause to the innermost exception, since the client wraps handshake errors.
     */
    private static Throwable rootCause(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    @Test
    public void handshakeFailures() throws Exception {
        // A 403 is reported as an authentication failure, while a 200 without the marker header
        // ends in a ProtocolException.
        Throwable forbidden = rootCause(subscribeFails(concat("HTTP/1.0 403 Forbidden\r\n\r\n")));
        assertEquals("Authentication failure", forbidden.getMessage());

        Throwable noMarker = rootCause(subscribeFails(concat("HTTP/1.0 200 OK\r\nx-other: 1\r\n\r\n")));
        assertEquals(ProtocolException.class, noMarker.getClass());
    }

    @Test
    public void badFrames() throws Exception {
        // A frame of tuples needs at least its 28 bytes of header after the length.
        try {
            // The length 8 covers only the type and one int, well short of the 28 a tuple frame
            // needs.
            dequeueAfter(frame(8, 2, 0));
            fail("dequeued a frame with a bad length");
        } catch (ProtocolException e) {
            // The error surfaces from dequeue, not subscribe, because frames are read only after
            // the handshake has succeeded.
            assertEquals("Bad length 8 for packet type 2", e.getMessage());
        }
        // The first client is closed here because dequeueAfter overwrites the field, and
        // closeClient would otherwise close only the second client.
        client.close();

        try {
            // The length 12 matches the type and two ints, so only the unknown type 9 is wrong.
            dequeueAfter(frame(12, 9, 0, 0));
            fail("dequeued a frame of an unknown type");
        } catch (ProtocolException e) {
            assertEquals("Unknown packet type 9 (length 12)", e.getMessage());
        }
    }

    @Test
    public void endOfStream() throws Exception {
        // Before a frame the stream ends cleanly.
        assertNull(dequeueAfter());
        client.close();

        // Inside a frame (4 of 28 bytes) it is an I/O error, reported with the connection's exit status.
        try {
            // After the I/O error the client calls describe, and the text after the slash in the
            // fake status becomes the exception message.
            dequeueAfter(frame(28, 2, 1));
            fail("a frame cut short ended the stream cleanly");
        } catch (StreamBaseException e) {
            assertEquals("closed by the server", e.getMessage());
        }
    }
}
