/*
 * The checked exception the library throws, carrying an optional source location and an ordered
 * map of named parameters. Code that catches it can call setParam and rethrow it in one
 * expression. formatParams turns the parameters into text for the command-line programs, and
 * fromXml rebuilds a chain of these exceptions from a server's XML answer, recursing once for each
 * nested cause.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Xml;

import org.w3c.dom.Element;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The checked exception thrown throughout the client library. It may carry the
 * location of the item that caused it, and named parameters (such as the
 * server URI) that callers add on the way up.
 */
public class StreamBaseException extends Exception implements LocatedItem {

    /** The parameter that the command-line programs print themselves. */
    private static final String URI_PARAM = "streambase.uri";

    /**
     * Stays null when no located item was given; setLocation can replace it later.
     */
    private Location location;

    /**
     * Insertion order is kept, so formatParams lists parameters in the order they were first set;
     * setting a name again replaces its value but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(Throwable cause) {
        super(cause);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseException(LocatedItem loc, String message) {
        super(message);
        // A null item leaves the location null rather than failing, so callers may pass whatever
        // item they have.
        location = loc == null ? null : loc.getLocation();
    }

    public StreamBaseException(LocatedItem loc, String message, Throwable cause) {
        super(message, cause);
        location = loc == null ? null : loc.getLocation();
    }

    public StreamBaseException(LocatedItem loc, Throwable cause) {
        super(cause);
        location = loc == null ? null : loc.getLocation();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Sets a named parameter.
     *
     * @return this exception, so that it can be thrown directly
     */
    public StreamBaseException setParam(String name, String value) {
        // Returns this so a caller can write throw e.setParam(...) when rethrowing.
        params.put(name, value);
        return this;
    }

    /**
     * @return the value of the named parameter, or null if it is not set
     */
    public String getParam(String name) {
        return params.get(name);
    }

    /**
     * @return the parameters as "name=value" pairs separated by ", ", leaving out the server
     *         URI, which the programs print in front of the message themselves; null if there
     *         are none
     */
    public String formatParams() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The URI is skipped because the programs already print it before the message.
            if (URI_PARAM.equals(e.getKey())) {
                continue;
            }
            // Puts the separator only between entries, e.g. params uri, a=1, b=2 give "a=1, b=2".
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        // Returns null, not an empty string, when nothing but the URI (or nothing at all) was set,
        // so callers can test for null.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Rebuilds an exception that a server serialized as XML:
     * {@code <exception message="..."><param name="n" value="v"/><exception .../></exception>},
     * where a nested exception element is the cause.
     */
    public static StreamBaseException fromXml(Element elt) {
        Element causeElt = null;
        // Only the last nested exception element the iterator yields survives this loop, so if
        // there are several, that last one becomes the cause.
        for (Iterator<Element> it = Xml.elements(elt, "exception"); it.hasNext(); ) {
            causeElt = it.next();
        }
        // A missing attribute gives a null message rather than the empty string that getAttribute
        // returns.
        String message = elt.hasAttribute("message") ? elt.getAttribute("message") : null;
        // The cause is rebuilt first by recursion, so a chain nested three deep gives three linked
        // exceptions with the innermost at the bottom.
        StreamBaseException ex = causeElt == null ? new StreamBaseException(message)
                : new StreamBaseException(message, fromXml(causeElt));
        for (Iterator<Element> it = Xml.elements(elt, "param"); it.hasNext(); ) {
            Element p = it.next();
            // A param element without a name or value gets the empty string that getAttribute
            // returns for a missing attribute.
            ex.setParam(p.getAttribute("name"), p.getAttribute("value"));
        }
        return ex;
    }
}
