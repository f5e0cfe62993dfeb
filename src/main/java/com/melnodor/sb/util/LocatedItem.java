package com.melnodor.sb.util;

/**
 * Something that knows where in a source it was defined.
 */
public interface LocatedItem {
    /**
     * @return the location of this item, or null if it is not known
     */
    Location getLocation();
}
