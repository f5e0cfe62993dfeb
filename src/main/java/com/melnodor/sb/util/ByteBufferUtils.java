package com.melnodor.sb.util;

import com.melnodor.sb.util.internal.InternalProperties;

import java.nio.ByteBuffer;

/**
 * Some common operations that can be performed on ByteBuffers to simplify ByteBuffer management.
 */
public class ByteBufferUtils {

    private ByteBufferUtils() {
        // no instances of this class
    }

    /**
     * Allocate a ByteBuffer of the specified capacity. Depending on the value of
     * {@link InternalProperties.System#DIRECT_BYTEBUFFERS} it may be a direct buffer or not.
     */
    public static ByteBuffer allocate(int capacity) {
        // The kind of buffer depends on a system-wide setting, so callers must not assume a
        // backing array exists.
        if (InternalProperties.System.DIRECT_BYTEBUFFERS) {
            return ByteBuffer.allocateDirect(capacity);
        }
        return ByteBuffer.allocate(capacity);
    }

    /**
     * Grows a ByteBuffer. This may allocate a new buffer and copy contents of the existing one
     * to the new one if the current has insufficient capacity. The resulting ByteBuffer will have
     * its limit set to capacity and have position unchanged.
     */
    public static ByteBuffer grow(ByteBuffer buf, int newCapacity) {
        // With enough capacity the same buffer is returned, with its limit and position unchanged.
        if (buf.capacity() < newCapacity) {
            final int position = buf.position();

            // Add 'growth' range to the end.
            final ByteBuffer newBuffer = buf.isDirect() ? ByteBuffer.allocateDirect(newCapacity) : ByteBuffer.allocate(newCapacity);

            // Extend old into new.
            buf.position(0);
            // Copies the whole capacity, not only the bytes before position. This leaves the old
            // buffer's position and limit at its capacity.
            buf.limit(buf.capacity());
            newBuffer.put(buf);
            newBuffer.position(position);

            newBuffer.limit(newCapacity);
            // New buffers always start big endian, so the old byte order has to be copied over.
            newBuffer.order(buf.order());
            return newBuffer;
        }
        return buf;
    }

    /**
     * Dump information about the ByteBuffer to a string.
     */
    public static String dump(ByteBuffer buf) {
        return dump(buf, false);
    }

    /**
     * Dump information about the ByteBuffer, possibly including its contents, to a string.
     */
    public static String dump(ByteBuffer buf, boolean verbose) {
        final StringBuilder buffer = new StringBuilder(
            Msg.format("cap: {0} limit: {1}: remaining: {2} position: {3} byteOrder: {4}",
                Integer.valueOf(buf.capacity()),
                Integer.valueOf(buf.limit()),
                Integer.valueOf(buf.remaining()),
                Integer.valueOf(buf.position()),
                buf.order()));

        // Contents are shown only for array-backed buffers; direct buffers print just the header.
        if (verbose && buf.hasArray()) {
            buffer.append(Util.LINE_SEPARATOR);
            final byte[] array = buf.array();
            final int position = buf.position();
            final int remaining = buf.remaining();
            int length;
            // One line of hex per chunk of at most 80 bytes
            for (int current = position; (current - position) < remaining; current += length) {
                if (current != position) {
                    buffer.append(Util.LINE_SEPARATOR);
                }
                length = Math.min(80, remaining - (current - position));
                buffer.append(Util.toHexString(array, current, length));
            }
        }

        return buffer.toString();
    }

}
