package com.melnodor.sb;

/**
 * Thrown to indicate that a method has been passed an illegal or inappropriate argument.
 * Similar in spirit and use to {@link java.lang.IllegalArgumentException}, except retains a link
 * to an underlying StreamBase exception.
 */
@SuppressWarnings("serial")
public class StreamBaseIllegalArgumentException extends IllegalArgumentException {
    private final boolean hasCause;

    /**
     * Construct an InvalidArgumentException caused by the provided StreamBaseException.
     *
     * @param e the StreamBaseException that is the underlying cause of this
     * StreamBase specific IllegalArgumentException
     */
    public StreamBaseIllegalArgumentException(StreamBaseException e) {
        super(e);
        // Records whether a cause was actually supplied, since this constructor also accepts null.
        hasCause = e != null;
    }

    /**
     * Construct an StreamBaseIllegalArgumentException with the specified reason.
     *
     * @param reason cause of the exception
     */
    public StreamBaseIllegalArgumentException(String reason) {
        super(reason);
        // An exception built from a reason alone never carries a cause.
        hasCause = false;
    }

    /**
     * The boolean return may be interogated to determine if this exception does indeed
     * represent a cause, if one is present.
     *
     * @return true if this exception has an enclosed "Cause", false if not
     */
    public boolean hasCause() {
        return hasCause;
    }
}
