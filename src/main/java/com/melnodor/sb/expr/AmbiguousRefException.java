/*
 * Reports a field name that matches fields under more than one parent, carrying the name and the
 * set of candidate prefixes. The index starts at -1 and the section at null, and a catcher can
 * fill in each of them once after construction.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Set;

/**
 * Exception thrown when an unqualified reference to a field is ambiguous.
 */
public class AmbiguousRefException extends ExprException {
    private int index;
    private LocatedString section;
    private final LocatedItem name;
    private final Set<String> parents;

    public AmbiguousRefException(LocatedItem name, Set<String> parents) {
        // The separator closes one quoted prefix with a dot and opens the next, so prefixes a and
        // b would read "a.", "b." in the message.
        super(name.getLocation(), Msg.format(
                "the reference to field \"{0}\" is ambiguous; you must qualify the field reference with one of \"{1}.\"",
                name, Util.join(".\", \"", parents)));
        this.index = -1;
        this.section = null;
        this.name = name;
        this.parents = parents;
    }

    public void setSection(LocatedString section) {
        // A section may be set only once; a second call after a non-null value throws
        // IllegalStateException.
        if (this.section != null)
            throw new IllegalStateException("Section has already been set");
        this.section = section;
    }

    public LocatedString getSection() {
        return this.section;
    }

    public void setIndex(int index) {
        // -1 marks the index as unset, so only the first call with the field at -1 succeeds.
        if (this.index != -1)
            throw new IllegalStateException("Index has already been set");
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public LocatedItem getFieldName() {
        return this.name;
    }

    public Set<String> getPossiblePrefixes() {
        return this.parents;
    }
}
