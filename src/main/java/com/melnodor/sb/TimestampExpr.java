package com.melnodor.sb;

import com.melnodor.sb.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates all timestamp expression resolution, for both interval and datetime timestamps.
 */
class TimestampExpr {

    private static final int THOUSAND = 1000;
    /**
     * Digits allowed for interval seconds: one fewer than the 16 digits of Long.MAX_VALUE / 1000,
     * giving 15. Seconds times 1000 then fits in a long, even after the one-bit shift in
     * Timestamp.
     */
    private static String MAX_INTERVAL_SECONDS_LEN =
        "" + ("9223372036854775".length() - 1);

    /**
     * These are group numbers in _timestamp_expr, counted by opening parenthesis. They must be
     * renumbered if a group is added or removed.
     */
    static private final int YEAR = 2;
    static private final int MONTH = 3;
    static private final int DAY = 4;
    static private final int HOUR = 6;
    static private final int MINUTE = 7;
    static private final int SECOND = 9;
    static private final int SECOND_FRACTION = 11;
    static private final int OFFSET_SIGN = 13;
    static private final int OFFSET_HOUR = 14;
    static private final int OFFSET_MINUTE = 16;
    static private final int INTERVAL_SIGN = 17;
    static private final int INTERVAL_SECOND = 18;
    static private final int INTERVAL_SECOND_FRACTION = 20;

    /**
     * There are two alternatives. One is a date with optional time, fraction and zone offset. The
     * other is a signed decimal count of seconds for an interval.
     */
    static private final String _timestamp_expr =
        "("
        + "\\s*"
        + "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})"  // year month day
        + "(\\s+"
        + "([0-9]{1,2}):([0-9]{2})"                // hour minute
        + "(:([0-9]{2}))?"             // second seconds is optional
        + "(\\.([0-9]{1,6}))?"       // optional fraction of second
        + "((\\+|-)([0-9]{1,2})"   // time zone offset sign and hours
        + "(:?([0-9]{2}))?"        // time zone minutes is optional:
        + ")?"                       // time zone offset is optional
        + ")?"                        // hours and minutes fields optional
        + "\\s*"
        + ")"                         // end timestamp
        + "|"
        + "([+-]?)"                   // optional sign
        + "([0-9]{0," + MAX_INTERVAL_SECONDS_LEN + "})"       // secs
        + "(\\.([0-9]{0,19}))?"     // optional fraction
        ;

    static private final Pattern _pattern = Pattern.compile(_timestamp_expr);

