package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A path is a period (".") delimited string of identifiers. It is used to refer
 * to a field in a tuple, possibly nested inside other tuples.
 */
public class Path implements Comparable<Path>, Serializable {

    public static final char DELIMITER = '.';
    public static final String DELIMITER_STRING = ".";

    /** The empty (zero length) path. */
    public static final Path EMPTY_PATH = new Path("");

    /**
     * An exotic component starts with #" and runs to the first double quote preceded by an even
     * number of backslashes, which is the unescaped one.
     */
    public static final String EXOTIC_BEGIN = "#\"";
    public static final Pattern EXOTIC_END_REGEX = Pattern.compile("[^\\\\](\\\\\\\\)*\"");

    public boolean isExotic() {
        return exotic;
    }

    private final String path;
    private boolean exotic = false;

    /**
     * Any '#' marks the path exotic, so it is split by the quote-aware parser instead of at every
     * dot.
     */
    public Path(String path) {
        assert path != null;
        this.path = path;
        // Very basic attempt to determine whether content matters. If there's a pound sign
        // lurking anywhere, we'll parse the whole thing.
        if (path.contains("#")) {
            exotic = true;
        }
    }

    /**
     * Computed lazily. It is transient, so it is rebuilt after deserialization.
     */
    private transient List<String> components;

    /**
     * Splits a path at dots.
     * 
     * A component starting with #" extends to the next unescaped double-quote,
     * and its quotes are unescaped. Other components extend to the next dot.
     * 
     * @param p
     *            The path to split.
     * @param fillMe
     *            To minimize garbage, a list we'll fill with path contents.
     */
    private static void getComponentsExotic(String p, List<String> fillMe) {
        int firstDot = -1;
        CharSequence toAdd;
        if (p.startsWith(EXOTIC_BEGIN)) {
            Matcher m = EXOTIC_END_REGEX.matcher(p);
            // Don't find the first two characters else completely unescaped content like #"" will match.
            m.region(EXOTIC_BEGIN.length(), p.length());
            // m.end() is the index just past the closing quote, where the delimiting dot is. For
            // #"a.b".c the match ends at 6, giving the component a.b and then c. With no closing
            // quote, or one that ends the string, the component runs to the end.
            if (m.find() && m.end() < p.length()) {
                firstDot = m.end();
            }
            if (firstDot < 0) {
                firstDot = p.length();
            }
            toAdd = Util.unescapeQuotes(p.substring(2, firstDot - 1));
        } else {
            firstDot = p.indexOf('.');
            if (firstDot < 0) {
                firstDot = p.length();
            }
            toAdd = p.substring(0, firstDot);
        }
        fillMe.add(toAdd.toString());
        // A trailing dot recurses on an empty string and yields an empty final component, which
        // validate() rejects.
        if (firstDot < p.length()) {
            getComponentsExotic(p.substring(firstDot + 1, p.length()), fillMe);
        }
    }

    /*
     * Wrap the requested path segments in #"" if they contain exotic
     * characters. Otherwise, leave them bare.
     */
    private static List<String> wrapExotic(String... pathComponents) {
        return wrapExotic(Arrays.asList(pathComponents));
    }

    private static List<String> wrapExotic(List<String> pathComponents) {
        List<String> ret = new ArrayList<String>();
        for (String s : pathComponents) {
            ret.add(Util.forceValidIdentifier(s));
        }
        return ret;
    }

    /*
     * Note that these constructors should wrap exotic paths in #"" but should
     * not automatically wrap all paths.
     */

    public Path(String... pathComponents) {
        // path holds the components made into valid identifiers, while components keeps them
        // unwrapped. Here components is a view of the caller's array; the List constructor copies
        // instead.
        this.path = Util.join(".", wrapExotic(pathComponents));
        if (path.contains("#")) {
            exotic = true;
        }
        this.components = Arrays.asList(pathComponents);
    }

    public Path(List<String> pathComponents) {
        this.path = Util.join(".", wrapExotic(pathComponents));
        if (path.contains("#")) {
            exotic = true;
        }
        this.components = new ArrayList<String>(pathComponents);
    }

    public String toString() {
        return path;
    }

    public boolean isEmpty() {
        return path.length() == 0;
    }

