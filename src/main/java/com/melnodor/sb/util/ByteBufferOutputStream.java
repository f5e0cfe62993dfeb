/*
 * Writes bytes into a ByteBuffer, either a caller-supplied buffer of fixed size or an internal
 * 1024-byte buffer that doubles when full.
 */
package com.melnodor.sb.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {

    private final boolean canGrow;
    private ByteBuffer buf;

    public ByteBufferOutputStream(ByteBuffer buf) {
        this.buf = buf;
        // A fixed buffer never grows, so writing past its end throws an IOException.
        this.canGrow = false;
    }

    public ByteBufferOutputStream() {
        this.buf = ByteBuffer.allocate(1024);
        this.canGrow = true;
    }

    public ByteBuffer getBuffer() {
        return buf;
    }


    /** {@inheritDoc} */
    @Override
    public void write(int data) throws IOException {
        if (!buf.hasRemaining()) {
            growBuf();
        }
        buf.put((byte) data);
    }

    private void growBuf() throws IOException {
        if (canGrow) {
            // The buffer is doubled with its position kept: 1024 becomes 2048.
            buf = ByteBufferUtils.grow(buf, buf.capacity() * 2);
        } else {
            throw new IOException("ByteBuffer has overflowed");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void write(byte[] data, int start, int length) throws IOException {
        // The buffer keeps doubling until the remaining space holds length bytes.
        while (buf.remaining() < length) {
            growBuf();
        }
        buf.put(data, start, length);
    }

}
