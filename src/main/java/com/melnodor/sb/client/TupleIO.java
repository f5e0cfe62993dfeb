package com.melnodor.sb.client;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A combination input and output buffer interface.
 * 
 * This is more or less a subset of {@link java.nio.channels.SocketChannel} plus SSL support.
 */
public interface TupleIO {

    /**
     * Close the IO buffer.  All writes should be complete before a call to close.
     */
    void close() throws IOException;

    /**
     * Writes the entire buffer, retrying for the time remaining.
     * 
     * @param src             the buffer to be written
     * @param timeRemainingMS number of milliseconds to spend retrying unsuccessful write
     */
    void writeFully(ByteBuffer src, long timeRemainingMS) throws IOException;

    /**
     * Read bytes into a buffer, retrying until time expires if no data is available yet.
     * 
     * @param dst             the buffer that will receive contents
     * @param timeRemainingMS number of milliseconds to spend retrying
     * 
     * @return the number of bytes read, or -1 if the channel has reached end-of-stream
     * @throws IOException if reading fails
     */
    int read(ByteBuffer dst, long timeRemainingMS) throws IOException;

    /**
     * Check to see if there are any problems with the communications channel prior to 
     * attempting network operations.
     * 
     * @throws EOFException if the channel is closed and no operations are possible
     */
    void checkOpen() throws EOFException;

}
