/*
 * Gathers the locations of several items into one location that stands for all of them. Merging,
 * file lookup and equality all work over its list of sub-locations. Expanding or attaching a
 * reference builds a new instance, while narrowing returns this one unchanged.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Location class that represents the output of a union/combination of multiple
 * existing locations.
 */
public class CompositeLocation extends Location {

    /**
     * Keeps sub-locations in the order they were added, and equals compares that order, so the
     * same locations in another order are not equal.
     */
    private List<Location> subLocations = new ArrayList<Location>();
    
    /**
     * Create a composite location by extracting locations from a list
     * of others.
     */
    public CompositeLocation(Collection<? extends LocatedItem> locItems) {
        // Items that are null or carry no location are skipped, so this constructor never stores
        // null entries.
        for(LocatedItem item: locItems) {
            if(item == null || item.getLocation() == null)
                continue;
            subLocations.add(item.getLocation());
        }
    }
    
    @Override
    protected Location expandToInclude(Location other) {
        if(other instanceof CompositeLocation) {
            CompositeLocation otherComposite = (CompositeLocation)other;
            // The other composite's sub-locations come first, then this one's; a non-composite
            // other is instead appended last.
            List<Location> total = new ArrayList<Location>(otherComposite.subLocations);
            total.addAll(subLocations);
            return new CompositeLocation(total);
        }
        CompositeLocation ret = new CompositeLocation(subLocations);
        ret.subLocations.add(other);
        return ret;
    }
    

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("composite location: ");
        for(Location sub: subLocations)
            buf.append(sub.toString()).append(", ");
        return buf.toString();
    }

    @Override
    public String getFile() {
        String file = null;
        for (Location loc : subLocations) {
            // The first non-null file sets the answer, and any later differing or null file makes
            // the result null; an empty list also yields null.
            if (file == null) {
                file = loc.getFile();
            } else if(file.equals(loc.getFile())) {
                // still good
            } else {
                // disagree on the file, so we have no good answer
                return null;
            }
        }
        return file;
    }

    @Override 
    public Location subLocation(int start,int end) {
        // A composite cannot be narrowed to a character range, so the whole location is returned.
        return this;
    }
    
    @Override
    public String toHumanReadableString() {
        StringBuffer buf = new StringBuffer("[");
        for(Location loc: subLocations)
            buf.append(loc.toHumanReadableString()).append(" ; ");
        buf.append("]");
        return buf.toString();
    }

    @Override
    public CompositeLocation refineLocation(TextLocation inner) {
        return this;
    }

    @Override
    public Location withLocationReference(Location other) {
        Location ret = new CompositeLocation(subLocations);
        ret.refersTo = other;
        return ret;
    }
    

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof CompositeLocation))
            return false;
        CompositeLocation other = (CompositeLocation) obj;
        return (refersTo == null ? other.refersTo == null : refersTo.equals(other.refersTo))
            && subLocations.equals(other.subLocations);
    }
}
