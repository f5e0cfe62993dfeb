/*
 * Collects static helpers shared across the program: identifier and quoting rules, hex and
 * byte-array conversion, file, stream and process handling, reflection-based construction and
 * calls, array and list utilities, and a dependency-based sort. Property lookups go through
 * getSystemProperty, which checks an in-process override map first, then JVM system properties,
 * then an environment variable derived from the property name. setProperty, clearProperty and
 * clearArtificialEnvironment change that map while holding a lock on the map itself, and each
 * raises a shared changed flag that callers read with envHasChanged and reset with
 * clearChangedFlag. Class initialization computes the temporary directory and a few tunables
 * through these lookups, so overrides set later do not affect them. Temporary files, temporary
 * directories and copied jar files are all created under that directory.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.google.common.io.CharStreams;
import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the protected constructor asserts false, so creating an instance
 * fails when assertions are enabled.
 */
public class Util {

    /**
     * In-process property overrides consulted by getSystemProperty before the real system
     * property. Every mutation happens while holding this map's own monitor, which getEnvironemnt
     * hands out. It is declared before the TEMP_DIR static block, and that block reads properties
     * through this map, so this textual order must be kept or class initialization would see a
     * null map.
     */
    private static final Map<String, String> artificialEnv = new ConcurrentHashMap<String, String>();

    /**
     * Cache of isValidIdentifier results keyed by the string form of the input; nothing in this
     * class removes entries, so it grows with every distinct name checked.
     */
    private static final ConcurrentMap<String,Boolean> VALID_IDENTIFIERS = new ConcurrentHashMap<String,Boolean>();

    /**
     * Set to true by each change to the override map and reset only by clearChangedFlag; volatile
     * so envHasChanged sees writes made on other threads without taking a lock.
     */
    private static volatile boolean hasChanged = false;

    /**
     * Chunk size for the read loops in readStream and drainStream.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Returns the live override map rather than a copy; the property methods synchronize on this
     * object, so external code that locks it shares the same lock.
     */
    public static Object getEnvironemnt() {
        return artificialEnv;
    }

    /**
     * Synchronizes on the Util class, not on the override map, so it does not take the lock that
     * setProperty and clearProperty hold.
     */
    public static synchronized void clearChangedFlag() {
        hasChanged = false;
    }

    public static boolean envHasChanged() {
        return hasChanged;
    }

    /**
     * Plain identifiers: a letter or underscore, then letters, digits, underscores or colons.
     * "gen:foo" and "_x1" match, "1abc" and "a-b" do not.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_:]*");

    /**
     * Same as the plain pattern but without colons, so "gen:foo" fails here while "gen_foo"
     * passes.
     */
    private static final Pattern USER_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    /**
     * Matches the wrapped form #"..." whose body has no bare backslash or double quote; a
     * backslash may only appear as a doubled backslash or as an escaped quote. So #"a b" matches
     * but #"a"b" does not.
     */
    private static final Pattern EXOTIC_IDENTIFIER_PATTERN = Pattern.compile("#\"([^\\\\\\\"]|\\\\\\\\|\\\\\\\")*\"");

    /**
     * One-character pattern for the first character of a plain identifier.
     */
    private static final Pattern IDENTIFIER_STARTCHAR_PATTERN = Pattern.compile("[a-zA-Z_]");

    /**
     * Uses a star, but it is only applied to a single character, so it tests whether that one
     * character may appear after the first position.
     */
    private static final Pattern IDENTIFIER_PARTCHAR_PATTERN = Pattern.compile("[a-zA-Z0-9_:]*");

    /**
     * Prefix for properties naming an explicit tool path, so getJavaCmd("javac") checks
     * "streambase.javac".
     */
    private static final String JAVA_COMMAND_PROP_PREFIX = "streambase.";

    /**
     * Orders byte arrays by signed byte value, then by length, using Util.compare; usable as a
     * comparator for sorted maps and sets keyed by byte arrays.
     */
    public static class ByteArrayComparator implements Comparator<byte[]> {
        @Override
        public int compare(byte[] one, byte[] two) {
            return Util.compare(one, two);
        }
    }

    public static final String LINE_SEPARATOR;
    static {
        // Used by indentAs to end each line it produces.
        LINE_SEPARATOR = System.getProperty("line.separator");
    }

    public static final String TEMP_DIR;
    static {
        // Computed once during class initialization; createTempDirectory, createTempFile and the
        // temporary-jar cleanup hook all work inside this directory.
        TEMP_DIR = initializeTemporaryDirectory();
    }

    /**
     * Backs nextTmpFileCounter; incrementAndGet is used, so the first number handed out is 1.
     */
    private static final AtomicInteger _TMP_FILE_COUNTER = new AtomicInteger(0);

    public static final String UNIFIED_PALETTE = "unified-palette";
    public static final String DOTNET_ITEMID = "[[javaoperator;com.melnodor.sb.operator.dotnet.DotNET";

    /**
     * Checked first by initializeTemporaryDirectory; setting it to the literal text
     * "java.io.tmpdir" selects the JVM temporary directory instead of a path.
     */
    public static final String TEMPORARY_DIRECTORY_SYSTEM_PROP = "streambase.tmpdir";
    static final String TEMPORARY_DIRECTORY_NAME = "temporary-files";
    static final String BUILD_OUTPUT_DIRECTORY_NAME = "target";
    static final String JAVA_IO_TMPDIR_PROP = "java.io.tmpdir";

    /**
     * Picks the directory in three cases: an explicit path in streambase.tmpdir is created and
     * returned as given; the literal value "java.io.tmpdir" selects the JVM temporary directory;
     * when unset, "target/temporary-files" is used if a "target" directory exists under the
     * working directory, else the JVM temporary directory. For example,
     * streambase.tmpdir=/data/tmp returns "/data/tmp".
     */
    static String initializeTemporaryDirectory() {
        String tmpDir = getSystemProperty(TEMPORARY_DIRECTORY_SYSTEM_PROP);

        boolean useTmpDir = false;
        // getSystemProperty also consults the override map and the STREAMBASE_TMPDIR environment
        // variable, so either can set this.
        if (!Util.isEmpty(tmpDir)) {
            if (!tmpDir.equals(JAVA_IO_TMPDIR_PROP)) {
                java.nio.file.Path directory = Paths.get(tmpDir);
                directory.toFile().mkdirs();
                return tmpDir;
            }
            // The value named the JVM property itself, so skip the build-output check and fall
            // through to java.io.tmpdir.
            useTmpDir = true;
        }

        java.nio.file.Path directory;
        // Resolved against the process working directory, so the result depends on where the JVM
        // was started.
        if (!useTmpDir && Paths.get(BUILD_OUTPUT_DIRECTORY_NAME).toFile().exists()) {
            directory = Paths.get(BUILD_OUTPUT_DIRECTORY_NAME, TEMPORARY_DIRECTORY_NAME);
        } else {
            assert Util.getSystemProperty(JAVA_IO_TMPDIR_PROP) != null : JAVA_IO_TMPDIR_PROP + " is null";
            directory = Paths.get(System.getProperty(JAVA_IO_TMPDIR_PROP));
        }
        // Creates the chosen directory before returning, so later File.createTempFile calls in it
        // can succeed.
        directory.toFile().mkdirs();
        return directory.toString();
    }

    protected Util() { assert(false); }

    /**
     * Keys are ordered by the default-locale Collator, which compares Strings; non-String keys
     * fail with ClassCastException on insertion, and keys that collate as equal collapse into one
     * entry.
     */
    public static final <K, V> SortedMap<K, V> newSortedMap() {
        return new TreeMap<K, V>(Collator.getInstance());
    }

    /**
     * Same Collator ordering as newSortedMap, so elements must be Strings.
     */
    public static final <T> SortedSet<T> newSortedSet() {
        return new TreeSet<T>(Collator.getInstance());
    }

    /**
     * Copies values into a collator-ordered set; strings that collate as equal keep only the first
     * one added.
     */
    public static final <T> SortedSet<T> newSortedSet(Collection<? extends T> values) {
        SortedSet<T> ret = Util.newSortedSet();
        ret.addAll(values);
        return ret;
    }

    /**
     * Unchecked exception raised by mkdirs so callers need not declare it.
     */
    public static class MkdirFailedException extends RuntimeException {
        private static final long serialVersionUID = 4260823503545614495L;

        public MkdirFailedException(String message) {
            super(message);
        }
    }

    /**
     * An existing directory is accepted silently; an existing non-directory raises
     * MkdirFailedException. When File.mkdirs returns false, the directory is checked again before
     * failing, because mkdirs also returns false when the directory already exists, for example
     * when another thread or process created it between the exists check and this call.
     */
    public static void mkdirs(File f) {

        if (f.exists()) {
            if (!f.isDirectory())
                throw new MkdirFailedException(
                        MessageFormat.format("Failed to create directory, non-directory file already exists: {0}", f.getAbsolutePath()));
        } else if (!f.mkdirs()) {
            // Re-creates the File from its absolute path so the second existence check is not
            // affected by how the relative path was resolved.
            f = new File(f.getAbsolutePath());
            if (!f.exists() || !f.isDirectory())
                throw new MkdirFailedException(
                    MessageFormat.format("Failed to create directory: {0}", f.getAbsolutePath()));
        }
    }

    public static String quote(Object obj) {
        // Null yields the bare text null, so it stays distinct from the string "null", which
        // becomes "\"null\"".
        return obj == null ? "null" : '"' + obj.toString() + '"';
    }

