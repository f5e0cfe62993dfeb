/*
 * Builds the list representation for a given element type by dispatching on the element's data
 * type to one of three creators. String, blob, timestamp and bool elements are checked and wrapped
 * in a PrimitiveList unchanged. Int, double and long lists are first passed through a numeric
 * coercer and then checked and wrapped. Tuple, list, capture and function elements are checked and
 * deep-copied into a CloneableList. Both registries are filled in the static block.
 */
package com.melnodor.sb.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Generates the correct internal datatype for a list for the given element {@link CompleteDataType}
 * and given a {@link List} of matching elements.  If the input list needs to be coerced,
 * that coerced list is used by the factory method.
 */
public class DataListFactory {
    public static DataList<?> create(CompleteDataType elementType, List<?> values) {
        // The creator is chosen by the element's data type, and any exception from its conformance
        // check or coercion propagates to the caller.
        return createList.get(elementType).createList(elementType, values); 
    }

    private static interface CreateList extends DataType.Registry.Functor {
        public DataList<?> createList(CompleteDataType elementType, List<?> values);
    }

    private static interface CoercePrimitive extends DataType.Registry.Functor {
        public List<?> coercePrimitive(List<?> oldValue);
    }
    /**
     * Check a list of Java types for conformance to a list of given elementType.
     */
    public static void checkElements(List<?> elements, CompleteDataType elementType) {
        // Every element, nulls included, is handed to conformanceCheck.
        for(Object o : elements)
            elementType.conformanceCheck(o);
    }

    /**
     * Registry of list creators by element type.
     */
    private static final DataType.Registry<CreateList> createList = new DataType.Registry<CreateList>();
    /**
     * This is assigned later in the static block than the creators are registered. That order is
     * fine because the numeric creator reads it only when called, not at registration.
     */
    private static final DataType.Registry<CoercePrimitive> coercePrimitive;
    static {
        createList.register(EnumSet.of(
                DataType.STRING, DataType.BLOB, DataType.TIMESTAMP, DataType.BOOL),
                new CreateList() {
            public DataList<?> createList(CompleteDataType elementType, List<?> elements) {
                /* No need to coerce since elements already correct values. */
                checkElements(elements, elementType);
                // The PrimitiveList constructor copies the given list into a new ArrayList.
                return new PrimitiveList<>(elements);
            }
        });
        createList.register(EnumSet.of(
                DataType.INT, DataType.DOUBLE, DataType.LONG),
                new CreateList() {
            public DataList<?> createList(CompleteDataType elementType, List<?> elements) {
                // Coercion runs before the check, so a list of Long values passed for list(int)
                // conforms once converted.
                List<?> newElements = coercePrimitive.get(elementType).coercePrimitive(elements);
                checkElements(newElements, elementType);
                return new PrimitiveList<>(newElements);
            }
        });
        createList.register(EnumSet.of(
                DataType.TUPLE, DataType.LIST, DataType.CAPTURE, DataType.FUNCTION),
                new CreateList() {
            public DataList<?> createList(CompleteDataType elementType, List<?> elements) {
                checkElements(elements, elementType);
                // The CloneableList constructor copies each element, cloning tuples and functions
                // and rebuilding nested lists.
                return new CloneableList<Object>(elementType, elements);
            }
        });
        createList.finishedRegistering();

        coercePrimitive = new DataType.Registry<CoercePrimitive>();
        coercePrimitive.register(DataType.INT, new CoercePrimitive() {
            public List<?> coercePrimitive(List<?> oldValue) {
                /* Only the first element is checked to decide whether the list needs converting. */
                if(oldValue.size()==0 || !(oldValue.get(0) instanceof Long))
                    return oldValue;
                List<Integer> newValue = new ArrayList<Integer>(oldValue.size());
                for(Object o : oldValue) {
                    if(o==null) {
                        newValue.add(null);
                        continue;
                    }
                    long v = ((Long)o).longValue();
                    // The range check is needed because the narrowing cast would wrap silently:
                    // 2147483648L would become -2147483648. With the check, [1L, 2L] becomes [1,
                    // 2], while 3000000000L throws instead.
                    if(v>Integer.MAX_VALUE || v<Integer.MIN_VALUE)
                        throw new IllegalArgumentException(Msg.format("Long list value ({0}) is out of range for conversion to an element of a list(int)", v));
                    newValue.add((int)v);
                }
                return newValue;
            }
        });
        coercePrimitive.register(DataType.LONG, new CoercePrimitive() {
            public List<?> coercePrimitive(List<?> oldValue) {
                // Widening int to long cannot overflow, so there is no range check, and going
                // through Number lets a mix of Integer and Long values convert.
                if(oldValue.size()==0 || !(oldValue.get(0) instanceof Integer))
                    return oldValue;
                List<Long> newValue = new ArrayList<Long>(oldValue.size());
                for(Object o : oldValue) {
                    newValue.add(o == null ? null : ((Number)o).longValue());
                }
                return newValue;
            }
        });
        coercePrimitive.register(DataType.DOUBLE, new CoercePrimitive() {
            public List<?> coercePrimitive(List<?> oldValue) {
                // Either integer type as the first element triggers conversion, so [1, 2L] becomes
                // [1.0, 2.0]. Longs above 2^53 may lose precision as doubles.
                if(oldValue.size()==0 || !(oldValue.get(0) instanceof Integer || oldValue.get(0) instanceof Long))
                    return oldValue;
                List<Double> newValue = new ArrayList<Double>(oldValue.size());
                for(Object o : oldValue) {
                    newValue.add(o == null ? null : ((Number)o).doubleValue());
                }
                return newValue;
            }
        });
        // The numeric creator looks up coercers only for INT, DOUBLE and LONG, so these entries
        // exist only to make the registry cover every data type.
        coercePrimitive.register(EnumSet.of(
                DataType.BOOL, DataType.STRING, DataType.BLOB, DataType.TIMESTAMP,
                DataType.TUPLE, DataType.LIST, DataType.CAPTURE, DataType.FUNCTION),
                new CoercePrimitive() {
            public List<?> coercePrimitive(List<?> oldValue) {
                throw new RuntimeException("Internal error:  Unexpected call to coerce a list type element");
            }
        });
        coercePrimitive.finishedRegistering();
    }
}