    /**
     * A null or empty parent returns this unchanged.
     */
    public Path prependParent(String newParentName) {
        if (Util.isEmpty(newParentName)) {
            return this;
        }

        newParentName = Util.forceValidIdentifier(newParentName);

        if (isEmpty()) {
            return new Path(newParentName);
        } else {
            return new Path(newParentName + "." + path);
        }
    }

    public Path getParent() {
        Path result = getAllButLastComponent();
        if (isEmpty(result)) {
            return EMPTY_PATH;
        } else {
            return result;
        }
    }

    /**
     * Constructs a Path with childPath appended as is.
     */
    public Path childPath(String childPath) {
        return new Path(isEmpty() ? childPath : path + "." + childPath);
    }

    /**
     * Constructs a Path for the given child.
     */
    public Path child(String childName) {
        return new Path(childString(childName));
    }

    /**
     * Constructs a Path for the given child path.
     */
    public Path child(String... childNames) {
        return new Path(childString(childNames));
    }

    public Path child(Path childPath) {
        return new Path(childString(childPath));
    }

    /**
     * Constructs the child path string (without creating the intermediate Path)
     */
    public String childString(Path childPath) {
        return isEmpty() ? childPath.toString() : path + "." + childPath;
    }

    /**
     * Constructs the child path string (without creating the intermediate Path)
     */
    public String childString(String childName) {
        return childString(new String[] { childName });
    }

    /**
     * Constructs the child path string (without creating the intermediate Path)
     */
    public String childString(String... childNames) {
        StringBuilder buf;
        if (isEmpty()) {
            buf = new StringBuilder();
        } else {
            buf = new StringBuilder(this.path);
            buf.append('.');
        }
        for (int i = 0; i < Util.size(childNames); ++i) {
            buf.append(Util.forceValidIdentifier(childNames[i]));
            if (i != Util.size(childNames) - 1) {
                buf.append('.');
            }
        }
        return buf.toString();
    }

    /**
     * Returns the list of paths representing the children found in
     * childNames of this path.
     */
    public String[] children(String[] childNames) {
        int length = childNames.length;
        String[] ret = new String[length];

        for (int i = 0; i < length; i++) {
            ret[i] = childString(childNames[i]);
        }

        return ret;
    }

    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Equality, hashing and ordering use only the path string; the cached components play no part.
     */
    public boolean equals(Object obj) {
        return (obj instanceof Path) && this.path.equals(((Path) obj).path);
    }

    public int compareTo(Path obj) {
        return this.path.compareTo(obj.path);
    }

    public List<String> getComponents() {
        if (components == null) {
            if (exotic) {
                List<String> comps = new ArrayList<String>();
                getComponentsExotic(path, comps);
                components = comps;
            } else {
                components = Util.splitAtDots(path);
            }

        }
        return components;
    }

    public int getNumComponents() {
        return getComponents().size();
    }

    /**
     * The non-exotic branch scans the string so it does not build the component list.
     */
    public String getFirstComponent() {
        if (exotic) {
            return Util.isEmpty(getComponents()) ? path : getComponents().get(0);
        } else {
            int dot = path.indexOf('.');
            if (dot < 0) {
                return path;
            }

            return path.substring(0, dot);
        }
    }

