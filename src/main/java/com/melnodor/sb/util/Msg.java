package com.melnodor.sb.util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstraction is a one-stop shop for options you get with log4j with
 * better logging context.
 * <p/>
 * In addition to using MessageFormat, it performs logging at various levels.
 * Furthermore, it determines which class the logging call occurred in, and
 * logs to a Logger for that class. This will automatically make
 * category-aligned log file entries.
 * 
 * @deprecated Use SLF4J instead
 */
@Deprecated
public class Msg {

    private static final Logger logger = LoggerFactory.getLogger(Msg.class);

    private static final Map<String, Logger> logMap = Collections.synchronizedMap(new HashMap<String, Logger>());
    static {
        logMap.put(Msg.class.getName(), logger);
    }

    /**
     * Walks the stack to the first frame whose class is not Msg, which is the caller, and caches
     * one logger per class name. If every frame is Msg, Msg's own logger is used.
     */
    private static Logger getLogger() {
        Exception dummy = new Exception();
        StackTraceElement[] stack = dummy.getStackTrace();
        String caller = Msg.class.getName();
        for (StackTraceElement ste : stack) {
            if (!caller.equals(ste.getClassName())) {
                caller = ste.getClassName();
                break;
            }
        }
        Logger res;
        // Locking the map makes the get and put one step; the synchronized map alone guards only
        // each call.
        synchronized (logMap) {
            res = logMap.get(caller);
            if (res == null) {
                res = LoggerFactory.getLogger(caller);
                logMap.put(caller, res);
            }
        }
        return res;
    }

    /*
     * object logging routines
     */

    public static void debug2(Object e) {
        // The level checks read Msg's own logger, not the caller's, so only Msg's level setting
        // decides whether anything is logged.
        if (debug2()) {
            Logger logger = getLogger();
            if (e instanceof Throwable) {
                Throwable t = (Throwable) e;
                logger.trace(t.getMessage(), t);
            } else {
                // Passing the object as a "{}" argument keeps its text from being read as a
                // pattern.
                logger.trace("{}", e);
            }
        }
    }

    public static void debug(Object e) {
        if (debug()) {
            Logger logger = getLogger();
            if (e instanceof Throwable) {
                Throwable t = (Throwable) e;
                logger.debug(t.getMessage(), t);
            } else {
                logger.debug("{}", e);
            }
        }
    }

    public static void info(Object e) {
        if (info()) {
            Logger logger = getLogger();
            if (e instanceof Throwable) {
                Throwable t = (Throwable) e;
                // The info methods log at debug level and notice logs at info; debug2 maps to
                // trace.
                logger.debug(t.getMessage(), t);
            } else {
                logger.debug("{}", e);
            }
        }
    }

    public static void notice(Object e) {
        if (notice()) {
            Logger logger = getLogger();
            if (e instanceof Throwable) {
                Throwable t = (Throwable) e;
                logger.info(t.getMessage(), t);
            } else {
                logger.info("{}", e);
            }
        }
    }

    public static void warn(Object e) {
        if (warn()) {
            Logger logger = getLogger();
            if (e instanceof Throwable) {
                Throwable t = (Throwable) e;
                logger.warn(t.getMessage(), t);
            } else {
                logger.warn("{}", e);
            }
        }
    }

    public static void error(Object e) {
        if (error()) {
            Logger logger = getLogger();
            if (e instanceof Throwable) {
                Throwable t = (Throwable) e;
                logger.error(t.getMessage(), t);
            } else {
                logger.error("{}", e);
            }
        }
    }

    /*
     * message logging routines
     */

    public static void debug2(String format, Object... args) {
        if (debug2()) {
            Logger logger = getLogger();
            logger.trace(formatSafe(format, args));
        }
    }

    public static void debug(String format, Object... args) {
        if (debug()) {
            Logger logger = getLogger();
            logger.debug(formatSafe(format, args));
        }
    }

    public static void info(String format, Object... args) {
        if (info()) {
            Logger logger = getLogger();
            logger.debug(formatSafe(format, args));
        }
    }

    public static void notice(String format, Object... args) {
        if (notice()) {
            Logger logger = getLogger();
            logger.info(formatSafe(format, args));
        }
    }

    public static void warn(String format, Object... args) {
        if (warn()) {
            Logger logger = getLogger();
            logger.warn(formatSafe(format, args));
        }
    }

    public static void error(String format, Object... args) {
        if (error()) {
            Logger logger = getLogger();
            logger.error(formatSafe(format, args));
        }
    }

    /*
     * methods for determining if the given level is being logged at; can be
     * used to allow clients of this class to avoid expensive logging operations
     */

    public static boolean debug2() {
        return logger.isTraceEnabled();
    }

    public static boolean debug() {
        return logger.isDebugEnabled();
    }

    public static boolean info() {
        return logger.isDebugEnabled();
    }

    public static boolean notice() {
        return logger.isInfoEnabled();
    }

    public static boolean warn() {
        return logger.isWarnEnabled();
    }

    public static boolean error() {
        return logger.isErrorEnabled();
    }

    /*
     * other utility methods
     */

    public static String formatSafe(String s, Object... args) {
        // A failing format, such as an argument of the wrong type for its format element, is
        // retried with every argument turned into a string. The retry can still throw if the
        // pattern itself is malformed. The caller's array is changed in place.
        try {
            return MessageFormat.format(s, args);
        } catch (Exception e) {
            // Replace each argument by its string form, or by a description of
            // the error its toString produced.
            for (int i = 0; i < args.length; i++) {
                try {
                    args[i] = (args[i] == null) ? null : args[i].toString();
                } catch (Exception e2) {
                    // args[i] still holds the original object here, because the assignment above
                    // never completed.
                    args[i] = args[i].getClass().toString() + ".toString() produced an error: " + e2.getMessage();
                }
            }

            return MessageFormat.format(s, args);
        }
    }

    /**
     * Formats s with no arguments.
     */
    public static String format(String s) {
        // Quotes and braces are still interpreted, so "don't" comes out as "dont".
        return MessageFormat.format(s, new Object[0]);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static String format(String s, Object... args) {
        return MessageFormat.format(s, args);
    }

    /**
     * Formats s with args using MessageFormat in the US locale, so that the
     * result does not depend on the default locale.
     * 
     * @param s
     *            the format (MessageFormat syntax),
     * @param args
     *            the array of objects to substitute for format elements in s
     * @return result of the format
     */
    public static String formatSourceCode(String s, Object... args) {
        // Locale.US keeps numbers and dates independent of the default locale, so 1234.5 formats
        // as "1,234.5" everywhere.
        MessageFormat format = new MessageFormat(s, Locale.US);
        StringBuffer buff = new StringBuffer();
        return format.format(args, buff, null).toString();
    }

    /**
     * Logs the message at debug level if useDebug is set, otherwise at warn
     * level.
     */
    public static void debugOrWarn(boolean useDebug, String msg, Object... args) {
        if (useDebug) {
            debug(msg, args);
        } else {
            warn(msg, args);
        }
    }

    /**
     * Two-argument form of format.
     */
    public static String format(String s, Object arg1, Object arg2) {
        // This overload is not deprecated, and exactly two arguments select it over the varargs
        // form.
        return MessageFormat.format(s, arg1, arg2);
    }
}
