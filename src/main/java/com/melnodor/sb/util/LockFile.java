package com.melnodor.sb.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class for acquiring exclusive locks on files. The lock is automatically
 * released when this object is closed, and when the program ends.
 * 
 */
public class LockFile implements Closeable {

    /**
     * An object representing a file and a lock upon it.
     * 
     * An advisory file lock held by a JVM will be released as soon as a channel
     * on the file is closed by that JVM.<br/>
     * To handle multithreaded access, only the "first" reference to a file
     * (using RandomAccessFile) should be maintained, and it should be shared
     * among all threads.
     * 
     * 
     */
    private static class LockFileImpl {
        private final File file;
        private RandomAccessFile randomFile;
        private FileChannel channel;

        private FileLock lock;

        enum AcquireStatus {
            ACQUIRED,
            NOT_ACQUIRED,
            /* A process in this JVM has already obtained the lock */
            ACQUIRED_BY_OTHER,
        }

        public LockFileImpl(File file) throws IOException {
            this.file = file;
        }

        // Call this method immediately before accessing randomFile or channel
        private void openFile() throws IOException {
            if (randomFile == null) {
                randomFile = new RandomAccessFile(file, "rw");
                channel = randomFile.getChannel();
            }
        }

        /**
         * Opens the file on first use. If this JVM's shared instance still holds a valid lock, it
         * reports ACQUIRED_BY_OTHER without calling tryLock; a stale, invalid lock is released
         * first so it can be retried.
         */
        public AcquireStatus acquire() throws IOException {
            openFile();

            if (lock != null) {
                if (lock.isValid()) {
                    // Someone obtained the lock.
                    return AcquireStatus.ACQUIRED_BY_OTHER;
                } else {
                    // Must have obtained it earlier, but it was released.
                    release();
                }
            }

            // tryLock returns null when another program holds the lock, and throws
            // OverlappingFileLockException if this JVM already holds one, which is why lock is
            // checked above first.
            lock = channel.tryLock();

            if (lock == null) {
                return AcquireStatus.NOT_ACQUIRED;
            }

            // Records the holder's user, pid, host and time at the start of the file, so the
            // holder can be identified from outside.
            writeLock();

            return AcquireStatus.ACQUIRED;
        }

        private void writeLock() throws IOException {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            String lockString = Msg.format("user={0}; pid={1,number,#}; host={2}; time={3,number,#}; date={4}", System.getProperty("user.name"), Util.getpid(), Util.getHostName(), now,
                    date);

            // Writing from offset 0 overwrites the previous holder's text rather than appending;
            // writeUTF puts a two-byte length first.
            randomFile.seek(0);
            randomFile.writeUTF(lockString);
        }

        // Callers hold the monitor of lockFiles
        public void release() throws IOException {
            if (lock != null) {
                lock.release();
                lock = null;
                // Wakes one thread waiting on the lockFiles monitor. The caller must own that
                // monitor or this throws IllegalMonitorStateException.
                lockFiles.notify();
            }
        }

        /**
         * The nested finally blocks close the channel and file and clear both fields even if
         * release or an earlier close throws. Closing the channel also drops any lock on it.
         */
        public void close() throws IOException {
            if (randomFile != null) {
                try {
                    release();
                } finally {
                    try {
                        channel.close();
                    } finally {
                        try {
                            randomFile.close();
                        } finally {
                            channel = null;
                            randomFile = null;
                        }
                    }
                }
            }
        }

    }

    /**
     * One impl per File across every LockFile in this JVM, so all threads share one channel.
     * Entries are keyed by File equality, so two spellings of one path get separate entries.
     */
    private final static Map<File, LockFileImpl> lockFiles = Collections.synchronizedMap(new HashMap<File, LockFileImpl>());

    private LockFileImpl impl;
    private final File file;

    public LockFile(File file) throws IOException {
        this.file = file;
    }

    private LockFileImpl getImpl() throws IOException {
        LockFileImpl lf = lockFiles.get(file);
        if (lf == null) {
            lf = new LockFileImpl(file);
            lockFiles.put(file, lf);
        }
        return lf;
    }

    /**
     * Tries up to attempts times, waiting retryDelayMS after each failure. Zero or negative
     * attempts returns false without trying, and the last failure still waits before returning
     * false.
     */
    public boolean acquire(int attempts, long retryDelayMS) throws IOException {
        synchronized (lockFiles) {

            while (attempts-- > 0) {

                LockFileImpl lf = getImpl();

                switch (lf.acquire()) {
                case ACQUIRED:
                    impl = lf;
                    return true;
                case NOT_ACQUIRED:
                case ACQUIRED_BY_OTHER:
                    Util.wait(lockFiles, retryDelayMS);
                    continue;
                }

                // We should never be here.
                return false;
            }

            return false;
        }
    }

    public void release() throws IOException {
        synchronized (lockFiles) {
            if (impl != null) {
                try {
                    impl.release();
                } finally {
                    impl = null;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lockFiles) {
            if (impl != null) {
                try {
                    impl.close();
                } finally {
                    impl = null;
                    // Dropping the entry makes the next getImpl open a fresh impl; release() keeps
                    // the entry so the open channel stays shared.
                    lockFiles.remove(file);
                }
            }
        }
    }

}
