/*
 * Stand-in for the event server, NOT the real one: a small test program that lets the client
 * code run against it. It runs no application logic.
 */
package standin;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tuple connection (an {@code X-SB} socket after its hello) and what the server tracks of
 * it: its id, peer, counts, subscriptions and exit status.
 */
final class Connection {
    /** Frame type of a packet of tuples. */
    static final int TUPLES = 2;
    /** Size of the header of a frame of tuples; the tuples follow it. */
    static final int TUPLES_HEADER_SIZE = 32;

    /** A subscription: the stream it reads and the properties of its logical name. */
    static final class Subscription {
        final String stream;
        final StreamProperties props;

        Subscription(String stream, StreamProperties props) {
            this.stream = stream;
            this.props = props;
        }
    }

    final ByteString id;
    final String peer;
    private final Socket socket;
    private final OutputStream out;
    /** Subscriptions by logical name; guarded by the {@link Admin}. */
    final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    /** Tuples received from and sent to the client; guarded by the {@link Admin}. */
    long enqueued;
    long dequeued;
    /** The status {@code describe} reports, {@code CODE/message}; guarded by the {@link Admin}. */
    String status = "OK/open";

    Connection(ByteString id, Socket socket) throws IOException {
        this.id = id;
        this.socket = socket;
        this.peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        this.out = socket.getOutputStream();
    }

    /** Writes one frame in the wire format: little-endian header, then the bytes as they are. */
    synchronized void write(ByteBuffer header, byte[] data, int offset, int length) throws IOException {
        out.write(header.array(), 0, header.limit());
        out.write(data, offset, length);
        out.flush();
    }

    /** Sends tuples serialized back to back as one frame of tuples, named by the hash. */
    void sendTuples(byte[] hash, int leadership, int tupleCount, byte[] data, int offset, int length)
            throws IOException {
        ByteBuffer h = ByteBuffer.allocate(TUPLES_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(TUPLES_HEADER_SIZE - 4 + length);
        h.putInt(TUPLES);
        h.putInt(tupleCount);
        h.putShort((short) 0);
        h.putShort((short) leadership);
        h.put(hash, 0, StreamProperties.UUID_LENGTH);
        write(h, data, offset, length);
    }

    /** Closes the socket; the reading thread then ends. */
    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
