package com.melnodor.sb;

/**
 * Parent class for all StreamBase exceptions that should not be checked exceptions.
 */
public class StreamBaseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -4840268035056949153L;

    /**
     * Construct a simple StreamBase runtime exception described by a_message.
     *
     * @param a_message A description that looks like a sentence that begins with
     * a capital letter and ends with a period. A null message is replaced by the empty string.
     */
    public StreamBaseRuntimeException(String a_message) {
        // Replacing null with the empty string means an exception built this way never reports a
        // null message.
        super(a_message == null ? "" : a_message);
    }

    /**
     * Construct a Stream Base runtime exception described by a_message and
     * with a_cause as the "triggering" or "underlying" exception.
     *
     * @param a_message A description that looks like a sentence that begins with
     * a capital letter and ends with a period.
     * @param a_cause A throwable that caused this exception. We keep this so that upper levels
     * can find out what really cause this exception.
     */
    public StreamBaseRuntimeException(String a_message, Throwable a_cause) {
        // Unlike the message-only constructor, a null message is passed through unchanged here.
        super(a_message, a_cause);
    }

    /**
     * Construct a Stream Base runtime exception described by a_cause.
     *
     * @param a_cause A throwable that caused this exception. We keep this so that upper levels
     * can find out what really cause this exception.
     */
    public StreamBaseRuntimeException(Throwable a_cause) {
        // Throwable takes its message from the cause's toString when the cause is non-null.
        super(a_cause);
    }
}
