package com.melnodor.sb.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * FixedSizeQueue implementation.  In addition to queue methods
 * it supports peek and push; pushing onto a full queue drops the oldest element.
 *
 * @param <T> type of contained objects
 */

public class FixedSizeQueue<T> implements Iterable<T> {
    private final LinkedList<T>        _queue     = new LinkedList<T>();
    /**
     * Stays 0 with the no-arg constructor. Because push checks isEmpty, the queue then holds one
     * element, each push replacing the last.
     */
    private       int                  _maxLength = 0;

    public FixedSizeQueue() {
    }

    /**
     * c'tor
     *
     * @param a_maxlength the maximum number of elements the container is
     *                    allowed to hold
     */
    public FixedSizeQueue(int a_maxlength) {
        if (a_maxlength <= 0)
            throw new IllegalArgumentException("FixedSizeQueue: max length must be > 0: " + a_maxlength);

        _maxLength = a_maxlength;
    }

    public void clear() {
        _queue.clear();
    }

    public int getMaxLength() {
        return _maxLength;
    }

    public <U extends T> void push(U o) {
        // The oldest element at the head is evicted before the new one goes on the tail, so size
        // never exceeds the maximum.
        if (!_queue.isEmpty() && _queue.size() >= _maxLength) {
            _queue.removeFirst();
        }
        _queue.add(o);
    }

    public T pop() {
        // Throws NoSuchElementException when the queue is empty, as peek does.
        return _queue.removeFirst();
    }

    public T peek() {
        return _queue.getFirst();
    }

    public int size() {
        return _queue.size();
    }

    @Override
    public Iterator<T> iterator() {
        return _queue.iterator();
    }
}
