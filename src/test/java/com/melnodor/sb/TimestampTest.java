/*
 * Checks Timestamp parsing, construction, conversion and formatting. Inputs cover datetimes with
 * and without zone offsets, intervals written as decimal seconds, custom date formats passed
 * through CSV.FormatInfo, and the exception raised for unparseable text. Tests that depend on the
 * JVM default time zone set it, then restore the saved zone in a finally block. That restore keeps
 * the zone change from leaking into later tests.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.util.CSV;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class TimestampTest {

    /**
     * Turns ISO-8601 instant text into epoch milliseconds, so expected values are written in UTC.
     */
    private static long ms(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    /** Runs in a fresh thread: the date formatters are per thread and take the zone in force when first used. */
    private static String formatInFreshThread(Timestamp ts, boolean showTimeZone) throws Exception {
        // task.get() blocks until the new thread finishes and returns its string; any exception
        // thrown there surfaces wrapped in ExecutionException.
        FutureTask<String> task = new FutureTask<String>(() -> ts.toString(showTimeZone));
        Thread t = new Thread(task);
        t.start();
        return task.get();
    }

    @Test
    public void parsesDatetimesAndIntervals() throws Exception {
        // The +0200 offset means local 10:30:00.500 is 08:30:00.500 UTC. A string with a date part
        // parses as a datetime, not an interval.
        Timestamp zoned = Timestamp.fromString("2024-03-05 10:30:00.500+0200");
        assertFalse(zoned.isInterval());
        assertEquals(ms("2024-03-05T08:30:00.500Z"), zoned.toMsecs());
        // Offsets may contain a colon. A negative offset is added back: 10:00 at -05:30 is 15:30
        // UTC.
        assertEquals(ms("2024-03-05T15:30:00Z"), Timestamp.fromString("2024-03-05 10:00-05:30").toMsecs());

        // A bare decimal is read as interval seconds: 1.5 gives 1500 ms, and a leading minus gives
        // -1500.
        Timestamp interval = Timestamp.fromString("1.5");
        assertTrue(interval.isInterval());
        assertEquals(1500, interval.toMsecs());
        assertEquals(-1500, Timestamp.fromString("-1.5").toMsecs());
        // Fractions are rounded to the nearest millisecond: 0.0005 s rounds up to 1 ms, while
        // 0.0004 s rounds down to 0.
        assertEquals(1, Timestamp.fromString("0.0005").toMsecs());
        assertEquals(0, Timestamp.fromString("0.0004").toMsecs());
        assertEquals(5000, Timestamp.fromString(" 5 ").toMsecs());
        assertEquals(250, TupleUtil.parseTimestampLoosely("0.25").toMsecs());

        SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
        ymd.setTimeZone(TimeZone.getTimeZone("UTC"));
        CSV.FormatInfo fmt = new CSV.FormatInfo('"', ',', null, ymd);
        // When a FormatInfo carries a date format, that format parses the text (here UTC
        // midnight). A null FormatInfo falls back to default parsing, so "2" is a 2000 ms
        // interval.
        assertEquals(ms("2024-03-05T00:00:00Z"), Timestamp.fromString("20240305", fmt).toMsecs());
        assertEquals(2000, Timestamp.fromString("2", (CSV.FormatInfo) null).toMsecs());

        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // Text without an offset uses the default zone. New York is UTC-5 in March, so
            // midnight is 05:00Z; in July it is UTC-4, so 10:30 becomes 14:30Z.
            assertEquals(ms("2024-03-05T05:00:00Z"), Timestamp.fromString("2024-03-05").toMsecs());
            assertEquals(ms("2024-07-05T14:30:00Z"), Timestamp.fromString("2024-07-05 10:30").toMsecs());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void buildsConvertsAndFormats() throws Exception {
        // Intervals print as seconds with three decimals and keep their sign.
        Timestamp interval = Timestamp.msecs(Timestamp.INTERVAL, 1500L);
        assertEquals("1.500", interval.toString());
        assertEquals("-1.500", Timestamp.msecs(Timestamp.INTERVAL, -1500L).toString());
        // getValue packs kind and time into one long: 3001 for a 1500 ms interval, 2468 for a 1234
        // ms datetime. That is twice the milliseconds, plus one for an interval, and setValue
        // restores both kind and milliseconds.
        assertEquals(3001L, interval.getValue());
        Timestamp back = Timestamp.setValue(3001L);
        assertTrue(back.isInterval());
        assertEquals(1500, back.toMsecs());
        // toSecs truncates toward zero: 1500 ms gives 1 and -1500 ms gives -1.
        assertEquals(1, interval.toSecs());
        assertEquals(-1, Timestamp.msecs(Timestamp.INTERVAL, -1500L).toSecs());
        assertEquals(2000, Timestamp.secs(Timestamp.TIMESTAMP, 2L).toMsecs());
        // The double overloads accept fractions: 2.5 s is 2500 ms, and 1.5 ms rounds to 2 ms.
        assertEquals(2500, Timestamp.secs(Timestamp.INTERVAL, 2.5).toMsecs());
        assertEquals(2, Timestamp.msecs(Timestamp.INTERVAL, 1.5).toMsecs());

        Timestamp dt = Timestamp.msecs(Timestamp.TIMESTAMP, 1234L);
        assertFalse(dt.isInterval());
        assertEquals(2468L, dt.getValue());
        assertEquals(1234L, dt.toDate().getTime());
        assertEquals(1234L, dt.toSQLTimestamp().getTime());
        assertEquals(1234L, new Timestamp(new java.util.Date(1234L)).toMsecs());
        // compareTo orders by milliseconds, and equal milliseconds compare as 0.
        assertTrue(dt.compareTo(Timestamp.msecs(Timestamp.TIMESTAMP, 1235L)) < 0);
        assertEquals(0, dt.compareTo(Timestamp.msecs(Timestamp.TIMESTAMP, 1234L)));

        long before = System.currentTimeMillis();
        long now = Timestamp.now().toMsecs();
        // now() must fall between two System.currentTimeMillis() readings taken around it.
        assertTrue(now >= before && now <= System.currentTimeMillis());

        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Timestamp ts = Timestamp.fromString("2024-03-05 10:30:00.500+0200");
            // With the zone shown, output is in the default zone (UTC here) with a +0000 suffix;
            // without it the suffix is dropped.
            assertEquals("2024-03-05 08:30:00.500+0000", formatInFreshThread(ts, true));
            assertEquals("2024-03-05 08:30:00.500", formatInFreshThread(ts, false));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void rejectsUnparseableTimestamps() throws Exception {
        // All of these fail with the same message quoting the input. Among them are an ISO form
        // using a 'T' separator, a number with two dots, the empty string and a 16-digit number.
        for (String bad : new String[] { "x", "", "1.2.3", "2024-03-05T10:30", "1234567890123456" }) {
            try {
                Timestamp.fromString(bad);
                fail("parsed " + bad);
            } catch (StreamBaseException e) {
                assertEquals("Unable to parse timestamp string: \"" + bad + "\"", e.getMessage());
            }
        }
        // Only the String overload trims.
        try {
            Timestamp.fromString(new StringBuilder(" 5"));
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Unable to parse timestamp string: \" 5\"", e.getMessage());
        }
        SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
        try {
            // With a date-format FormatInfo the text must match that format, so "1.5" is no longer
            // read as an interval.
            Timestamp.fromString("1.5", new CSV.FormatInfo('"', ',', null, ymd));
            fail();
        } catch (StreamBaseException expected) {
        }
    }
}
