package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** A byte array based {@link OutputStream} implementation that is directly accessible as a
 *  byte array and is based on a single read/write buffer.
 *
 *  The internal buffer is simple to allow "random" read access to pieces
 *  of the written byte array.
 *
 *  <P>
 *    This is not "thread-safe" implementation like ByteArrayOutStream because it is non-synchronized;
 *    if multiple threads access it at the same time or different times, results are undefined.
 *  </P>
 *
 */
public class BufferOutputStream extends OutputStream {
    /**
     * Invariant: position is at most buffer.length. Bytes past position are leftovers from earlier
     * writes or zeros.
     */
    private byte[] buffer;
    private int position;  // filled up to this point

    /**
     * Create a byte array output stream.
     */
    public BufferOutputStream() {
        // Default initial capacity is 32 bytes.
        this(32);
    }

    /**
     * Create a byte array output stream with the specified buffer size.
     *
     * @param initialSize the initial size.
     *
     * @throws IllegalArgumentException if size is negative.
     */
    public BufferOutputStream(int initialSize) {
        if (initialSize < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                                               + initialSize);
        }
        // A size of 0 is allowed; the first write then grows the buffer.
        buffer = new byte[initialSize];
        position = 0;
    }

    /**
     * Return a reference to the internal buffer used by this object.
     *
     * @return a reference to this object's internal buffer.
     * @see #getExactBufferCopy
     */
    public byte[] getBuffer() {
        // Growth can replace this array, so a reference taken earlier may be stale after later
        // writes. Only bytes before getPosition() are written data.
        return buffer;
    }

    /**
     * Return a copy of the internal buffer, but only include the initial
     * pertinent stuff.
     *
     * @return a copy of the internal buffer.
     * @see #getBuffer
     */
    public byte[] getExactBufferCopy() {
        byte[] newBuffer = new byte[position];
        System.arraycopy(buffer, 0, newBuffer, 0, newBuffer.length);
        return newBuffer;
    }

    /**
     * Set the current position to the specified value, growing the buffer
     * if needed.  Subsequent writes start at this position.
     *
     * @see #reset
     */
    public void setPosition(int pos) {
        // Can move backwards or forwards. Moving forwards leaves whatever bytes were already at
        // those positions.
        ensureLength(pos);
        position = pos;
    }

    /**
     * "reset" the internal variables to be "0" without affecting internal
     * buffer.
     *
     * @see #setPosition
     * @see #zero
     */
    public void reset() {
        // Old bytes stay in the buffer and are overwritten by later writes.
        position = 0;
    }

    /**
     * "zero" the internal buffer and variables.
     *
     * @see #setPosition
     * @see #reset
     */
    public void zero() {
        reset();
        // Zeroes the full capacity, not just the bytes before position.
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * Return the current position, where the next write will go.
     *
     * @return the current count.
     */
    public int getPosition() {
        return position;
    }


    /** {@inheritDoc} */
    @Override
    public void write(int b) {
        int newcount = position + 1;
        ensureLength(newcount);
        buffer[position] = (byte) b;
        position = newcount;
    }

    /**
     * Writes b.length bytes from the specified byte array to this output
     * stream.
     *
     * @param b the data.
     */
    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

   /**
     * Writes <tt>len</tt> bytes from the specified byte array
     * starting at offset <tt>off</tt> to this byte array output stream.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    @Override
    public void write(byte[] b, int off, int len) {
        // The (off + len) < 0 test catches int overflow of off + len.
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        int newcount = position + len;
        ensureLength(newcount);
        System.arraycopy(b, off, buffer, position, len);
        position = newcount;
    }

    /**
     * Writes the contents of the specified {@link ByteArrayView} to this output
     * stream.
     *
     * @param bav the ByteArrayView.
     */
    public void write(ByteArrayView bav) {
        write(bav.array(), bav.offset(), bav.length());
    }

    private void ensureLength(int newSize) {
        if (newSize > buffer.length) {
            // Asks for at least double the current length or the needed size, whichever is larger,
            // e.g. length 32 and need 33 give 64, need 100 gives 100. A length of 0 doubles to 0,
            // so the needed size wins.
            buffer = Util.grow(buffer,
                               Math.max(buffer.length << 1, newSize));
        }
    }

    /**
     * Ensure there is enough room in the buffer for the number of
     * bytes specifiedby <code>space</code>.  Note that this refers to space
     * from the current position <B>not</B> from 0.
     *
     * @param space Ensure that at least this number of bytes of space are in
     * the buffer.
     */
    public void ensureSpace(int space) {
        // Measured from position, e.g. position 10 and space 5 make sure the length is at least
        // 15.
        ensureLength(position + space);
    }


    /**
     * Converts the buffer's contents into a string decoding bytes using the
     * specified character encoding.
     *
     * @param charsetName the name of a supported
     *                    <code>charset</code> encoding.
     * @exception  UnsupportedEncodingException if the named charset is not
     *             supported.
     */
    public String toString(String charsetName) throws UnsupportedEncodingException {
        return new String(buffer, 0, position, charsetName);
    }

    /**
     * Converts the buffer's contents into a string decoding bytes using the
     * default character set (which is the regular <code>String(byte[])</code>
     * constructor.  This does not affect the buffer's contents nor does it affect
     * the size of the buffer.
     */
    @Override
    public String toString() {
        // Decodes with the platform default charset, so the result can differ between hosts.
        return new String(buffer, 0, position);
    }

    /** Return a ByteBuffer wrapping the same bytes internally.  If the buffer
     *  may grow, the ByteBuffer should be discarded before more bytes are written.
     */
    public ByteBuffer toByteBuffer() {
        // The wrapper shares the array, has position 0 and limit at the current position, and does
        // not follow later growth.
        return ByteBuffer.wrap(buffer, 0, position);
    }
}
