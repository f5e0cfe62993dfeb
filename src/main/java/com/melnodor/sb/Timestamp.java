package com.melnodor.sb;

import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides timestamp support for StreamBase.
 * <p>
 * A timestamp can represent a datetime, with millisecond precision, or a time interval, or
 * duration, with millisecond precision. Both are stored in a single long (see
 * {@link #getValue}) whose lowest bit holds the type and whose remaining bits hold the
 * milliseconds.
 * </p>
 * The String {@link #toString()} prints datetimes as dates and times with millisecond
 * precision and optional timezone offset, and intervals as numbers of seconds with
 * millisecond precision.
 * <p>
 * Timestamp default precision is millisecond.
 * </p>
 */
public class Timestamp implements Comparable<Timestamp>, Serializable {
    private static final long serialVersionUID = 960966929989244191L;

    /** The lowest order bit is used for the TIMESTAMP type. */
    public static final long TIMESTAMP = 0L;
    /** The lowest order bit is used for the INTERVAL type. */
    public static final long INTERVAL = 1L;

    /** The printed format for intervals is numerical seconds and ms. */
    public static final DecimalFormat INTERVAL_FORMAT = (DecimalFormat)
        NumberFormat.getInstance(Locale.US);
    static {
        // The fixed US locale keeps "." as the decimal separator, so printed intervals stay
        // parseable by fromString. Example: 1500 ms prints as "1.500".
        INTERVAL_FORMAT.applyPattern("#0.000");
    }

    /**
     * The set format for dated timestamps.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * The date format used to print out dated timestamps -- note that SimpleDateFormat is not
     * thread safe - create per thread copies.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER =
        new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DATE_FORMAT);
        }
    };

    //When an object is passed very frequently to String.valueOf(), avoid many recomputations by using a LRU map.
    private static final ThreadLocal<ToStringCache> TOSTRING_CACHE = new ThreadLocal<ToStringCache>() {
        // One cache per thread, so no locking is needed.
        protected ToStringCache initialValue() { return new ToStringCache();}
    };

    /**
     * The set format for dated timestamps, without printing the timezone information.
     */
    public static final String DATE_FORMAT_NO_TIMEZONE = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * The date format used to print out dated timestamps -- note that SimpleDateFormat is not
     * thread safe - create per thread copies.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_NO_TIMEZONE =
        new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DATE_FORMAT_NO_TIMEZONE);
        }
    };

    //When an object is passed very frequently to String.valueOf(), avoid many recomputations by using a LRU map.
    private static final ThreadLocal<ToStringCache> TOSTRING_CACHE_NO_TIMEZONE = new ThreadLocal<ToStringCache>() {
        protected ToStringCache initialValue() { return new ToStringCache();}
    };

    /** Date constructor. */
    public Timestamp(Date a_date) {
        // This constructor always builds a datetime, never an interval.
        this(TIMESTAMP, a_date.getTime());
    }

    /**
     * @param a_type either TIMESTAMP or INTERVAL
     * @param a_ms milliseconds since the epoch -- a value less than 0 is far in the past.
     */
    private Timestamp(long a_type, long a_ms) {
        // Shifts the milliseconds up one bit and puts the type in bit 0. Example: 1500 ms stores
        // 3001 as an INTERVAL and 3000 as a TIMESTAMP. a_type must be 0 or 1, and the shift drops
        // the top bit of a_ms.
        _ms = ((a_ms << 1) | a_type);
    }

    /**
     * @param a_type either TIMESTAMP or INTERVAL
     * @param a_ms milliseconds since the epoch -- a value less than 0 is far in the past.
     * @return timestamp instance
     */
    public static Timestamp msecs(long a_type, long a_ms) {
        return new Timestamp(a_type, a_ms);
    }

    /**
     * @param a_type either TIMESTAMP or INTERVAL
     * @param a_ms milliseconds since the epoch -- a value less than 0 is far in the past.
     * @return timestamp instance
     */
    public static Timestamp msecs(long a_type, double a_ms) {
        // Rounds to the nearest millisecond, so 1.5 becomes 2.
        return new Timestamp(a_type, Math.round(a_ms));
    }

    /**
     * @param a_type either TIMESTAMP or INTERVAL
     * @param a_secs seconds since the epoch - values below 0 are far in the past
     * @return timestamp instance
     */
    public static Timestamp secs(long a_type, long a_secs) {
        // Example: secs(INTERVAL, 2) holds 2000 ms.
        return new Timestamp(a_type, a_secs * THOUSAND);
    }

    /**
     * @param a_type either TIMESTAMP or INTERVAL
     * @param a_secs seconds since the epoch -- a value less than 0 is far in the past.
     * @return timestamp instance
     */
    public static Timestamp secs(long a_type, double a_secs) {
        // Example: 2.5 seconds becomes 2500 ms.
        return new Timestamp(a_type, Math.round(a_secs * THOUSAND));
    }

    /**
     * Creates timestamp at the server's current time instant.
     * @return timestamp instance
     */
    public static Timestamp now() {
       return new Timestamp(Timestamp.TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Create a TIMESTAMP or INTERVAL object by parsing a_dateString
     *
     * @throws StreamBaseException if the string cannot be parsed as a timestamp.
     */
    static public Timestamp fromString(CharSequence a_dateString) throws StreamBaseException {
        return TimestampExpr.fromString(a_dateString);
    }

    /**
     * Create a TIMESTAMP or INTERVAL object by parsing a_dateString
     *
     * @throws StreamBaseException if the string cannot be parsed as a timestamp.
     */
    static public Timestamp fromString(String a_dateString) throws StreamBaseException {
        // Trims first, unlike the CharSequence overload. The interval form allows no surrounding
        // whitespace, so " 5" parses only through this overload.
        return TimestampExpr.fromString(a_dateString.trim());
    }

    /**
     * Create a TIMESTAMP or INTERVAL object by parsing a_dateString wrt the
     * format specified by <code>format</code>.
     *
     * @throws StreamBaseException if the string cannot be parsed as a timestamp.
     */
    static public Timestamp fromString(String a_dateString,
                                       CSV.FormatInfo format) throws StreamBaseException {
        // With no format, or no date format, this falls back to the built-in syntax, which also
        // accepts intervals. A custom format always yields a datetime.
        if (format == null || format.getDateFormat() == null) {
            Msg.debug("format is empty. Use default format");
            return fromString(a_dateString);
        }
        try {
            return new Timestamp(format.getDateFormat().parse(a_dateString));
        } catch (ParseException pe) {
            throw new StreamBaseException(pe);
        }
    }

    /**
     * @return true if this represents an interval -- see class comments.
     */
    public boolean isInterval() {
        return ((_ms & 1L) != 0);
    }

    @Override
    public boolean equals(Object other) {
        // Compares milliseconds only and ignores the type, so a datetime and an interval with the
        // same milliseconds are equal. hashCode uses the same value.
        return this == other ||
            ((other instanceof Timestamp) &&
             (toMsecs() == ((Timestamp)other).toMsecs()));
    }

    @Override
    public int hashCode() {
        long ms = toMsecs();
        // Folds the high 32 bits into the low 32, consistent with equals on milliseconds.
        return (int) (ms ^ (ms >>> 32));
    }

    /**
     * @return the timestamp's type -- see class comments.
     */
    public long getType() {
        return (_ms & 1L);
    }

    /**
     * @return a <code>Date</code> object for this timestamp
     */
    public Date toDate() {
        // The arithmetic shift keeps the sign, so negative values survive. Example: a stored -2999
        // gives -1500 ms.
        return new Date(_ms >> 1);
    }

    /**
     * @return a <code>java.sql.Date</code> object for this timestamp
     */
    public java.sql.Date toSQLDate() {
        return new java.sql.Date(_ms >> 1);
    }

    /**
     * @return a <code>java.sql.Timestamp</code> object for this timestamp
     */
    public java.sql.Timestamp toSQLTimestamp() {
        return new java.sql.Timestamp(_ms >> 1);
    }

    /**
     * @return milliseconds since the epoch for this timestamp -- values below 0 are far in
     * the past.
     */
    public long toMsecs() {
        return (_ms >> 1);
    }

    /**
     * @return seconds since the epoch for this timestamp -- values below 0 are far in the
     * past.
     */
    public long toSecs() {
        // Integer division truncates toward zero, so -1500 ms gives -1 second.
        return (_ms >> 1) / THOUSAND;
    }


    // The internal long value.
    private long _ms;

    /**
     * @return external internal-format representation -- format description not guaranteed to
     * be constant across releases.
     */
    public long getValue() {
        return _ms;
    }

    /**
     * @param a_value a long representing a timestamp, such as that returned from
     * getValue(), in the internal
     * format. Not for general use.
     * @return a reference to an interval or dated timestamp object as
     *          designated by the value. In this implementation,
     *          <code>(a_value &amp; 1)</code> used to determine type of return object.
     * @internal
     */
    public static Timestamp setValue(long a_value) {
        // No validation is done. Bit 0 of the value alone decides the type.
        return new Timestamp(a_value);
    }

    /**
     * @param a_value a long representing a timestamp, such as that returned from getValue(),
     * in the internal
     * format. Not for general use.
     * @internal
     */
    private Timestamp(long a_value) {
        _ms = a_value;
    }

    /**
     * Retrieves a printable, parseable, version of the datetime
     * or interval this object represents. Datetimes are printed in the default date format;
     * intervals are printed as fractional seconds.
     *
     * @param showTimeZone specifies whether to show the timezone in a timestamp string
     * @return the string equivalent of this Timestamp
     * @internal
     */
    public String toString(boolean showTimeZone) {
        String ret;

        // Bit 0 clear means a datetime.
        if ((_ms & 1L) == 0L) {
            if (showTimeZone) {
                // There is a separate cache for each timezone choice, because the two formats give
                // different strings for the same key.
                ret = TOSTRING_CACHE.get().get(this);
                if (ret == null) {
                    SimpleDateFormat format = DATE_FORMATTER.get();
                    ret = format.format(new Date(_ms >> 1));
                    TOSTRING_CACHE.get().put(this, ret);
                }
            }
            else {
                ret = TOSTRING_CACHE_NO_TIMEZONE.get().get(this);
                if (ret == null) {
                    SimpleDateFormat format = DATE_FORMATTER_NO_TIMEZONE.get();
                    ret = format.format(new Date(_ms >> 1));
                    TOSTRING_CACHE_NO_TIMEZONE.get().put(this, ret);
                }
            }
        }
        else {
            // Example: -1500 ms prints as "-1.500".
            synchronized (INTERVAL_FORMAT) {
                ret = INTERVAL_FORMAT.format(((_ms >> 1) / 1000.0));
            }
        }

        return ret;
    }

    /**
     * Same as calling {@link #toString(boolean)} with <code>true</code> argument.
     */
    @Override
    public String toString() {
        // toString with timezone information and (perhaps)
        // cached timestamp string
        return toString(true);
    }

    @Override
    public int compareTo(Timestamp a_other) {
          // Don't compare using difference, as there's a potential for
          // difference overflow, reversing the logical order of two timestamps.
        long tm = toMsecs();
        long om = a_other.toMsecs();
        return ((tm == om) ? 0 : ((tm < om) ? -1 : 1));
    }


    private static final long THOUSAND = 1000L;
}
