package com.melnodor.sb.util;

/**
 * Allow keeping track of threads
 */
public interface ThreadRegister {
    /**
     * Both calls here are made on the thread itself, so unregistering needs no name.
     */
    void registerThread(String name);
    void unregisterThread();
}
