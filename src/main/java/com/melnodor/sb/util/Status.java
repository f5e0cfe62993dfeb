package com.melnodor.sb.util;

/**
 * A simple status class that can be consumed by UI components.
 * This can be used for generic message/status reporting throughout the package.
 */
public class Status implements Comparable<Status> {
    public static final String OK_MESSAGE = "OK";
    public static final String ERROR_MESSAGE = "ERROR";

    /** Status code to give severity of the associated {@link Status} message. */
    public enum Code {
        /**
         * More severe codes have lower values, so compareTo orders ERROR before WARNING before OK.
         */
        OK(0), WARNING(-1), ERROR(-2);
        Code(int value) {this.value = value;}
        final int value;
    }
    /** A message with {@link Code#OK} status code. */
    public static final Status OK = Status.ok(OK_MESSAGE);
    /**
     * Shared instances, but equals compares code and message, so Status.ok("closed") equals
     * CLOSED.
     */
    public static final Status CLOSED = Status.ok("closed");
    public static final Status SHUTDOWN = Status.ok("shutdown");

    /** The message string of the status. */
    public final String message;
    /** The code severity for this status. */
    public final Code code;

    /**
     * @param message The message string for this status.
     * @param code The severity of this status.
     */
    public Status(String message, Code code) {
        this.message = message;
        this.code = code;
    }
    
    public Status(Throwable e, Code code) {
        this.message = ErrorFormatter.format(e);
        this.code = code;
    }
    
    /**
     * Get an OK status.
     * @param message The message text for the OK status.
     * @return The OK status.
     */
    public static Status ok(String message) {
        return new Status(message, Code.OK);
    }
    
    /**
     * Get a warning status.
     * @param message The message text for the warning status.
     * @return The warning status.
     */
    public static Status warning(String message) {
        return new Status(message, Code.WARNING);
    }
    
    /**
     * Get an error status.
     * @param message The message text for the error status.
     * @return The error status.
     */
    public static Status error(String message) {
        return new Status(message, Code.ERROR);
    }
    
    /**
     * Get an error status.
     * @param e The exception that triggered this error status. The message is extracted.
     * @return The error status.
     */
    public static Status error(Throwable e) {
        return new Status(e, Code.ERROR);
    }
    
    public static Status decode(String text) {
        // Splits at the first slash, so the message may itself contain slashes: "WARNING/a/b"
        // gives WARNING and "a/b".
        int slashPos = text.indexOf('/');
        if (slashPos == -1) {
            throw new IllegalArgumentException("Unable to parse text message: " + text);
        }
        // The prefix must be the exact name of a Code constant, or valueOf throws
        // IllegalArgumentException.
        Code code = Code.valueOf(text.substring(0, slashPos));
        return new Status(text.substring(slashPos+1), code);
    }

    /**
     * Accessor for associated status message text.
     * @return The message string.
     */
    public String getMessage() {
        return message;
    }
    
    public boolean ok() {
        return code == Code.OK;
    }
    
    public boolean error() {
        return code == Code.ERROR;
    }
    
    public boolean warning() {
        return code == Code.WARNING;
    }
    
    @Override
    public String toString() {
        return Msg.format("{0}/{1}", code, message);
    }
    
    @Override
    public int compareTo(Status o) {
        // Values lie between -2 and 0, so the subtraction cannot overflow; ERROR against OK gives
        // -2.
        return code.value - o.code.value;
    }

    /**
     * Predicate for whether this status is more severe than the
     * given status. No status is worse than itself.
     * @param other The status to relatively measure against.
     * @return true if this status is more severe than the given status, false otherwise.
     */
    public boolean isWorseThan(Status other) {
        return compareTo(other) < 0;
    }
    
    @Override
    public int hashCode() {
        // The hash is built from the same code and message that equals compares.
        return toString().hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Status) {
            var other = (Status)obj;
            return code.equals(other.code) && message.equals(other.message);
        } else {
            return false;
       }
    }
}
