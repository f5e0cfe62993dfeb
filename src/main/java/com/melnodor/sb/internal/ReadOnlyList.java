/*
 * Decodes a serialized list held in a byte array into an immutable java.util.List whose elements
 * are all parsed up front. The static create method reads the list header, finds the null mask and
 * the first element, and uses a registry keyed by element data type to pick one concrete subclass.
 * Each subclass constructor calls setElements, which walks the null mask and hands each present
 * element's offset to a per-type callback. The callback decodes that element into an array and
 * returns how many bytes it used, so the next element's offset follows from it. Most get methods
 * test the null mask again before returning the stored value.
 */
package com.melnodor.sb.internal;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.ReadOnlyTuple;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.nio.ByteOrder;
import java.util.AbstractList;
import java.util.List;

/**
 * Base for the typed read-only lists: it holds the source buffer and the layout offsets, and
 * AbstractList builds iteration, equality and the other read methods from size and get. Because
 * neither set nor add is overridden, the AbstractList mutators throw
 * UnsupportedOperationException.
 */
public abstract class ReadOnlyList<T> extends AbstractList<T>
{
    /**
     * Shared converter used by the string list to turn each element's bytes into a String.
     */
    private static final StringManipulator sms = StringManipulator.getManipulator();

    /**
     * Only records the layout; the subclass constructor does the decoding through setElements
     * after this returns.
     */
    protected ReadOnlyList(byte[] data, int nullMaskOffset,
                           int firstElementOffset, int numElements)
    {
        this.data = data;
        this.nullMaskOffset = nullMaskOffset;
        this.firstElementOffset = firstElementOffset;
        this.numElements = numElements;
    }

    /**
     * Per-type decoding step: it stores element elementIndex, read from offset, and returns the
     * number of bytes that element occupies so setElements can reach the next one.
     */
    private interface SetElement
    {
        public int setElement(int elementIndex, int offset);
    }

    /**
     * Elements are packed back to back from firstElementOffset, and a cleared mask bit means a
     * null element that takes no bytes, so the offset moves only past present elements. Example:
     * with three elements whose bits are set, clear and set and an 8-byte element type, element 0
     * is read at firstElementOffset, element 1 is skipped, and element 2 is read at
     * firstElementOffset + 8. Subclasses must allocate their elements array before calling this,
     * because the callback writes into it.
     */
    protected void setElements(SetElement setElement)
    {
        int offset = firstElementOffset;
        for (int i = 0; i < this.numElements; i++)
        {
            // A set bit marks a present, non-null element; the get methods test the same bit.
            if (BitOps.testBit(data, nullMaskOffset, i))
            {
                offset += setElement.setElement(i, offset);
            }
        }
    }

    /**
     * Kept because get reads the null mask from this buffer on every call.
     */
    protected final byte[] data;
    protected final int numElements;
    protected final int nullMaskOffset;
    protected int firstElementOffset;

    @Override
    public int size()
    {
        return numElements;
    }

    @Override
    abstract public T get(int index);


    /**
     * Registry entry that builds the concrete list for one element data type; create chooses the
     * entry by looking up the element type.
     */
    private static abstract class CreateList implements DataType.Registry.Functor
    {
        abstract List<?> createList(CompleteDataType elementType, byte[] data,
                                    int nullMaskOffset, int firstElementOffset,
                                    int numElements, ByteArrayUtils bau);
    }

    /**
     * Filled once in the static block below; finishedRegistering closes it after the last element
     * type has its entry.
     */
    private static final DataType.Registry<CreateList> createList = new DataType.Registry<CreateList>();
    static {
        createList.register(DataType.INT, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyIntList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.LONG, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyLongList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.BOOL, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyBoolList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.DOUBLE, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyDoubleList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.TIMESTAMP, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyTimestampList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.STRING, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyStringList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.BLOB, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyBlobList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.TUPLE, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyTupleList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.CAPTURE, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyCaptureList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.LIST, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyListList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        createList.register(DataType.FUNCTION, new CreateList() {
            @Override
            List<?> createList(CompleteDataType elementType, byte[] data,
                               int nullMaskOffset, int firstElementOffset,
                               int numElements, ByteArrayUtils bau)
            {
                return new ReadOnlyFunctionList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);
            }
        });
        // Register new types here
        createList.finishedRegistering();
    }

    /**
     * Parses the list header at offset and returns the matching typed list. The int at offset + 4
     * is the element count, the null mask starts at offset + 8, and the elements begin after the
     * mask. Example: for offset 100 the count is read at 104 and the mask begins at 108. The
     * elementType argument, not any word in the buffer, decides which subclass is built, and bau
     * supplies the byte order for every multi-byte read.
     */
    public static List<?> create(CompleteDataType elementType, byte[] data,
                                 int offset, ByteArrayUtils bau)
    {
        // Type (4), numElements (4), null mask (with single word of padding), [first element offset (4)...]
        int numElements = bau.getInt(data, offset + 4);
        int nullMaskOffset = offset + 8;
        // bytesRequiredForBits sizes the mask at one bit per element, and roundToWord pads that
        // size to whole words before the first element.
        int firstElementOffset = nullMaskOffset + BitOps.roundToWord(BitOps.bytesRequiredForBits(numElements));
        return createList.get(elementType).createList(elementType, data, nullMaskOffset, firstElementOffset, numElements, bau);

    }

