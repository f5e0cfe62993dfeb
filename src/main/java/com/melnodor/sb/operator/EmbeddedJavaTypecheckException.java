package com.melnodor.sb.operator;

import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/** Typechecking error in Embedded Java StreamBase operators such as Map, Filter, and Aggregate.
 */
public class EmbeddedJavaTypecheckException extends SemanticValidationException {
    /**  Get detail location information, if known.
     * @return detail location information, if known; otherwise <code>null</code>
     */
    public String getDetailLocation(){
        return detailLocation;
    }
    /** Set detail location information.
     * @param detail location information
     */
    public void setDetailLocation(String detail){
        detailLocation = detail;
    }
    /**
     * Stays null until setDetailLocation is called.
     */
    private String detailLocation;

    /** Create EmbeddedJavaTypecheckException the given message and cause.
     * @param message exception message
     * @param cause exception cause
     */
    public EmbeddedJavaTypecheckException(String message, Throwable cause) {
        // No location is known, so the exception is placed at Location.NOWHERE.
        this(Location.NOWHERE, message, cause);
    }
    /** Create EmbeddedJavaTypecheckException given the cause.
     * @param cause exception cause
     */
    public EmbeddedJavaTypecheckException(Throwable cause) {
        this(Location.NOWHERE, cause);
    }
    /** Create EmbeddedJavaTypecheckException the given location, message and cause.
     * @param message exception message
     * @param cause exception cause
     */
    public EmbeddedJavaTypecheckException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }
    /** Create a new exception given a location and a cause.
     *  @param cause exception cause
     */
    public EmbeddedJavaTypecheckException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }

    /** {@inheritDoc} */
    @Override
    public String getMessage(){
        // The cause's message is appended in parentheses, e.g. "type mismatch (no such field)". A
        // cause without a message adds nothing.
        Throwable cause = getCause();
        if( cause != null && cause.getMessage()!=null){
            return super.getMessage() + " ("+cause.getMessage()+")";
        } else {
            return super.getMessage();
        }
    }
}
