/*
 * Exception for parsing failures, built from a location, a message and optionally a cause.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

public class ParsingException extends ApplicationValidationException {
    public ParsingException(String msg, ApplicationValidationException cause) {
        // The location comes from the wrapped cause, so the new error points where the cause did.
        this(cause.getLocation(), msg, cause);
    }
    
    public ParsingException(LocatedItem loc, String msg, Throwable cause) {
        super(loc, msg, cause);
    }

    public ParsingException(LocatedItem loc, String msg) {
        super(loc, msg);
    }
    
    public ParsingException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
