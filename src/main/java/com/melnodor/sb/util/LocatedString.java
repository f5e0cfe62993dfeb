package com.melnodor.sb.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A subclassable string annotated with source location.
 * 
 */
public class LocatedString extends Loc<String> implements CharSequence, Comparable<LocatedString> {

    /**
     * Cache of strings located at Location.NOWHERE, so that each such string
     * is wrapped only once.
     */
    private static final Map<String, LocatedString> NOWHERE_STRING_CACHE = new ConcurrentHashMap<>();

    /**
     * Wraps the given non-null string with the given location. The *same*
     * underlying data as the str string is used, meaning that there is no
     * copy made.
     */
    private LocatedString(String str, LocatedItem loc) {
        super(str, loc);
        assert str != null;
        assert loc != null;
    }

    /**
     * Returns the wrapped string of the given {@link LocatedString}. Returns
     * null only if passed a null.
     */
    public static String unwrap(LocatedString s) {
        return s == null ? null : s.getString();
    }

    /**
     * Wraps the given string as NOWHERE. Returns null only if passed a null
     * string.
     */
    public static LocatedString wrap(String str) {
        // Because NOWHERE strings are cached, repeated wraps of equal text return the same
        // instance.
        return (str == null) ? null : wrap(str, Location.NOWHERE);
    }

    /**
     * Wraps the given path as NOWHERE. Returns null only if passed a null
     * path.
     */
    public static LocatedString wrap(Path path) {
        return (path == null) ? null : wrap(path.toString(), Location.NOWHERE);
    }

    /**
     * Wraps the given string str with [new] location loc. If str is null,
     * returns null. If loc is null, loc becomes Location.NOWHERE. This
     * implementation uses the *same* underlying data as the input
     * string, meaning that there is no copy made.
     */
    public static LocatedString wrap(final String str, final LocatedItem l) {
        if (str == null)
            return null;
        final LocatedItem locatedItem;
        if (l == null)
            locatedItem = Location.NOWHERE;
        else
            locatedItem = l;

        final LocatedString result;
        // Only NOWHERE strings are cached, keyed by content. Strings with a real location are
        // always new objects. The cache is never emptied, so it grows with each distinct string
        // wrapped at NOWHERE.
        if (locatedItem == Location.NOWHERE)
            result = NOWHERE_STRING_CACHE.computeIfAbsent(str, s -> new LocatedString(str, locatedItem));
        else
            result = new LocatedString(str, locatedItem);
        return result;
    }

    /**
     * Concatenate and return an array of LocatedStrings or Strings as a
     * concatenated LocatedString. If any of the array parts are located items,
     * then the returned LocatedString's location will be the superset of their
     * locations.
     * 
     * @param strings
     *            an array of strings to concatenate.
     * @return a LocatedString containing the concatenated strings.
     */
    public static LocatedString concat(CharSequence... strings) {
        // Starting at NOWHERE means plain String parts add no location. Null parts are skipped.
        // For example, a located "ab" followed by plain "cd" gives "abcd" at the location of "ab".
        // With no located part, the result is NOWHERE and comes from the cache.
        Location loc = Location.NOWHERE;
        StringBuilder sb = new StringBuilder();
        for (CharSequence part : strings) {
            if (part != null) {
                sb.append(part);
                if (part instanceof LocatedItem) {
                    loc = Location.superSet(loc, ((LocatedItem) part).getLocation());
                }
            }
        }
        return LocatedString.wrap(sb.toString(), loc);
    }

    @Override
    public String toString() {
        return getValue();
    }

    public String getString() {
        return getValue();
    }

    @Override
    public char charAt(int index) {
        return getString().charAt(index);
    }

    @Override
    public int length() {
        return getString().length();
    }

    /**
     * The substring's location is derived from the same start and end offsets. A NOWHERE string
     * stays NOWHERE.
     */
    @Override
    public LocatedString subSequence(int start, int end) {
        // Construct substring
        String subString = getValue().subSequence(start, end).toString();
        // Calculate substring location
        Location subLoc = getLocation().subLocation(start, end);
        return wrap(subString, subLoc);
    }

    public int compareTo(String other) {
        return getString().compareTo(other);
    }

    @Override
    public int compareTo(LocatedString other) {
        return getString().compareTo(other.getString());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        // Only another LocatedString can be equal here. A plain String with the same text is not,
        // so use getString or compareTo(String) for that comparison.
        if (!(other instanceof LocatedString))
            return false;
        LocatedString o = (LocatedString) other;
        return getString().equals(o.getString());
    }

    public boolean equalsIgnoreCase(CharSequence other) {
        return Util.equalsIgnoreCase(this, other);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    /** Return a LocatedString with all upper-case characters. */
    public LocatedString toUpperCase() {
        // Locale.US keeps the case mapping independent of the default locale.
        return LocatedString.wrap(getString().toUpperCase(Locale.US), getLocation());
    }

    /** Return a LocatedString with all lower-case characters. */
    public LocatedString toLowerCase() {
        return LocatedString.wrap(getString().toLowerCase(), getLocation());
    }

    /**
     * The trimmed string keeps the whole original location even when its length shrinks.
     */
    public LocatedString trim() {
        return LocatedString.wrap(getString().trim(), getLocation());
    }

}
