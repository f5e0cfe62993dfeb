package com.melnodor.sb.client.packet;

import com.melnodor.sb.client.ProtocolException;
import com.melnodor.sb.client.TupleConnection;
import com.melnodor.sb.util.ByteArrayUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The first packet each side sends after the X-SB handshake. The layout is the same in both
 * directions, all integers in the connection's byte order:
 * <pre>
 * int32 length            12 + n
 * int32 type              1
 * int32 leadershipStatus  0 NON_LEADER, 1 LEADER
 * int32 n                 length of the connection id, 0 when there is none
 * byte[n] connectionId
 * </pre>
 * The client sends its previous connection id (none on the first connect); the server answers
 * with the id of this connection.
 */
public class HelloPacket extends TypedPacket {
    /** Packet type of a hello frame. */
    public static final int TYPE = 1;

    /** Size of the body before the connection id: the leadership status and n. */
    static final int FIXED_BODY_SIZE = 8;

    /** Leadership status the client sends; it is always LEADER. */
    private static final int CLIENT_LEADERSHIP_STATUS = 1;

    private final byte[] connectionID;
    private final int leadershipStatus;
    private final ByteOrder byteOrder;

    /**
     * A hello packet for the client to send.
     *
     * @param connectionIdOrNull the id of an earlier connection, or null on the first connect
     * @param byteOrder the connection's byte order
     */
    public HelloPacket(byte[] connectionIdOrNull, ByteOrder byteOrder) {
        this.connectionID = (connectionIdOrNull == null) ? new byte[0] : connectionIdOrNull;
        this.leadershipStatus = CLIENT_LEADERSHIP_STATUS;
        this.byteOrder = byteOrder;
    }

    private HelloPacket(int leadershipStatus, byte[] connectionID, ByteOrder byteOrder) {
        this.connectionID = connectionID;
        this.leadershipStatus = leadershipStatus;
        this.byteOrder = byteOrder;
    }

    /**
     * Decode a hello packet read by {@link Protocol#readPacket}.
     *
     * @param body the frame bytes after the type field
     * @param byteOrder the connection's byte order
     * @return the packet
     * @throws ProtocolException if the id length does not match the frame length
     */
    static HelloPacket fromBody(byte[] body, ByteOrder byteOrder) throws ProtocolException {
        ByteArrayUtils utils = ByteArrayUtils.get(byteOrder);
        int n = utils.getInt(body, 4);

        if (n != body.length - FIXED_BODY_SIZE) {
            throw new ProtocolException("Bad hello packet: connection id length " + n + " in a body of "
                    + body.length + " bytes");
        }

        return new HelloPacket(utils.getInt(body, 0), Arrays.copyOfRange(body, FIXED_BODY_SIZE, body.length), byteOrder);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * @return the connection id; empty, never null, when the packet carries none
     */
    public byte[] getConnectionID() {
        return connectionID;
    }

    /**
     * @return the leadership status, 0 for NON_LEADER and 1 for LEADER
     */
    public int getLeadershipStatus() {
        return leadershipStatus;
    }

    /**
     * Write this packet as one frame.
     *
     * @param c the connection to write to
     * @param timeoutMS write timeout in milliseconds
     * @throws IOException if the write fails or times out
     */
    public void write(TupleConnection c, long timeoutMS) throws IOException {
        int n = connectionID.length;
        ByteBuffer buf = ByteBuffer.allocate(Protocol.FRAME_HEADER_SIZE + FIXED_BODY_SIZE + n).order(byteOrder);

        buf.putInt(4 + FIXED_BODY_SIZE + n);
        buf.putInt(TYPE);
        buf.putInt(leadershipStatus);
        buf.putInt(n);
        buf.put(connectionID);
        buf.flip();

        c.write(buf, timeoutMS);
    }
}
