/*
 * Expression parse error that carries a location and, optionally, a cause. Instances compare equal
 * by message text alone, so location and cause play no part in equals or hashCode.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.ParsingException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * Parsing error in an expression.
 */
public class ExprException extends ParsingException {
    public ExprException(String msg, ApplicationValidationException orig) {
        // Takes the location from the validation failure and keeps that failure as the cause.
        this(orig.getLocation(), msg, orig);
    }

    public ExprException(LocatedItem loc, String msg, Throwable cause) {
        super(loc, msg, cause);
    }

    public ExprException(LocatedItem loc, String msg) {
        super(loc, msg);
    }

    @Deprecated
    public ExprException(String msg, Location loc) {
        // Swaps the argument order to reach the (LocatedItem, String) constructor.
        this(loc, msg);
    }

    public ExprException(LocatedItem loc, Throwable e) {
        super(loc, e);
    }

    public boolean equals(Object o) {
        if(!(o instanceof ExprException))
            return false;
        // A subclass instance with the same message also counts as equal.
        return ((ExprException)o).getMessage().equals(getMessage());
    }

    public int hashCode() {
        return getMessage().hashCode();
    }
}
