/*
 * Parses a serialized tuple in one pass and then serves field reads straight from the byte array
 * it was given. The layout is a header, then a null bitmask with one bit per field, then the
 * values of the non-null fields in schema order. reset walks these values with a per-type
 * deserializer table, and each deserializer returns the number of bytes the value takes. The walk
 * records where each value starts, and TUPLE, CAPTURE, LIST and FUNCTION values are also built
 * into objects at that point. The getters then check the field's type, look up the recorded offset
 * and decode it, and -1 in place of an offset marks a null field.
 */
package com.melnodor.sb;

import com.melnodor.sb.CompleteDataType.FunctionType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.internal.ReadOnlyList;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 *
 * This is a Tuple base on the raw byte array and Schema.  It reads field
 * values on demand.
 */
public final class ReadOnlyTupleRep extends ReadOnlyTuple {
    /**
     * Shared by all instances; decodes STRING bytes in getStringImpl.
     */
    private static final StringManipulator sms = StringManipulator.getManipulator();

    /**
     * Not copied: nested tuples, lists and read-only copies made by createReadOnlyTuple refer to
     * this same array.
     */
    private byte[] data;
    /**
     * Start of this tuple's header in data; reset keeps it while it advances its own local copy of
     * offset.
     */
    private int offset;
    private int length;

    private ByteArrayUtils bau;  // cached for access

    /**
     * One entry per schema field: the absolute index of the value in data, or -1 when the field is
     * null.
     */
    private int[] valueOffsets;
    /**
     * Filled during reset by the TUPLE and CAPTURE deserializers, indexed by field index.
     */
    private ReadOnlyTupleRep[] nestedTuples;
    private List<?> [] nestedLists;
    private Function [] functions;

    /**
     * super(schema) stores the schema first, so the schema check in reset always passes here.
     */
    public ReadOnlyTupleRep(Schema schema, byte[] data, int offset, ByteArrayUtils bau) {
        super(schema);
        reset(schema, data, offset, bau);
    }

    /**
     * Looks up the ByteArrayUtils for the given byte order and delegates to the main constructor.
     */
    public ReadOnlyTupleRep(Schema schema, byte[] data, int offset, ByteOrder b) {
        this(schema, data, offset, ByteArrayUtils.get(b));
    }

    /**
     * Throws if newSchema differs from the current schema, because the per-field arrays are sized
     * and indexed by that schema.
     */
    public void reset(Schema newSchema, byte[] data, int offset, ByteArrayUtils bau) {
        if (!newSchema.equals(getSchema())) {
            throw new RuntimeException(Msg.format("Tuple.reset(), schemas do not match.  Expecting hash: {0}, got: {1}",
                             getSchema().getHashString(), newSchema.getHashString()));
        }

        final int fieldCount = getSchema().getFieldCount();

        // allocate space for value offsets and nested tuples; the schema does not change
        // on reset, so existing arrays are cleared instead of reallocated
        if (valueOffsets == null) {
            valueOffsets = new int[fieldCount];
            nestedTuples = new ReadOnlyTupleRep[fieldCount];
            nestedLists = new List[fieldCount];
            functions = new Function[fieldCount];
        } else {
            Arrays.fill(valueOffsets, 0);
            Arrays.fill(nestedTuples, null);
            Arrays.fill(nestedLists, null);
            Arrays.fill(functions, null);
        }
        this.data = data;
        this.offset = offset;
        this.bau = bau;

        // From here on, the parameter offset is a read cursor that moves through the header, the
        // null mask and then each value.
        offset += getSchema().getHeaderSize();
        
        // The null mask starts right after the header, and field i is bit nullmaskBitOffset + i,
        // so it is addressed in bits.
        int nullmaskBitOffset = offset*8;
        // The first value starts after the whole mask, even when only a few of its bits are used.
        offset += getSchema().getNullMaskSize();

        // loop over fields, deserializing value offsets
        Schema.Field[] fields = getSchema().getFields();
        // Values are packed in field order with no offset table, so each start is found by adding
        // up the sizes of the earlier non-null fields.
        for (int fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
            // A set bit means the field has a value; a clear bit means null and takes no bytes in
            // the value area.
            final int nullBitmaskIsNonNull = BitOps.getBit(data, nullmaskBitOffset + fieldIndex);
            if (nullBitmaskIsNonNull != 0) {

                final Field field = fields[fieldIndex];

                // Stops the walk before a value would be read past the end of the array.
                if (this.offset > offset || offset >= data.length) {
                    throw new IllegalArgumentException(Msg.format("Invalid offset for field: {0}", field.getName()));
                }

                // stash offset back to the array, so we can quickly read it later
                valueOffsets[fieldIndex] = offset;
                // The table is keyed by the field's data type, and the returned byte count moves
                // the cursor to the next value.
                offset += deserialize.get(field).deserialize(data, offset, this, field, bau);
            } else {
                // The byte array itself does not contain the NULL, this offset indicates its' absence.
                valueOffsets[fieldIndex] = -1;
            }
        }
        // Includes the header and null mask, so it is the full span of bytes from this.offset that
        // clone and serialize copy.
        length = offset - this.offset;
    }

