package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

/**
 * A line of CSV text that cannot be read.
 */
public class CSVParseException extends StreamBaseException {

    public CSVParseException(String msg) {
        super(msg);
    }

    public CSVParseException(String msg, Throwable e) {
        super(msg, e);
    }
}
