package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * A class to hold multiple lockable objects, and perform a Runnable while all
 * objects are locked against each other. Ensures that all objects are locked
 * against each other in the same order, to avoid deadlock.
 * 
 * Each lockable is locked in the order it was added to the lockeeList.
 */
public final class LockingList {

    /**
     * A Lock with hooks that run before locking and after unlocking.
     */
    public static interface Lockee extends Lock {
        public void beforeLock();

        public void afterLock();
    }

    /**
     * Each element is a Lock, a Lockee, or any other object whose monitor is used.
     */
    private List<Object> lockeeList = new ArrayList<Object>();

    public void add(Object lockee) {
        synchronized (lockeeList) {
            lockeeList.add(lockee);
        }
    }

    public void lockAndRun(Runnable runnable) {
        // Holding the list monitor while the runnable runs keeps the list unchanged during
        // iteration and makes add block until it finishes. An empty list runs the runnable
        // directly.
        synchronized (lockeeList) {
            lock(runnable, lockeeList.iterator());
        }
    }

    /**
     * Locks one element and then recurses, so the runnable runs with every element held. The
     * finally blocks unlock in reverse order, and afterLock runs even if beforeLock or lock
     * throws.
     */
    private void lock(Runnable runnable, Iterator<Object> iter) {
        if (iter.hasNext()) {

            Object obj = iter.next();
            if (obj instanceof Lock) {
                Lock l = (Lock) obj;

                if (l instanceof Lockee) {
                    Lockee lockee = (Lockee) l;
                    try {
                        lockee.beforeLock();

                        lockee.lock();
                        try {
                            lock(runnable, iter);
                        } finally {
                            lockee.unlock();
                        }
                    } finally {
                        lockee.afterLock();
                    }

                } else {
                    l.lock();
                    try {
                        lock(runnable, iter);
                    } finally {
                        l.unlock();
                    }
                }

            } else {
                synchronized (obj) {
                    lock(runnable, iter);
                }
            }

        } else {
            runnable.run();
        }
    }

    public void addAll(List<Object> exclusiveObjectLocks) {
        synchronized (lockeeList) {
            lockeeList.addAll(exclusiveObjectLocks);
        }
    }
}