    /**
     * Copies exactly the tuple's bytes into a new array and re-parses them at offset 0, so the
     * clone does not share the source buffer.
     */
    @Override
    public ReadOnlyTupleRep clone() throws CloneNotSupportedException {
        byte [] newData = new byte[length];
        System.arraycopy(data, offset, newData, 0, length);
        return new ReadOnlyTupleRep(getSchema(), newData, 0, bau);
    }

    /**
     * The default handler, used for the fixed-size types listed below: it consumes the field's
     * fixed size and stores nothing.
     */
    private static class Deserialize implements Registry.Functor {
        int deserialize(byte[] data, int offset, ReadOnlyTupleRep tup, Field field, ByteArrayUtils bau) {
            // int, long, boolean, double, and timestamp should not need special handling
            return field.getSize();
        }
    }

    /**
     * Registers the default handler for the fixed-size types; the static block adds the
     * variable-size ones.
     */
    private static final Registry<Deserialize> deserialize = new Registry<Deserialize>(new Deserialize(),
        DataType.INT, DataType.LONG, DataType.BOOL, DataType.DOUBLE, DataType.TIMESTAMP);
    static {
        // STRING and BLOB start with a 4-byte length followed by that many bytes.
        deserialize.register(EnumSet.of(DataType.STRING, DataType.BLOB), new Deserialize() {
            @Override
            int deserialize(byte[] data, int offset, ReadOnlyTupleRep tup, Field field, ByteArrayUtils bau) {
                // read the size field for a variable sized entry
                final int size = bau.getInt(data, offset);
                // The length must fit in the bytes left after the prefix; otherwise the walk would
                // go past the array.
                if (size < 0 || size > data.length - offset - 4) {
                    throw new IllegalArgumentException(Msg.format("Invalid size ({0}) in field: {1}", size, field.getName()));
                }
                // The prefix and bytes are padded to a word boundary, so the next value starts
                // aligned.
                return BitOps.roundToWord(4 + size);
            }
        });
        // A nested tuple has a 4-byte size prefix and then its own header, mask and values, parsed
        // in place over the same array.
        deserialize.register(DataType.TUPLE, new Deserialize() {
            @Override
            int deserialize(byte[] data, int offset, ReadOnlyTupleRep tup, Field field, ByteArrayUtils bau) {
                // Get nested tuple size and create object.
                final int expectedSize = bau.getInt(data, offset);
                if (expectedSize < 0 || expectedSize > data.length - offset - 4) {
                    throw new IllegalArgumentException(Msg.format("Invalid size ({0}) in field: {1}", expectedSize, field.getName()));
                }
                final int fieldIndex = field.getIndex();
                tup.nestedTuples[fieldIndex] = new ReadOnlyTupleRep(field.getSchema(), data, offset + 4, bau);
                // Only an assertion: the size given by the prefix must match the length the nested
                // parse measured.
                assert(expectedSize == tup.nestedTuples[fieldIndex].getTupleLength()) : " expected " + expectedSize + " but got " + tup.nestedTuples[fieldIndex].getTupleLength();
                // Unlike strings, there is no word rounding here; the prefix plus the nested size
                // is consumed.
                return 4 + expectedSize;
            }
        });

        // The list parser receives the offset of the size prefix itself, not the offset after it.
        deserialize.register(DataType.LIST, new Deserialize() {
            @Override
            int deserialize(byte[] data, int offset, ReadOnlyTupleRep tup, Field field, ByteArrayUtils bau) {
                final int size = bau.getInt(data, offset);
                if (size < 0 || size > data.length - offset - 4) {
                    throw new IllegalArgumentException(Msg.format("Invalid size ({0}) in field: {1}", size, field.getName()));
                }
                tup.nestedLists[field.getIndex()] = ReadOnlyList.create(field.getElementType(), data, offset, bau);
                return 4 + size;
            }
        });

        // A capture holds its own schema text and then a tuple of that schema, because its layout
        // is not known from the outer schema.
        deserialize.register(DataType.CAPTURE, new Deserialize() {
            @Override
            int deserialize(byte[] data, int offset, ReadOnlyTupleRep tup, Field field, ByteArrayUtils bau) {
                // Pull out the schema and create an instance, then read the tuple that follows it with that schema
                final int schemaSize = bau.getInt(data, offset);
                if (schemaSize < 0 || schemaSize > data.length - offset - 4) {
                    throw new IllegalArgumentException(Msg.format("Invalid size ({0}) in field: {1}", schemaSize, field.getName()));
                }
                int lenSoFar = 4;

                // Uses the platform default charset to turn the schema bytes into text.
                final String xmlSchema = new String(data, offset + lenSoFar, schemaSize);
                // The schema text is padded to a word boundary before the tuple that follows it.
                lenSoFar += BitOps.roundToWord(schemaSize);

                try {
                    final Schema s = new Schema(xmlSchema);

                    final int fieldIndex = field.getIndex();
                    // The nested tuple has no size prefix of its own; its length comes from
                    // parsing it, and that length is added to lenSoFar.
                    tup.nestedTuples[fieldIndex] = new ReadOnlyTupleRep(s, data, offset + 4 + BitOps.roundToWord(schemaSize), bau);

                    lenSoFar += tup.nestedTuples[fieldIndex].getTupleLength();
                    return lenSoFar;
                } catch (StreamBaseException e) {
                    // A schema parse failure is rethrown unchecked, because the Deserialize
                    // signature declares no checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        });

        deserialize.register(DataType.FUNCTION, new Deserialize() {
            @Override
            int deserialize(byte[] data, int offset, ReadOnlyTupleRep tup, Field field, ByteArrayUtils bau) {
                try {
                    // read returns the decoded function and the number of bytes it used; that
                    // count is then rounded to a word.
                    Pair<Function, Integer> fun = SerializationUtil.read((FunctionType)field.getCompleteDataType(), data, offset, bau);
                    tup.functions[field.getIndex()] = fun.first;
                    return BitOps.roundToWord(fun.second.intValue());
                } catch (StreamBaseException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Called after all registrations, so every handler is in place before reset first uses the
        // table.
        deserialize.finishedRegistering();
    }

    @Override
    public int getTupleLength() {
        return length;
    }

    /**
     * Copies the stored bytes unchanged but puts the given tupleId in place of the first four
     * header bytes.
     */
    @Override
    public void serialize(ByteOrderedDataOutput output, int tupleId) {
        output.writeInt(tupleId);
        // The raw bytes are written as they are, so their byte order must match what the output
        // expects.
        assert output.getByteOrder() == bau.getByteOrder() : "TupleRep not the same endianness as ByteOrderedDataOutput";

        output.write(data, offset + 4, length - 4);
    }

    /**
     * Returns the value's offset in data for use by the typed getters; a -1 entry means null and
     * raises NullValueException.
     */
    @Override
    protected int checkTypeAndNonNull(Field field, DataType expectedDataType)
            throws TupleException {
        checkType(field, expectedDataType);

        int valueOffset = valueOffsets[field.getIndex()];
        if (valueOffset >= 0) {
            return valueOffset;
        }

        throw new NullValueException("Encountered a null " + "value in field \"" + field.getName() + "\"");
    }

    /**
     * Validate internal data.
     */
    @Override
    public void verify() throws TupleException {
        // Checks the recorded offsets again and, for variable-size types whose size is negative,
        // checks the length prefix at that offset.
        for (Field field : getSchema().getFields()) {
            if (!isNull(field)) {
                int off = valueOffsets[field.getIndex()];
                if ((offset > off) || (off >= data.length)) {
                    throw new TupleException(Msg.format("Invalid offset for field: {0}", field.getName()));
                }
                // read the size field for a variable sized entry
                if (field.getDataType().getSize() < 0) {
                    int size = bau.getInt(data, off);
                    if (size < 0 || size > data.length - off - 4) {
                        throw new TupleException(Msg.format("Inavlid size ({0}) in field: {1}", size, field.getName()));
                    }
                }
            }
        }
    }

    @Override
    public int getTupleId() throws TupleException {
        // The tuple id is the first int of the header; without a header there is nowhere to read
        // it from.
        if (getSchema().getHeaderSize() > 0) {
            return bau.getInt(data, offset);
        }
        throw new TupleException("getTupleId: no header defined");
    }

    @Override
    public ByteArrayView getBlobBufferImpl(final Field field) throws TupleException {
        int dataOffset = checkTypeAndNonNull(field, DataType.BLOB);
        // The blob starts after the 4-byte length prefix, and its length is read from that prefix.
        return ByteArrayView.makeView(data, dataOffset + 4, bau.getInt(data, dataOffset));
    }

    @Override
    public boolean getBooleanImpl(final Field field) throws TupleException {
        return data[checkTypeAndNonNull(field, DataType.BOOL)] != 0;
    }

    /**
     * Has no type check and does not throw on null; a null field gives TupleRep.BOOL_NULL_VALUE.
     */
    @Override
    public byte getBooleanAsByteImpl(final Field field) throws NullValueException, TupleException {
        int valOff = valueOffsets[field.getIndex()];
        return (valOff >= 0) ? data[valOff] : TupleRep.BOOL_NULL_VALUE;
    }

    @Override
    public double getDoubleImpl(final Field field) throws TupleException {
        return bau.getDouble(data, checkTypeAndNonNull(field, DataType.DOUBLE));
    }

    @Override
    public int getIntImpl(final Field field) throws TupleException {
        return bau.getInt(data, checkTypeAndNonNull(field, DataType.INT));
    }

    @Override
    public long getLongImpl(final Field field) throws TupleException {
        return bau.getLong(data, checkTypeAndNonNull(field, DataType.LONG));
    }

    @Override
    public String getStringImpl(final Field field) throws TupleException {
        int dataOffset = checkTypeAndNonNull(field, DataType.STRING);
        return sms.bytesToString(data, dataOffset + 4, bau.getInt(data, dataOffset));
    }

    @Override
    public Timestamp getTimestampImpl(final Field field) throws TupleException {
        final long timeVal = bau.getLong(data, checkTypeAndNonNull(field, DataType.TIMESTAMP));
        // The low bit of the stored long goes in as the first argument and the rest, shifted
        // right, as the second; a raw value of 7 gives 1 and 3.
        return Timestamp.msecs(timeVal & 0x01L, timeVal >> 1);
    }

    /**
     * Returns the raw packed long without splitting it as getTimestampImpl does, and
     * NULL_TIMESTAMP when the field is null.
     */
    @Override
    public long getTimestampAsLongImpl(final Field field) throws TupleException {
        if (field.getDataType() != DataType.TIMESTAMP) {
            throw new TupleException(field.getName() + " " + "Expecting type: " + DataType.TIMESTAMP + " got type: " + field.getDataType());
        }

        final int offset = valueOffsets[field.getIndex()];
        return (offset >= 0) ? bau.getLong(data, offset) : NULL_TIMESTAMP;
    }

    @Override
    protected Tuple getReadOnlyTuple(final Field field, final int flags) throws TupleException {
        // With THROW_ON_NULL a null field raises; without it the slot is returned as is, and reset
        // left it null for null fields.
        if (BitOps.isSet(flags, THROW_ON_NULL)) {
            checkTypeAndNonNull(field, DataType.TUPLE);
        } else {
            checkType(field, DataType.TUPLE);
        }
        return nestedTuples[field.getIndex()];
    }

    @Override
    public Tuple getCaptureImpl(Field field) throws TupleException {
    	// Checks only the type, so a null capture field gives null.
    	checkType(field, DataType.CAPTURE);
    	return nestedTuples[field.getIndex()];
    }

    @Override
    public List<?> getListImpl(Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.LIST);
        return nestedLists[field.getIndex()];
    }

    @Override
    public boolean isNullImpl(Field field) {
        return valueOffsets[field.getIndex()] < 0;
    }

    /**
     * Parses the same shared array again from the same start, giving a separate object over the
     * same bytes.
     */
    @Override
    public Tuple createReadOnlyTuple() {
        return new ReadOnlyTupleRep(getSchema(), data, offset, bau);
    }

    @Override
    protected Function getFunctionImpl(Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.FUNCTION);
        return functions[field.getIndex()];
    }
}
