/*
 * Marks an application validation error as semantic rather than syntactic; each constructor passes
 * the location, message and cause straight to ApplicationValidationException and adds no state of
 * its own.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * An application validation error in the meaning of what was written, rather than its syntax.
 */
public class SemanticValidationException extends ApplicationValidationException {

    public SemanticValidationException(LocatedItem loc, String msg) {
        super(loc, msg);
    }

    public SemanticValidationException(LocatedItem loc, String msg, Throwable cause) {
        super(loc, msg, cause);
    }

    public SemanticValidationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
