package com.melnodor.sb;

/**
 * An exception thrown by stream base and operator functions when a requested operation or service is registered but not currently supported.  
 */
public class NotSupportedException extends StreamBaseException {

    /**
     * Constructor
     * @param a_message an error message
     */
    public NotSupportedException(String a_message) {
        // Message-only form, for cases with no underlying cause.
        super(a_message);
    }
	
	/**
     * Constructor
     * @param a_message an error message
     * @param a_cause the Throwable that triggered this exception
     */
    public NotSupportedException(String a_message, Throwable a_cause) {
        super(a_message, a_cause);
    }
   
    /**
     * Wraps a cause without passing a message of its own.
     */
    public NotSupportedException(Throwable a_cause) {
        super(a_cause);
    }
}
