/*
 * Assigns each statistic key a stable position within its key type. register appends names in call
 * order, index returns a name's position, and count returns how many names a type holds. Each
 * register call mutates and returns the same instance, so calls can be chained.
 */
package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Internal use only.
 */
class KeyRegistry {

    /**
     * Shared instance that starts with no keys, so count returns 0 for every type.
     */
    public static final KeyRegistry EMPTY = new KeyRegistry();

    private EnumMap<StatsUtil.StatEncoder.KeyType,List<String>> keys = new EnumMap<StatsUtil.StatEncoder.KeyType,List<String>>(StatsUtil.StatEncoder.KeyType.class);

    /**
     * A missing type gets a new list. Duplicates are appended as well, and index then finds the
     * first copy.
     */
    public KeyRegistry register(StatsUtil.StatEncoder.KeyType type, String ... keys) {
        if (!this.keys.containsKey(type))
            this.keys.put(type, new ArrayList<String>());
        List<String> l = this.keys.get(type);
        for (String k : keys)
            l.add(k);
        return this;
    }

    public int index(StatsUtil.StatEncoder.KeyType type, String k) {
        int idx = this.keys.get(type).indexOf(k);
        if (idx < 0) {
            Msg.error(Msg.format("Unable to find the index for key {0} with type {1}", k, type.toString()));
            Msg.error(Msg.format("Available keys are: {0}", this.keys));
            // The error is logged with the full key map, then thrown.
            throw new StreamBaseRuntimeException(Msg.format("Unable to find the index for key {0} with type {1}", k, type.toString()));
        }

        return idx;
    }

    public int count(StatsUtil.StatEncoder.KeyType type) {
        // Returns 0 for a type that was never registered.
        return this.keys.containsKey(type) ? this.keys.get(type).size() : 0;
    }

    /**
     * Appends "id" after any existing LONG keys. For example, register(LONG, "a", "b").withId()
     * gives index(LONG, "id") = 2.
     */
    public KeyRegistry withId() {
        register(StatsUtil.StatEncoder.KeyType.LONG, "id");
        return this;
    }
}
