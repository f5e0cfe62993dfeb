package com.melnodor.sb.client.packet;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.ProtocolException;
import com.melnodor.sb.client.TupleConnection;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Msg;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the framed packets of the tuple protocol from a {@link TupleConnection}.
 * <p>
 * Every frame is {@code int32 length, int32 type, body}, with both integers in the connection's
 * byte order. The length counts the bytes after the length field, so it includes the type and is
 * never less than 4.
 */
public class Protocol {
    /**
     * Version of the tuple protocol, sent in the {@code protocol:} header of the X-SB handshake
     * and of every XML-RPC request.
     */
    public static final int PROTOCOL_VERSION = 1;

    /** Size of the frame header: the length and the type. */
    static final int FRAME_HEADER_SIZE = 8;

    private Protocol() {
    }

    /**
     * Read the next packet from the connection.
     *
     * @param c the connection to read from
     * @param timeoutMS read timeout in milliseconds, 0 to wait without limit
     * @return a {@link HelloPacket} or a {@link TuplePacket}; null when the stream ends cleanly,
     *         that is before a frame starts
     * @throws java.net.SocketTimeoutException if no data arrives within the timeout
     * @throws IOException on a read failure, or end of stream inside a frame
     * @throws StreamBaseException (a ProtocolException) on a bad length or an unknown type
     */
    public static TypedPacket readPacket(TupleConnection c, long timeoutMS) throws IOException, StreamBaseException {
        byte[] header = new byte[FRAME_HEADER_SIZE];
        byte[] first = new byte[1];

        // The first byte is read alone, so that end of stream there (a clean close between
        // frames) can be told apart from end of stream inside a frame.
        try {
            c.readExpectedAmount(first, 1, timeoutMS);
        } catch (EOFException e) {
            Msg.debug2("readPacket: end of stream");
            return null;
        }

        byte[] rest = new byte[FRAME_HEADER_SIZE - 1];
        c.readExpectedAmount(rest, rest.length, timeoutMS);
        header[0] = first[0];
        System.arraycopy(rest, 0, header, 1, rest.length);

        ByteArrayUtils utils = ByteArrayUtils.get(c.getByteOrder());
        int length = utils.getInt(header, 0);
        int type = utils.getInt(header, 4);

        if (Msg.debug2()) {
            Msg.debug2("readPacket: type {0} length {1}", type, length);
        }

        // The smallest legal length for each type: the type field plus the fixed part of the body.
        int minLength;
        switch (type) {
        case HelloPacket.TYPE:
            minLength = 4 + HelloPacket.FIXED_BODY_SIZE;
            break;
        case TuplePacket.TYPE:
            minLength = 4 + TuplePacket.FIXED_BODY_SIZE;
            break;
        default:
            throw new ProtocolException("Unknown packet type " + type + " (length " + length + ")");
        }

        if (length < minLength || length > Integer.MAX_VALUE - FRAME_HEADER_SIZE) {
            throw new ProtocolException("Bad length " + length + " for packet type " + type);
        }

        // The body is everything after the type field.
        byte[] body = new byte[length - 4];
        c.readExpectedAmount(body, body.length, timeoutMS);

        if (type == HelloPacket.TYPE) {
            return HelloPacket.fromBody(body, c.getByteOrder());
        }
        return new TuplePacket(body, c.getByteOrder());
    }
}
