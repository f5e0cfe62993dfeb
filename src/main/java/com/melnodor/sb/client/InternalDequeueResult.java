/*
 * Holds a dequeue result whose tuples stay packed in a byte array and are decoded one read-only
 * tuple at a time as the iterator walks forward from the start offset. Three constructors cover a
 * GOOD result carrying data, a bare status with no data, and a CLOSED result carrying a throwable.
 * Each decoded tuple's length moves the iterator's cursor to the next tuple, so tuples can only be
 * read in order.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class InternalDequeueResult extends DequeueResult {
    /**
     * Packed tuple bytes; null for the status-only and failure results, which also report zero
     * tuples, so their iterators never touch it.
     */
    private final byte[] data;
    private final int offset;
    /**
     * The iterator stops after this many tuples, however many bytes follow in the array.
     */
    private final int tupleCount;
    private boolean isLogicalControlStreamMessage;
    private final ByteOrder byteOrder;
    private final int status;

    public InternalDequeueResult(final StreamProperties props, final byte[] data,
            final int offset, final int tupleCount, final ByteOrder byteOrder,
            final StreamBaseURI server, final Constants.LeadershipStatus leadershipStatus) {
        // No throwable is passed, so this is a normal data result.
        super(props, server, null, leadershipStatus);
        this.data = data;
        this.offset = offset;
        this.tupleCount = tupleCount;
        // Marks results that arrived on the internal control stream.
        this.isLogicalControlStreamMessage = "system._internal_control".equals(
                props.getQualifiedName());
        this.status = GOOD;
        this.byteOrder = byteOrder;
    }

    /**
     * Status-only result with no stream properties, no data and leader status.
     */
    public InternalDequeueResult(int status) {
        super(null, null, null, Constants.LeadershipStatus.LEADER);
        data = null;
        offset = 0;
        tupleCount = 0;
        this.isLogicalControlStreamMessage = false;
        this.status = status;
        // No tuples are decoded from this result, so the iterator never reads this byte order.
        this.byteOrder = ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * A failure result that holds the throwable, with status fixed at CLOSED and no tuple data.
     */
    public InternalDequeueResult(Throwable e, StreamBaseURI server,
            Constants.LeadershipStatus leadershipStatus) {
        super(null, server, e, leadershipStatus);
        data = null;
        offset = 0;
        tupleCount = 0;
        isLogicalControlStreamMessage = false;
        status = CLOSED;
        byteOrder = ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public int getTupleCount() {
            return tupleCount;
    }

    @Override
    public Iterator<Tuple> iterator() {
        // Each call starts a fresh iterator at the offset; a null schema makes it empty.
        return new ResultIterator(getSchema());
    }

    private final class ResultIterator implements Iterator<Tuple> {
        private final Schema schema;
        private int position;
        /**
         * Byte cursor for the next tuple, e.g. with offset 8 and a first tuple 40 bytes long, the
         * second tuple is decoded at 48.
         */
        private int tupleDataOffset = offset;

        ResultIterator(final Schema schema) {
            this.schema = schema;
        }

        @Override
        public boolean hasNext() {
            return schema != null && position < tupleCount;
        }

        @Override
        public Tuple next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more tuples");
            }
            position++;
            final Tuple tuple = schema.createReadOnlyTuple(data, tupleDataOffset, byteOrder);
            // Tuples are variable length, so the cursor can only be advanced after decoding.
            tupleDataOffset += tuple.getTupleLength();
            return tuple;
        }

        @Override
        public void remove() {
            // Results are read-only.
            throw new UnsupportedOperationException();
        }
    }

    boolean isLogicalControlStreamMessage() {
        return isLogicalControlStreamMessage;
    }

    @Override
    public int getStatus() {
        return status;
    }
}
