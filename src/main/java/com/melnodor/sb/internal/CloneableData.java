package com.melnodor.sb.internal;

/**
 * Data values that need to be copied when tuples are deep-copied,
 * such as lists, tuples, captures and functions.
 */
public interface CloneableData extends Cloneable {
    /**
     * Narrows the return type to CloneableData, so callers need no cast.
     */
    public CloneableData clone() throws CloneNotSupportedException;
}
