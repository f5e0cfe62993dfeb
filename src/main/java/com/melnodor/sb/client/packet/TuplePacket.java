package com.melnodor.sb.client.packet;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.InternalDequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.TupleConnection;
import com.melnodor.sb.util.ByteArrayUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A frame of tuples for one stream, in either direction. The header is exactly the 32 bytes that
 * {@link StreamBaseClient.SerializedTupleBuffer} leaves free in front of its tuples; integers are
 * in the connection's byte order:
 * <pre>
 * off  0 int32    length       frame size - 4
 * off  4 int32    type         2
 * off  8 int32    tupleCount
 * off 12 int16    hasMore      1 when more buffers of the same flush follow (client to server)
 * off 14 int16    leadershipStatus  0 NON_LEADER, 1 LEADER
 * off 16 byte[16] streamHash   hash of the stream's StreamProperties
 * off 32          the tuples back to back, each as Tuple.serialize writes it
 * </pre>
 */
public class TuplePacket extends TypedPacket {
    /** Packet type of a tuples frame. */
    public static final int TYPE = 2;

    /** Size of the frame header, where the tuples start. */
    static final int HEADER_SIZE = 32;

    /** Size of the body (the frame after the type field) before the first tuple. */
    static final int FIXED_BODY_SIZE = HEADER_SIZE - Protocol.FRAME_HEADER_SIZE;

    /** Leadership status the client sends; it is always LEADER. */
    private static final short CLIENT_LEADERSHIP_STATUS = 1;

    /**
     * The frame after the type field, as read. Frame offset x is body offset x - 8, so the count
     * is at 0, the leadership status at 6, the hash at 8 and the tuples start at 24.
     */
    private final byte[] body;
    private final ByteOrder byteOrder;

    /**
     * A tuples packet as read by {@link Protocol#readPacket}.
     *
     * @param body the frame bytes after the type field
     * @param byteOrder the connection's byte order
     */
    TuplePacket(byte[] body, ByteOrder byteOrder) {
        this.body = body;
        this.byteOrder = byteOrder;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * Fill in the 32-byte header of the buffer and write the buffer as one frame. The whole header
     * is written every time, since a recycled buffer still holds the previous one.
     *
     * @param buffer the serialized tuples, starting at offset 32
     * @param c the connection to write to
     * @param writeTimeoutMS write timeout in milliseconds
     * @param hasMore 1 if more buffers of the same flush follow, else 0
     * @throws IOException if the write fails or times out
     */
    public static void writePacket(StreamBaseClient.SerializedTupleBuffer buffer, TupleConnection c, long writeTimeoutMS,
            short hasMore) throws IOException {
        // The view shares the buffer's array; its order only affects the header written here.
        ByteBuffer b = buffer.getBuffer().order(c.getByteOrder());

        b.putInt(0, b.limit() - 4);
        b.putInt(4, TYPE);
        b.putInt(8, buffer.tupleCount());
        b.putShort(12, hasMore);
        b.putShort(14, CLIENT_LEADERSHIP_STATUS);
        b.put(16, buffer.props().getHash(), 0, StreamProperties.UUID_LENGTH);
        b.position(0);

        c.write(b, writeTimeoutMS);
    }

    /**
     * Turn this packet into a dequeue result. The stream is found by the hash in the header; the
     * tuples stay packed and are decoded while the result is iterated.
     *
     * @param c the connection the packet came from
     * @return the dequeue result holding the packet's tuples
     * @throws StreamBaseException if the stream hash is unknown or the leadership status is
     *             invalid
     */
    public InternalDequeueResult packedToDequeueResult(TupleConnection c) throws StreamBaseException {
        ByteArrayUtils utils = ByteArrayUtils.get(byteOrder);
        int tupleCount = utils.getInt(body, 0);
        short leadershipStatus = utils.getShort(body, 6);
        byte[] hash = Arrays.copyOfRange(body, 8, 8 + StreamProperties.UUID_LENGTH);

        StreamProperties props = c.getClient().getStreamPropertiesByHash(hash);

        return new InternalDequeueResult(props, body, FIXED_BODY_SIZE, tupleCount, byteOrder, c.getURI(),
                Constants.LeadershipStatus.decode(leadershipStatus));
    }
}
