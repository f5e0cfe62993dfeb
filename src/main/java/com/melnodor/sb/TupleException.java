/*
 * Base of the tuple error kinds; its constructors pass the message and cause straight to
 * StreamBaseException and leave the location unset.
 */
package com.melnodor.sb;

/**
 * Thrown when a tuple or one of its fields cannot be read or written as asked.
 */
public class TupleException extends StreamBaseException {

    public TupleException(String message) {
        super(message);
    }

    public TupleException(Throwable cause) {
        super(cause);
    }

    public TupleException(String message, Throwable cause) {
        super(message, cause);
    }
}
