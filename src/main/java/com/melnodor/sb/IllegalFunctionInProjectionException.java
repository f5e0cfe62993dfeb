package com.melnodor.sb;

/**
 * Thrown when the type-checker finds a projection that isn't one of the supported
 * function types for the semantics we want.  (E.g., table function instead of
 * scalar sub-query.)
 */
public class IllegalFunctionInProjectionException extends StreamBaseRuntimeException {
    /**
     * An explicit serialVersionUID keeps serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = -6180004311004971880L;
    public IllegalFunctionInProjectionException(String msg) {
        super(msg);
    }
}
