package com.melnodor.sb.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * For when one needs a ArrayList that is also cloneable.
 */
public class PrimitiveList<T> extends ArrayList<T> implements DataList<T> {
    /**
     * Copies the element references into a new list.
     */
    public PrimitiveList(List<T> value) {
        super(value);
    }

    /**
     * A new list holding the same element objects; the elements are not cloned.
     */
    public PrimitiveList<T> clone() {
        return new PrimitiveList<T>(this);
    }
}
