/*
 * A TupleException kind for null reads, so callers can catch that case apart from other tuple
 * errors.
 */
package com.melnodor.sb;

/**
 * Thrown when a value is read from a null field, or through a null tuple.
 */
public class NullValueException extends TupleException {

    public NullValueException(String message) {
        super(message);
    }

    public NullValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
