package com.melnodor.sb.util;

import java.util.concurrent.TimeUnit;

/**
 * A count-down latch that can be armed again. Threads wait until the count reaches zero.
 */
public class ResetableCountDownLatch {

    /**
     * What a reset does to threads that are waiting when it happens.
     */
    public enum ResetBehavior {
        /** They keep waiting, now for the new count. */
        LeaveThreadsBlocked
    }

    private int count;

    public ResetableCountDownLatch(int count) {
        this.count = count;
    }

    /**
     * Waits until the count reaches zero.
     */
    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }

    /**
     * Waits until the count reaches zero, or the time runs out.
     *
     * @return true if the count reached zero, false if the time ran out
     */
    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (count > 0) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    /**
     * Lowers the count by one, releasing the waiting threads when it reaches zero.
     */
    public synchronized void countDown() {
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    /**
     * Arms the latch again with a new count.
     */
    public synchronized void reset(int count, ResetBehavior behavior) {
        this.count = count;
        if (count <= 0) {
            notifyAll();
        }
    }
}
