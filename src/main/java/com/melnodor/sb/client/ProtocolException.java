package com.melnodor.sb.client;

/**
 * A NetworkException subtype, so callers can catch protocol failures separately. It only forwards
 * to the three parent constructors.
 */
public class ProtocolException extends NetworkException {

    /**
     * Create a new ProtocolException with the given message.
     * 
     * @param a_message the exception message
     */
    public ProtocolException(final String a_message) {
        super(a_message);
    }

    /**
     * Create a new ProtocolException with the given message.
     * 
     * @param a_message the exception message
     * @param a_cause the cause of the exception
     */
    public ProtocolException(final String a_message, final Throwable a_cause) {
        super(a_message, a_cause);
    }

    /**
     * Create a new ProtocolException with the given cause.
     * 
     * @param a_cause the cause of the exception
     */
    public ProtocolException(final Throwable a_cause) {
        super(a_cause);
    }
}
