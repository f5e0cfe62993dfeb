package com.melnodor.sb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches the String representation of the most recently used Timestamp objects in the thread
 * (100 by default), as performance increases when calling String.valueOf() on them.
 */
class ToStringCache extends LinkedHashMap<Timestamp, String> {
    private static final long serialVersionUID = 3954709092046246405L;

    /**
     * The max size of the String cache for each thread from calling Timestamp.toString()
     */
    private static final int TOSTRING_CACHE_SIZE =
        Integer.getInteger("streambase.timestamp.tostring-cache-size", 100);

    public ToStringCache() {
        // Access order (true) makes this an LRU map: each get moves its entry to the end, so
        // eviction drops the least recently used entry.
        super(0, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(@SuppressWarnings("unused") Map.Entry<Timestamp, String> e) {
        // Evicts once the size passes the limit from the system property, which defaults to 100.
        return size() > TOSTRING_CACHE_SIZE;
    }
}