    /**
     * For example, "alpha.beta.gamma".getLastComponent() -> "gamma"
     */
    public String getLastComponent() {
        if (exotic) {
            return Util.isEmpty(getComponents()) ? path : getComponents().get(getComponents().size() - 1);

        } else {
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                return path;
            }

            return path.substring(dot + 1);
        }
    }

    /**
     * For example, "alpha.beta.gamma".getAllButFirstComponent() ->
     * "beta.gamma".
     */
    public Path getAllButFirstComponent() {
        if (exotic) {
            // Exotic sub-paths are rebuilt from unwrapped components, and the varargs constructor
            // wraps them again.
            return getComponents().size() <= 1 ? EMPTY_PATH : new Path(getComponents().subList(1, getComponents().size()).toArray(new String[0]));
        } else {
            int dot = path.indexOf('.');
            if (dot == -1) {
                return EMPTY_PATH;
            }

            return new Path(path.substring(dot + 1));
        }
    }

    /**
     * For example, "alpha.beta.gamma".getAllButLastComponent() ->
     * "alpha.beta".
     */
    public Path getAllButLastComponent() {
        if (exotic) {
            return getComponents().size() <= 1 ? EMPTY_PATH : new Path(getComponents().subList(0, getComponents().size() - 1).toArray(new String[0]));
        } else {
            int dot = path.lastIndexOf('.');
            if (dot == -1) {
                return EMPTY_PATH;
            }

            return new Path(path.substring(0, dot));
        }
    }

    /**
     * Returns true if this path does not contain a delimiter.
     */
    public static boolean isSingleComponent(String path) {
        // A '#' triggers a full parse, because a dot inside #"..." does not delimit.
        if (path.contains("#")) {
            return new Path(path).getNumComponents() <= 1;
        } else {
            return path.indexOf('.') < 0;
        }
    }

    /**
     * Returns true if this path is null or empty.
     */
    public static boolean isEmpty(Path p) {
        return p == null || p.isEmpty();
    }

    /**
     * Returns true if this path does not contain a delimiter.
     */
    public boolean isSingleComponent() {
        if (exotic) {
            return getComponents().size() <= 1;
        } else {
            return isSingleComponent(path);
        }
    }

    /**
     * Used to ensure that a path string contains valid legal structure.
     * 
     * @throws StreamBaseException
     *             if the path is invalid otherwise returns this object.
     */
    public Path validate() throws StreamBaseException {
        // Fails if any component is empty.
        List<String> components = getComponents();
        for (int i = 0; i < components.size(); ++i) {
            if (Util.isEmpty(components.get(i))) {
                throw new StreamBaseException(Msg.format("path: {0}: contains an invalid empty segment", this));
            }
        }

        return this;
    }

    /**
     * Return true if this path has the specified path as a leading sub-path. For example if
     * you had the path "a.b.c" it would return true for the paths "a", "a.b" and "a.b.c"
     * 
     * @param other
     *            the leading path to check
     * @return true if this path starts with the argument path, false if the argument path is
     *         longer than this path or they do not match
     */
    public boolean startsWith(Path other) {
        // Compares whole components, not characters, so "ab.c" does not start with "a".
        List<String> myComponents = getComponents();
        List<String> otherComponents = other.getComponents();
        if (myComponents.size() < otherComponents.size()) {
            return false;
        }
        for (int i = 0; i < otherComponents.size(); i++) {
            if (!myComponents.get(i).equals(otherComponents.get(i))) {
                return false;
            }
        }
        return true;
    }

    public Path subPath(int start) {
        return subPath(start, -1);
    }

    /**
     * Returns the sub path of this path starting at component start (0
     * offset) through the end component (excluding by 1). Specify end as -1 to
     * indicate the last component in this path.
     */
    public Path subPath(int startComponent, int endComponent) {

        if (exotic) {
            List<String> comps = getComponents();
            int end = endComponent == -1 ? comps.size() : Math.max(endComponent, startComponent);
            List<String> sub = comps.subList(startComponent, end);
            return sub.isEmpty() ? EMPTY_PATH : new Path(sub.toArray(new String[0]));
        }

        // For non-exotic paths, component positions are found by counting dots in the path string.
        int startIndex = 0;
        if (startComponent > 0) {
            for (int i = 0; i < startComponent; i++) {
                startIndex = path.indexOf('.', startIndex);
                if (startIndex == -1) {
                    throw new IndexOutOfBoundsException(Msg.format("Invalid start index: {0}, number of path components: {1}", startComponent, getNumComponents()));
                }
                startIndex++;
            }
        }

        // For "a.b.c", subPath(1, -1) gives "b.c".
        if (endComponent == -1) {
            return new Path(path.substring(startIndex));
        }

        // For "a.b.c", subPath(0, 2) gives "a.b". When endComponent is not greater than
        // startComponent, the loop is skipped and the result is the empty path.
        int numComponents = endComponent - startComponent;
        int endIndex = startIndex;
        while (numComponents-- > 0) {
            endIndex = path.indexOf('.', endIndex);
            // Step past the dot only while more components remain.
            if (numComponents > 0) {
                if (endIndex == -1) {
                    throw new IndexOutOfBoundsException(Msg.format("Invalid end index: {0}, number of path components: {1}", endComponent, getNumComponents()));
                }
                endIndex++;
            }
        }

        if (endIndex == -1) { // no further dot: take the rest of the path
            return new Path(path.substring(startIndex));
        } else {
            return new Path(path.substring(startIndex, endIndex));
        }
    }

}
