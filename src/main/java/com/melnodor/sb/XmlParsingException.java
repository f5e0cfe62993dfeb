package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Exception that arises during Xml-based parsing. It differs from a regular
 * {@link com.melnodor.sb.ParsingException} in that it carries the location
 * in the Xml being parsed where the error occurred.
 * <p>
 * The position data is supplied by a {@link com.melnodor.sb.util.LocatedItem}.
 */
public class XmlParsingException
extends ParsingException
{
    /**
     * Auxiliary constructor that wraps an {@link com.melnodor.sb.ApplicationValidationException},
     * taking its location.
     * @param msg arbitrary message for context
     * @param cause the original exception
     */
    public XmlParsingException(String msg, ApplicationValidationException cause){
        // The location is read from the cause before any other constructor runs, so a null cause
        // throws NullPointerException.
        this(cause.getLocation(), msg, cause);
    }
    
    /**
     * @param loc an instance of {@link com.melnodor.sb.util.LocatedItem} that provides context and location info
     * for the problem inherent in this exception
     * @param msg the message associated with the thrown exception 
     * @param cause an underlying throwable that provoked this exception
     */
    public XmlParsingException(LocatedItem loc, String msg, Throwable cause){
        // Location, message and cause are passed unchanged to ParsingException, which holds the
        // position data.
        super(loc,msg,cause);
    }
    
    /**
     * @param loc an instance of {@link com.melnodor.sb.util.LocatedItem} that provides context and location info for 
     * the problem inherent in this exception
     * @param msg the message associated with the thrown exception 
     */
    public XmlParsingException(LocatedItem loc, String msg){
        // Used when there is no underlying throwable.
        super(loc,msg);
    }
    
    /**
     * @param loc an instance of {@link com.melnodor.sb.util.LocatedItem} that provides context and location info for 
     * the problem inherent in this exception
     * @param cause an underlying throwable that provoked this exception
     */
    public XmlParsingException(LocatedItem loc, Throwable cause){
        // Used when the cause's own message is enough and no extra context is added.
        super(loc, cause);
    }
}
