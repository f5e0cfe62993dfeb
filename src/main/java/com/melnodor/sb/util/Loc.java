package com.melnodor.sb.util;

/**
 * Generic adapter that keeps track of where a particular instance of something
 * was parsed from in a file. Equality and hashing consider only the wrapped
 * value, never the location.
 * 
 */
public class Loc<T> implements LocatedItem {

    private final T value;
    private final Location loc;

    /**
     * Wrap the given obj with a Located object. If obj is null, returns null.
     * Otherwise, constructs either a new Loc, or an instance of one of its
     * standard subclasses as appropriate.
     */
    @SuppressWarnings({ "unchecked" })
    public static <T> Loc<T> wrap(T obj, LocatedItem loc) {
        // Strings are routed to LocatedString, so wrapped strings gain CharSequence behaviour and
        // NOWHERE caching.
        if (obj == null)
            return null;
        if (obj instanceof String) {
            return (Loc<T>) LocatedString.wrap((String) obj, loc);
        }
        return new Loc<T>(obj, loc);
    }

    /**
     * Only the Location resolved from loc is kept, not loc itself. Non-null arguments are checked
     * only when assertions are enabled.
     */
    protected Loc(T obj, LocatedItem loc) {
        assert obj != null;
        value = obj;
        assert loc != null;
        this.loc = loc.getLocation();
        assert this.loc != null;
    }

    public T getValue() {
        return value;
    }

    @Override
    public Location getLocation() {
        return loc;
    }

    @Override
    public String toString() {
        return value.toString();
    }

    /**
     * Returns the wrapped object of the given {@link Loc}. Returns null only
     * if passed a null.
     */
    public static <T> T unwrap(Loc<T> toUnwrap) {
        if (toUnwrap == null)
            return null;
        return toUnwrap.getValue();
    }

    /**
     * Hashes by underlying value only.
     */
    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    /**
     * Object equality via hashCode/equals of underlying value, omitting
     * location from consideration.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Loc<?>))
            return false;
        Loc<?> o = (Loc<?>) other;
        // Any two Locs with equal values are equal, whatever their locations.
        return value.equals(o.getValue());
    }

    /**
     * Compares only the underlying values. If the inputs are Loc instances,
     * pulls their values out before comparison. Otherwise this uses the same
     * logic as
     * {@code return ((one == another) || (one != null && one.equals(another)));}
     */
    public static boolean equalsValue(Object one, Object another) {
        // Either side may be a Loc or a plain value. For example, a Loc wrapping "a" compared with
        // the plain string "a" yields true. A null on the first side is equal only to another
        // null.
        if (one == another)
            return true;

        if (one instanceof Loc<?>)
            one = unwrap((Loc<?>) one);
        if (another instanceof Loc<?>)
            another = unwrap((Loc<?>) another);
        
        if (one == null)
            return false;
        return one.equals(another);
    }

}