    /**
     * Int elements are unboxed into an int array; each present element takes elementType.getSize()
     * bytes.
     */
    public static class ReadOnlyIntList extends ReadOnlyList<Integer>
    {
        public ReadOnlyIntList(final CompleteDataType elementType,
                               final byte[] data,
                               final int nullMaskOffset,
                               int firstElementOffset,
                               int numElements,
                               final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            // Allocated before setElements because the callback stores into this array.
            elements = new int[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    elements[elementIndex] = bau.getInt(data, offset);
                    return elementType.getSize();
                }
            });
        }

        @Override
        public Integer get(int index)
        {
            // A cleared bit yields null; otherwise the stored int is boxed on each call.
            return BitOps.testBit(data, nullMaskOffset, index) ? Integer.valueOf(elements[index]) : null;
        }

        private final int[] elements;
    }

    /**
     * Same scheme as the int list, reading each present element with bau.getLong and stepping by
     * elementType.getSize().
     */
    public static class ReadOnlyLongList extends ReadOnlyList<Long>
    {
        public ReadOnlyLongList(final CompleteDataType elementType,
                                final byte[] data,
                                final int nullMaskOffset,
                                int firstElementOffset,
                                int numElements,
                                final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new long[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    elements[elementIndex] = bau.getLong(data, offset);
                    return elementType.getSize();
                }
            });
        }

        @Override
        public Long get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? Long.valueOf(elements[index]) : null;
        }

        private final long[] elements;
    }

    /**
     * Same scheme as the int list, reading each present element with bau.getDouble and stepping by
     * elementType.getSize().
     */
    public static class ReadOnlyDoubleList extends ReadOnlyList<Double>
    {
        public ReadOnlyDoubleList(final CompleteDataType elementType,
                                  final byte[] data,
                                  final int nullMaskOffset,
                                  int firstElementOffset,
                                  int numElements,
                                  final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new double[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    elements[elementIndex] = bau.getDouble(data, offset);
                    return elementType.getSize();
                }
            });
        }

        @Override
        public Double get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? Double.valueOf(elements[index]) : null;
        }

        private final double[] elements;
    }

    public static class ReadOnlyBoolList extends ReadOnlyList<Boolean>
    {
        public ReadOnlyBoolList(final CompleteDataType elementType,
                                  final byte[] data,
                                  final int nullMaskOffset,
                                  int firstElementOffset,
                                  int numElements,
                                  final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new boolean[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    // Any nonzero int decodes to true, so both 1 and -1 read as true.
                    elements[elementIndex] = (0 != bau.getInt(data, offset)); // store as a 4 byte value
                    return elementType.getSize();
                }
            });
        }

        @Override
        public Boolean get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? Boolean.valueOf(elements[index]) : null;
        }

        private final boolean[] elements;
    }
    /**
     * Each Timestamp is built once from the stored long during construction, so get returns the
     * same instance on every call.
     */
    public static class ReadOnlyTimestampList extends ReadOnlyList<Timestamp>
    {
        public ReadOnlyTimestampList(final CompleteDataType elementType,
                                  final byte[] data,
                                  final int nullMaskOffset,
                                  int firstElementOffset,
                                  int numElements,
                                  final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new Timestamp[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    elements[elementIndex] = Timestamp.setValue(bau.getLong(data, offset));
                    return elementType.getSize();
                }
            });
        }

        @Override
        public Timestamp get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? elements[index] : null;
        }

        private final Timestamp[] elements;
    }

    public static class ReadOnlyBlobList extends ReadOnlyList<ByteArrayView>
    {
        public ReadOnlyBlobList(final CompleteDataType elementType,
                                final byte[] data,
                                final int nullMaskOffset,
                                int firstElementOffset,
                                int numElements,
                                final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new ByteArrayView[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    // Each blob is a 4-byte length followed by its bytes.
                    int size = bau.getInt(data, offset);
                    // The view begins just after the 4-byte length prefix and spans size bytes.
                    elements[elementIndex] = ByteArrayView.makeView(data, offset + 4, size);
                    // The step is padded to a word. Example: a 5-byte blob uses roundToWord(9)
                    // bytes before the next element starts.
                    return BitOps.roundToWord(size + 4);
                }
            });
        }


        @Override
        public ByteArrayView get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? elements[index] : null;
        }

        private final ByteArrayView[] elements;
    }

    public static class ReadOnlyStringList extends ReadOnlyList<String>
    {
        public ReadOnlyStringList(final CompleteDataType elementType,
                                  final byte[] data,
                                  final int nullMaskOffset,
                                  int firstElementOffset,
                                  int numElements,
                                  final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new String[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    // Same length-prefixed, word-padded layout as blobs; the bytes are converted
                    // to a String here, once, rather than in get.
                    int size = bau.getInt(data, offset);
                    elements[elementIndex] = sms.bytesToString(data, offset + 4, size);
                    return BitOps.roundToWord(size + 4);
                }
            });
        }

        @Override
        public String get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? elements[index] : null;
        }

        private final String[] elements;
    }


    /**
     * Each captured element carries its own schema: a 4-byte length, the schema XML text, then a
     * tuple in that schema.
     */
    public static class ReadOnlyCaptureList extends ReadOnlyList<Tuple>
    {

        public ReadOnlyCaptureList(final CompleteDataType elementType,
                                   final byte[] data,
                                   final int nullMaskOffset,
                                   int firstElementOffset,
                                   int numElements,
                                   final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new ReadOnlyTupleRep[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    try
                    {
                        int curLen = 0;
                        int schemaLen = bau.getInt(data, offset + curLen);
                        curLen += 4;
                        //assume schema XML is ascii
                        String schemaXml = new String(data, offset + curLen , schemaLen);
                        curLen += schemaLen;

                        Schema s = new Schema(schemaXml);
                        // Captured tuples are read in bau's byte order
                        elements[elementIndex] = new ReadOnlyTupleRep(s, data, offset + curLen, bau.getByteOrder());
                        curLen += elements[elementIndex].getTupleLength();
                        // The step is 4 + schemaLen + the tuple's length, with no word padding.
                        // Example: a 30-byte schema and a 24-byte tuple advance the offset by 58.
                        return curLen;
                    }
                    catch (StreamBaseException ex)
                    {
                        // SetElement cannot throw checked exceptions, so a schema parse failure
                        // leaves the constructor as an unchecked exception.
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

        @Override
        public Tuple get(int index)
        {
            return elements[index];
        }

        private final ReadOnlyTuple[] elements;
    }

    /**
     * Tuple elements all share the schema taken from elementType, and each one is preceded by its
     * 4-byte length.
     */
    public static class ReadOnlyTupleList extends ReadOnlyList<Tuple>
    {
        public ReadOnlyTupleList(final CompleteDataType elementType,
                                 final byte[] data,
                                 final int nullMaskOffset,
                                 int firstElementOffset,
                                 int numElements,
                                 final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new ReadOnlyTupleRep[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    int expectedSize = bau.getInt(data, offset);
                    Schema schema = elementType.getSchema();
                    elements[elementIndex] = schema.createReadOnlyTuple(data, offset + 4, bau.getByteOrder());
                    // This check runs only when assertions are enabled; the step always uses the
                    // stored length, not the parsed tuple's length.
                    assert(expectedSize == elements[elementIndex].getTupleLength());
                    // There is no word padding here. Example: a stored length of 12 puts the next
                    // element 16 bytes later.
                    return expectedSize + 4;
                }
            });
        }

        @Override
        public Tuple get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? elements[index] : null;
        }

        private final Tuple[] elements;
    }

    public static class ReadOnlyFunctionList extends ReadOnlyList<Function>
    {
        protected ReadOnlyFunctionList(CompleteDataType cdt,
                                       final byte[] data,
                                       final int nullMaskOffset,
                                       int firstElementOffset,
                                       int numElements,
                                       final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            // The element type of a function list must be a FunctionType; any other subtype raises
            // ClassCastException here.
            final CompleteDataType.FunctionType completeFunctionType = (CompleteDataType.FunctionType)cdt;
            elements = new Function[numElements];
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    Pair<Function, Integer> fun;
                    try {
                        // read returns the decoded function together with the number of bytes it
                        // consumed, and that count becomes the step to the next element.
                        fun = SerializationUtil.read(completeFunctionType, data, offset, bau);
                        elements[elementIndex] = fun.first;
                        return fun.second.intValue();
                    } catch (StreamBaseException e) {
                        // Wrapped as unchecked because SetElement cannot declare
                        // StreamBaseException.
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        @Override
        public Function get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? elements[index] : null;
        }
        private final Function[] elements;

    }

    public static class ReadOnlyListList extends ReadOnlyList<List<?>>
    {
        public ReadOnlyListList(final CompleteDataType elementType,
                                final byte[] data,
                                final int nullMaskOffset,
                                int firstElementOffset,
                                int numElements,
                                final ByteArrayUtils bau)
        {
            super(data, nullMaskOffset, firstElementOffset, numElements);
            elements = new List[numElements];
        // Nested lists are decoded with the inner element type, which create uses to pick the
        // inner list's class.
        final CompleteDataType nestedElementType = elementType.getElementType();
            setElements(new SetElement() {
                @Override
                public int setElement(int elementIndex, int offset) {
                    // The first int of a nested list is read as its byte length; create gets the
                    // same offset and reads the nested header, with the count at offset + 4, on
                    // its own.
                    int size = bau.getInt(data, offset);
                    elements[elementIndex] = ReadOnlyList.create(nestedElementType, data, offset, bau);
                    // The step covers the length word plus size bytes. Example: size 40 moves the
                    // next element 44 bytes on. A list of lists recurses through create to any
                    // depth.
                    return size + 4;
                }
            });
        }

        @Override
        public List<?> get(int index)
        {
            return BitOps.testBit(data, nullMaskOffset, index) ? elements[index] : null;
        }
        private final List<?>[] elements;

    }
}