    /**
     * Parses an interval timestamp string or datetime timestamp.
     *
     * @param a_tstring the string to parse. When no time zone offset is given, the date is
     * interpreted in the default time zone from java.util.TimeZone.getDefault(); otherwise
     * the offset is applied relative to GMT.
     * @return a Timestamp which holds the internal timestamp value
     * parsed from the input String.
     * @throws StreamBaseException if the string can't be parsed.
     */
    static Timestamp fromString(CharSequence a_tstring) throws StreamBaseException {

        try {
            Matcher mTimestamp = _pattern.matcher(a_tstring);
            // matches() requires the whole input to fit one alternative, not just a prefix.
            if (!mTimestamp.matches()) {
                throw new StreamBaseException("Unable to parse timestamp string: " +
                                              Util.quote(a_tstring));
            }

            // Otherwise, it parsed OK. Extract the string into the
            // timestamp as appropriate.
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minute = 0;
            int second = 0;
            int milliseconds = 0;
            int offsetHour = 0;
            int offsetMinute = 0;

            // Simultaneous matching of an interval requires us to do a little checking
            // here.
            if (mTimestamp.group(YEAR) != null) {
                year = Integer.parseInt(mTimestamp.group(YEAR));
                // Unfortunately, Java months are zero-based for Calendar objects...
                month = Integer.parseInt(mTimestamp.group(MONTH)) - 1;
                day = Integer.parseInt(mTimestamp.group(DAY));
                if (mTimestamp.group(HOUR) != null) {
                    hour = Integer.parseInt(mTimestamp.group(HOUR));
                    minute = Integer.parseInt(mTimestamp.group(MINUTE));
                    if (mTimestamp.group(SECOND) != null) {
                        second = Integer.parseInt(mTimestamp.group(SECOND));
                        if (mTimestamp.group(SECOND_FRACTION) != null) {
                            String secondFractionString =
                                mTimestamp.group(SECOND_FRACTION);
                            // Pads the fraction to six digits of microseconds, then rounds half up
                            // to milliseconds. Example: "5" is 500000 µs = 500 ms, and "1235" is
                            // 123500 µs, which rounds to 124 ms. 999500 µs rounds to 1000 ms,
                            // which the calendar carries into the next second.
                            secondFractionString = (secondFractionString + "000000")
                                .substring(0, 6);
                            int microseconds = Integer.parseInt(secondFractionString);
                            milliseconds = microseconds / 1000;
                            microseconds = microseconds % 1000;
                            if ((microseconds) >= 500) {
                                milliseconds++;
                            }
                        }

                    }

                    if (mTimestamp.group(OFFSET_HOUR) != null) {
                        offsetHour = Integer.parseInt(mTimestamp.group(OFFSET_HOUR));
                    }

                    if (mTimestamp.group(OFFSET_MINUTE) != null) {
                        offsetMinute = Integer.parseInt(mTimestamp.group(OFFSET_MINUTE));
                    }

                    // apply the offset so that the time fields are in GMT
                    String sign = mTimestamp.group(OFFSET_SIGN);
                    // Moves local time to GMT by undoing the offset: 10:30+02 becomes 8:30, and
                    // -05:30 adds both parts. Negative or overflowing fields are carried by the
                    // lenient calendar.
                    if (sign != null && sign.equals("-")) {
                        hour += offsetHour;
                        minute += offsetMinute;
                    }
                    else {
                        hour -= offsetHour;
                        minute -= offsetMinute;
                    }
                }
                // The raw sign, null when no offset was given, tells toTimestamp whether to use
                // GMT or the default zone.
                return toTimestamp(mTimestamp.group(OFFSET_SIGN), year, month, day,
                                   hour, minute, second, milliseconds);
            }
            else {
                // The sign group always takes part in this branch, possibly empty, so it is never
                // null here.
                boolean isNegative = mTimestamp.group(INTERVAL_SIGN).equals("-");
                long intervalSeconds = Long.parseLong(mTimestamp.group(INTERVAL_SECOND));
                // If a fractional number of seconds was given, interpret it here.

                String secondFractionString = mTimestamp.group(INTERVAL_SECOND_FRACTION);
                if (secondFractionString == null) {
                    secondFractionString = "";
                }
                // The interval fraction may have up to 19 digits. Digits past the sixth are
                // dropped. Example: ".0004" gives 0 ms and ".0005" gives 1 ms.
                secondFractionString = (secondFractionString + "000000").substring(0, 6);
                long microseconds = Long.parseLong(secondFractionString);
                long intervalMilliseconds = microseconds / 1000L;
                microseconds = microseconds % 1000L;
                if (microseconds >= 500L) {
                    intervalMilliseconds++;
                }

                // The sign is applied after the fraction is added, so "-1.5" gives -1500 ms rather
                // than -500.
                intervalMilliseconds += (intervalSeconds * THOUSAND);
                return Timestamp.msecs(Timestamp.INTERVAL,
                                       intervalMilliseconds * (isNegative ? -1 : 1));
            }
        } catch (NumberFormatException ex) {
            throw new StreamBaseException("Unable to parse timestamp string: " +
                                          Util.quote(a_tstring));
        }
    }

    /**
     * Builds a datetime timestamp from the given fields.
     *
     * @param offset_sign the time zone offset sign, or null when no offset was given
     */
    static Timestamp toTimestamp(String offset_sign,
                                        int year, int month, int day,
                                        int hour, int minute, int second, int secondFraction) {
        // offset_sign is null for default time zone
        TimeZone tz = (offset_sign == null) ?
            TimeZone.getDefault() :
            TimeZone.getTimeZone("GMT");
        Calendar myCalendar = new GregorianCalendar(tz, Locale.getDefault());
        // The calendar starts at the current time, and the six-field set below leaves MILLISECOND
        // untouched. Without this line, the current millisecond would leak into the result.
        myCalendar.set(Calendar.MILLISECOND, secondFraction);
        myCalendar.set(year, month, day, hour, minute, second);

        long milliSecond = myCalendar.getTimeInMillis();
        return Timestamp.msecs(Timestamp.TIMESTAMP, milliSecond);
    }
}
