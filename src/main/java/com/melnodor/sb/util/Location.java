package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * This creates the notion of text file-like locations in some form of syntax or
 * configuration, without mapping to a specific syntax or configuration (file)
 * language. Additionally, it provides a mechanism to compute an aggregate
 * location from the locations of its parts.
 */
public abstract class Location implements LocatedItem, Serializable {
    
    private static final long serialVersionUID = -1677725835479444483L;

    /**
     * Computes a Location that is the superset of the two locations, if
     * possible. In cases where the locations represents different
     * files/sources, the output location is a
     * {@link CompositeLocation} which encompasses both locations.
     */
    public static Location superSet(LocatedItem l1, LocatedItem l2) {
        // Null and NOWHERE act as identities: superSet(NOWHERE, b) is b. CompositeLocation
        // operands are handled first so they absorb the other side. Two different known files
        // yield a CompositeLocation holding both. The same file, or an unknown file on either
        // side, is merged by expandToInclude.
        Location a = (l1 == null) ? null : l1.getLocation();
        Location b = (l2 == null) ? null : l2.getLocation();

        // handle tricky CompositeLocation cases first
        if (a instanceof CompositeLocation)
            return a.expandToInclude(b);
        else if (b instanceof CompositeLocation)
            return b.expandToInclude(a);
        // next easiest special cases
        else if (a == null || NOWHERE.equals(a))
            return b;
        else if (b == null || NOWHERE.equals(b))
            return a;
        // Also easy special case (source file differs).
        else if ((a.getFile() != null) && (b.getFile() != null) && !a.getFile().equals(b.getFile()))
            return new CompositeLocation(Arrays.asList(a, b));
        // more complex union in single source file
        else
            return a.expandToInclude(b);
    }

    /**
     * Computes a Location that is the superset of a list of located items'
     * locations. Note that if locs is null or list is empty, then the
     * result of this method is itself {@link Location#NOWHERE a
     * non-Location}.
     * 
     * @param locs
     *            a collection of items to compute an aggregate location.
     * @return an aggregate location, or {@link Location#NOWHERE}
     *         if locs is null or empty.
     */
    public static Location superSet(Collection<? extends LocatedItem> locs) {
        // Items are folded into a running result, with null items skipped. An empty or all-null
        // collection therefore gives NOWHERE.
        Location ret = NOWHERE;
        if (locs == null)
            return ret;
        for (LocatedItem loc : locs) {
            if (loc != null)
                ret = superSet(loc.getLocation(), ret);
        }
        return ret;
    }

    /**
     * Computes a Location that is the superset of a list of located items'
     * locations. Supplying an empty list, or list with only NOWHERE values
     * will result in "nowhere" ({@link Location#NOWHERE}).
     * 
     * @param l
     *            a list of items to compute an aggregate location.
     * @return an aggregate location, or {@link Location#NOWHERE}
     *         if the list is empty or all members are NOWHERE.
     */
    public static Location superSet(LocatedItem... l) {
        return superSet(Arrays.asList(l));
    }

    /**
     * Computes a new, superset Location that encompasses both this object and
     * the given object. If possible, the implementation should try to avoid
     * allocating a new Location object. If unable to do the composition then
     * it should return a {@link CompositeLocation}.
     */
    protected abstract Location expandToInclude(Location other);

    /**
     * Returns a location that refers to the given location, as reported by
     * {@link Location#getReferenceLocation()}.
     * 
     * @param sbarLocation
     *            the location being referred to
     * @return the resulting location
     */
    public abstract Location withLocationReference(Location sbarLocation);

    /**
     * Returns null unless refersTo has been set.
     */
    public Location getReferenceLocation() {
        return refersTo;
    }

    public abstract String toHumanReadableString();

    public abstract String getFile();

    public abstract Location subLocation(int start, int end);

    public abstract Location refineLocation(TextLocation inner);

    @Override
    public Location getLocation() {
        return this;
    }

    /** Points, possibly null, to the location this location refers to. */
    protected Location refersTo = null;

    /**
     * Marker for "no location". It has no file, is its own sublocation, and merging, refining or
     * referencing it yields the other location. This lets it act as the identity element in
     * superSet.
     */
    public static final Location NOWHERE = new Location() {
        
        private static final long serialVersionUID = 8090046349627222137L;

        @Override
        public Location expandToInclude(Location other) {
            return other;
        }

        @Override
        public String toHumanReadableString() {
            return "internally generated code";
        }

        @Override
        public String getFile() {
            return null;
        }

        @Override
        public Location subLocation(int start, int end) {
            return this;
        }

        @Override
        public String toString() {
            return toHumanReadableString();
        }

        @Override
        public Location refineLocation(TextLocation inner) {
            return inner;
        }

        @Override
        public Location withLocationReference(Location other) {
            return other;
        }

    };

}
