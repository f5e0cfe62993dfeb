package com.melnodor.sb.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * For when one needs a ArrayList that is also cloneable.
 */
public class CloneableList<T> extends ArrayList<T> implements DataList<T> {
    private final CompleteDataType elementType;
    /**
     * Makes a new list holding copies of the given values.
     * @param elementType type of elements in collection
     * @param value values to copy
     */
    public CloneableList(CompleteDataType elementType, List<?> value) {
        // Pre-sized to the source list.
        super(value.size());
        this.elementType = elementType;
        /* Force each element to copy */
        for(Object element : value) {
            // Nulls stay null. The functor is chosen by this list's element type. It receives that
            // type's own element type, so a nested list is rebuilt with its inner type.
            add((T) (element == null ? null : construct.get(elementType).construct(elementType.getElementType(), element)));
        }
    }

    /**
     * Knows how to get a new instance of an element from a given old value.
     */
    private static class Construct implements DataType.Registry.Functor {
        /**
         * Default for types whose values are passed through unchanged: the same object is stored.
         */
        Object construct(CompleteDataType elementType, Object value) {
            return value;
        }
    }

    private static final DataType.Registry<Construct> construct = new DataType.Registry<Construct>(new Construct(),
            /* These values are passed through unchanged. */
            DataType.BLOB, DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP);
    static {
        construct.register(DataType.LIST, new Construct() {
            @Override
            Object construct(CompleteDataType elementType, Object value) {
                // Nested lists are rebuilt by the factory, so they are copied and
                // conformance-checked again.
                return DataListFactory.create(elementType, (List<?>)value);
            }
        });
        construct.register(DataType.TUPLE, new Construct() {
            @Override
            Object construct(CompleteDataType elementType, Object value) {
                try {
                    // A clone failure becomes an unchecked RuntimeException, because the
                    // constructor declares no checked exception.
                    return ((Tuple)value).clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("How did we end up with unclonable stuff in a CloneableList?", e);
                }
            }
        });
        construct.register(DataType.CAPTURE, new Construct() {
            @Override
            Object construct(CompleteDataType elementType, Object value) {
                try {
                    return ((Tuple)value).clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("How did we end up with unclonable stuff in a CloneableList?", e);
                }
            }
        });
        construct.register(DataType.FUNCTION, new Construct() {
            @Override
            Object construct(CompleteDataType elementType, Object value) {
                try {
                    return ((CloneableData)(Function)value).clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("How did we end up with unclonable stuff in a CloneableList?", e);
                }
            }
        });
        construct.finishedRegistering();
    }

    /**
     * The constructor rebuilds every element, so tuple, list and function elements are not shared
     * with the original.
     */
    public CloneableList<T> clone() {
        /* The constructor copies each element. */
        return new CloneableList<T>(this.elementType, this);
    }
}
