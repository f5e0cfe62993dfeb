package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;

/** Typechecking error.
 */
public class TypecheckException extends StreamBaseException {
    /** Create an exception with the given message.
     *  @param msg exception message
     */
    public TypecheckException(String msg) {
        super(msg);
    }

    /** Create an exception with the given message and cause.
     * @param msg exception message
     * @param cause exception cause
     */
    public TypecheckException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** Create an exception with the given cause.
     * @param cause exception cause
     */
    public TypecheckException(Throwable cause) {
        super(cause);
    }

    public TypecheckException(StreamBaseException cause){
        // The same cause is passed twice. It serves as the LocatedItem that supplies the location
        // and as the Throwable cause, so the new exception reports where the cause occurred.
        this(cause, cause);
    }

    /** Create an exception with the given location, message and cause.
     * @param loc location information
     * @param msg exception message
     */
    public TypecheckException(LocatedItem loc, String msg, Throwable cause) {
        super(loc, msg, cause);
    }
    /**  Create an exception with the given location and message.
     *   @param loc location information
     *   @param msg exception message
     */
    public TypecheckException(LocatedItem loc, String msg) {
        super(loc, msg);
    }
    /**  Create an exception with the given location and cause.
     *   @param loc location information
     *   @param cause exception cause
     */
    public TypecheckException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
