/*
 * Checks how ErrorFormatter turns exceptions into one-line messages. The cause chain is joined
 * with ": ", and known exception types get a phrase such as "Error", "I/O error" or "Null pointer"
 * in place of the class name. Repeated text is dropped, and params and locations are put in front
 * unless a flag or formatSimple leaves them out.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.melnodor.sb.StreamBaseException;

public class ErrorFormatterTest {

    @Test
    public void formatJoinsCausesWithPhrases() {
        assertEquals("RuntimeException: boom", ErrorFormatter.format(new RuntimeException("boom")));
        assertEquals("Error: outer: I/O error: inner",
                ErrorFormatter.format(new StreamBaseException("outer", new IOException("inner"))));
        // formatSimple gives the bare message without a type phrase, and the list overload formats
        // each element separately.
        assertEquals("boom", ErrorFormatter.formatSimple(new RuntimeException("boom")));
        assertEquals(Arrays.asList("boom", "Null pointer: missing"),
                ErrorFormatter.format(Arrays.asList(new RuntimeException("boom"), new NullPointerException("missing"))));
    }

    @Test
    public void formatDropsDuplicatesAndHonoursFlags() {
        // the outer message is the cause's toString and the type repeats, so both are dropped
        assertEquals("RuntimeException: boom", ErrorFormatter.format(new RuntimeException(new RuntimeException("boom"))));
        assertEquals("Error: a: b", ErrorFormatter.format(new StreamBaseException("a", new StreamBaseException("b"))));

        StreamBaseException withParam = new StreamBaseException("bad");
        withParam.setParam("file", "a.csv");
        // Params come first as name=value, and PRESERVE_ORIGINAL_MSG leaves them out.
        assertEquals("file=a.csv, Error: bad", ErrorFormatter.format(withParam));
        assertEquals("Error: bad", ErrorFormatter.format(withParam, ErrorFormatter.PRESERVE_ORIGINAL_MSG));

        StreamBaseException located = new StreamBaseException("here");
        located.setLocation(Location.NOWHERE);
        // Location.NOWHERE is described as internally generated code, and formatSimple omits the
        // location.
        assertEquals("internally generated code: Error: here", ErrorFormatter.format(located));
        assertEquals("Error: here", ErrorFormatter.formatSimple(located));

        RuntimeException chained = new RuntimeException("top", new IOException("low"));
        // FLAG_DONT_REPORT_CAUSES shows only the top exception, while formatSimple still follows
        // the cause but drops the top's type.
        assertEquals("RuntimeException: top", ErrorFormatter.format(chained, ErrorFormatter.FLAG_DONT_REPORT_CAUSES));
        assertEquals("top: I/O error: low", ErrorFormatter.formatSimple(chained));
    }
}
