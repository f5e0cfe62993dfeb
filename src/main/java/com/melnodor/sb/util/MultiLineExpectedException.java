/*
 * A CSVParseException subtype whose constructors pass the message and optional cause to the
 * superclass.
 */
package com.melnodor.sb.util;

public class MultiLineExpectedException extends CSVParseException {

    public MultiLineExpectedException(String msg) {
        super(msg);
    }

    public MultiLineExpectedException(String msg, Throwable e) {
        super(msg, e);
    }

}
