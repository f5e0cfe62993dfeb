package com.melnodor.sb.util;

import java.util.LinkedList;

/** A thread safe FIFO and utilities based upon a java List. */
public class BlockingQueue<T> {

    /**
     * Used only by the pop(timeout) method.
     * If the queue is empty, don't bother to wait, just return null
     */
    public static final int POP_NO_WAIT = -1;

    /**
     * Used only by the pop(timeout) method.
     * If the queue is empty, wait until we get something to return
     */
    public static final int POP_WAIT_FOREVER = 0;

    /** Principal storage queue
     */
    private final LinkedList<T> theQueue = new LinkedList<T>();

    /** Flag to indicate the contents have been closed to update
     *  @see #close
     *  @see #isClosed
     */
    private boolean isClosed;

    /**
     * Maximum number of items allowed to be in the queue at one time.
     */
    private int maxLength;

    /** Create an unbounded thread save queue.
     */
    public BlockingQueue() {
    }

    /** Create a thread safe queue with limited size
     * @param maxlength maximum number of items allow in queue
     */
    public BlockingQueue(int maxlength) {
        // Only a positive maxlength bounds the queue; 0 or negative leaves it unbounded.
        this.maxLength = maxlength;
    }

    /** Process pushed objects prior to entry.
     *  Default implementation does no processing.
     *  @param value incoming value
     *  @return processed value
     */
    protected T pushCallback(T value) {
        return value;
    }

    /** Process popped objects after retrievel.
     *  Default implementation does no processing.
     *  @param value value to be returned to consumer
     *  @return processed value
     */
    protected T popCallback(T value) {
        return value;
    }

    /** Flush contents and ignore further updates.
     *  @see #clear
     *  @see #isClosed
     */
    public void close() {
        synchronized (theQueue) {
            this.isClosed = true;
            // clear takes the same monitor again, which Java allows because monitors are
            // reentrant. The notifyAll inside it releases every blocked pusher and popper, and
            // each then sees the closed flag.
            clear();
        }
    }

    /** Return <b>true</b> if it has been closed.
     *  @return <b>true</b> if it has been closed.
     *  @see #close
     *  @see #clear
     */
    public boolean isClosed() {
        return this.isClosed;
    }

    /** Flush temporarily while retaining the ability to update contents.
     *  @see #close
     */
    public void clear() {
        synchronized (theQueue) {
            theQueue.clear();
            // Wakes blocked pushers and poppers alike; each rechecks its own condition.
            theQueue.notifyAll();
        }
    }

    /** Push (add to the end) an incoming value
     *
     *  @param obj incoming object
     *  @return true if push actually succeeded
     *  @throws InterruptedException if thread interrupted during blocking wait
     */
    public <S extends T> boolean push(S obj) throws InterruptedException {
        synchronized (theQueue) {
            if (maxLength > 0) {
                // A push proceeds once size is at most maxLength, so the queue can hold up to
                // maxLength + 1 items.
                while (!isClosed && theQueue.size() > maxLength) {
                    // If the thread is interrupted here, InterruptedException propagates and
                    // nothing is added.
                    theQueue.wait();
                }
            }
            if (isClosed) {
                return false;
            }

            theQueue.add(pushCallback(obj));

            // Waiters are woken only when the queue goes from empty to non-empty.
            if (theQueue.size() == 1) {
                theQueue.notifyAll();
            }
        }
        return true;
    }

    /** Push (add to the front) an incoming value
     *
     *  @param obj incoming object
     *  @return true if push actually succeeded
     *  @throws InterruptedException if thread interrupted during blocking wait
     */
    public <S extends T> boolean pushFirst(S obj) throws InterruptedException {
        synchronized (theQueue) {
            if (maxLength > 0) {
                while (!isClosed && theQueue.size() > maxLength) {
                    theQueue.wait();
                }
            }
            if (isClosed) {
                return false;
            }

            theQueue.addFirst(pushCallback(obj));

            if (theQueue.size() == 1) {
                theQueue.notifyAll();
            }
        }
        return true;
    }

    /** Returns the current content of the first position, and then removes it.
     *  This method gets contents from the first position.
     *  This method is a synonym for <code>pop(BlockingQueue.POP_WAIT_FOREVER)</code>.
     *
     *  @return the next non-<b>null</b> item in the queue or <b>null</b> if closed
     *  @see #close
     *  @exception InterruptedException if the thread is interrupted while waiting
     */
    public T pop() throws InterruptedException {
        return pop(POP_WAIT_FOREVER);
    }

    /** Returns the current content of the first position, and then removes it.
     *
     *  @param timeoutMS &mdash; <code>(POP_WAIT_FOREVER)</code> for indefinite wait time
     *                    <code>(POP_NO_WAIT)</code> if either the queue has something to return as soon as the method is called or the return is <code>null</code>
     *                    waiting time before returning as needed, <code>null</code> may be returned
     *  @return the next item in the queue, or <b>null</b> if closed or nothing arrived in time.
     *
     *  @exception InterruptedException if the thread is interrupted while waiting
     */
    public T pop(long timeoutMS) throws InterruptedException {
        synchronized (theQueue) {
            // Any negative timeout, including POP_NO_WAIT, skips waiting. A timeout of 0 is an
            // indefinite wait in Object.wait.
            while (!isClosed && theQueue.isEmpty() && timeoutMS > POP_NO_WAIT) {
                theQueue.wait(timeoutMS);

                // A timed wait happens only once; only an indefinite wait is repeated
                if (timeoutMS != POP_WAIT_FOREVER) {
                    break;
                }
            }
            // After a timeout, a wakeUp or a close this returns null, and popCallback is still
            // called with that null.
            if (isClosed || theQueue.isEmpty()) {
                return popCallback(null);
            }

            final T ret = theQueue.removeFirst();

            if (maxLength > 0) {
                // Queue was at or near its limit; wake a waiting pusher
                if (theQueue.size() + 1 >= maxLength) {
                    theQueue.notify();
                }
            }
            return popCallback(ret);
        }
    }

    /** Return the number of items in the queue
     *
     * @return the number of items currently held
     */
    public int size() {
        synchronized (theQueue) {
            return theQueue.size();
        }
    }

    /**
     * Wakes up all threads blocked in pop().
     * This is useful for breaking a blocking pop() when the calling thread needs
     * to service a condition other than the one which pop() watches.
     */
    public void wakeUp() {
        synchronized (theQueue) {
            // This also wakes pushers blocked on a full queue; they recheck and may wait again.
            theQueue.notifyAll();
        }
    }
}
