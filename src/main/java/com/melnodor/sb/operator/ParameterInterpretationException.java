package com.melnodor.sb.operator;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

/**
 * Every constructor without a location uses Location.NOWHERE. The constructor that takes a
 * validation exception copies that exception's location.
 */
public class ParameterInterpretationException extends ExprException {
    /** Create an expression parse/typecheck exception with given message and cause, localized to
     *  {@link com.melnodor.sb.util.Location#NOWHERE}
     *  @param msg exception message
     */
    public ParameterInterpretationException(String msg, Throwable cause) {
        // No location is given, so Location.NOWHERE is used and the cause is kept.
        this(msg, Location.NOWHERE, cause);
    }
    /** Create an expression parse/typecheck exception with given message, localized to
     *  {@link com.melnodor.sb.util.Location#NOWHERE}
     *  @param msg exception message
     */
    public ParameterInterpretationException(String msg) {
        this(msg, Location.NOWHERE);
    }
    /** Create an expression parse/typecheck exception with given cause, localized to
     *  {@link com.melnodor.sb.util.Location#NOWHERE}
     *  @param cause a parsing exception
     */
    public ParameterInterpretationException(Throwable cause) {
        this(Location.NOWHERE, cause);
    }
    /** Create an expression parse/typecheck exception with given message and validation exception;
     *  localization is taken from the validation exception
     *  @param cause validation exception
     */
    public ParameterInterpretationException(String msg, ApplicationValidationException cause) {
        // The location comes from the cause, so cause must not be null; a null cause throws
        // NullPointerException before the superclass constructor runs.
        this(msg, cause.getLocation(), cause);
    }
    /** Create an expression parse/typecheck exception with given message, location and cause.
     *  @param msg exception message
     *  @param loc location where the exception occurred
     */
    public ParameterInterpretationException(String msg, Location loc, Throwable cause) {
        // Every other constructor in this class ends up here or in one of the two below.
        super(loc, msg, cause);
    }
    /** Create an expression parse/typecheck exception with given message and location.
     *  @param msg exception message
     *  @param loc location where the exception occurred
     */
    public ParameterInterpretationException(String msg, Location loc) {
        super(loc, msg);
    }
    /** Create an expression parse/typecheck exception with given cause and location.
     *  @param cause a parsing exception
     *  @param loc location where the exception occurred
     */
    public ParameterInterpretationException(Location loc, Throwable cause) {
        super(loc, cause);
    }
}
