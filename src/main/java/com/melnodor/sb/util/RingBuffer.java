package com.melnodor.sb.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Implementation of a ring buffer (otherwise called a "circular buffer"), which is useful for
 * holding some number of objects in a simple array.
 */
public class RingBuffer<T> extends AbstractQueue<T> implements Queue<T> {
    /**
     * enqPos is the next slot to write and deqPos the next to read; equal positions mean empty, so
     * one slot always stays unused to tell full from empty.
     */
    private int enqPos;
    private int deqPos;
    private T[] buffer;
    private final boolean grow;

    /**
     * Iterator over the items in a ring buffer.
     */
    private class RingBufferIterator implements Iterator<T> {
        private int position;

        public RingBufferIterator() {
            // Starts at the head; hasNext reads the live enqPos, so items offered during iteration
            // are seen.
            position = deqPos;
        }

        @Override
        public boolean hasNext() {
            return position != enqPos;
        }

        @Override
        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();
            T tmp = buffer[position];
            position = modPosition(position + 1);
            return tmp;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }
    
    @SuppressWarnings("unchecked")
    public RingBuffer(int initialSize, boolean grow) {
        // One extra slot for the unused one; initialSize 0 gives a one-element array that is
        // already full.
        this.buffer = (T[]) new Object[initialSize+1];
        this.grow = grow;
        clear();
    }
    
    private int modPosition(int pos) {
        // Wraps a position past the end back to the start: with length 5, position 5 becomes 0.
        return pos >= buffer.length ? pos % buffer.length : pos;
    }

    public boolean isFull() {
        return modPosition(enqPos+1) == deqPos;
    }

    @Override
    public boolean isEmpty() {
        return deqPos == enqPos;
    }

    @Override
    public int size() {
        // Wrapped case: length 5, deqPos 3, enqPos 1 gives (5-3)+1 = 3 items, in slots 3, 4 and 0.
        return enqPos >= deqPos
            ? enqPos-deqPos
            : (buffer.length-deqPos)+enqPos;
    }

    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator();
    }

    @Override
    public boolean offer(T item) {
        if (!isFull()) {
            buffer[enqPos] = item;
            enqPos = modPosition(enqPos+1); // advance
            return true;
        }
        if (grow) {
            // an empty buffer must still grow by at least one slot
            grow(Math.max(size() * 2, 1));
            // After growing the buffer has free slots, so this recursion goes only one level.
            return offer(item);
        }
        return false;
    }

    @Override
    public T poll() {
        if (isEmpty()) {
            return null;
        }
        T tmp = buffer[deqPos];
        deqPos = modPosition(deqPos+1); // advance
        return tmp;
    }

    @Override
    public T peek() {
        if (isEmpty()) {
            return null;
        }
        return buffer[deqPos];
    }

    @Override
    public void clear() {
        // Slots are not nulled, so removed items stay referenced until overwritten.
        enqPos = 0;
        deqPos = 0;
    }
    
    @SuppressWarnings("unchecked")
    private void grow(int newSize) {
        if (newSize < size()) {
            throw new UnsupportedOperationException(
                Msg.format("new size {0} must be larger than current size {1}",
                           newSize, size()));
        }
        T[] newBuffer = (T[]) new Object[newSize + 1];
        int position = 0;
        // Copies in queue order to the front of the new array, so the items end up at 0..size-1.
        for (T item: this) {
            newBuffer[position++] = item;
        }
        this.buffer = newBuffer;
        this.enqPos = position;
        this.deqPos = 0;
    }

    /**
     * Reflect maximum number of elements, one less than the internal array size.
     * @return the ring buffer's maximum capacity
     */
    public int maxSize() {
        return buffer.length - 1; // sacrifice a single array element
    }
}