    /**
     * Turns newline and carriage return into two-character escapes and puts a backslash before
     * backslashes and both quote characters; for example a"b becomes a\"b. Returns the
     * StringBuilder itself, so callers get a mutable sequence.
     */
    public static CharSequence escapeQuotes(CharSequence input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            switch (ch) {
            case '\n':
                output.append("\\n");
                break;
            case '\r':
                output.append("\\r");
                break;
            case '\\':
            case '"':
            case '\'':
                output.append("\\").append(ch);
                break;
            default:
                output.append(ch);
                break;
            }
        }
        return output;
    }

    /**
     * Drops each backslash and copies the character after it as is, so a\"b becomes a"b and a
     * doubled backslash becomes one. The ++i consumes the escaped character, so it is never read
     * as the start of another escape.
     */
    public static CharSequence unescapeQuotes(CharSequence input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            switch (ch) {
            case '\\':
                output.append(input.charAt(++i));
                break;
            default:
                output.append(ch);
                break;
            }
        }
        return output;
    }

    /**
     * Strips at most one quote character from each end independently, and the two ends need not
     * match: "'abc\"" and "\"abc" both give abc. Null and empty input are returned unchanged.
     */
    public static String unquote(String input) {
        if(Util.isEmpty(input))
            return input;
        int beginChar = isQuote(input.charAt(0)) ? 1 : 0;
        int endChar = isQuote(input.charAt(input.length() -1)) ? input.length() -1 : input.length();

        return input.substring(beginChar, endChar);
    }

    /**
     * Applies the String unquote to the wrapped text and keeps the original location, so error
     * positions still point at the quoted source.
     */
    public static LocatedString unquote(LocatedString t) {
        if(Util.isEmpty(t))
            return t;

        return LocatedString.wrap(Util.unquote(Loc.unwrap(t)), t.getLocation());
    }

    /**
     * Requires a quote character at both ends, in any mix of single and double quotes; a
     * one-character string made of a quote counts as quoted because that character is both first
     * and last.
     */
    public static boolean isQuoted(String t) {
        if (Util.isEmpty(t))
            return false;
        return isQuote(t.charAt(0)) && isQuote(t.charAt(t.length() - 1));
    }

    public static boolean isQuote(char c) {
        return ('"' == c || '\'' == c);
    }

    /**
     * Replaces the half-open range from begin to end; for example ("hello", 1, 3, "XY") gives
     * "hXYlo". begin must not exceed end, and both must lie within the input.
     */
    public static CharSequence replaceRegion(CharSequence input, int begin, int end, CharSequence replacement) {
        StringBuilder output = new StringBuilder(input.length());
        output.append(input, 0, begin);
        output.append(replacement);
        output.append(input, end, input.length());
        return output;
    }

    /**
     * Null is ignored, and an IOException from close is passed to Msg.debug and swallowed, so this
     * can run in finally blocks without hiding an earlier exception.
     */
    public static void close(Closeable closeme) {
        try {
            if (closeme != null) {
                closeme.close();
            }
        } catch (IOException e) {
            Msg.debug("exception on close: "+e.getMessage(),e);
        }
    }

    /**
     * Wakes any thread blocked in select before closing, so that thread returns instead of
     * blocking on a closed selector. A NullPointerException from wakeup still closes the selector
     * and returns quietly; any other Throwable from wakeup closes the selector and is then
     * rethrown. NullPointerExceptions from close are dropped, and IOExceptions go to Msg.debug.
     */
    public static void close(Selector selector) {
        try {
            if (selector != null) {
                try {
                    selector.wakeup();
                } catch (NullPointerException e) {
                    try {
                        selector.close();
                    } catch (NullPointerException e1) {
                    }
                    return;
                } catch (Throwable t) {
                    try {
                        selector.close();
                    } catch (NullPointerException e1) {
                    }
                    throw t;
                }
                try {
                    selector.close();
                } catch (NullPointerException e1) {
                }
            }
        } catch (IOException e) {
            Msg.debug("exception on close: " + e.getMessage(), e);
        }
    }

    /**
     * Shuts down the input and output halves first, each in its own try so a failure on one does
     * not skip the other. A channel that was already closed raises ClosedChannelException, which
     * is ignored; other IOExceptions are reported through Msg.debug.
     */
    public static void close(SocketChannel channel) {
        try {
            if (channel != null) {
                Socket s = channel.socket();
                if (s != null) {
                    try {
                        s.shutdownInput();
                    } catch (IOException e) {
                    }
                    try {
                        s.shutdownOutput();
                    } catch (IOException e) {
                    }
                }
                channel.close();
            }
        } catch (ClosedChannelException e) {
        } catch (IOException e) {
            Msg.debug("exception on close: "+e.getMessage(),e);
        }
    }

    /**
     * Catches any Exception, including runtime ones, because AutoCloseable.close may throw any of
     * them. A Closeable argument resolves to the more specific Closeable overload instead of this
     * one.
     */
    public static void close(AutoCloseable closeme) {
        try {
            if (closeme != null) {
                closeme.close();
            }
        }
        catch (Exception e) {
            Msg.debug("exception on close: "+e.getMessage(),e);
        }
    }

    public static void join(Thread thread) {
        // A timeout of 0 makes Thread.join wait with no limit.
        join(thread, 0);
    }

    /**
     * The assertion flags a thread trying to join itself when assertions are enabled; without
     * them, the identity check below turns that case, and a null thread, into a no-op. If the wait
     * is interrupted, the exception goes to Msg.debug and the caller's interrupt status is left
     * cleared, because Thread.join clears it when it throws.
     */
    public static void join(Thread thread, long timeoutMilliseconds) {
        assert thread != Thread.currentThread();
        try {
            if (null != thread && Thread.currentThread() != thread) {
                thread.join(timeoutMilliseconds);
            }
        } catch (InterruptedException e) {
            Msg.debug("got exception on join", e);
        }
    }

    /**
     * Joins once, then interrupts and joins again while the thread is alive; the pre-decrement
     * allows attempts minus one interrupts. With attempts=3: remaining goes 3 to 2 (interrupt), 2
     * to 1 (interrupt), then 1 to 0 ends the loop, giving three joins in total. If the thread
     * still lives, the message reports attempts minus remaining, here 3. A null thread or the
     * current thread is ignored.
     */
    public static void joinWithInterrupt(Thread thread, long timeout, int attempts) {
        if (null != thread && Thread.currentThread() != thread) {
            join(thread, timeout);
            int remainingAttempts = attempts;
            while (thread.isAlive() && 0 < --remainingAttempts) {
                thread.interrupt();
                join(thread, timeout);
            }
            if (thread.isAlive()) {
                throw new IllegalThreadStateException(Msg.format(
                    "After {0} attempts. Unable to stop thread: {1}", attempts - remainingAttempts,
                    thread.getName()));
            }
        }
    }

    /**
     * Waits up to the timeout for a result. On timeout it cancels with interruption and waits
     * again, for at most attempts minus one rounds. A successful cancel makes get throw
     * CancellationException, which is caught; isDone is then true, so the loop ends and null is
     * returned. ExecutionException and InterruptedException from get reach the caller. A null
     * future returns null.
     */
    public static <E> E joinWithInterrupt(Future<E> future, int timeoutMilliseconds, int attempts) throws InterruptedException,
        ExecutionException {
        if (future == null)
            return null;

        try {
            return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            int remainingAttempts = attempts;

            while (!future.isDone() && 0 < --remainingAttempts) {
                future.cancel(true);
                try {
                    return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | CancellationException e2) {
                }
            }

            // Reached only when cancellation failed to finish the task in every round; a task
            // cancelled successfully counts as done and falls through to return null.
            if (!future.isDone())
                throw new IllegalThreadStateException(Msg.format("After {0} attempts. Unable to stop thread",
                    attempts - remainingAttempts));
        }

        return null;
    }

    /**
     * Walks the bytes from last to first, multiplying by 31 and adding the signed byte value. For
     * {1, 2}: 0*31+2 = 2, then 2*31+1 = 63. Arrays.hashCode gives 994 for the same input, so the
     * two are not interchangeable.
     */
    public static int hashCode(final byte[] bytes) {
        int hash = 0;
        for(int i = bytes.length-1; i >= 0; i--) {
            hash = 31*hash + bytes[i];
        }
        return hash;
    }

    /**
     * True only for the form "${name}" where name is a user identifier; "${a:b}" fails because of
     * the colon, and "abc" fails because extractParam returns null, which isValidUserIdentifier
     * treats as empty.
     */
    public static boolean isModuleParameter(String entry) {
        if(entry == null)
            return false;

        return isValidUserIdentifier(extractParam(entry));
    }

    public static final String MODULE_PARAM_OPEN_DELIMITER = "${";
    public static final String MODULE_PARAM_CLOSE_DELIMITER = "}";
    /**
     * Removes the two-character opening delimiter and the one-character closing delimiter, so
     * "${x}" gives "x" and "${}" gives the empty string; anything else gives null. The argument
     * must not be null.
     */
    public static String extractParam(String paramString) {
        if(paramString.startsWith(MODULE_PARAM_OPEN_DELIMITER) && paramString.endsWith(MODULE_PARAM_CLOSE_DELIMITER))
            return paramString.substring(2, paramString.length() - 1);
        else
            return null;
    }

    public static String createParamString(String paramName) {
        // Inverse of extractParam: "x" becomes "${x}".
        return MODULE_PARAM_OPEN_DELIMITER + paramName + MODULE_PARAM_CLOSE_DELIMITER;
    }

    /**
     * Indexed by nibble value 0 to 15; the digits are uppercase, so every hex string produced here
     * is uppercase.
     */
    private static final char[] hexChar =
        {'0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F' };
    /**
     * Emits two characters per byte, high nibble first. Masking before the shift avoids sign
     * extension: the byte -1 gives (0xF0 >>> 4) = 15 and 0x0F, so "FF"; {0x0A, -1} gives "0AFF".
     */
    public static String toHexString(byte[] b, int offset, int length) {
        StringBuilder sb = new StringBuilder(length << 1);
        for (int i = offset; i < offset+length; i++) {
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }
    public static String toHexString(byte... b) {
        return toHexString(b, 0, b.length);
    }
    /**
     * The slice starts at b's current position and shares its content, so offset is relative to
     * that position and b's own position and limit stay unchanged. Output stops at the end of the
     * slice even if length asks for more.
     */
    public static String toHexString(ByteBuffer b, int offset, int length) {
        ByteBuffer slice = b.slice();
        slice.position(offset);
        StringBuilder sb = new StringBuilder(length << 1);
        while (slice.hasRemaining() && length-- > 0) {
            // Reading into an int sign-extends negative bytes, but both nibble masks below keep
            // only the low eight bits.
            int value = slice.get();
            sb.append(hexChar[(value & 0xF0) >>> 4]);
            sb.append(hexChar[value & 0x0F]);
        }
        return sb.toString();
    }
    public static String toHexString(ByteBuffer b) {
        // Covers the bytes between b's position and its limit.
        return toHexString(b, 0, b.remaining());
    }

    public static String hexDump(byte[] b) {
        return hexDump(b, 0, b.length);
    }
    /**
     * Formats sixteen bytes per line. Each line starts with the index of its first byte counted
     * from offset, zero-padded to four hex digits and followed by four spaces; bytes 4, 8 and 12
     * of a line are preceded by '-' and the others by a space. A line ends with a newline only
     * after its sixteenth byte, so a length of 20 gives one full line and a second line starting
     * "0010" with no trailing newline.
     */
    public static String hexDump(byte[] b, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int col;
            switch (col = i % 16) {
            case 0:
                String addr = Integer.toHexString(i);
                // Pads to four digits; indexes from 0x10000 upward print with more digits and no
                // padding.
                for (int j = 0; j < 4 - addr.length(); ++j) {
                    sb.append('0');
                }
                sb.append(addr).append("    ");
                break;
            case 4:
            case 8:
            case 12:
                sb.append('-');
                break;
            default:
                sb.append(' ');
                break;
            }
            sb.append(hexChar[(b[i + offset] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i + offset] & 0x0f]);
            if (col == 15)
                sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Needs an even number of characters and accepts both letter cases: "0aFF" gives {0x0A, (byte)
     * 0xFF}. An odd length or a non-hex character raises IllegalArgumentException, and the empty
     * string gives an empty array.
     */
    public static byte[] fromHexString(CharSequence s) {
        int stringLength = s.length();
        if ((stringLength & 1) == 0) {

            byte[] b = new byte[stringLength >> 1];
            for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
                // Each pair of characters becomes one byte: the first character supplies the high
                // nibble and the second the low nibble.
                b[j] = (byte)((charToNibble(s.charAt(i)) << 4)
                        | charToNibble(s.charAt(i + 1)));
            }

            return b;
        } else {
            throw new IllegalArgumentException("fromHexString requires an even number of hex characters");
        }
    }

    /**
     * Built from the uppercase table only, so isHexString accepts "FF" but rejects "ff", although
     * fromHexString accepts both.
     */
    private static final Set<Character> hexCharSet;
    static {
        hexCharSet = new HashSet<Character>();
        for (char c : hexChar)
            hexCharSet.add(c);
    }
    /**
     * Checks characters only, not length: the empty string and odd-length strings pass, and null
     * fails.
     */
    public static boolean isHexString(CharSequence s) {
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); ++i) {
            if (!hexCharSet.contains(s.charAt(i)))
                return false;
        }
        return true;
    }
    /**
     * Accepts 0-9, a-f and A-F; for example 'c' gives 0xa + 2 = 12.
     */
    private static int charToNibble(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        } else if('a' <= c && c <= 'f') {
            return 0xa + (c - 'a');
        } else if('A' <= c && c <= 'F') {
            return 0xA + (c - 'A');
        } else {
            throw new IllegalArgumentException("Invalid hex character: " + c);
        }
    }

    /**
     * Removes one trailing l or L, so "123L" gives "123" and "123" is unchanged. For the empty
     * string the switch falls to the default branch and returns it as given.
     */
    public static String stripTrailingL(String longRep) {

        int lastIdx = longRep.length() - 1;
        switch (lastIdx < 0 ? 0 : longRep.charAt(lastIdx)) {
            case 'l':
            case 'L':
                return longRep.substring(0, lastIdx);

            default:
                return longRep;
        }

    }

    /**
     * Null or empty input returns allowEmpty without touching the cache; anything else is matched
     * once against the plain and wrapped patterns, and the result is cached under its String form.
     * putIfAbsent lets two threads compute the same key at once and store the same answer without
     * conflict, and a StringBuilder shares cache entries with an equal String.
     */
    public static boolean isValidIdentifier(CharSequence s, boolean allowEmpty) {
        if (Util.isEmpty(s))
            return allowEmpty;
        Boolean valid = VALID_IDENTIFIERS.get(s.toString());
        if (valid == null) {
            valid =
                    (Util.IDENTIFIER_PATTERN.matcher(s).matches()) ||
                            (Util.EXOTIC_IDENTIFIER_PATTERN.matcher(s).matches());
            VALID_IDENTIFIERS.putIfAbsent(s.toString(), valid);
        }
        return valid;
    }

    /**
     * Like isValidIdentifier but rejects colons in plain names and does not cache; wrapped #"..."
     * names are still accepted.
     */
    public static boolean isValidUserIdentifier(CharSequence s) {
        if(Util.isEmpty(s))
            return false;
        return (Util.USER_IDENTIFIER_PATTERN.matcher(s).matches()) || (Util.EXOTIC_IDENTIFIER_PATTERN.matcher(s).matches());
    }

    public static boolean isValidIdentifier(CharSequence s) {
        return isValidIdentifier(s, false);
    }

    public static String makeJavaSafe(String identifier) {
        // Both arguments are regular expressions, but '-' and ':' have no special meaning outside
        // a character class, so they are replaced literally: "a-b:c" gives "a_b_c". Other
        // characters not valid in Java names remain.
        String safeValue = searchAndReplace(identifier, "-", "_");
        return searchAndReplace(safeValue, ":", "_");
    }

    /**
     * Accepts only plain user identifiers: no colons and no #"..." wrapping.
     */
    public static boolean isValidNonExoticIdentifier(CharSequence s) {
        if(Util.isEmpty(s))
            return false;
        return Util.USER_IDENTIFIER_PATTERN.matcher(s).matches();
    }

    public static boolean isValidIdentifierPart(char c) {
        // Tests a single character against the part pattern, so letters, digits, underscore and
        // colon pass.
        return Util.IDENTIFIER_PARTCHAR_PATTERN.matcher(Character.toString(c)).matches();
    }

    public static boolean isValidIdentifierStart(char c) {
        // Tests a single character against the start pattern, so digits and colons fail.
        return Util.IDENTIFIER_STARTCHAR_PATTERN.matcher(Character.toString(c)).matches();
    }

    /**
     * Prefix test only; "system.x", "debug:y", "gen:z" and "sql:w" all count.
     */
    @Deprecated
    public static boolean isSystemEntity(String name) {
        return name.startsWith("system.") ||
               name.startsWith("debug:") ||
               name.startsWith("gen:") ||
               name.startsWith("sql:");
    }

    /**
     * Null is false; any other object is judged by its toString, so Boolean.TRUE and the string
     * "yes" are both true.
     */
    public static boolean isTrue(Object object) {
        if (object == null) {
            return false;
        }
        return isTrueString(object.toString());
    }

    public static boolean isTrueString(CharSequence value) {
        // Case-insensitive match on five tokens; anything else, including "on", is not true.
        return equalsIgnoreCase("1", value) || equalsIgnoreCase("true", value) ||
               equalsIgnoreCase("t", value) || equalsIgnoreCase("y", value) || equalsIgnoreCase("yes", value);
    }
    public static boolean isFalseString(CharSequence value) {
        // Separate from isTrueString, so a value such as "maybe" is neither true nor false.
        return equalsIgnoreCase("0", value) || equalsIgnoreCase("false", value) ||
               equalsIgnoreCase("f", value) || equalsIgnoreCase("n", value) || equalsIgnoreCase("no", value);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static <T> boolean equals(T o1, T o2) { return (o1 == null) ? o2 == null : o1.equals(o2); }

    /**
     * Deletes depth-first and stops at the first failure, leaving whatever was not yet removed.
     * File.isDirectory follows symbolic links, so a link to a directory has its target's contents
     * deleted before the link itself is removed.
     */
    public static boolean deleteDir(File dirOrFile) {
        if (dirOrFile.isDirectory()) {
            File[] children = dirOrFile.listFiles();
            for (int i = 0; i < children.length; ++i) {
                boolean success = deleteDir(children[i]);
                if (!success) {
                    return false;
                }
            }
        }

        return dirOrFile.delete();
    }

    /**
     * Reads until end of stream and closes the reader in finally, even on failure, so the caller
     * hands over ownership of the reader.
     */
    public static StringBuilder readStream(Reader reader) throws IOException {
        try {
            StringBuilder buf = new StringBuilder(512);
            char[] cbuf = new char[BUFFER_SIZE];
            int charsRead;
            while ((charsRead = reader.read(cbuf)) != -1)
                buf.append(cbuf, 0, charsRead);
            return buf;
        }
        finally {
            reader.close();
        }
    }

    public static StringBuilder readFile(File file) throws IOException {
        // FileReader decodes with the platform default charset.
        return readStream(new BufferedReader(new FileReader(file)));
    }

    /**
     * FileWriter uses the platform default charset and truncates an existing file. The resource is
     * closed, and so flushed, before the method returns; a failure while closing raises
     * IOException instead of returning the file.
     */
    public static File writeFile(String fileText, File outputFile) throws IOException {
        try (Writer w = new BufferedWriter(new FileWriter(outputFile))) {
            w.write(fileText, 0, fileText.length());

            return outputFile;
        }
    }

    /**
     * Truncates an existing file; the buffered stream is flushed when try-with-resources closes
     * it.
     */
    public static File writeFile(byte[] fileBytes, File outputFile) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            out.write(fileBytes, 0, fileBytes.length);
            return outputFile;
        }
    }

    /**
     * Closes the output file here; the inner drainStream closes the input stream.
     */
    public static void drainStream(InputStream in, File outputFile) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            drainStream(in, out);
        } finally {
            Util.close(out);
        }
    }

    /**
     * Copies until end of stream, then flushes out and closes in. The caller keeps ownership of
     * out, which stays open.
     */
    public static void drainStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            int readCount;
            while ((readCount = in.read(buf)) != -1)
                out.write(buf, 0, readCount);
        }
        finally {
            out.flush();
            Util.close(in);
        }
    }

    /**
     * Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still works
     * after the finally block. The input stream is closed in every case.
     */
    public static byte[] drainStream(InputStream in) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            int readCount;
            while ((readCount = in.read(buf)) != -1)
                out.write(buf, 0, readCount);
        }
        finally {
            Util.close(out);
            Util.close(in);
        }

        return out.toByteArray();
    }

    /**
     * Sizes the buffer from File.length, refusing files longer than Integer.MAX_VALUE, then reads
     * until the buffer is full or the stream ends. A file that shrank after its length was taken
     * causes a short-read error; bytes added after that point are ignored. A missing file surfaces
     * as "Unable to open file" through FileNotFoundException.
     */
    public static byte[] readFileIntoBytes(File file) throws StreamBaseException {
        InputStream is = null;
        try {
            long length = file.length();

            if (length > Integer.MAX_VALUE)
                throw new StreamBaseException(Msg.format("File: {0}: too big: {1}",
                    file.getAbsolutePath(), file.length()));
            is = new FileInputStream(file);

            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps reading from the current
            // offset until the buffer is full or read returns -1.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            if (offset < bytes.length)
                throw new StreamBaseException(Msg.format(
                    "Error reading file: {0}, read only {1} of {2} bytes", file.getAbsolutePath(),
                    offset, file.length()));

            return bytes;
        } catch (FileNotFoundException e) {
            throw new StreamBaseException(Msg.format("Unable to open file: {0}", file.getAbsolutePath()),
                e);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Error reading file: {0}", file.getAbsolutePath()),
                e);
        } finally {
            Util.close(is);
        }
    }

    /**
     * fromString is a regular expression and toString a replacement string in which $ and
     * backslash are special; searchAndReplace("a.b", ".", "_") gives "___" because the dot matches
     * any character.
     */
    public static String searchAndReplace(String input, String fromString, String toString) {
        Pattern pattern = Pattern.compile(fromString);
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll(toString);
    }

    /**
     * An unset or empty value gives the default; a value that does not parse, including one with
     * surrounding spaces such as " 5", logs an error and also gives the default.
     */
    public static long getLongSystemProperty(String propName, long defaultValue) {
        try {
            String value = getSystemProperty(propName);

            return (isEmpty(value)) ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            Msg.debug(e);
            Msg.error("Can't parse long system property: " + propName + ": " + e.getMessage());

            return defaultValue;
        }
    }

    /**
     * Parses comma-separated name:value pairs, trimming both sides: "a:1, b:2" gives {a=1, b=2}. A
     * pair with no colon or a non-integer value is skipped; "a:1:2" keeps a=1; a repeated name
     * keeps the last value. String.split never returns null, and "," splits to zero elements,
     * which yields the empty map.
     */
    public static Map<String,Integer> getMapOfStringIntProperty(String propName) {
        String value = getSystemProperty(propName);
        String[] s = null;

        if(isEmpty(value) || ((s = value.split(",")) != null && s.length == 0))
            return Collections.emptyMap();

        Map<String, Integer> ret = new HashMap<>(s.length);

        for(String st : s) {
            try {
                String[] pair = st.split(":");
                ret.put(pair[0].trim(), Integer.parseInt(pair[1].trim()));
            } catch(Exception e) {
                Msg.debug2("Skipping malformed pair \"" + st + "\" in \"" + value + "\"");
            }
        }

        return ret;

    }

    /**
     * The range is inclusive at both ends. An out-of-range value logs an error and returns
     * defaultValue, which is itself not checked against the range.
     */
    public static int getStrictIntSystemProperty(String propName, int defaultValue, int min, int max) {
        int ret = getIntSystemProperty(propName, defaultValue);
        if ((ret >= min) && (ret <= max))
            return ret;
        Msg.error("value of " + ret + " is not allowed for property " + propName + ". Must be in the range [" +
                  min + ", " + max + "]. Using default value of " + defaultValue);
        return defaultValue;
    }
    /**
     * Same rules as the long variant: unset or empty gives the default, and unparsable text logs
     * an error and gives the default.
     */
    public static int getIntSystemProperty(String propName, int defaultValue) {
        try {
            String value = getSystemProperty(propName);

            return (isEmpty(value)) ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Msg.debug(e);
            Msg.error("Can't parse integer system property: " + propName + ": " + e.getMessage());

            return defaultValue;
        }
    }
    /**
     * Same rules as the long variant, parsed with Double.parseDouble.
     */
    public static double getDoubleSystemProperty(String propName, double defaultValue) {
        try {
            String value = getSystemProperty(propName);

            return (isEmpty(value)) ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Msg.debug(e);
            Msg.error("Can't parse integer system property: " + propName + ": " + e.getMessage());

            return defaultValue;
        }
    }
    public static boolean getBooleanSystemProperty(String propName) {
        // Missing or empty values read as false.
        return getBooleanSystemProperty(propName, false);
    }
    /**
     * The default applies only when the value is unset or empty; any value that is not one of the
     * true tokens reads as false, so a default of true combined with "off" gives false.
     */
    public static boolean getBooleanSystemProperty(String propName, boolean defaultValue) {
        String value = getSystemProperty(propName);

        return (isEmpty(value)) ? defaultValue : isTrue(value);
    }

    /**
     * defaultValue must not be null, since its declaring class selects the enum type; an unmatched
     * value makes extractEnum warn and return the default.
     */
    public static <T extends Enum<T>> T getEnumSystemProperty(String propName, T defaultValue) {
        return extractEnum(defaultValue.getDeclaringClass(), getSystemProperty(propName), defaultValue);
    }

    /**
     * The empty string is treated as unset and replaced by the default.
     */
    public static String getSystemProperty(String propName, String defaultValue) {
        String value = getSystemProperty(propName);

        return (isEmpty(value)) ? defaultValue : value;
    }

    /**
     * Returns a live view of the map's entries; the lock is held only while obtaining the view,
     * not while the caller iterates. ConcurrentHashMap iterators do not throw
     * ConcurrentModificationException, so iterating while another thread changes the map is
     * allowed, though such changes may or may not be seen.
     */
    public static Set<Map.Entry<String, String>> getArtificialEnvs() {
        synchronized (Util.getEnvironemnt()) {
            return artificialEnv.entrySet();
        }
    }

    /**
     * Produces "k1=v1, k2=v2" in the map's iteration order, which ConcurrentHashMap does not
     * define.
     */
    public static String dumpArtificialEnvs() {
        StringBuilder value = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> e : getArtificialEnvs()) {
            if(first)
                first = false;
            else value.append(", ");
            value.append(e.getKey()).append("=").append(e.getValue());
        }
        return value.toString();
    }

    /**
     * Looks up in order: override map, JVM system property, environment variable. A non-null
     * override replaces the system property; the environment is consulted only when the result so
     * far is null or empty. For example, with no override and no system property,
     * "streambase.tmpdir" reads STREAMBASE_TMPDIR. An override set to the empty string does not
     * block the environment fallback.
     */
    public static String getSystemProperty(String propName) {
        String value = System.getProperty(propName);

        String fakeVal;
        synchronized (Util.getEnvironemnt()) {
            fakeVal = artificialEnv.get(propName);
        }
        if (fakeVal != null)
            value = fakeVal;

        if (isEmpty(value)) {
            String ev = propNameToEnvName(propName);
            if (ev != null)
                value = System.getenv(ev);
        }

        return value;
    }

    /**
     * Values are set once: a key already present raises IllegalArgumentException, so changing it
     * needs clearProperty first. ConcurrentHashMap rejects null keys and values with
     * NullPointerException.
     */
    public static void setProperty(String key, String value) {
        synchronized(Util.getEnvironemnt()) {
            if (artificialEnv.containsKey(key)) {
                throw new IllegalArgumentException("Value for " + key + " has already been set!");
            }
            artificialEnv.put(key, value);
            hasChanged = true;
        }
    }

    /**
     * Clearing a key that is not set raises IllegalArgumentException; the changed flag is raised
     * only after a successful removal.
     */
    public static void clearProperty(String key) {
        synchronized (Util.getEnvironemnt()) {
            if (artificialEnv.containsKey(key))
                artificialEnv.remove(key);
            else
                throw new IllegalArgumentException("Key " + key + " not set.  Cannot be cleared.");
            hasChanged = true;
        }
    }

    public static void clearIfPropertySet(String property) {
        // Does nothing when the key has no override; otherwise removes it through clearProperty.
        if(!artificialEnv.containsKey(property))
            return;
        clearProperty(property);
    }

    /**
     * Marks the environment changed even when the map was already empty.
     */
    public static void clearArtificialEnvironment() {
        synchronized (Util.getEnvironemnt()) {
            artificialEnv.clear();
            hasChanged = true;
        }
    }

    /**
     * Only names starting with "streambase." or "liveview." map to an environment variable; others
     * give null. Dots and hyphens become underscores and every character is uppercased:
     * "liveview.foo-bar.baz" gives "LIVEVIEW_FOO_BAR_BAZ".
     */
    public static String propNameToEnvName(String propName) {
        if (!propName.startsWith("streambase.") && !propName.startsWith("liveview."))
            return null;

        StringBuilder envName = new StringBuilder();
        for (int i = 0; i < propName.length(); ++i) {
            Character c = propName.charAt(i);
            switch(c) {
                case '.':
                case '-':
                    // Falls through to the default case on purpose; uppercasing '_' leaves it
                    // unchanged.
                    c = '_';
                default:
                    c = Character.toUpperCase(c);
            }
            envName.append(c);
        }

        return envName.toString();
    }

    /**
     * Returns the latch's own result, false on timeout; an interrupt is passed to Msg.debug and
     * also gives false, so the two cases look the same to the caller.
     */
    public static boolean await(CountDownLatch latch, long timeout, TimeUnit unit) {
        try {
            return latch.await(timeout, unit);
        } catch (InterruptedException e) {
            Msg.debug(e);
            return false;
        }
    }

    /**
     * True once the count reaches zero; an interrupt gives false.
     */
    public static boolean await(CountDownLatch latch) {
        try {
            latch.await();
            return true;
        } catch (InterruptedException e) {
            Msg.debug(e);
            return false;
        }
    }

    /**
     * Takes the object's monitor because Object.notify requires it; wakes at most one waiting
     * thread, and a null object is ignored.
     */
    public static void notify(Object notifier) {
        if(notifier != null) {
            synchronized (notifier) {
                notifier.notify();
            }
        }
    }

    /**
     * Returns true on any wakeup, including a spurious one, since no condition is checked; an
     * interrupt gives false. The object must not be null.
     */
    public static boolean wait(Object waitee) {
        try {
            synchronized (waitee) {
                waitee.wait();
                return true;
            }
        } catch (InterruptedException e) {
            Msg.debug(e);
            return false;
        }
    }

    /**
     * Wraps InterruptedException and ExecutionException in RuntimeException; a cancelled future
     * still throws CancellationException, which is unchecked and not wrapped.
     */
    public static <T> T force(Future<T> f) {
        try {
            return f.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true whether it was notified or the timeout expired; a timeout of 0 waits with no
     * limit, as Object.wait does.
     */
    public static boolean wait(Object waitee, long timeout) {
        try {
            synchronized (waitee) {
                waitee.wait(timeout);
            }
            return true;
        }
        catch (InterruptedException e) {
            Msg.debug(e);
            return false;
        }
    }

    /**
     * Returns false when interrupted; Thread.sleep has then cleared the interrupt status.
     */
    public static boolean sleep(long timeout) {
        try {
            Thread.sleep(timeout);
            return true;
        }
        catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Thread.sleep(long, int) rejects nanoseconds above 999999, so whole milliseconds are moved
     * into timeout first: timeout 5 with 2,500,000 ns becomes timeout 7 with 500,000 ns.
     */
    public static boolean sleep(long timeout, int nanoseconds) {
        try {
            if (nanoseconds >= 1000000) {
                timeout += (long) (nanoseconds / 1000000);
                nanoseconds = nanoseconds % 1000000;
            }
            Thread.sleep(timeout, nanoseconds);
            return true;
        }
        catch (InterruptedException e) {
            return false;
        }
    }
    /**
     * Builds an absolute resource name from the class's package and looks it up through the class
     * loader: for a class in a.b and "x.txt" it asks for "a/b/x.txt". Returns null when the
     * resource is not found.
     */
    public static URL getResource(Class<?> clazz, String resource) {
        String pkg = clazz.getPackage().getName().replaceAll("\\.", "/");

        return clazz.getClassLoader().getResource(pkg + "/" + resource);
    }

    public static InputStream getResourceAsStream(Class<?> clazz, String resource) {
        // Same name building as getResource, returning a stream or null; the caller must close the
        // stream.
        String pkg = clazz.getPackage().getName().replaceAll("\\.", "/");

        return clazz.getClassLoader().getResourceAsStream(pkg + "/" + resource);
    }

    /**
     * Boxes into a new mutable ArrayList; a null array gives an immutable empty list instead.
     */
    public static List<Integer> asList(int[] ints) {
        if (ints == null) {
            return Collections.emptyList();
        }

        int length = ints.length;
        ArrayList<Integer> list = new ArrayList<Integer>(length);
        for (int i = 0; i < length; i++) {
            list.add( Integer.valueOf(ints[i]) );
        }
        return list;
    }

    /**
     * Boxes into a new mutable ArrayList; a null array gives an immutable empty list.
     */
    public static List<Double> asList(double[] doubles) {
        if (doubles == null) {
            return Collections.emptyList();
        }

        int length = doubles.length;
        List<Double> list = new ArrayList<Double>(length);
        for (int i = 0; i < length; i++) {
            list.add( Double.valueOf(doubles[i]) );
        }
        return list;
    }


    /**
     * Arrays.asList returns a fixed-size view backed by args: set writes through to the array,
     * while add and remove throw. Null gives an immutable empty list.
     */
    public static <T> List<T> asList(T... args) {
        return args == null ?
                Collections.<T> emptyList() :
                Arrays.<T> asList(args);
    }

    /**
     * Copies into an independent, growable ArrayList; a null array gives an empty one.
     */
    public static <T> List<T> asMutableList(T... args) {
        List<T> result = new ArrayList<T>(Util.size(args));
        for (int i = 0; i < Util.size(args); i++) {
            result.add(args[i]);
        }
        return result;
    }

    /**
     * Returns the varargs array itself, letting callers build a typed array inline.
     */
    public static <T> T[] asArray(T... array) {
        return array;
    }

    /**
     * Form encoding: a space becomes '+', not %20. UTF-8 is a charset every Java platform must
     * support, so the catch branch does not run in practice.
     */
    public static String encodeURL(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Form decoding: '+' becomes a space and %XX sequences are read as UTF-8 bytes.
     */
    public static String decodeURL(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null counts as size 0 in this and the following size overloads.
     */
    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    public static int size(Map<?, ?> c) {
        return c == null ? 0 : c.size();
    }

    public static <T> int size(T[] c) {
        return c == null ? 0 : c.length;
    }

    public static int size(CharSequence c) {
        return c == null ? 0 : c.length();
    }

    /**
     * Null and zero-length sequences are both empty.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return (collection == null) || collection.isEmpty();
    }

    public static boolean isEmpty(Iterable<?> iter) {
        // Creates a fresh iterator and calls only hasNext, so no element is consumed from it.
        return (iter == null) || (!iter.iterator().hasNext());
    }

    public static boolean isEmpty(Map<?,?> map) {
        return (map == null) || (map.size() ==0);
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Collects descendant elements with the given tag into an array indexed by their 1-based
     * "port" attribute; gaps stay null and a repeated port keeps the last element in document
     * order. For ports 1 and 3 the result is {e1, null, e3}.
     */
    public static Element[] getPortElements(Element root, String type)
        throws StreamBaseException {
        List<Element> elts = new ArrayList<Element>();
        NodeList inList = root.getElementsByTagName(type);
        for (int i = 0; i < inList.getLength(); ++i) {
            Element elt = (Element)inList.item(i);
            int portNum = Xml.intAttribute(elt, "port");
            // The upper bound keeps the padding loop below from growing the list for a huge port
            // number.
            if (portNum < 1 || portNum > 10000)
                throw new StreamBaseException(XmlLocation.forNode(elt), "Invalid port number: " + portNum);
            // Pads with nulls so set at index portNum - 1 is within the list.
            while (elts.size() < portNum)
                elts.add(null);
            elts.set(portNum - 1, elt);
        }
        return elts.toArray(new Element[0]);
    }

    public static boolean isRunningOnWindows() {
        // Checks the os.name prefix in both capitalizations the code tests.
        String osName = System.getProperty("os.name");
        return osName.startsWith("Windows") || osName.startsWith("windows");
    }

    /**
     * On Windows, a drive-letter prefix or a leading slash or backslash counts as absolute;
     * "C:\\x" is absolute, while "C:" alone fails the length test. Elsewhere only a leading '/'
     * counts. The empty string is not absolute.
     */
    public static boolean isFilePathAbsolute(String path) {

        if(path.length() == 0)
            return false;

        if(isRunningOnWindows()) {
            if(path.length()>2 && path.charAt(1) == ':')
                return true;
            if(path.startsWith("/") || path.startsWith("\\"))
                return true;
        }else if(path.startsWith("/"))
                return true;
        return false;
    }

    /**
     * Recursively mirrors a directory tree. Each target directory is made with mkdir, one level at
     * a time, which works because the parent was created in the step above; files are copied with
     * createDirs set, so their parents are made as needed.
     */
    public static void copyDirectory(File sourceLocation , File targetLocation)
        throws IOException {

        Msg.debug2("copyDir: {0} -> {1}", sourceLocation, targetLocation);
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (String child : children) {
                copyDirectory(new File(sourceLocation, child),
                        new File(targetLocation, child));
            }
        } else {
            copyFile(sourceLocation, targetLocation, true);
        }
    }
    public static void copyFile(File src, File dest) throws IOException {
        // Does not create missing parent directories; the destination's directory must exist.
        copyFile(src, dest, false);
    }
    /**
     * Truncates dest and copies either through FileChannel.transferFrom or through a 40 KB buffer,
     * depending on COPY_USE_MMAP. Both streams are closed in finally, and Util.close swallows
     * errors, so a failure closing one still lets the other close.
     */
    public static void copyFile(File src, File dest, boolean createDirs)
        throws IOException {
        // getParentFile is null for a bare file name, which means the current directory, so there
        // is nothing to create.
        if (createDirs &&  dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }

        Msg.debug2("copyFile: {0} -> {1}", src, dest);

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            if (Util.COPY_USE_MMAP) {
                fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());
            }
            else {
                byte[] buf = new byte[40960];
                int bytes;
                while ((bytes = fis.read(buf)) > 0)
                    fos.write(buf, 0, bytes);
            }
        } finally {
            Util.close(fis);
            Util.close(fos);
        }
    }

    /**
     * Read once during class initialization with a default of true, so overrides set later through
     * setProperty do not change it.
     */
    public static final boolean COPY_USE_MMAP = Util.getBooleanSystemProperty("streambase.copyfile.mapped-io", true);

    /**
     * Read once during class initialization, defaulting to 255.
     */
    public static final int MAX_FILE_PATH_NAME_SEGMENT_LENGTH = Util.getIntSystemProperty(
        "streambase.max-file-path-name-segment-length", 255);

    /**
     * Flag values for nothingWasProvided: OPTIONAL is a bit, and REQUIRED is the absence of that
     * bit.
     */
    public static final int REQUIRED = 0;
    public static final int OPTIONAL = 1;

    /**
     * Used by compareDoubles as the absolute tolerance when either value is zero and as the
     * relative tolerance otherwise.
     */
    public static final double DEFAULT_DOUBLE_COMPARE_TOLERANCE = 0.000001;

    public static String randomString(int maxlength) {
        // Creates a fresh Random on every call, so results cannot be reproduced; pass a seeded
        // Random to the other overload for that.
        return randomString(maxlength, new Random());
    }

    /**
     * Produces exactly maxlength characters, each an uppercase letter A to Z chosen by
     * nextInt(26); 0 gives the empty string and a negative length raises IllegalArgumentException.
     */
    public static String randomString(int maxlength, Random random) {
        if (maxlength >= 0) {
            StringBuilder buf = new StringBuilder(maxlength);
            for (int i = 0; i < maxlength; i++) {
                buf.append((char) ('A' + random.nextInt('Z'-'A'+1)));
            }
            return buf.toString();
        }

        throw new IllegalArgumentException("maxlength must be greater than 0: " + maxlength);
    }

    /**
     * StringTokenizer skips empty entries, so "a::b" split on ':' gives [a, b].
     */
    public static List<String> classPathToList(String classPath) {
    	ArrayList<String> list = new ArrayList<String>();
    	StringTokenizer tok = new StringTokenizer(classPath, File.pathSeparator);
    	while(tok.hasMoreTokens()) {
    		list.add(tok.nextToken());
    	}
    	return list;
    }

    /**
     * Binding to port 0 makes the operating system pick a free port; the socket is closed before
     * returning, so nothing reserves the port for the caller afterwards.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0);) {
            return socket.getLocalPort();
        } 
    }

    public static String getJavacCmd() throws StreamBaseException {
        return getJavaCmd("javac");
    }

    /**
     * A system property streambase.<program> wins and must name an existing file; this reads
     * System.getProperty directly, so the override map and environment are not consulted.
     * Otherwise the tool is looked for in <java home>/bin, first without and then with ".exe".
     */
    private static String getJavaCmd(String program) throws StreamBaseException {
        if(System.getProperty(Util.JAVA_COMMAND_PROP_PREFIX + program) != null) {
            File cmd = new File(System.getProperty(Util.JAVA_COMMAND_PROP_PREFIX + program));
            if(!cmd.exists()) {
                throw new StreamBaseException("unable to find " + program
                        + ": streambase." + program
                        + " property doesn't point to a valid file: " + cmd);
            }
            return cmd.getAbsolutePath();
        }

        File javaHome = getJavaHome();
        File cmd = new File(javaHome.getAbsolutePath() +
                            File.separator + "bin" +
                            File.separator + program);
        Msg.debug2("Looking for {0} at: {1}", program, cmd.getAbsolutePath());
        if(!cmd.exists()) {
            cmd = new File(cmd.getAbsolutePath()+".exe");
            Msg.debug2("Looking for {0} at: {1}", program, cmd.getAbsolutePath());
            if(!cmd.exists()) {
                throw new StreamBaseException("unable to find " + program
                    + " in: " + javaHome
                    + ", ensure system property java.home, or environment variable JAVA_HOME (and PATH)"
                    + " are set to a JDK (not a JRE)");
            }
        }
        return cmd.getAbsolutePath();
    }

    /**
     * If the configured Java home path ends in "jre" in any case, its parent is used, so
     * "/opt/jdk/jre" becomes "/opt/jdk"; the test is on the text of the path, not the directory's
     * contents.
     */
    public static File getJavaHome() {
        File javaHome = new File(InternalProperties.System.JAVA_HOME);

        Msg.debug2("java.home/JAVA_HOME: {0}", javaHome.getAbsolutePath());
        if(javaHome.getPath().toLowerCase().endsWith("jre")) {
            javaHome = javaHome.getParentFile();
        }
        return javaHome;
    }

    /**
     * Same bin lookup as getJavaCmd, without the property override.
     */
    public static String getJarCmd() throws StreamBaseException {
        File javaHome = getJavaHome();
        File jarCmd = new File(javaHome.getAbsolutePath() +
                               File.separator + "bin" +
                               File.separator + "jar");
        Msg.debug("Looking for jar at: {0}", jarCmd.getAbsolutePath());
        if(!jarCmd.exists()) {
            jarCmd = new File(jarCmd.getAbsolutePath()+".exe");
            Msg.debug("Looking for jar at: {0}", jarCmd.getAbsolutePath());
            if(!jarCmd.exists()) {
                throw new StreamBaseException("unable to find jar in: " + javaHome);
            }
        }
        return jarCmd.getAbsolutePath();
    }

    /**
     * Includes only this throwable's frames, each indented by two spaces under a "Stack trace:"
     * header; the message and the cause chain are not included.
     */
    public static String stackTraceAsString(Throwable t) {
        StackTraceElement[] ste = t.getStackTrace();
        StringBuilder buf = new StringBuilder(512).append("Stack trace:\n");
        for (int i = 0; i < ste.length; i++) {
            buf.append(' ').append(' ').append(ste[i]).append('\n');
        }
        return buf.toString();
    }

    /**
     * Character.isSpaceChar is true for Unicode space, line and paragraph separators but not for
     * tab or newline, so "a\t" still gets a space appended. An empty builder is left unchanged.
     */
    public static StringBuilder ensureEndsWithSpaceChar(StringBuilder sb) {
        if (!isEmpty(sb) && (!Character.isSpaceChar(sb.charAt(sb.length() - 1)))) {
            sb.append(' ');
        }
        return sb;
    }

    /**
     * Returns null when given no parts. The first part is used as is, and each later part is
     * resolved as a child of the result so far; with File(File, String) a later absolute part is
     * still appended, so on Unix ("a", "/b") gives "a/b".
     */
    public static File fileJoin(String... pathParts) {

        File ret = null;

        for(String part : pathParts) {
            if (ret != null)
                ret = new File(ret, part);
            else
                ret = new File(part);

        }

        if(ret == null)
            return null;

        return ret;
    }

    /**
     * Uses forward slashes on every platform; no parts gives the empty string, because unixPath
     * maps null to an empty path.
     */
    public static String pathJoin(String... pathParts) { return unixPath(Util.fileJoin(pathParts)); }

    /**
     * Joins the first count elements; a count of 0 or an empty or null collection gives "".
     * StringBuilder prints null elements as "null", matching the single-element case. (",", [a, b,
     * c], 2) gives "a,b".
     */
    public static String join(String delimiter, Collection<?> elements, int count) {

        if (Util.isEmpty(elements))
            return "";

        // Caps count at the collection size so the iterator is not advanced past its end.
        count = Math.min(count, elements.size());
        switch (count) {
        case 0:
            return "";

        case 1:
            Object o = elements.iterator().next();
            return (o == null) ? "null" : o.toString();

        default:
            Iterator<?> iter = elements.iterator();
            StringBuilder strBuf = new StringBuilder().append(iter.next());
            for (int i = 1; i < count; i++)
                strBuf.append(delimiter).append(iter.next());

            return strBuf.toString();
        }

    }

    public static String join(String delimiter, Collection<?> elements) {

        if (Util.isEmpty(elements))
            return "";

        // Joins all elements.
        return join(delimiter, elements, elements.size());
    }

    /**
     * Array form of the counted join: the first count elements, with nulls printed as "null".
     */
    public static <T> String join(String delimiter, int count, T... elements) {

        if (Util.isEmpty(elements))
            return "";

        count = Math.min(count, elements.length);
        switch (count) {
        case 0:
            return "";

        case 1:
            T o = elements[0];
            return (o == null ? "null" : o.toString());

        default:
            StringBuilder strBuf = new StringBuilder().append(elements[0]);
            for (int i = 1; i < count; i++)
                strBuf.append(delimiter).append(elements[i]);

            return strBuf.toString();
        }
    }

    public static <T> String join(String delimiter, T... elements) {

        if (Util.isEmpty(elements))
            return "";

        // Joins all elements of the array.
        return join(delimiter, elements.length, elements);
    }

    /**
     * Allocates the new array with the runtime component type of the input, so a String[] stays a
     * String[]; trimming 2 from [a, b, c] gives [c]. Trimming more than the length raises
     * NegativeArraySizeException.
     */
    public static <T> T[] trimArrayStart(int numElementsToTrimFromBeginning, T[] array) {
        int newlen = array.length - numElementsToTrimFromBeginning;
        T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), newlen);
        System.arraycopy(array, numElementsToTrimFromBeginning, newArray, 0, newlen);
        return newArray;
    }

    /**
     * Keeps the first length minus n elements; dumpStack uses this to keep the top stack frames.
     */
    public static <T> T[] trimArrayEnd(int numElementsToTrimFromEnd, T[] array) {
        int newlen = array.length - numElementsToTrimFromEnd;
        T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), newlen);
        System.arraycopy(array, 0, newArray, 0, newlen);
        return newArray;
    }

    /**
     * Loads the class through Util's own class loader.
     */
    public static Object newInstanceForClass(String className, Object... ctorArgs) throws StreamBaseException {
        return newInstanceForClass(Util.class.getClassLoader(), className, ctorArgs);
    }

    /**
     * A missing class is wrapped in StreamBaseException.
     */
    public static Object newInstanceForClass(ClassLoader loader, String className, Object... ctorArgs) throws StreamBaseException {
        try {
            return newInstanceForClass(loader.loadClass(className), ctorArgs);
        }
        catch (ClassNotFoundException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Takes each argument's runtime class as the requested parameter type, so every argument must
     * be non-null; null ctorArgs means a no-argument constructor.
     */
    public static <T> T newInstanceForClass(Class<T> clazz, Object... ctorArgs) throws StreamBaseException {
        if (ctorArgs == null)
            ctorArgs = new Object[0];

        Class<?>[] ctorClassArgs = new Class[ctorArgs.length];
        for (int i = 0; i < ctorClassArgs.length; i++) {
            ctorClassArgs[i] = ctorArgs[i].getClass();
        }

        return newInstanceForClass(clazz, ctorClassArgs, ctorArgs);
    }
    /**
     * For callers that cannot declare StreamBaseException; the checked failure is wrapped in
     * RuntimeException.
     */
    public static <T> T newInstanceForClassUnchecked(Class<T> clazz, Object... ctorArgs) {
        try {
            return Util.newInstanceForClass(clazz, ctorArgs);
        } catch (StreamBaseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rebuilds a binary class name in which the last nesting components are nested classes joined
     * with '$': ("a.b.Outer.Inner", 1) gives "a.b.Outer$Inner", since with four components the
     * separator before index 3 becomes '$'. The class is initialized when found, and a missing
     * class is wrapped in RuntimeException.
     */
    public static Class<?> getClass(ClassLoader classLoader, String className, int nesting) {
        
    	Class<?> klazz = null;
    	
    	List<String> components = Util.split("\\.", className);
    	
    	StringBuilder builder = new StringBuilder();
    	
    	boolean first = true;
    	// There must be at least one component that is not nested, the top-level class or its
    	// package.
    	assert components.size() > nesting : className + ":" + nesting;
    	for (int i = 0; i < components.size(); i++) {
			if (first) {
				first = false;
			} else {				
				int size = components.size() - nesting;

				// the innermost "nesting" components are nested classes
				String delimiter = i < size ? "." : "$";
				
				builder.append(delimiter);
			}
			
			builder.append(components.get(i));
		}
    	try {
			klazz =  Class.forName(builder.toString(), true, classLoader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
    	
    	
		return klazz;
    }
    
    /**
     * Scores every public constructor with the right parameter count: each exact parameter type
     * adds 100000, a wrapper matching a primitive parameter adds 5000, a supertype adds 1, and any
     * mismatch scores 0. The highest score wins, and ties keep the first in getConstructors order.
     * For an Integer argument, (Integer) scores 100000, (int) 5000 and (Number) 1.
     */
    public static <T> T newInstanceForClass(Class<T> clazz, Class<?>[] ctorClassArgs, Object[] ctorArgs)
    throws StreamBaseException {
        Constructor<?> ctor = null;

        int SCORE_FAIL      = 0;
        int SCORE_DERIVED   = 1;
        int SCORE_BOXED     = 5000;
        int SCORE_EXACT     = 100000;

        Constructor<?>[] ctors = clazz.getConstructors();

        int lastScore = SCORE_FAIL;
        for (int i = 0; i < ctors.length; i++) {
            Class<?>[] args = ctors[i].getParameterTypes();
            int score = 0;

            if (args.length != ctorArgs.length)
                continue;

            for (int argIndex = 0; argIndex < args.length; argIndex++) {

                if (args[argIndex].equals(ctorClassArgs[argIndex])) {
                    score += SCORE_EXACT;
                    continue;
                }

                if (args[argIndex].isAssignableFrom(ctorClassArgs[argIndex])) {
                    ++score;
                    continue;
                }

                if (args[argIndex].equals(getUnBoxedType(ctorClassArgs[argIndex]))) {
                    score += SCORE_BOXED;
                    continue;
                }

                score = SCORE_FAIL;
                break;
            }

            // A no-argument constructor scores 0 and never beats the starting score, so it is
            // found by the exact lookup below instead.
            if (score > lastScore) {
                ctor = ctors[i];
                lastScore = score;
            }
        }

        // Nothing scored above zero; an exact signature lookup is the last chance before
        // NewInstanceException.
        if (ctor == null) {
            try {
                ctor = clazz.getConstructor(ctorClassArgs);
            } catch (SecurityException e) {
                throw new NewInstanceException(e, clazz, ctorArgs);
            } catch (NoSuchMethodException e) {
                throw new NewInstanceException(e, clazz, ctorArgs);
            }
        }

        // Exceptions thrown by the constructor arrive as InvocationTargetException and are wrapped
        // together with reflection failures in NewInstanceException.
        try {
            @SuppressWarnings("unchecked")
            T t = (T) ctor.newInstance(ctorArgs);
            return t;
        } catch (SecurityException e) {
            throw new NewInstanceException(e, clazz, ctorArgs);
        } catch (IllegalArgumentException e) {
            throw new NewInstanceException(e, clazz, ctorArgs);
        } catch (InstantiationException e) {
            throw new NewInstanceException(e, clazz, ctorArgs);
        } catch (IllegalAccessException e) {
            throw new NewInstanceException(e, clazz, ctorArgs);
        } catch (InvocationTargetException e) {
            throw new NewInstanceException(e, clazz, ctorArgs);
        }
    }

    /**
     * Chooses a public method, inherited ones included, by the runtime classes of the arguments,
     * so no argument may be null; failures and exceptions thrown by the method itself are wrapped
     * in GetMethodException.
     */
    public static Object invokeMethod(Object object, String methodName, Object... args) throws GetMethodException
    {
        Class<?>[] methodArgTypes = new Class[args.length];

        for (int i = 0; i < methodArgTypes.length; i++)
            methodArgTypes[i] = args[i].getClass();

        Method method = getMethod(object.getClass(), methodName, methodArgTypes);
        try {
            return method.invoke(object, args);
        } catch (IllegalArgumentException e) {
            throw new GetMethodException(e, object.getClass(), methodName, methodArgTypes);
        } catch (IllegalAccessException e) {
            throw new GetMethodException(e, object.getClass(), methodName, methodArgTypes);
        } catch (InvocationTargetException e) {
            throw new GetMethodException(e, object.getClass(), methodName, methodArgTypes);
        }
    }

    /**
     * Same scoring as constructor matching, limited to public methods with the given name; a
     * no-argument method scores 0 and is found by the exact getMethod fallback.
     */
    private static Method getMethod(Class<?> clazz, String methodName, Class<?>... methodArgs)
        throws GetMethodException
    {
    	Method method = null;

        int SCORE_FAIL      = 0;
        int SCORE_DERIVED   = 1;
        int SCORE_BOXED     = 5000;
        int SCORE_EXACT     = 100000;

        Method[] methods = clazz.getMethods();

        int lastScore = SCORE_FAIL;
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().equals(methodName))
                continue;

            Class<?>[] args = methods[i].getParameterTypes();
            int score = 0;

            if (args.length != methodArgs.length)
                continue;

            for (int argIndex = 0; argIndex < args.length; argIndex++) {

                if (args[argIndex].equals(methodArgs[argIndex])) {
                    score += SCORE_EXACT;
                    continue;
                }

                if (args[argIndex].isAssignableFrom(methodArgs[argIndex])) {
                    ++score;
                    continue;
                }

                if (args[argIndex].equals(getUnBoxedType(methodArgs[argIndex]))) {
                    score += SCORE_BOXED;
                    continue;
                }

                score = SCORE_FAIL;
                break;
            }

            if (score > lastScore) {
                method = methods[i];
                lastScore = score;
            }
        }

        if (method == null) {
            try {
                return clazz.getMethod(methodName, methodArgs);
            } catch (SecurityException e) {
                throw new GetMethodException(e, clazz, methodName, methodArgs);
            } catch (NoSuchMethodException e) {
                throw new GetMethodException(e, clazz, methodName, methodArgs);
            }
        }

        return method;

    }

    /**
     * Maps each wrapper class to its primitive so an Integer argument can match an int parameter;
     * primitives and all other classes are returned unchanged.
     */
    private static Class<?> getUnBoxedType(Class<?> clazz) {
        if (clazz.isPrimitive())
            return clazz;

        if (clazz.equals(Boolean.class))
            return boolean.class;
        else if (clazz.equals(Character.class))
            return char.class;
        else if (clazz.equals(Byte.class))
            return byte.class;
        else if (clazz.equals(Short.class))
            return short.class;
        else if (clazz.equals(Integer.class))
            return int.class;
        else if (clazz.equals(Long.class))
            return long.class;
        else if (clazz.equals(Float.class))
            return float.class;
        else if (clazz.equals(Double.class))
            return double.class;
        else if (clazz.equals(Void.class))
            return void.class;

        return clazz;
    }

    public static String readAll(File file) throws IOException {
        // Reads the whole file with the platform default charset.
        return readFile(file).toString();
    }

    /**
     * Names come in DataType.values() order, that is, declaration order.
     */
    public static final String[] allSSQLTypeNames() {
        DataType[] c = DataType.values();
        String[] result = new String[c.length];
        int i = 0;
        for (DataType d : c) result[i++] = d.getSSQLName();
        return result;
    }

    /**
     * Uses the default locale's uppercase rules; a null element fails the assertion, or raises
     * NullPointerException when assertions are off.
     */
    public static final String[] toUppercase(String[] words) {
        int length = words.length;
        String[] result = new String[length];
        for(int i = 0; i < length; i++) {
            assert words[i] != null : i + ":" + Arrays.toString(words);
            result[i] = words[i].toUpperCase();
        }
        return result;
    }

    /**
     * delim is a regular expression. Items are trimmed and blank ones dropped, and each kept item
     * is wrapped with a sub-location of txt's location; a null txt gives an empty list.
     */
    public static final List<LocatedString> split(String delim, LocatedString txt) {
        String[] items = (txt != null ? txt : "").toString().split(delim);
        int itemCount  = items.length;
        List<LocatedString> list = new ArrayList<LocatedString>(itemCount);

        Location loc = txt == null ? Location.NOWHERE : txt.getLocation();
        int startLoc = 0;
        for(int i = 0; i < itemCount; i++) {
            String item;
            if ((item = items[i].trim()).length() != 0) {
                list.add(LocatedString.wrap(item, loc.subLocation(
                    startLoc, startLoc + items[i].length())));
                startLoc += items[i].length() + delim.length();
            }
        }
        return list;
    }

    /**
     * delim is a regular expression; items are trimmed and blank ones dropped, so "a, ,b" split on
     * "," gives [a, b]. Null text gives an empty list.
     */
    public static final List<String> split(String delim, String txt) {
        String[] items = (txt != null ? txt : "").split(delim);
        int itemCount  = items.length;
        List<String> list = new ArrayList<String>(itemCount);
        for(int i = 0; i < itemCount; i++) {
            String item;
            if ((item = items[i].trim()).length() != 0)
                list.add(item);
        }
        return list;
    }

    /**
     * Put into the name of every temporary jar copy so the shutdown hook can find and delete them.
     */
    public static final String JAR_TMP_MAGIC_STRING = "_studio_jar_tmp_";

    /**
     * Set once the cleanup shutdown hook is registered, so later calls skip registering it again.
     */
    private static boolean TEMP_JAR_CLEANER_HOOK_ADDED = false;

    /**
     * Directories pass through unchanged; each readable file is copied into TEMP_DIR under a name
     * containing the marker, and the result array is parallel to the input. An unreadable file
     * raises FileNotFoundException. Each copy is marked deleteOnExit, and the shutdown hook also
     * removes any marked file left in TEMP_DIR.
     */
    public static File[] createTempJarFiles(File[] files) throws IOException {
        if(!TEMP_JAR_CLEANER_HOOK_ADDED) {
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File tempDir = new File(TEMP_DIR);
                        if(tempDir.isDirectory()) {
                            File[] files = tempDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    if(name.contains(JAR_TMP_MAGIC_STRING)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
                            );

                            // Delete failures are ignored, and the surrounding catch of Throwable
                            // keeps errors from escaping the shutdown hook.
                            for(int i = 0; i < files.length; ++i) {
                                File file = files[i];
                                file.delete();
                            }
                        }
                    } catch(Throwable t) {
                    }
                }
            }
            )
            );
            TEMP_JAR_CLEANER_HOOK_ADDED = true;
        }
        File[] tempFiles = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            File jarfile = files[i];
            if (jarfile.isDirectory()) {
                tempFiles[i] = jarfile;
            } else {
                if(!jarfile.canRead()) {
                    throw new FileNotFoundException("cannot read " + jarfile.getName());
                }
                // The marker gives File.createTempFile a prefix of at least three characters, and
                // a null suffix makes it use ".tmp".
                tempFiles[i] = Util.createTempFile(jarfile.getName() + JAR_TMP_MAGIC_STRING, null);
                tempFiles[i].deleteOnExit();
                Util.copyFile(jarfile, tempFiles[i]);
            }
        }
        return tempFiles;
    }

    /**
     * String form of createTempJarFiles; the result keeps the input order.
     */
    public static List<String> createTempJarFiles(List<String> fileNames) throws IOException {
        File[] files = new File[fileNames.size()];
        int i = 0;
        for(String fname : fileNames)
            files[i++] = new File(fname);

        files = Util.createTempJarFiles(files);

        List<String> res = new ArrayList<String>();

        for(File f : files)
            res.add(f.toString());

        return res;

    }

    /**
     * Keeps order and drops elements that are not instances of filterType, including nulls; a null
     * collection gives an empty list.
     */
    public static <T> List<T> filteredList(Collection<?> original, Class<T> filterType){
        List<T> ret = new ArrayList<T>();
        if(!isEmpty(original)){
            for (Object obj: original)
                if (filterType.isInstance(obj))
                    ret.add(filterType.cast(obj));
        }
        return ret;
    }

    /**
     * Fills a new ArrayList in the source's iteration order.
     */
    public static <O,I> Collection<O> transform(Collection<I> source, Converter<O, I> transformer){
        return transform(new ArrayList<O>(source.size()), source, transformer);
    }
    private static <O,I> Collection<O> transform(Collection<O> destination, Collection<I> source, Converter<O, I> transformer){
        for(I i : source)
            destination.add(transformer.convert(i));
        return destination;
    }

    public static boolean removeAll(String file) { return removeAll(new File(file));   }

    /**
     * Accepts every file, so the whole tree under root is removed where possible.
     */
    public static boolean removeAll(File root) {
        return removeAll(root, new FileFilter() {
            public boolean accept(File pathname) {return true; }
        });
    }

    /**
     * Returns false only when root does not exist; otherwise true, even if some deletions or path
     * resolutions failed. Paths are made canonical first, so links are resolved and the tree is
     * compared by real location.
     */
    public static boolean removeAll(File root, FileFilter filter) {
        if(!root.exists())
            return false;

        try {
            root = root.getAbsoluteFile();
            root = root.getCanonicalFile();

            // The seen set starts empty so each canonical path is processed once, even when links
            // create cycles.
            int count = doRemoveAll(new HashSet<File>(), root, root, filter);
            if (Msg.debug()) {
                Msg.debug("Deleted {0,choice,0#no files|1#one file|2#{0,number} files} from {1}", count, root.getAbsolutePath());
            }
        } catch (IOException e) {
            Msg.warn(e);
        }

        return true;
    }

    /**
     * Visits children before the directory itself, so a directory is deleted only after its
     * contents, since File.delete fails on a non-empty directory. Children are passed as canonical
     * paths, so a symbolic link is replaced by its target; targets outside root are neither
     * followed nor deleted. Returns how many deletions succeeded.
     */
    private static int doRemoveAll(HashSet<File> seen, File root, File file, FileFilter filter)
    {
        // A path already visited contributes nothing, which stops cycles.
        if(!seen.add(file))
            return 0;

        if(!fileIsChildOf(file, root))
            return 0;

        int count = 0;

        if(file.isDirectory()) {
            File[] f = file.listFiles();
            if(f != null) {
                for(int i = 0; i < f.length; i++) {
                    try {
                        count += doRemoveAll(seen, root, f[i].getCanonicalFile(), filter);
                    } catch(IOException e) {
                        Msg.debug(e);
                    }
                }
            }
        }

        try {
            // The filter sees the canonical file, and only successful deletions are counted.
            if(filter.accept(file.getCanonicalFile())) {
                boolean deleted = file.delete();
                if (deleted)
                    ++count;
                else
                    Msg.debug("Unable to delete file: {0}", file);
            }
        } catch(IOException e) { Msg.debug(e);  }

        return count;
    }

    /**
     * Returns accepted files in canonical form, children before their directory, with root itself
     * included if the filter accepts it; a missing root gives an empty list.
     */
    public static List<File> recursiveListFiles(File root, FileFilter filter) {
        List<File> files = new ArrayList<File>();
        if(!root.exists())
            return files;

        try {
            root = root.getAbsoluteFile();
            root = root.getCanonicalFile();

            doRecursiveListFiles(new HashSet<File>(), root, root, files, filter);
        } catch (IOException e) {
            Msg.warn(e);
        }

        return files;
    }

    /**
     * Same traversal as doRemoveAll: the seen set stops cycles, canonical children resolve links,
     * and anything resolving outside root is skipped.
     */
    private static void doRecursiveListFiles(HashSet<File> seen, File root, File file, List<File> files,
        FileFilter filter)
    {
        if(!seen.add(file))
            return;

        if(!fileIsChildOf(file, root))
            return;

        if(file.isDirectory()) {
            File[] f = file.listFiles();
            for(int i = 0; i < f.length; i++) {
                try {
                    doRecursiveListFiles(seen, root, f[i].getCanonicalFile(), files, filter);
                } catch(IOException e) { Msg.debug(e); }
            }
        }

        try {
            if(filter.accept(file.getCanonicalFile()))
                files.add(file);
        } catch(IOException e) {
            Msg.debug(e);
        }
    }

    /**
     * Walks up the parents of file, so root itself counts as its own child; both paths must be in
     * the same canonical form, because File.equals compares path text.
     */
    static private boolean fileIsChildOf(File file, File root)
    {
        while (file != null) {
            if (file.equals(root))
                return true;
            file = file.getParentFile();
        }
        return false;
    }

    /**
     * Delegates to the StringManipulator returned by getManipulator; the overloads below pass
     * their arguments on in the same way.
     */
    @Deprecated
    public static String bytesToString(ByteArrayView bav) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.bytesToString(bav);
    }

    @Deprecated
    public static String bytesToString(byte[] bytes) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.bytesToString(bytes);
    }

    @Deprecated
    public static String bytesToString(byte[] bytes, int off, int len) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.bytesToString(bytes, off, len);
    }

    @Deprecated
    public static String bytesToString(byte[] bytes, int off, int len, int limit) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.bytesToString(bytes, off, len, limit);
    }

    @Deprecated
    public static byte[] stringToBytes(CharSequence s) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.stringToBytes(s);
    }

    public static String bytesToString(ByteBuffer buf) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.byteBufferToString(buf);
    }

    public static ByteBuffer stringToByteBuffer(CharSequence string) {
        StringManipulator sms = StringManipulator.getManipulator();

        return sms.stringToByteBuffer(string);
    }

    /**
     * Wraps NumberFormatException in StreamBaseException, with the offending text and the parse
     * error in the message.
     */
    public static int parseInt(String intValue) throws StreamBaseException {
        try {
            return Integer.parseInt(intValue);
        }
        catch (NumberFormatException e) {
            throw new StreamBaseException(Msg.format("Unable to parse: {0} into integer: {1}", intValue, e));
        }
    }


    /**
     * Same wrapping as parseInt, for long values.
     */
    public static long parseLong(String longValue) throws StreamBaseException {
        try {
            return Long.parseLong(longValue);
        }
        catch (NumberFormatException e) {
            throw new StreamBaseException(Msg.format("Unable to parse: {0} into long: {1}", longValue, e));
        }
    }

    /**
     * Same wrapping as parseInt, for double values.
     */
    public static double parseDouble(String doubleValue) throws StreamBaseException {
        try {
            return Double.parseDouble(doubleValue);
        }
        catch (NumberFormatException e) {
            throw new StreamBaseException(Msg.format("Unable to parse: {0} into double: {1}", doubleValue, e));
        }
    }

    /**
     * "a.b.C" gives "a.b", and a nested binary name such as "a.b.C$D" also gives "a.b"; a name
     * without a dot is in the default package and gives null.
     */
    public static String getPackageName(String className) {
        int lastDot = className.lastIndexOf('.');
        if (lastDot == -1)
            return null;
        return className.substring(0, lastDot);
    }

    /**
     * Returns the exit status, or -1 if the process has not exited within waitMsec; a waitMsec of
     * 0 waits without limit, as Object.wait does. A process whose real exit status is -1 cannot be
     * told apart from a timeout.
     */
    public static int timedWaitForProcessExit(final Process process, int waitMsec) throws InterruptedException {
        // A one-element array so the waiter thread can write the result, and also the monitor both
        // threads use.
        final int[] exitStatusObj = { -1 };
        class Waiter extends Thread {
            @Override
            public void run() {
                int exitStatus;
                try {
                    exitStatus = process.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (exitStatusObj) {
                    exitStatusObj[0] = exitStatus;
                    exitStatusObj.notify();
                }
            }
        }
        Thread waiter = new Waiter();
        // The lock is held while starting the waiter, and the waiter must take the same lock
        // before storing the status, so its notify cannot happen before this thread is in wait,
        // which releases the lock.
        synchronized (exitStatusObj) {
            waiter.start();
            exitStatusObj.wait(waitMsec);
            // Still -1 means a timeout; interrupting makes the waiter's waitFor throw, so it
            // returns without writing.
            if (exitStatusObj[0] == -1)
                waiter.interrupt();
        }
        return exitStatusObj[0];
    }

    /**
     * Schemas match when they have the same number of fields with the same names in the same order
     * (case-sensitive), the same data types, and equal sizes. Two STRING fields also match when
     * either size is 0, so sizes 0 and 20 match but 10 and 20 do not. Checking stops at the first
     * mismatch.
     */
    public static boolean checkModuleSchemaFields(Schema mine, Schema yours) {
        Schema.Field[] myFields = mine.getFields();
        Schema.Field[] otherFields = yours.getFields();

        boolean schemaNotBad = otherFields.length == myFields.length;
        if (schemaNotBad) {
            for (int i = 0; i < myFields.length && schemaNotBad; i++) {
                Schema.Field myCurrField = myFields[i];
                Schema.Field otherCurrField = otherFields[i];
                assert(myCurrField.getName() != null);
                assert(otherCurrField.getName() != null);
                if (0 != myCurrField.getName().compareTo(otherCurrField.getName())) {
                    schemaNotBad = false;
                }
                else if (myCurrField.getDataType() != otherCurrField.getDataType()) {
                    schemaNotBad = false;
                }
                else if (myCurrField.getDataType() != DataType.STRING || (myCurrField.getSize() != 0 && otherCurrField.getSize() != 0)) {
                    // Reached for every type except STRING, and for STRING fields whose sizes are
                    // both non-zero.
                    schemaNotBad = myCurrField.getSize() == otherCurrField.getSize();
                }
            }
        }

        return schemaNotBad;
    }

    /**
     * Collects into a HashSet, so duplicates collapse and order is lost.
     */
    public static <T> Set<T> asSet(T... values){
        Set<T> set = new HashSet<T>();
        for(T v: values){
            set.add(v);
        }
        return set;
    }

    /**
     * Gives null when the local host name cannot be resolved.
     */
    public static String getHostName() {
        try {
            InetAddress local = InetAddress.getLocalHost();
            return local.getHostName();
        } catch (UnknownHostException e) {
            Msg.debug(e);
            return null;
        }
    }

    /**
     * Gives the non-loopback IPv4 addresses of every interface the JVM reports, whether or not the
     * interface is up; failing to list interfaces gives null rather than an empty list.
     */
    public static List<String> getAllHostIPs() {
        Enumeration<NetworkInterface> netInterfaces = null;
        try {
            netInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Msg.debug(e);
            return null;
        }

        List<String> res = new ArrayList<String>();

        while (netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();
            Enumeration<InetAddress> address = ni.getInetAddresses();
            while (address.hasMoreElements()) {
                InetAddress addr = address.nextElement();
                if (addr.isLoopbackAddress()) continue;
                if (addr instanceof Inet4Address)
                    res.add(addr.getHostAddress());
            }
        }
        return res;
    }

    /**
     * Splits on control characters and space, keeping printable ASCII except the two quote
     * characters, plus bytes 160 to 255, as word characters. resetSyntax turns off number parsing,
     * so digits stay in sval. Quoted runs become their own tokens without the quotes, and
     * StreamTokenizer interprets backslash escapes inside them. A quote also ends a word: java
     * -Dx="a b" 'c d' gives [java, -Dx=, a b, c d].
     */
    public static List<String> parseCommandLine(String commandLine)
    throws IOException {
        StreamTokenizer st = new StreamTokenizer(new StringReader(commandLine));
        st.resetSyntax();
        st.whitespaceChars(0, 32);
        st.wordChars(33, 33);
        st.wordChars(35, 38);
        st.wordChars(40, 126);
        st.wordChars(160, 255);
        st.quoteChar('\"');
        st.quoteChar('\'');
        List<String> args = new ArrayList<String>();
        while (st.nextToken() != StreamTokenizer.TT_EOF)
            args.add(st.sval);
        return args;
    }

    /**
     * Returns an Iterable that hands out the same iterator on every call, so only the first loop
     * over it sees the elements; null gives an empty list.
     */
    public static <T> Iterable<T> iter(final Iterator<T> iterator){
        if(iterator == null)
            return Collections.emptyList();
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return iterator;
            }
        };
    }

    /**
     * Each call to iterator wraps the same enumeration, so elements are consumed once across all
     * iterators; remove is unsupported.
     */
    public static <T> Iterable<T> iter(final Enumeration<T> enumeration){
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    public boolean hasNext() {
                        return enumeration.hasMoreElements();
                    }

                    public T next() {
                        return enumeration.nextElement();
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
    
    /**
     * Is its own Iterable and returns itself, so it supports a single pass; end can limit
     * iteration to a prefix of the array.
     */
    private static class ArrayIterator<T> implements Iterator<T>, Iterable<T>  {
        private final T[] array;
        private int pos;
        private final int end;

        public ArrayIterator(T[] array) {
            this(array, array.length);
        }
        public ArrayIterator(T[] array, int end) {
            this.pos = 0;
            this.array = array;
            this.end = end;
            assert end <= array.length;
        }
        public boolean hasNext() {
            return pos < end;
        }
        public T next() {
            return array[pos++];
        }
        public void remove() {
            throw new UnsupportedOperationException();
        } 
        public Iterator<T> iterator() {
            return this;
        }
    }

    public static <T> Iterable<T> iter(final T[] array){
        // Single-pass over the whole array; the array must not be null.
        return new ArrayIterator<T>(array);
    }

    /**
     * Null additions are ignored; returns the same list for chaining.
     */
    public static <T> List<T> addAll(List<T> list, Collection<? extends T> additions){
        if(additions != null)
            list.addAll(additions);
        return list;
    }

    /**
     * Drains the iterator into the collection; null adds nothing.
     */
    public static <T> Collection<T> addAll(Collection<T> list, Iterator<? extends T> additions){
        if(additions != null)
            while(additions.hasNext()) list.add(additions.next());
        return list;
    }

    /**
     * Appends in array order; a null array adds nothing.
     */
    public static <T> List<T> addAll(List<T> list, T... additions) {
        if(additions != null)
            for(int i = 0; i < additions.length; i++)
                list.add(additions[i]);
        return list;
    }

    public static <T> Collection<T> addAll(Collection<T> list, T... additions) {
        if(additions != null)
            for(int i = 0; i < additions.length; i++)
                list.add(additions[i]);
        return list;
    }
    /**
     * Clears result first, so the list ends up holding only the parts of dottedPath.
     */
    public static void splitAtDots(List<String> result, String dottedPath) {
        result.clear();
        addAll(result, splitAtDotsIterator(dottedPath));
    }

    /**
     * Returns a new mutable list of the dot-separated parts.
     */
    public static List<String> splitAtDots(String dottedPath) {
        List<String> result = new ArrayList<String>();
        Util.splitAtDots(result, dottedPath);
        return result;
    }

    /**
     * Empty parts are kept: "a..b" gives [a, "", b] and "a." gives [a, ""], while null or empty
     * input gives no parts. hasNext computes the next part from lastPos and next moves lastPos
     * past the dot, so the two calls must alternate; calling next twice without hasNext returns
     * the same part twice.
     */
    public static Iterator<String> splitAtDotsIterator(final String name) {
        return new Iterator<String>() {
            int lastPos = 0;
            int pos     = 0;
            String next = null;

            public boolean hasNext() {
                if(Util.isEmpty(name))
                    next = null;
                else if ((pos = name.indexOf('.', lastPos)) != -1 && lastPos < name.length())
                    next = name.substring(lastPos, pos);
                else if (lastPos <= name.length()) {
                    next = name.substring(lastPos);
                    pos  = name.length();
                }else {
                    next = null;
                    pos  = name.length();
                }

                return next != null;
            }

            public String next() {
                if(next == null)
                    throw new NoSuchElementException();

                // Skips the dot at pos; after the last part pos is the string length, so lastPos
                // passes it and the next hasNext ends the iteration.
                lastPos = pos + 1;
                return next;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Nulls are skipped entirely, but an empty string after the first non-empty value still adds a
     * separator: ("a", "", "b") gives "a..b", while ("", "b") gives "b".
     */
    public static String dotSeparate(Object... values) { return Util.join('.', values); }

    /**
     * A separator is added only once the builder holds text, so leading nulls and leading empty
     * strings leave no separator.
     */
    public static String join(char separator, Object... values) {
        int count = values.length;
        StringBuilder valueBuilder = new StringBuilder();
        for(int i = 0; i < count; i++) {
            Object val = values[i];
            if(val != null) {
                String str = val.toString();
                if(valueBuilder.length() != 0)
                    valueBuilder.append(separator);

                if(!Util.isEmpty(str))
                    valueBuilder.append(str);
            }
        }

        return valueBuilder.toString();
    }

    /**
     * True if clazz is any of the given types or a subtype of one.
     */
    private static boolean isAssignableFrom(Class<?>[] exceptionTypes, Class<?> clazz) {
        for (Class<?> t : exceptionTypes)
            if (t.isAssignableFrom(clazz))
                return true;
        return false;
    }

    /**
     * Checks e and then each cause in turn. Throwable.getCause returns null for a throwable that
     * is its own cause, so that case ends the walk.
     */
    public static boolean hasException(Throwable e, Class<?> ... exceptionTypes) {
        if (e == null)
            return false;

        if (isAssignableFrom(exceptionTypes, e.getClass()))
            return true;


        return hasException(e.getCause(), exceptionTypes);
    }

    /**
     * Returns the first throwable in the chain, starting with t itself, that is an instance of the
     * type, or null when none is.
     */
    public static <T> T getCause(Throwable t, Class<T> exceptionType) {

        if(exceptionType.isInstance(t))
            return exceptionType.cast(t);

        if((t != null) && (t.getCause() != t))
            return getCause(t.getCause(), exceptionType);

        return null;
    }

    /**
     * Replaces each 'X' in the mask with a random lowercase letter and tries up to 500 names under
     * TEMP_DIR: "runXXXX" might give "runqbfe". mkdir creates only when the name is free, so a
     * returned directory was made by this call; after 500 failures a RuntimeException names the
     * last candidate.
     */
    public static File createTempDirectory(String mask) {
        Random r = new Random();
        char[] maskChars = mask.toCharArray();
        StringBuilder fileName = new StringBuilder();
        for (int loop = 0; loop < 500; loop++) {
            fileName.setLength(0);
            for (char c : maskChars)
                if (c == 'X')
                    fileName.append((char)('a' + r.nextInt('z' - 'a')));
                else
                    fileName.append(c);
            File dir = new File(TEMP_DIR, fileName.toString());
            if (!dir.exists() && dir.mkdir())
                return dir;
        }
        throw new RuntimeException(Msg.format("Unable to create tempdirectory in: {0} with mask: {1}. {2} already exists", TEMP_DIR,
            mask, fileName));
    }

    /**
     * Counts up from 1 and is safe to call from several threads.
     */
    public static int nextTmpFileCounter() {
        return _TMP_FILE_COUNTER.incrementAndGet();
    }

    /**
     * File.createTempFile needs a prefix of at least three characters, and a null suffix makes it
     * use ".tmp".
     */
    public static File createTempFile(String prefix, String suffix) throws IOException
    {
        File tempDir = new File(TEMP_DIR);
        assert tempDir.exists() : tempDir;
        return File.createTempFile(prefix,suffix,tempDir);
    }

    public static void rollFile(String fileName, boolean deleteOnExit, String type) {

        // Renames through the real file system.
        rollFile(fileName, deleteOnExit, type, new FileSystemRollFileUtil());
    }

    /**
     * The type selects the timestamp: "Weekly" and "Daily" use yyyyMMdd, any other type except
     * "None" uses yyyyMMddHHmm, and null or "None" uses yyyyMMddHHmmss. The date is moved back by
     * one week, day or hour for Weekly, Daily and Hourly, so the stamp names the period that just
     * ended. A taken name gets a counter suffix, _0, _1 and so on, and the first free name is
     * used.
     */
    public static void rollFile(String fileName, boolean deleteOnExit, String type, IRollFileUtil rollFileUtilInterface) {

        SimpleDateFormat sdf;
        if(type != null && !type.equals("None"))
            if(type.equals("Weekly") || type.equals("Daily"))
                sdf = new SimpleDateFormat("yyyyMMdd");
            else
                sdf = new SimpleDateFormat("yyyyMMddHHmm");
        else
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        String extension = null;
        int dot    = fileName.lastIndexOf('.');
        int lastSlash = fileName.lastIndexOf('/');
        int lastBackslash = fileName.lastIndexOf('\\');
        String oldFileName = new String(fileName);
        // The extension starts at the last dot only when that dot comes after the last slash and
        // backslash and is not the first character, so "dir.d/app" and ".hidden" keep their names
        // whole.
        if(dot > 0 && (dot > lastSlash || lastSlash == -1) && (dot > lastBackslash || lastBackslash == -1)) {
            extension = fileName.substring(dot + 1);
            fileName = fileName.substring(0, dot);
        }

        int seqCounter = 0;
        String seq   = "";
        Calendar date = Calendar.getInstance();

        // Shifts the stamp back so the rolled name carries the previous period.
        if(type != null) {
            if(type.equals("Weekly"))
                date.add(Calendar.DATE, -7);
            else if(type.equals("Daily"))
                date.add(Calendar.DATE, -1);
            else if(type.equals("Hourly"))
                date.add(Calendar.HOUR, -1);
        }

        while(true) {
            // For "logs/app.log" rolled Daily the candidate is "logs/app_" plus the previous day's
            // yyyyMMdd plus ".log"; later tries insert _0, _1 and so on before the extension.
            String newFileName = fileName + "_" + sdf.format(date.getTime()) + seq + "." + ((extension != null) ? extension : "");
            if(!rollFileUtilInterface.fileExists(newFileName)) {
                Msg.info("Rolling " + oldFileName + " to " + newFileName);
                // A failed rename is only warned about; deleteOnExit is still requested and the
                // loop ends.
                if(!rollFileUtilInterface.renameFile(oldFileName, newFileName))
                    Msg.warn("Failed to rename " + oldFileName + " to " + newFileName);
                if(deleteOnExit)
                    rollFileUtilInterface.deleteOnExit(oldFileName);
                break;
            }
            else
                seq = "_" + (seqCounter++);
        }
    }

    /**
     * Delegates to the system class loader first, as URLClassLoader does with a parent.
     */
    private static class MyURLClassLoader extends URLClassLoader
    {
        MyURLClassLoader(URL[] newURLs) {
            super(newURLs, ClassLoader.getSystemClassLoader());
        }
    }

    /**
     * One loader per class name; the URLs from the first call for a name are kept, and later calls
     * for that name reuse the same loader and ignore their urls.
     */
    private static Map<String, MyURLClassLoader> myURLClassLoaders = new HashMap<String, MyURLClassLoader>();

    public static Class<?> loadClass(String name, URL[] urls)
    throws ClassNotFoundException, MalformedURLException
    {
    	synchronized (myURLClassLoaders) {
    		if(!myURLClassLoaders.containsKey(name))
                myURLClassLoaders.put(name, new MyURLClassLoader(urls));
    	}
        // Loading through one cached loader gives the same Class object on repeated calls for a
        // name.
        return myURLClassLoaders.get(name).loadClass(name);
    }

    /**
     * Parses the "pid@host" form of the runtime bean's name; that format depends on the JVM, so a
     * name without '@' raises RuntimeException.
     */
    public static int getpid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int atSign = name.indexOf("@");
        if (atSign == -1)
            throw new RuntimeException("Unable to determine PID from name of RuntimeMXBean: " + name);
        return Integer.parseInt(name.substring(0, atSign));
    }

    /**
     * Force-kills with taskkill /F /t on Windows, which also ends child processes, and with kill
     * -9 elsewhere. A non-zero exit status raises StreamBaseException including the command's
     * output and error text; the helper process is destroyed in finally.
     */
    public static void killProcess(int pid, int timeout) throws StreamBaseException {
        String killCmd;
        if (InternalProperties.System.IS_WINDOWS)
            killCmd = Msg.format("taskkill /F /t /pid {0}", String.valueOf(pid));
        else
            killCmd = Msg.format("kill -9 {0}", String.valueOf(pid));
        ProcessReader killProcess = null;
        try {
            killProcess = new ProcessReader(Runtime.getRuntime().exec(killCmd));
            try {
                killProcess.waitFor(timeout);
            } catch (InterruptedException e) {
                throw new StreamBaseException(Msg.format("Interruption while attempt to kill process {0}",
                    String.valueOf(pid)));
            }
            int exitValue = killProcess.exitValue();
            if (exitValue != 0)
                throw new StreamBaseException(Msg.format("Unable to kill process {0}, exit value {1}, stdout [{2}], stderr [{3}]",
                    String.valueOf(pid), exitValue, killProcess.getStdOut().toString(), killProcess.getStdErr().toString()));
            else
                Msg.debug("kill process {0}, exit value {1}, stdout [{2}], stderr [{3}]", String.valueOf(pid), exitValue,
                    killProcess.getStdOut().toString(), killProcess.getStdErr().toString());
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Error attempting to run kill command \"{0}\"", killCmd), e);
        } finally {
            if (killProcess != null)
                killProcess.destroy();
        }
    }

    /**
     * Prepends element. A null element returns the array itself, not a copy. The new array's
     * component type is the nearest common superclass of the element's class and the array's
     * component type, so ("x", Integer[]) gives an Object[]. With an empty array the result's type
     * is the element's class, so concat("a", new Object[0]) gives a String[].
     */
    @SafeVarargs
    public static <T> T[] concat(T element, T... array) {
        if(element == null) return array;
        T[] comboArray;
        if(!Util.isEmpty(array)) {
            Class<?> arrayType = Util.selectBaseClass(element.getClass(), array.getClass().getComponentType());
            comboArray = (T[])Array.newInstance(arrayType, 1 + array.length);
            System.arraycopy(array, 0, comboArray, 1, array.length);
        } else
            comboArray = (T[])Array.newInstance(element.getClass(), 1);
        comboArray[0] = element;
        return comboArray;
    }
    
    /**
     * If either array is empty or null the other is returned itself, not a copy; otherwise the
     * result uses the nearest common superclass of both component types.
     */
    @SafeVarargs
    public static <T> T[] concat(T[] array1, T... array2) {
        if(Util.isEmpty(array1)) return array2;
        if(Util.isEmpty(array2)) return array1;
        Class<?> arrayType = Util.selectBaseClass(array1.getClass().getComponentType(), array2.getClass().getComponentType());
        T[] comboArray = (T[]) Array.newInstance(arrayType, array1.length + array2.length);
        System.arraycopy(array1, 0, comboArray, 0, array1.length);
        System.arraycopy(array2, 0, comboArray, array1.length, array2.length);
        return comboArray;
    }

    /**
     * Always includes item, even null, followed by the list's elements; a null list adds nothing.
     */
    public static <T> List<T> concat(T item, List<T> list) {
        List<T> res = new ArrayList<T>(1 + Util.size(list));
        res.add(item);
        Util.addAll(res, list);
        return res; 
    }

    /**
     * Null list or null items contribute nothing; the result is a new ArrayList.
     */
    public static <T> List<T> concat(List<T> list, T... items) {
        List<T> res = new ArrayList<T>(Util.size(list) + Util.size(items));
        Util.addAll(res, list);
        Util.addAll(res, items);
        return res; 
    }

    /**
     * Either list may be null; the result is a new ArrayList.
     */
    public static <T> List<T> concat(List<? extends T> l1, List<? extends T> l2) {
        List<T> res = new ArrayList<T>(Util.size(l1) + Util.size(l2));
        Util.addAll(res, l1);
        Util.addAll(res, l2);
        return res; 
    }

    /**
     * Walks up comp1's superclass chain until a class assignable from comp2 is found: Integer and
     * Long give Number. Only superclasses are considered, not shared interfaces, and reaching a
     * class with no superclass raises IllegalArgumentException.
     */
    private static Class<?> selectBaseClass(Class<?> comp1, Class<?> comp2) {
        if(comp1 != comp2) {
            if(comp1.isAssignableFrom(comp2))
                return comp1;
            else if(comp2.isAssignableFrom(comp1))
                return comp2;
            else {
                Class<?> superClass = comp1.getSuperclass();
                if(superClass == null)
                    throw new IllegalArgumentException(Msg.format("Types are not directly related. Found: {0} and {1}", comp1.getName(), comp2.getName()) );
                return Util.selectBaseClass(superClass, comp2);
            }
        } else
            return comp1;
    }
    /**
     * Null arrays are skipped; if every array is null, or none are given, the result is null. The
     * component type is the common base of all non-null arrays.
     */
    @SafeVarargs
    public static <T> T[] addManyArrays(T[]... arrays) {
        int totalSize = 0;
        Class<?> componentType = null;
        for(T[] array : arrays) {
            if(array != null) {
                totalSize += array.length;
                if(componentType == null) componentType = array.getClass().getComponentType();
                else {
                    componentType = Util.selectBaseClass(componentType, array.getClass().getComponentType());
                }
            }
        }
        if(componentType == null)
          return null;

        T[] comboArray = (T[]) Array.newInstance(componentType, totalSize);
        int pos = 0;
        for(T[] array : arrays) {
            if(array != null) {
                System.arraycopy(array, 0, comboArray, pos, array.length);
                pos += array.length;
            }
        }
        return comboArray;
    }

    /**
     * Splits into name/value pairs without URL-decoding; repeated names collect their values in
     * order, so "a=1&b=2&a=3" gives a=[1, 3] and b=[2]. A trailing name with no '=' takes the rest
     * of the string with value "". Empty input gives an empty map.
     */
    public static Map<String, String[]> parseQueryString(String queryString) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        if (isEmpty(queryString))
            return params;
        int pos = 0;
        while (pos < queryString.length()) {
            int equalsPos = queryString.indexOf('=', pos);
            String name;
            String value;
            if (equalsPos == -1) {
                name = queryString.substring(pos);
                value = "";
                pos = queryString.length();
            } else {
                name = queryString.substring(pos, equalsPos);
                int amp = queryString.indexOf('&', equalsPos);
                if (amp == -1) {
                    value = queryString.substring(equalsPos + 1);
                    pos = queryString.length();
                } else {
                    value = queryString.substring(equalsPos + 1, amp);
                    pos = amp + 1;
                }
            }
            // When the name is new, params.get returns null, and concat then returns the
            // single-value array unchanged.
            params.put(name, concat(params.get(name), new String[] {value}));
        }
        return params;
    }

    /**
     * MessageFormat formats the number with the locale's grouping, and only exactly 1 drops the
     * "s": (0, "item") gives "0 items", (1, "item") gives "1 item".
     */
    public static String formatNumberWithNoun(int number, CharSequence base) {
        return MessageFormat.format("{0} {1}{2}", number, base, number == 1 ? "" : "s");
    }

    /**
     * Uppercases only the first character; the string must be non-empty, since substring(0, 1)
     * fails on "".
     */
    public static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Lowercases only the first character; the string must be non-empty.
     */
    public static String decapitalize(String s) {
        return s.substring(0, 1).toLowerCase() + s.substring(1);
    }

    /**
     * Uses name(), not toString(), so an overridden toString has no effect.
     */
    public static String decapitalize(Enum<?> e) {
        return decapitalize(e.name());
    }

    /**
     * Uses name(), not toString().
     */
    public static String capitalize(Enum<?> e) {
        return capitalize(e.name());
    }

    /**
     * Puts a space before each uppercase character after the first: "camelCaseWord" gives "camel
     * Case Word", and "getURL" gives "get U R L".
     */
    public static String camelToWords(String s) {

        if(s.length() <= 1)
            return s;

        StringBuilder r = new StringBuilder();

        r.append(s.charAt(0));
        for(int i = 1; i < s.length(); i++) {
            if (Character.isUpperCase(s.charAt(i))) {
                r.append(' ');
            }

            r.append(s.charAt(i));
        }

        return r.toString();
    }

    /**
     * Compares the uppercase form of each character and works across CharSequence types, such as a
     * StringBuilder against a String; different lengths or one null make it false.
     */
    public static boolean equalsIgnoreCase(CharSequence s1, CharSequence s2) {
        if(s1 == s2)
            return true;

        if(s1 == null || s2 == null)
            return false;

        if(s1.length() != s2.length())
            return false;

        for(int i = 0; i < s1.length(); i++) {
            char c1 = Character.toUpperCase(s1.charAt(i));
            char c2 = Character.toUpperCase(s2.charAt(i));
            if(c1 != c2)
                return false;
        }

        return true;

    }

    /**
     * Exact character comparison across CharSequence types, where String.equals would reject a
     * StringBuilder.
     */
    public static boolean equalsWithCase(CharSequence s1, CharSequence s2) {
    	if(s1 == s2)
            return true;

        if(s1 == null || s2 == null)
            return false;

        if(s1.length() != s2.length())
            return false;

        for(int i = 0; i < s1.length(); i++) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);
            if(c1 != c2)
                return false;
        }

        return true;
    }



    /**
     * Null-safe equals over the haystack; a null haystack contains nothing.
     */
    public static <T> boolean contains(T needle, T... haystack) {
        if(haystack == null)
            return false;

        for(T h : haystack) {
            if(equals(needle, h))
                return true;
        }
        return false;
    }

    /**
     * Identity comparison, so an equal but distinct object is not found.
     */
    public static <T> boolean containsInstance(T needle, T... haystack) {
        if(haystack == null)
            return false;

        for(T h : haystack) {
            if(needle == h)
                return true;
        }
        return false;
    }

    /**
     * Lowercases both strings with the default locale before the substring test; note that needle
     * comes first.
     */
    public static boolean containsIgnoreCase(String needle, String haystack) {
        if(haystack == null || needle == null)
            return false;
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    /**
     * Null is passed through; a CloneNotSupportedException from the clone method declared by
     * SBCloneable is wrapped in RuntimeException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SBCloneable> T clone(T cloneable) {
        if (cloneable == null) return null;
        try {
            return (T) cloneable.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clones each element once, so the new list does not share elements with the original; null
     * elements stay null.
     */
    public static <T extends SBCloneable> List<T> cloneList(List<T> list) {
        ArrayList<T> ret = new ArrayList<T>(list.size());
        for (T t : list)
            ret.add(Util.clone(t));
        return ret;
    }

    public static <Key, Value> Value get(Map<Key, Value> m, Key key) {
        // A null map behaves like an empty one.
        return (m == null) ? null : m.get(key);
    }

    public static <T> CharSequence buildDeltaMessage(Collection<T> expected, Collection<T> got) {
        return buildDeltaMessage(expected.toArray(), got.toArray());
    }

    /**
     * Both arrays are put into TreeSets, so elements must be mutually Comparable and duplicates
     * collapse. Expected [a, b] and got [b, c] give "expected 2 got 2:" followed by a Missing
     * section with a and an Extra section with c. Arrays with the same distinct elements but
     * different counts give "".
     */
    public static <T> CharSequence buildDeltaMessage(T[] expected, T[] got) {
        Set<T> missingSet = new TreeSet<T>();
        Util.addAll(missingSet, expected);
        missingSet.removeAll(Arrays.asList(got));

        Set<T> extraSet = new TreeSet<T>();
        Util.addAll(extraSet, got);
        extraSet.removeAll(Arrays.asList(expected));

        if ((missingSet.size() == 0) && (extraSet.size() == 0))
            return "";

        StringBuilder msg = new StringBuilder();
        msg.append(Msg.format("expected {0} got {1}:", expected.length, got.length));
        if (missingSet.size() > 0)
            msg.append(Msg.format("\nMissing\n\t{0}", join("\n\t", missingSet)));
        if (extraSet.size() > 0)
            msg.append(Msg.format("\nExtra\n\t{0}", join("\n\t", extraSet)));
        return msg;
    }

    /**
     * Paths that are null or empty are skipped.
     */
    public static List<File> toFiles(CharSequence... paths) {
        return toFiles(Arrays.asList(paths));
    }

    /**
     * Skips null and empty entries; a null list gives an empty result.
     */
    public static List<File> toFiles(List<? extends CharSequence> paths) {
        List<File> res = new ArrayList<File>(Util.size(paths));
        if(paths != null)
            for(CharSequence p : paths)
                if (!Util.isEmpty(p))
                    res.add(new File(p.toString()));
        return res;
    }

    /**
     * Returns null when no constant matches.
     */
    public static <T extends Enum<T>> T extractEnum(Class<T> enumClass, CharSequence value) {
        return Util.extractEnum(enumClass, value, null);
    }

    /**
     * The match keeps value's location; an empty or unmatched value gives defaultValue.
     */
    public static <T extends Enum<T>> Loc<T> extractEnumLoc(Class<T> enumClass, LocatedString value, Loc<T> defaultValue){
        T ret =  Util.extractEnum(enumClass, value);
        if(ret == null) return defaultValue;
        return Loc.wrap(ret, value);
    }

    /**
     * Matches value, ignoring case, against each constant's toString (not name()) and, for
     * AltNamedEnum constants, against their alternative names; the first match in declaration
     * order wins. Empty input returns the default quietly; an unmatched value prints a stack trace
     * to show the caller, logs a warning listing the valid options, and returns the default.
     */
    public static <T extends Enum<T>> T extractEnum(Class<T> enumClass, CharSequence value, T defaultValue) {
        if(Util.isEmpty(value))
            return defaultValue;

        T[] values = enumClass.getEnumConstants();

        for(T opt : values) {
            if(Util.equalsIgnoreCase(opt.toString(), value))
                return opt;

            if(opt instanceof AltNamedEnum) {
                AltNamedEnum alt = (AltNamedEnum)opt;
                for(String altName : alt.altNames()) {
                    if(Util.equalsIgnoreCase(altName, value))
                        return opt;
                }

            }
        }

        new Throwable("could not extract enum called from: ").printStackTrace();

        Msg.warn("Could not extract enum option ''{0}'', using default value ''{1}'' instead.  Valid options are: {2}",
            value, defaultValue, join(", ", values));

        return defaultValue;
    }

    /**
     * Empty values count as fitting; a value that does not match also triggers extractEnum's stack
     * trace and warning.
     */
    public static <T extends Enum<T>> boolean fitsEnum(Class<T> enumClass, CharSequence value) {

        if(Util.isEmpty(value))
            return true;

        return (extractEnum(enumClass, value) != null);
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    public static <T> T coalesce(T... options) {
        for(T t : options) {
            if(t != null)
                return t;
        }

        return null;
    }

    /**
     * Identity search; -1 when absent.
     */
    public static int indexOf(Object[] array, Object objectToFind) {
        for(int i = 0; i < array.length; ++i) {
            Object o = array[i];
            if(o == objectToFind)
                return i;
        }

        return -1;
    }

    /**
     * Null-safe equals search; -1 when absent.
     */
    public static int indexOfEquals(Object[] array, Object objectToFind) {
        for(int i = 0; i < array.length; ++i) {
            Object o = array[i];
            if(Util.equals(o, objectToFind))
                return i;
        }

        return -1;
    }

    /**
     * Picks the largest 1024-based unit whose value is at least 1: 512 stays in bytes, 1536 falls
     * in the kbytes branch with value 1.5, and three times 1024 cubed gives 3 in gbytes. withSpace
     * puts a space between number and unit.
     */
    public static String bytesWithUnits(long bytes, boolean withSpace) {
        String space = withSpace ? " " : "";
        double gval = (bytes / (1024. * 1024. * 1024.));
        if (gval < 1) {
            double mval = (bytes / (1024. * 1024.));
            if (mval < 1) {
                double kval = (bytes / 1024.);
                if (kval < 1)
                    return Msg.format("{0,number,0}{1}bytes", bytes, space);
                else
                    return Msg.format("{0,number,#.###}{1}kbytes", kval, space);
            } else
                return Msg.format("{0,number,#.###}{1}mbytes", mval, space);
        } else
            return Msg.format("{0,number,#.###}{1}gbytes", gval, space);
    }

    /**
     * Returns the same array when it is already big enough; otherwise a larger copy whose new tail
     * is zero.
     */
    @Deprecated
    public static byte[] grow(byte[] buffer, int newSize) {
        if (newSize <= buffer.length)
            return buffer;
        byte[] newBuffer = new byte[newSize];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        return newBuffer;
    }

    /**
     * Formats like Arrays.toString: "[a, b]", "[]" for empty, and null elements printed as "null".
     */
    public static String toString(Object[] objects) {

        if (objects == null)
            return "null";

        if (objects.length == 0)
            return "[]";

        StringBuilder buffer = new StringBuilder();
        buffer.append('[');

        for (int i = 0; i < objects.length; ++i) {
            if (i > 0)
                buffer.append(", ");
            buffer.append(objects[i]);
        }

        buffer.append(']');

        return buffer.toString();
    }

    /**
     * Keeps null elements as null rather than the string "null"; a null array gives null.
     */
    public static <T> String[] toStrings(T... objects){
        if(objects == null) return null;
        String[] res = new String[objects.length];
        for(int i = 0; i < res.length; i++)
            res[i] = (objects[i] == null) ? null : objects[i].toString();
        return res;
    }

    /**
     * Re-throws failures with a message giving both lengths, both start positions and the copy
     * length, keeping the original as the cause; a null-pointer failure says which argument was
     * null.
     */
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {

        try {
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
        catch (java.lang.ArrayIndexOutOfBoundsException e) {
            int len1 = java.lang.reflect.Array.getLength(src);
            int len2 = java.lang.reflect.Array.getLength(dest);
            throw (ArrayIndexOutOfBoundsException)new ArrayIndexOutOfBoundsException(
                Msg.format("Source len {0}, source start {1}, dest len {2}, dest start {3}, copy length {4}", len1, srcPos, len2, destPos, length)
            ).initCause(e);
        }
        catch (java.lang.NullPointerException e) {
            if (src == null)
                throw (java.lang.NullPointerException)(new java.lang.NullPointerException("arraycopy: source is null").initCause(e));
            if (dest == null)
                throw (java.lang.NullPointerException)(new java.lang.NullPointerException("arraycopy: dest is null").initCause(e));
            throw e;
        }

    }

    /**
     * Note the index comes before the varargs; an out-of-range index or empty array gives null,
     * which looks the same as a null element.
     */
    public static <E> E get(int index, E ... list) {
        if(Util.isEmpty(list)
                || index >= list.length
                || index < 0)
            return null;
        return list[index];
    }

    /**
     * An out-of-range index or null or empty list gives null instead of throwing.
     */
    public static <E> E get(List<E> list, int index) {
        if(Util.isEmpty(list)
                || index >= list.size()
                || index < 0)
            return null;
        return list.get(index);
    }

    /**
     * Null or empty lists give null.
     */
    public static <E> E first(List<E> list) {
        if (!Util.isEmpty(list))
            return list.get(0);
        return null;
    }

    /**
     * Returns the first element that is an instance of clazz, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T first(List<?> list, Class<T> clazz) {
        if (!Util.isEmpty(list))
            for (Object object : list)
                if (clazz.isInstance(object))
                    return (T)object;
        return null;
    }

    /**
     * Null or empty lists give null.
     */
    public static <E> E last(List<E> list) {
        if (!Util.isEmpty(list))
            return list.get(list.size() - 1);
        return null;
    }

    public static <T> T last(T[] array) {
        if (Util.isEmpty(array))
            return null;
        return array[array.length - 1];
    }

    /**
     * Iterates the whole collection, so it is linear in size for collections without indexed
     * access.
     */
    public static <T> T last(Collection<T> collection) {
        if (Util.isEmpty(collection))
            return null;
        T lastNode = null;
        for (T node : collection)
            lastNode = node;
        return lastNode;
    }

    /**
     * Removes and returns the head; null or empty lists give null.
     */
    public static <E> E removeFirst(List<E> list) {
        if (!Util.isEmpty(list))
            return list.remove(0);
        return null;
    }

    /**
     * Removes and returns the tail; null or empty lists give null.
     */
    public static <T> T removeLast(List<T> list) {
        if (Util.isEmpty(list))
            return null;
        return list.remove(list.size() - 1);
    }

    /**
     * Only folds case on Windows so paths can be compared there without regard to case; it does
     * not resolve the path the way File.getCanonicalPath does.
     */
    public static String getCanonicalPath(String path) {
        return InternalProperties.System.IS_WINDOWS ? path.toLowerCase() : path;
    }

    /**
     * Throws unless the OPTIONAL bit is set in flags, so REQUIRED (0) always throws; friendlyName,
     * when given, replaces name in the message.
     */
    public static void nothingWasProvided(int flags, String name, String friendlyName,
        LocatedItem loc) throws TypecheckException
    {
        if (friendlyName != null)
            name = friendlyName;
        if ((flags & OPTIONAL) == 0)
            throw new TypecheckException(loc, Msg.format("Missing parameter {0}", name));
    }

    /**
     * Empty input first checks whether the parameter was required, then wraps defaultValue at the
     * given location or Location.NOWHERE; defaultValue must be non-null on that path. Text is
     * parsed without trimming, so " 5" gives a TypecheckException at the value's location.
     */
    public static Loc<Integer> extractInt(LocatedString value, Integer defaultValue, String name, int flags,
        LocatedItem location) throws TypecheckException
    {
        if (Util.isEmpty(value)) {
            Util.nothingWasProvided(flags, name, null, location);
            return Loc.wrap(defaultValue.intValue(),
                    coalesce(location, Location.NOWHERE));
        }

        try {
            return Loc.wrap(Integer.valueOf(value.getString()), value.getLocation());
        } catch (NumberFormatException e) {
            String errorMessage = Msg.format("Invalid value {0} for Integer parameter {1}",
                    value, name);
            throw new TypecheckException(value, errorMessage, e);
        }
    }

    /**
     * A null wrapper gives defaultVal; otherwise the wrapped value, which may itself be null.
     */
    public static <T> T getValue(Loc<T> val, T defaultVal) {
        if (val != null)
            return val.getValue();
        return defaultVal;
    }

    /**
     * Capitalizes and then turns colons into underscores: "gen:x" gives "Gen_x".
     */
    public static String getCapitalizedValidIdentifier(String value) {
        String identifier = capitalize(value);
        return identifier.replace(':', '_');
    }

    /**
     * Runs the runnables in list order, skipping nulls, and reads the list each time it runs, so
     * later changes to the list are seen; an exception stops the rest.
     */
    public static Runnable combineRunnables(final List<Runnable> runnables){
        return new Runnable(){
            public void run() {
                for(Runnable r : runnables)
                    if(r != null)
                        r.run();
            }
        };
    }

    /**
     * A null iterator has no next element.
     */
    public static boolean hasNext(Iterator<?> iter) {
        return (iter != null) && iter.hasNext();
    }

    /**
     * Compares signed byte values, so (byte) 0x80, which is -128, sorts before 0x01; when one
     * array is a prefix of the other, the shorter comes first. The differences stay within -255 to
     * 255, so subtracting cannot overflow.
     */
    public static int compare(byte[] one, byte[] two) {
        int end = Math.min(one.length, two.length);

        for(int i = 0; i < end; i++) {
            int result;
            if ((result = one[i] - two[i]) != 0)
                return result;
        }

        return one.length - two.length;
    }

    /**
     * Same ordering as the byte array version, reading through get(i) and length().
     */
    public static int compare(ByteArrayView one, ByteArrayView two) {
        int end = Math.min(one.length(), two.length());

        for(int i = 0; i < end; i++) {
            int result;
            if ((result = one.get(i) - two.get(i)) != 0)
                return result;
        }

        return one.length() - two.length();
    }

    /**
     * Nulls sort first, and two nulls are equal; the others compare as Strings.
     */
    public static int compare(CharSequence one, CharSequence two) {
        if (one == two)
            return 0;
        if (one == null)
            return -1;
        if (two == null)
            return 1;
        return one.toString().compareTo(two.toString());
    }

    /**
     * Nulls sort first; the others compare as Strings ignoring case.
     */
    public static int compareIgnoreCase(CharSequence one, CharSequence two) {
        if (one == two)
            return 0;
        if (one == null)
            return -1;
        if (two == null)
            return 1;
        return one.toString().compareToIgnoreCase(two.toString());
    }

    /**
     * Character.isWhitespace does not treat the non-breaking space as whitespace, so that
     * character is kept.
     */
    public static String stripAllWhitespace(String in) {
        StringBuilder out = new StringBuilder(in.length());
        for(int i = 0; i < in.length(); i++){
            char ch = in.charAt(i);
            if(!Character.isWhitespace(ch))
                out.append(ch);
        }
        return out.toString();
    }

    public static String stripEndOfLine(String in) {
        return Util.stripEndOfLine(in, false);
    }

    /**
     * Each '\r' and '\n' is removed, or replaced by one space each when convertToSpaces is set, so
     * "\r\n" becomes two spaces.
     */
    public static String stripEndOfLine(String in, boolean convertToSpaces) {
        StringBuilder out = new StringBuilder(in.length());
        for(int i = 0; i < in.length(); i++){
            char ch = in.charAt(i);
            switch(ch){
            case '\n':
            case '\r':
                if(convertToSpaces)
                    out.append(' ');
                break;
            default:
                out.append(ch);
               break;
            }
        }
        return out.toString();
    }

    private static final String CR = "\r";
    private static final String LF = "\n";
    private static final String CRLF = "\r\n";

    public static boolean containsLineDelimiter(String aString) {
        return (aString.contains(Util.CR) || aString.contains(Util.LF));
    }

    /**
     * CRLF is replaced first so a Windows line end becomes one replacement instead of two:
     * "a\r\nb\rc" with "|" gives "a|b|c".
     */
    public static String replaceLineDelimitersWith(String in, String replacement) {
        return in.replace(Util.CRLF, replacement).replace(Util.CR, replacement).replace(Util.LF, replacement);
    }

    /**
     * Strings no longer than chars + 3 are returned as is, because cutting them and adding "..."
     * would not shorten them; with chars=5, "abcdefgh" stays and "abcdefghi" becomes "abcde...".
     */
    public static String truncateStringAt(String in, int chars) {
        if(in.length() <= chars + 3) return in;
        return in.substring(0, chars)+"...";
    }

    public static String toString(Object obj){
        // Null gives the empty string rather than "null".
        return obj == null ? "" : obj.toString();
    }

    public static void commentOut(Element e) {
        Util.commentOut(e, "StreamBase Studio Managed:");
    }

    /**
     * Replaces the element with a comment holding its serialized form and puts a comment with the
     * given text before it; the element must belong to a document and have a parent.
     */
    public static void commentOut(Element e, String comment) {
        assert e.getOwnerDocument() != null;
        Document doc = e.getOwnerDocument();
        Node parent = e.getParentNode();
        Comment c = doc.createComment(Xml.serialize(e, true).trim());
        parent.replaceChild(c, e);
        parent.insertBefore(doc.createComment(comment), c);
    }

    /**
     * "used" is total minus free, which covers only the heap the JVM currently holds, not max;
     * performGC requests a collection first so the figure reflects live data more closely.
     */
    public static String getMemoryUsage(boolean performGC) {
        if (performGC)
            System.gc();
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory(), totalMemory = rt.totalMemory(), freeMemory = rt.freeMemory();
        return Msg.format("Memory: max {0}, total {1}, free {2}, used: {3}", bytesWithUnits(maxMemory, false),
            bytesWithUnits(totalMemory, false), bytesWithUnits(freeMemory, false), bytesWithUnits(totalMemory - freeMemory, false));
    }

    public static boolean compareDoubles(double d1, double d2) {
        return compareDoubles(Util.DEFAULT_DOUBLE_COMPARE_TOLERANCE, d1, d2);
    }

    /**
     * Double.compare treats NaN as equal to NaN, but 0.0 and -0.0 as different, so that pair goes
     * to the zero branch, where the absolute difference 0 is within tolerance. Otherwise the ratio
     * must lie strictly within 1 plus or minus tolerance; values of opposite sign give a negative
     * ratio and fail. With 1e-6, 1000000 against 1000000.5 gives ratio 1.0000005 and passes, while
     * 1 against 1.00001 fails.
     */
    public static boolean compareDoubles(double tolerance, double d1, double d2) {
        if (Double.compare(d1, d2) == 0)
            return true;

        // Near zero a ratio is meaningless, so the tolerance is applied to the absolute difference
        // instead.
        if (d1 == 0 || d2 == 0)
            return Math.abs(d1 - d2) < tolerance;

        double d1abs = Math.abs(d1), d2abs = Math.abs(d2);

        // the ratio below would overflow
        if (d1abs < 1) {
            if (d2abs > d1abs * Double.MAX_VALUE)
                return false;
        }

        double ratio = d2 / d1;
        return 1 - tolerance < ratio && ratio < 1 + tolerance;
    }

    /**
     * MD5 over the bytes in the platform default charset, printed as 32 uppercase hex characters.
     */
    public static String hashToHex(String value) {
        MessageDigest digest = newMD5Digest();
        return toHexString(digest.digest(value.getBytes()));
    }

    public static MessageDigest newMD5Digest() {
        try {
            // MD5 is one of the algorithms every Java platform must provide, so the exception
            // branch does not run in practice.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null file gives the empty string.
     */
    public static String unixPath(File f) {
        if(f == null)
            f = new File("");

        return f.getPath().replace('\\', '/');
    }

    /**
     * Unwraps a #"..." name whose body is itself a valid plain identifier, so #"abc" gives abc
     * while #"a b" stays wrapped; names not starting with '#' are returned unchanged.
     */
    public static String normalizeIdentifier(String name)
    {
      return isValidIdentifier(unwrapExoticIdentifier(name))? unwrapExoticIdentifier(name) : name;
    }
    public static LocatedString normalizeIdentifier(LocatedString name)
    {
        return LocatedString.wrap(normalizeIdentifier(Loc.unwrap(name)), name.getLocation());
    }

    /**
     * Valid names pass through; others are wrapped, so "a b" gives #"a b". The final normalize
     * step leaves those wrapped names as they are.
     */
    public static String forceValidIdentifier(String name) {
        String ret = isValidIdentifier(name) ? name : wrapExoticIdentifier(name);
        ret = Util.normalizeIdentifier(ret);
        return ret;
    }

    /**
     * Located form of forceValidIdentifier, keeping the original location.
     */
    public static LocatedString forceValidIdentifier(LocatedString name)
    {
        return Util.normalizeIdentifier(isValidIdentifier(name) ? name : wrapExoticIdentifier(name));
    }

    /**
     * Escapes backslashes, quotes and line breaks inside the #"..." wrapper.
     */
    public static String wrapExoticIdentifier(String name){
        return "#\"" + Util.escapeQuotes(name) + "\"";
    }
    public static LocatedString wrapExoticIdentifier(LocatedString name) {
        return LocatedString.wrap(wrapExoticIdentifier(Loc.unwrap(name)), name.getLocation());
    }

    /**
     * Any name starting with '#' is taken to have the #"..." shape: the first two characters and
     * the last are dropped, and the body is unescaped, so #"a\"b" gives a"b.
     */
    public static String unwrapExoticIdentifier(String name) {
        if (name != null && name.startsWith("#"))
            return unescapeQuotes(name.substring(2, name.length() - 1)).toString();
        return name;
    }


    /**
     * Unwraps each part, joins the raw text, and wraps again only if the result is not a valid
     * identifier: ("a", #"b c") gives #"ab c".
     */
    public static String concatenateIdentifiers(String ... ids)
    {
        StringBuilder buf = new StringBuilder();
        for (String id : ids)
            buf.append(Util.unwrapExoticIdentifier(id));
        return Util.forceValidIdentifier(buf.toString());
    }

    public static String classLoaderPath(ClassLoader loader) {
        StringBuilder builder = new StringBuilder();
        classLoaderPath(builder, loader);
        return builder.toString();
    }

    /**
     * Follows getParent from the given loader to the top, writing each loader's simple class name
     * and identity hash joined by "->"; a null loader, which stands for the bootstrap loader, ends
     * the chain.
     */
    private static void classLoaderPath(StringBuilder builder, ClassLoader loader) {
        if(loader != null){
            if (builder.length() > 0)
                builder.append("->");
            String loaderName = loader.getClass().getName();
            loaderName = loaderName.substring(loaderName.lastIndexOf('.') + 1);
            builder.append(loaderName);
            builder.append("@");
            builder.append(System.identityHashCode(loader));
            classLoaderPath(builder, loader.getParent());
        }
    }

    /**
     * Turns every '/' into '\\' on any platform.
     */
    public static String windowsPath(File f) {
        return f.getPath().replace('/', '\\');
    }

    /**
     * Uses the default locale and time zone; a null pattern raises NullPointerException and an
     * invalid one raises IllegalArgumentException naming the pattern.
     */
    public static SimpleDateFormat newDateFormat(String pattern){
        if(pattern == null)
            throw new NullPointerException(Msg.format("Date cannot be null"));
        try{
            return new SimpleDateFormat(pattern);
        } catch(IllegalArgumentException e){
            throw new IllegalArgumentException(
                    Msg.format("Invalid date format ''{0}''", pattern), e);
        }
    }

    /**
     * TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing, so a mistyped
     * zone name passes silently.
     */
    public static SimpleDateFormat newDateFormat(String pattern, String tz){
        if(pattern == null || tz == null){
            if(pattern == null)
                throw new NullPointerException(Msg.format("Date cannot be null"));
            if(tz == null)
                throw new NullPointerException(Msg.format("Timezone cannot be null"));
        }

        try{
            SimpleDateFormat ret = new SimpleDateFormat(pattern);
            ret.setTimeZone(TimeZone.getTimeZone(tz));
            return ret;
        }catch(IllegalArgumentException e){
            throw new IllegalArgumentException(
                    Msg.format("Invalid date format ''{0}''", pattern), e);
        }
    }

    /**
     * Every check is an assertion, so this does nothing unless assertions are enabled.
     */
    public static <T> void assertNotNull(T ... objects) {
        assert objects != null : Msg.format("Array is null");
        for (int i = 0; i < objects.length; i++)
            assert objects[i] != null : Msg.format("objects[{0}] of {1} objects is null", i, objects.length);
    }

    public static boolean isEmpty(Path path) {
        // Null or a path with no components is empty.
        return (path == null || path.getNumComponents() == 0);
    }

    /**
     * Keeps order and drops nulls; a null or empty array gives an empty list.
     */
    public static <T> List<T> filterNull(T ... items){
        List<T> res = new ArrayList<T>();
        if(!Util.isEmpty(items))
            for(T t : items)
                if(t != null)
                    res.add(t);
        return res;
    }

    /**
     * Pads with nulls up to size and never shrinks the list.
     */
    public static <T> void ensureSize(List<T> list, int size){
        while(list.size() < size)
            list.add(null);
    }

    /**
     * Null passes through.
     */
    public static String trim(String string) {
        return string == null ? null : string.trim();
    }

    /**
     * Maps the wrapped form #"input" to plain input; anything else is returned unchanged.
     */
    public static String inputSpecialCase(String rep) {
        if(Util.unwrapExoticIdentifier(rep).equals("input"))
            rep = "input";
        return rep;
    }

    /**
     * Empty names count; wrapped names are unwrapped before the prefix check, so #"schema:1"
     * counts.
     */
    public static boolean isAutoGeneratedAnonymousSchemaName(String name) {
        return Util.isEmpty(name) || Util.unwrapExoticIdentifier(name).startsWith(Util.AUTO_ANONYMOUS_SCHEMA_PREFIX);
    }

    /**
     * A compile-time constant, so the method above can use it even though it is declared later in
     * the class.
     */
    public static final String AUTO_ANONYMOUS_SCHEMA_PREFIX = "schema:";

    /**
     * Compares three numeric components in order and returns their difference, not just its sign:
     * "1.10" is greater than "1.9", and "1.2" equals "1.2.0". A bad patch number parses as -1, so
     * "1.2.x" sorts before "1.2.0".
     */
    public static int compareVersions(String version1, String version2) throws StreamBaseException {
        int[] v2 = parseVersion(version2);
        int[] v1 = parseVersion(version1);

        for(int i = 0; i < v1.length; i++){
            int result = v1[i] - v2[i];
            if(result != 0)
                return result;
        }

        return 0;
    }

    /**
     * Missing components default to 0 and components after the third are ignored: "2" gives {2, 0,
     * 0}. A non-numeric major or minor number raises StreamBaseException.
     */
    public static int[] parseVersion(String version) throws StreamBaseException {
        int[] ret = { 0, 0, 0 };

        String[] split = version.split("\\.");
        try{
            ret[0] = Integer.parseInt(split[0]);
            if (split.length > 1)
                ret[1] = Integer.parseInt(split[1]);
        } catch(NumberFormatException e){
            throw new StreamBaseException("invalid version");
        }

        if(split.length > 2){
            try{
                ret[2] = Integer.parseInt(split[2]);
            } catch(NumberFormatException e){
                ret[2] = -1;
                Msg.debug2("invalid version: "+version);
            }
        }
        return ret;
    }

    /**
     * Creates the value list on first use of a key; a key mapped to null is treated as absent and
     * gets a new list.
     */
    public static <K,V> void put(Map<K, List<V>> multimap, K key, V value){
        List<V> list = multimap.get(key);
        if(list == null){
            list = new ArrayList<V>();
            multimap.put(key, list);
        }
        list.add(value);
    }

    /**
     * Counts the leading whitespace characters of exampleLine and puts that many spaces before
     * each line of target, so a leading tab counts as one space. StringTokenizer skips empty
     * tokens, so blank lines are dropped, and every line, including the last, ends with
     * LINE_SEPARATOR.
     */
    public static String indentAs(String target, String exampleLine)
    {
        int baseIndent = 0;
        for(int i = 0; i < exampleLine.length() && Character.isWhitespace(exampleLine.charAt(i)); i++)
            baseIndent++;
        char[] indentChars = new char[baseIndent];
        Arrays.fill(indentChars, ' ');

        StringBuilder result = new StringBuilder();

        StringTokenizer st = new StringTokenizer(target, "\n\r");
        while(st.hasMoreTokens()){
            result.append(indentChars);
            result.append(st.nextToken());
            result.append(LINE_SEPARATOR);
        }

        return result.toString();
    }

    /**
     * Keeps the top stackFramesToPrint frames, starting with this method's own frame because the
     * exception is created here, so 3 shows dumpStack, its caller and that caller's caller. A
     * count above the stack depth or below zero raises an exception from the array trimming.
     */
    public static void dumpStack(int stackFramesToPrint) {
        Exception e = new Exception("Stack trace");
        StackTraceElement[] lines = e.getStackTrace();
        e.setStackTrace(trimArrayEnd(lines.length - stackFramesToPrint, lines));
        e.printStackTrace();
    }

    /**
     * dependsOn(dependent, dependency) is true when dependent must be ordered after dependency in
     * sortTopologically.
     */
    public static interface IDependencyAnalyzer<T> {
        boolean dependsOn(T dependent, T dependency);
    }

    /**
     * Every method locks the wrapper, but iterator returns the underlying queue's own iterator, so
     * iterating needs an external lock on the wrapper; the wrapped queue must not be used directly
     * once shared.
     */
    private static class SynchronizedQueue<T> implements Queue<T> {
        private final Queue<T> q;

        public SynchronizedQueue(Queue<T> queue) {
            this.q = queue;
        }

        @Override
        public synchronized int size() {
            return q.size();
        }

        @Override
        public synchronized boolean isEmpty() {
            return q.isEmpty();
        }

        @Override
        public synchronized boolean contains(Object o) {
            return q.contains(o);
        }

        @Override
        public synchronized Iterator<T> iterator() {
            return q.iterator();
        }

        @Override
        public synchronized Object[] toArray() {
            return q.toArray();
        }

        @Override
        public synchronized <T> T[] toArray(T[] a) {
            return q.toArray(a);
        }

        @Override
        public synchronized boolean remove(Object o) {
            return q.remove(o);
        }

        @Override
        public synchronized boolean containsAll(Collection<?> c) {
            return q.containsAll(c);
        }

        @Override
        public synchronized boolean addAll(Collection<? extends T> c) {
            return q.addAll(c);
        }

        @Override
        public synchronized boolean removeAll(Collection<?> c) {
            return q.removeAll(c);
        }

        @Override
        public synchronized boolean retainAll(Collection<?> c) {
            return q.retainAll(c);
        }

        @Override
        public synchronized void clear() {
            q.clear();
        }

        @Override
        public synchronized boolean add(T e) {
            return q.add(e);
        }

        @Override
        public synchronized boolean offer(T e) {
            return q.offer(e);
        }

        @Override
        public synchronized T remove() {
            return q.remove();
        }

        @Override
        public synchronized T poll() {
            return q.poll();
        }

        @Override
        public synchronized T element() {
            return q.element();
        }

        @Override
        public synchronized T peek() {
            return q.peek();
        }
    }

    /**
     * Returns a wrapper around queue that locks itself for each single call.
     */
    public static <T> Queue<T> synchronizedQueue(Queue<T> queue) {
        return new SynchronizedQueue<T>(queue);
    }

    /**
     * Null is ignored; the lock must be held by the current thread, or ReentrantLock.unlock throws
     * IllegalMonitorStateException.
     */
    public static void unlock(ReentrantLock lock) {
        if(lock != null)
            lock.unlock();
    }

    /**
     * Searches the runtime class and then each superclass for a declared field of that name; the
     * most derived match wins. The field is made accessible, and null is returned when no class
     * declares it.
     */
    private static Field getPrivateFieldAccessor(Object obj, String fieldName) {
        Class<?> c = obj.getClass();
        Field field = null;

        while (field == null && c != null) {
            try {
                field = c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }

        if (field != null)
            field.setAccessible(true);

        return field;
    }

    /**
     * Returns null when the field is missing or access fails. Because of erasure, a wrong T
     * surfaces as ClassCastException where the caller uses the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Object obj, String fieldName){
        try {
            Field field = getPrivateFieldAccessor(obj, fieldName);
            if (field == null)
                return null;
            field.setAccessible(true);
            return (T) field.get(obj);
        } catch (Throwable e) {
            Msg.debug2(e);
        }

        return null;
    }

    /**
     * Missing fields and access failures are ignored apart from a debug message, so the caller
     * cannot tell whether the value was set.
     */
    public static void setField(Object obj, String fieldName, Object value){
        try {
            Field field = getPrivateFieldAccessor(obj, fieldName);
            if (field != null)
                field.set(obj, value);
        } catch (Throwable e) {
            Msg.debug2(e);
        }

    }

    public static String readInputStreamAsString(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        return readInputStreamAsString(is, Charset.defaultCharset().toString());
    }

    /**
     * Reads the whole stream and, by closing the reader, closes the stream too; an unknown charset
     * name raises UnsupportedEncodingException.
     */
    public static String readInputStreamAsString(InputStream is, String charset) throws IOException {
        try(InputStreamReader isr = new InputStreamReader(is, charset)){
            return CharStreams.toString(isr);
        }
    }

    /**
     * m[r][c] > 0 means there is a path from r to c of that length; each pass extends row to col
     * to i paths and keeps the longer length, so entries become longest-path distances. For a
     * chain a to b to c, m[a][b]=1 and m[b][c]=1 give m[a][c]=2. At most size passes run, which
     * bounds the work even when dependencies form cycles.
     */
    public static void calculateTransitiveDistances(int[][] m){
        assert m != null && m.length > 0 && m.length == m[0].length;

        int size = m[0].length;
        boolean changed = true;
        for (int iteration = 0; changed && iteration < size; iteration++) {
            changed = false;
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // Skips pairs with an edge in both directions so two mutually dependent items
                    // do not keep growing each other's distance.
                    if (m[row][col] > 0 && m[col][row] <= 0) {
                        for (int i = 0; i < size; i++) {
                            // Extends only to nodes that neither reach row nor reach col, so paths
                            // do not loop back through them.
                            if (m[i][row] <= 0 && m[i][col] <= 0 && m[col][i] > 0) {
                                int distance = m[row][col] + m[col][i];
                                if (distance > m[row][i]) {
                                    m[row][i] = distance;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * m[i][j] is set when item j depends on item i; after the distance pass, each item's key is
     * its longest distance from any item it depends on, so items with no dependencies get 0 and
     * come first. For c depending on b depending on a, the keys are a=0, b=1, c=2.
     * Collections.sort is stable and sorts items in place, so the list must be mutable, and equal
     * keys go to tiebreaker.
     */
    public static <T> void sortTopologically(final List<T> items, IDependencyAnalyzer<T> dependencyAnalyzer, Comparator<T> tiebreaker) {

        if(items.isEmpty())
            return;

        int size = items.size();
        int[][] m = new int[size][size];

        for (int i = 0; i < size; i++) {
            T dependency = items.get(i);
            for (int j = 0; j < size; j++) {
                T dependent = items.get(j);
                // Identity check: an item is never treated as depending on itself.
                if (dependent == dependency)
                    continue;
                if (dependencyAnalyzer.dependsOn(dependent, dependency)) {
                    m[i][j] = 1;
                }
            }
        }

        Util.calculateTransitiveDistances(m);

        // The largest value in each column is the longest chain of dependencies leading to that
        // item.
        int[] maxDistances = new int[size];
        for (int col = 0; col < size; col++)
            for (int row = 0; row < size; row++)
                if (m[row][col] > maxDistances[col])
                    maxDistances[col] = m[row][col];

        // Records each item's original index before sorting moves items, since the matrix is
        // indexed by original positions.
        final Map<T, Integer> itemsToIndexes = new HashMap<>();
        int idx = 0;
        for (T box : items)
            itemsToIndexes.put(box, idx++);

        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T item1, T item2) {
                int ret = maxDistances[itemsToIndexes.get(item1)] - maxDistances[itemsToIndexes.get(item2)];
                if (ret != 0)
                    return ret;
                return tiebreaker.compare(item1, item2);
            }
        });
    }

    /**
     * Form-encodes as UTF-8, then writes spaces as %20 and restores ! ' ( ) ~, so only letters,
     * digits and - _ . ! ~ * ' ( ) stay unescaped: "a b!" gives "a%20b!".
     */
    public static String encodeUtf8UriComponent(String component) {
        try {
            return URLEncoder.encode(component, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!").replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            assert(false);
            throw new RuntimeException(e);
        }
    }

}
