package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.internal.DataListFactory;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Tuple class is used to create and access tuple data.
 */
public abstract class Tuple implements Cloneable, CloneableData, Serializable {

    /**
     * Computes the serialized byte length of this tuple. It counts 4 bytes for the tuple id, then
     * the schema's null mask, then the length each non-null top-level field's rep method reports.
     * Null fields add nothing beyond the mask. For example, a schema whose null mask is 1 byte
     * gives 4 + 1 = 5 when every field is null. Nested tuple lengths come entirely from their rep
     * methods. Any exception from a rep method is rethrown as Error.
     */
    public int getTupleLength() {
        int length = 0;

        Schema schema = getSchema();
        // tuple id
        length += Schema.HEADER_SIZE;
        length += schema.getNullMaskSize();

        Field[] fields = schema.getFields();
        // For a schema with no fields, such as EMPTY_TUPLE's, the loop body never runs and
        // isNullImpl is not called. The result is then 4 plus the null mask size.
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (!isNullImpl(field)) {
                try {
                    length += TupleUtil.repMethods.get(field).getFieldLength(this, field);
                } catch (Exception e) {
                    throw new Error("Unexpected exception while computing the length of a TupleRep", e);
                }
            }
        }

        return length;
    }

    /**
     * Determines whether this tuple is read-only
     * 
     * @return {@code true} if this is a read-only tuple
     */
    public abstract boolean isReadOnly();

    /**
     * An empty tuple, i.e., one with no fields. This tuple is <i>read-only</i>, meaning calling any of its setField
     * methods will result in an {@code UnsupportedOperationException}.
     */
    public static final Tuple EMPTY_TUPLE = new Tuple(Schema.EMPTY_SCHEMA) {
        // Sized from the empty schema and never written after construction, so serialize always
        // emits the same mask bytes after the id.
        private final byte[] nullMask = new byte[Schema.EMPTY_SCHEMA.getNullMaskSize()];

        @Override
        public void clear() {
            // Even clear throws, although there is nothing to clear, so this tuple rejects every
            // mutation consistently.
            throwNoFieldException();

        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        protected void setBlobBufferImpl(Field field, ByteArrayView value) throws TupleException {
            throwNoFieldException();

        }

        @Override
        protected void setBooleanImpl(Field field, boolean value) throws TupleException, NullValueException {
            throwNoFieldException();

        }

        @Override
        protected void setDoubleImpl(Field field, double value) throws TupleException, NullValueException {
            throwNoFieldException();

        }

        @Override
        protected void setIntImpl(Field field, int value) throws TupleException, NullValueException {
            throwNoFieldException();
        }

        @Override
        protected void setListImpl(Field field, List<?> value) throws TupleException, NullValueException {
            throwNoFieldException();
        }

        @Override
        protected void setLongImpl(Field field, long value) throws TupleException, NullValueException {
            throwNoFieldException();

        }

        @Override
        protected void setNullImpl(Field field) {
            throwNoFieldException();
        }

        @Override
        protected void setStringImpl(Field field, CharSequence value) throws TupleException {
            throwNoFieldException();
        }

        @Override
        protected void setTimestampImpl(Field field, Timestamp value) throws TupleException {
            throwNoFieldException();
        }

        @Override
        protected void setTimestampImpl(Field field, long value) throws TupleException, NullValueException {
            throwNoFieldException();
        }

        @Override
        public void setTupleId(int id) throws TupleException {
            throwNoFieldException();
        }

        @Override
        protected void setTupleImpl(Field f, Tuple v) throws TupleException {
            throwNoFieldException();
        }

        @Override
        protected void setCaptureImpl(Field f, Tuple v, boolean convert) throws TupleException {
            throwNoFieldException();
        }

        @Override
        protected void setFunctionImpl(Field f, Function t) throws TupleException {
            throwNoFieldException();
        }

        protected void throwNoFieldException() {
            throw new UnsupportedOperationException("attempting to modify a tuple with no fields");
        }

        @Override
        public Tuple createWritableTuple() {
            // Returns this read-only instance. A "writable" copy of the empty tuple therefore
            // still throws on every setter.
            return this;
        }

        @Override
        protected final Tuple getTupleImpl(Field field, int flags) throws TupleException {
            throwNoFieldException();
            return null;
        }

        @Override
        public int getTupleId() throws TupleException {
            // The id is fixed at 0 and setTupleId throws. serialize(output) on this tuple
            // therefore always writes an id of 0.
            return 0;
        }

        @Override
        public void verify() throws TupleException {
        }

        @Override
        public void serialize(ByteOrderedDataOutput output, int tupleId) {
            // Writes the same leading layout every tuple has, the int id at TUPLEID_OFFSET
            // followed by the null mask, with no field data after it.
            output.writeInt(tupleId);
            output.write(nullMask);
        }

        @Override
        protected boolean getBooleanImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return false;
        }

        @Override
        protected byte getBooleanAsByteImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return 0;
        }

        @Override
        protected double getDoubleImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return 0;
        }

        @Override
        protected int getIntImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return 0;
        }

        @Override
        protected long getLongImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return 0;
        }

        @Override
        protected List<?> getListImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return null;
        }

        @Override
        protected String getStringImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return null;
        }

        @Override
        protected Timestamp getTimestampImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return null;
        }

        @Override
        protected long getTimestampAsLongImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return 0;
        }

        @Override
        protected ByteArrayView getBlobBufferImpl(Field field) throws TupleException, NullValueException {
            throwNoFieldException();
            return null;
        }

        @Override
        protected Tuple getCaptureImpl(Field field) throws TupleException {
            throwNoFieldException();
            return null;
        }

        @Override
        protected boolean isNullImpl(Field field) {
            // Throws like every field accessor, since no field can belong to this schema.
            throwNoFieldException();
            return false;
        }

        @Override
        protected Function getFunctionImpl(Field field) throws TupleException {
            throwNoFieldException();
            return null;
        }

        @Override
        public Tuple createReadOnlyTuple() {
            return this;
        }
    };

    /**
     * The flags are bit values passed to getTupleImpl. They can be OR-ed together; resolveField
     * keeps only CREATE_IF_NULL.
     */
    protected static final int NO_FLAGS = 0;

    /**
     * When set, getTupleImpl handles a null leaf tuple by throwing instead of returning null.
     */
    protected static final int THROW_ON_NULL = 1;

    /**
     * When set, getTupleImpl may allocate a nested tuple that is currently null.
     */
    protected static final int CREATE_IF_NULL = 2;

    /**
     * Shared manipulator; within this class only DefaultTupleFormatter.formatBlob uses it.
     */
    private static final StringManipulator sms = StringManipulator.getManipulator();

    /**
     * Null text used by the toString overloads that take no nullRep argument.
     */
    public static final String NULL_STRING = "null";

    /**
     * The offset of the tupleId within the physical tuple data in bytes.
     */
    public static final int TUPLEID_OFFSET = 0;

    /** Special value used to indicate a null timestamp in serialized data. */
    public static final long NULL_TIMESTAMP = Long.MIN_VALUE + 1;

    /**
     * The schema object associated with this tuple. It should never be null.
     */
    private Schema schema;

    /** Lazily created map view of this tuple. */
    private TupleMapView mapView;

    /**
     * Tuple constructor. Intended only for internal use.
     * 
     * @param schema the schema (may not be null) associated with this tuple
     */
    protected Tuple(Schema schema) {
        // The assertion runs only when assertions are enabled. Without them, a null schema is
        // stored and fails at its first use.
        assert schema != null;
        this.schema = schema;
    }

    @Override
    public Tuple clone() throws CloneNotSupportedException {
        // Always throws. Copies are obtained through createWritableTuple, createReadOnlyTuple or
        // copyTuple.
        throw new CloneNotSupportedException();
    }

    public ByteOrder getByteOrder() {
        // The deprecated serialize(byte[], int) uses this order for its scratch buffer.
        return schema.getByteOrder();
    }

    /**
     * @return The schema object associated with this tuple.
     */
    public final Schema getSchema() {
        return schema;
    }

    /**
     * Returns the tuple ID.
     * 
     * @throws TupleException if no tuple ID field exists in the schema.
     * @return Tuple ID.
     */
    public abstract int getTupleId() throws TupleException;

    /**
     * Sets the tuple ID.
     * 
     * @param tupleId Tuple ID
     * @throws TupleException if no tuple ID field exists in the schema.
     */
    public abstract void setTupleId(int tupleId) throws TupleException;

    /**
     * Erases the values of all the fields in the tuple; the tuple will look exactly like it did when originally
     * constructed.
     */
    public abstract void clear();

    /**
     * Verify proper serialization for the tuple.
     * 
     * @throws TupleException if tuple cannot be properly serialized.
     */
    public abstract void verify() throws TupleException;

    /**
     * Serializes the tuple, including its tuple ID, into the given data output.
     * 
     * @param output the data output in which to serialize the tuple
     */
    public final void serialize(ByteOrderedDataOutput output) {
        // getTupleId declares TupleException. Here it becomes RuntimeException so that this method
        // needs no checked exception.
        try {
            serialize(output, getTupleId());
        } catch (TupleException e) {
            throw new RuntimeException("Unable to get the tupleId", e);
        }
    }

    /**
     * Like {@link #serialize(ByteOrderedDataOutput)}, but writes a custom tuple ID instead of this tuple's ID.
     * 
     * @param output the data output in which to serialize the tuple
     * @param tupleID custom tuple ID value to serialize in place of this tuple's actual ID.
     */
    public abstract void serialize(ByteOrderedDataOutput output, int tupleID);

    /**
     * Serializes into a scratch buffer whose initial capacity is data.length, and only then checks
     * the fit against the space after offset. For example, with data.length 100 and offset 40, a
     * 50-byte tuple is copied to indices 40 through 89 and 90 is returned. A 70-byte tuple throws
     * IndexOutOfBoundsException, and data is left unchanged.
     */
    @Deprecated
    public int serialize(byte[] data, int offset) {
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(data.length, getByteOrder());
        serialize(out);
        int sizeUsed = out.getPosition();
        if (sizeUsed > data.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(out.getBuffer(), 0, data, offset, sizeUsed);
        return offset + sizeUsed;
    }

    /**
     * Resolves a field, nested or not, to the tuple that directly holds its leaf value. Callers
     * then pass field.toPathlessField() to that tuple's Impl method. The expected type is checked
     * before any path step runs. So a type mismatch is reported even when an intermediate tuple is
     * null, and with CREATE_IF_NULL a mismatched write never allocates intermediate tuples. A null
     * expected type skips the check; getField, isNull, setField and setNull rely on that to accept
     * any type.
     */
    private Tuple resolveField(Field field, int flags, DataType expectedDataType) throws TupleException {
        if (expectedDataType != null) {
            checkType(field, expectedDataType);
        }
        List<Field> fieldPath = field.getFieldPath();
        if (null == fieldPath) {
            // A field with no path must belong to a schema equal to this tuple's own. A mismatch
            // is raised as IllegalArgumentException, not TupleException. So getField and isNull,
            // which catch TupleException, do not absorb it, and it reaches their callers.
            if (!schema.equals(field.getContainingSchema())) {
                throw new IllegalArgumentException(Msg.format(
                        "Trying to access a tuple''s field \"{0}\" using a field that''s not part of the tuple''s schema", field.getName()));
            }
            return this;
        }
        Tuple tup = this;
        for (int i = 0; i < fieldPath.size(); i++) {
            Field pathlessField = fieldPath.get(i);
            Tuple nestedTuple;
            try {
                // Only the CREATE_IF_NULL bit is passed down; THROW_ON_NULL is always masked off
                // here. A null intermediate therefore comes back as a null return, which the check
                // below turns into a NullValueException carrying the path.
                nestedTuple = tup.getTupleImpl(pathlessField, (flags & CREATE_IF_NULL));
            } catch (TupleException e) {
                // A TupleException while walking the path is treated as an internal error. It is
                // rethrown as Error, so it is never seen by callers as a TupleException.
                throw new Error(
                        "Internal error: Exception while trying to fetch a non-null nested tuple during field path resolution",
                        e);
            }
            if (nestedTuple == null) {
                // The count i + 1 includes the path element that just came back null, so the
                // message names the path up to and including that element.
                throw new NullValueException("Encountered a null value in field \"" + Util.join(".",
                        fieldPath, i + 1) + "\"");
            } else {
                tup = nestedTuple;
            }
        }
        return tup;
    }

    /**
     * Gets a boolean field value from this tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the boolean field value
     * @throws TupleException If the field's type is not BOOL, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final boolean getBoolean(String fieldPathName) throws TupleException, NullValueException {
        return getBoolean(schema.getField(fieldPathName));
    }

    /**
     * Gets a boolean field value the name of this field is not known, but its field number is.
     * 
     * @param index the index of the field, starting with 0
     * @return the boolean field value
     * @throws TupleException If the field's type is not BOOL
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final boolean getBoolean(int index) throws TupleException, NullValueException {
        return getBoolean(schema.getField(index));
    }

    /**
     * Gets a boolean field value from this tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the boolean field value
     * @throws TupleException If the field's type is not BOOL, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public boolean getBoolean(Field field) throws TupleException, NullValueException {
        // Getters resolve with NO_FLAGS, so reading never asks for intermediate tuples to be
        // created. A null intermediate surfaces as NullValueException.
        return resolveField(field, NO_FLAGS, DataType.BOOL).getBooleanImpl(field.toPathlessField());
    }

    protected abstract boolean getBooleanImpl(Field field) throws TupleException, NullValueException;

    /**
     * Resolves the path exactly like getBoolean; only the returned representation differs.
     */
    public byte getBooleanAsByte(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.BOOL).getBooleanAsByteImpl(field.toPathlessField());
    }

    public final byte getBooleanAsByte(int index) throws TupleException, NullValueException {
        return getBooleanAsByte(schema.getField(index));
    }

    protected abstract byte getBooleanAsByteImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets a 64 bit floating point field value.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the double field value
     * @throws TupleException If the field's type is not DOUBLE, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final double getDouble(String fieldPathName) throws TupleException, NullValueException {
        return getDouble(schema.getField(fieldPathName));
    }

    /**
     * Gets a 64 bit floating point field value when the name of this field is not known, but its field number is.
     * 
     * @param index the index of the field, starting with 0
     * @return the double field value
     * @throws TupleException If the field's type is not DOUBLE
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final double getDouble(int index) throws TupleException, NullValueException {
        return getDouble(schema.getField(index));
    }

    /**
     * Gets a 64 bit floating point field value from this tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the double field value
     * @throws TupleException If the field's type is not DOUBLE, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public double getDouble(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.DOUBLE).getDoubleImpl(field.toPathlessField());
    }

    protected abstract double getDoubleImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets the integer field value for the specified tuple and field.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the integer field value
     * @throws TupleException if the field's type is not INT, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final int getInt(String fieldPathName) throws TupleException, NullValueException {
        return getInt(schema.getField(fieldPathName));
    }

    /**
     * Gets the integer field value when the name of this field is unknown, but its number is.
     * 
     * @param index the index of the field, starting with 0
     * @return the integer field value
     * @throws TupleException if the field's type is not INT
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final int getInt(int index) throws TupleException, NullValueException {
        return getInt(schema.getField(index));
    }

    /**
     * Gets the integer field value for the specified tuple and field.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the integer field value
     * @throws TupleException if the field's type is not INT, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public int getInt(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.INT).getIntImpl(field.toPathlessField());
    }

    protected abstract int getIntImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets the 64 bit integer field value for the specified tuple and field.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the long field value
     * @throws TupleException if the field's type is not LONG, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException if the field's value is NULL.
     * @see #isNull(String)
     */
    public final long getLong(String fieldPathName) throws TupleException, NullValueException {
        return getLong(schema.getField(fieldPathName));
    }

    /**
     * Gets a 64 bit integer field value when the name of this field is unknown, but its field number is.
     * 
     * @param index the index of the field, starting with 0
     * @return the long field value
     * @throws TupleException if the field's type is not LONG
     * @throws NullValueException if the field's value is NULL.
     * @see #isNull(String)
     */
    public final long getLong(int index) throws TupleException, NullValueException {
        return getLong(schema.getField(index));
    }

    /**
     * Gets the 64 bit integer field value for the specified tuple and field.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the long field value
     * @throws TupleException if the field's type is not LONG, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException if the field's value is NULL.
     * @see #isNull(String)
     */
    public long getLong(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.LONG).getLongImpl(field.toPathlessField());
    }

    protected abstract long getLongImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets the list field value for the specified tuple and field.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the list field value
     * @throws TupleException if the field's type is not LIST, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final List<?> getList(String fieldPathName) throws TupleException, NullValueException {
        return getList(schema.getField(fieldPathName));
    }

    /**
     * Gets the list field value for the specified tuple and field.
     * 
     * @param index the index of the list field
     * @return the List field value
     * @throws TupleException if the field's type is not LIST, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final List<?> getList(int index) throws TupleException, NullValueException {
        return getList(schema.getField(index));
    }

    /**
     * Gets the list field value for the specified tuple and field.
     * 
     * @param field - The field to access
     * @return the List field value
     * @throws TupleException if the field's type is not LIST, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public List<?> getList(Field field) throws TupleException, NullValueException {
        // The result is wrapped so callers cannot modify the stored list through it. getListImpl
        // must not return null, because Collections.unmodifiableList throws NullPointerException
        // for a null list.
        return Collections.unmodifiableList(resolveField(field, NO_FLAGS, DataType.LIST).getListImpl(field.toPathlessField()));
    }

    protected abstract List<?> getListImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets a String field value from this tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the String field value
     * @throws TupleException If the field's type is not STRING, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public final String getString(String fieldPathName) throws TupleException, NullValueException {
        return getString(schema.getField(fieldPathName));
    }

    /**
     * Gets a String field value from this tuple.
     * 
     * @param index the index of the field, which must be of type STRING
     * @return the String field value
     * @throws TupleException if the field's type is not STRING
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final String getString(int index) throws TupleException, NullValueException {
        return getString(schema.getField(index));
    }

    /**
     * Gets a String field value from this tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the String field value
     * @throws TupleException if the field's type is not STRING, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public String getString(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.STRING).getStringImpl(field.toPathlessField());
    }

    protected abstract String getStringImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets a timestamp field value from this tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the timestamp field value
     * @throws TupleException If the field's type is not TIMESTAMP, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public final Timestamp getTimestamp(String fieldPathName) throws TupleException, NullValueException {
        return getTimestamp(schema.getField(fieldPathName));
    }

    /**
     * Gets a timestamp field value from this tuple.
     * 
     * @param index the index of the field
     * @return the timestamp field value
     * @throws TupleException if the field's type is not TIMESTAMP
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final Timestamp getTimestamp(int index) throws TupleException, NullValueException {
        return getTimestamp(schema.getField(index));
    }

    /**
     * Gets a timestamp field value from this tuple.
     * 
     * @param field the field to access, which must be of type TIMESTAMP. If field is a nested field, nested tuples are
     *        resolved recursively.
     * @return the timestamp field value
     * @throws TupleException if the field's type is not TIMESTAMP, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public Timestamp getTimestamp(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.TIMESTAMP).getTimestampImpl(field.toPathlessField());
    }

    protected abstract Timestamp getTimestampImpl(Field field) throws TupleException, NullValueException;

    /**
     * Returns the timestamp in java format
     * 
     * @param field Field to check for value.
     * @return Long value representing the time.
     * @throws TupleException If the field's type is not TIMESTAMP, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public long getTimestampAsLong(Field field) throws TupleException, NullValueException {
        // Resolves like getTimestamp, but reads the native long form without building a Timestamp.
        return resolveField(field, NO_FLAGS, DataType.TIMESTAMP).getTimestampAsLongImpl(field.toPathlessField());
    }

    /**
     * Returns the timestamp in java format
     * 
     * @param index the index of the field
     * @return Long value representing the time.
     * @throws TupleException If the field's type is not TIMESTAMP
     * @throws NullValueException If the field's value is NULL.
     */
    public final long getTimestampAsLong(int index) throws TupleException, NullValueException {
        return getTimestampAsLong(schema.getField(index));
    }

    protected abstract long getTimestampAsLongImpl(Field field) throws TupleException, NullValueException;

    /**
     * Gets a blob value as a view onto a byte array.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return A read-only view of a byte array.
     * @throws TupleException if the field type is not BLOB, or there is a DataTypeException upon resolution of nested
     *         tuple fields.
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final ByteArrayView getBlobBuffer(String fieldPathName) throws TupleException, NullValueException {
        return getBlobBuffer(schema.getField(fieldPathName));
    }

    /**
     * Gets a blob value as a view onto a byte array.
     * 
     * @param index the index of the field
     * @return a read-only view of a byte array.
     * @throws TupleException if the field type is not BLOB
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final ByteArrayView getBlobBuffer(int index) throws TupleException, NullValueException {
        return getBlobBuffer(schema.getField(index));
    }

    /**
     * Gets a blob value as a view onto a byte array.
     * 
     * @param field the field to fetch, which must be of type BLOB
     * @return the blob field value
     * @throws TupleException if the field's type is not BLOB
     * @throws NullValueException If the field's value is NULL.
     */
    public ByteArrayView getBlobBuffer(Field field) throws TupleException, NullValueException {
        return resolveField(field, NO_FLAGS, DataType.BLOB).getBlobBufferImpl(field.toPathlessField());
    }

    protected abstract ByteArrayView getBlobBufferImpl(Field field) throws TupleException, NullValueException;

    /**
     * With CREATE_IF_NULL set, the implementation may allocate a null nested tuple. A null return
     * is reported by resolveField as a null value along the path.
     */
    protected abstract Tuple getTupleImpl(Field field, int flags) throws TupleException;

    /**
     * Gets a nested tuple from this tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the tuple field value
     * @throws TupleException If the field's type is not TUPLE, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public Tuple getTuple(Field field) throws TupleException, NullValueException {
        // The path is walked without creation. THROW_ON_NULL is passed only for the leaf lookup,
        // so a null leaf is handled by getTupleImpl according to that flag.
        return resolveField(field, NO_FLAGS, DataType.TUPLE).getTupleImpl(field.toPathlessField(),
                THROW_ON_NULL);
    }

    /**
     * CREATE_IF_NULL is used both along the path and at the leaf, combined with THROW_ON_NULL into
     * the value 3. A read through this method can therefore change this tuple by allocating nested
     * tuples.
     */
    public Tuple getAllocatedTuple(Field field) throws TupleException {
        return resolveField(field, CREATE_IF_NULL, DataType.TUPLE).getTupleImpl(field.toPathlessField(),
                THROW_ON_NULL | CREATE_IF_NULL);
    }

    /**
     * Gets a nested tuple from this tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the tuple field value
     * @throws TupleException If the field's type is not TUPLE, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     * @throws NullValueException If the field's value is NULL.
     */
    public final Tuple getTuple(String fieldPathName) throws TupleException, NullValueException {
        return getTuple(schema.getField(fieldPathName));
    }

    /**
     * Returns the tuple at the named field. This method may allocate the tuple if the field is NULL.
     * 
     * @param fieldPathName Path name indicating the field to access. When the field referred to by this path name is a
     *        leaf simple type, nested tuples are resolved using the schema of this tuple.
     * @return the tuple field value
     * @exception TupleException If the field's type is not TUPLE, or there is a DataTypeException upon resolution of
     *            nested tuple fields.
     */
    public final Tuple getAllocatedTuple(String fieldPathName) throws TupleException {
        return getAllocatedTuple(schema.getField(fieldPathName));
    }

    /**
     * Gets a nested tuple from this tuple by field number.
     * 
     * @param index the index of the field
     * @return the tuple field value
     * @throws TupleException If the field's type is not TUPLE
     * @throws NullValueException If the field's value is NULL.
     * @see #isNull(String)
     */
    public final Tuple getTuple(int index) throws TupleException, NullValueException {
        return getTuple(schema.getField(index));
    }

    /**
     * Returns the tuple at the numbered field. This method may allocate the tuple if the field is NULL.
     * 
     * @param index the index of the field
     * @return the tuple field value
     * @exception TupleException if the field's type is not TUPLE
     */
    public final Tuple getAllocatedTuple(int index) throws TupleException {
        return getAllocatedTuple(schema.getField(index));
    }

    /**
     * Gets a nested capture tuple from this tuple.
     * 
     * @param field the field to access, which must be of type CAPTURE. If field is a nested field, nested tuples are
     *        resolved recursively.
     * @return the capture tuple field value
     * @throws TupleException If the field's type is not CAPTURE
     */
    public final Tuple getCapture(Field field) throws TupleException {
        // Captures resolve the path without creation and apply no null-flag handling of their own.
        return resolveField(field, NO_FLAGS, DataType.CAPTURE).getCaptureImpl(field.toPathlessField());
    }

    /**
     * Gets a nested capture tuple from this tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. Nested tuples are resolved recursively.
     * @return the capture tuple field value
     * @throws TupleException if the field's type is not CAPTURE, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public final Tuple getCapture(String fieldPathName) throws NullValueException, TupleException {
        return getCapture(schema.getField(fieldPathName));
    }

    /**
     * Gets a nested capture tuple from this tuple by field number.
     * 
     * @param index the index of the field
     * @return the capture tuple field value
     * @throws TupleException If the field's type is not CAPTURE
     */
    public final Tuple getCapture(int index) throws NullValueException, TupleException {
        return getCapture(schema.getField(index));
    }

    protected abstract Tuple getCaptureImpl(Field field) throws TupleException;

    /**
     * Gets the value of the field as an Object.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @return the field value, or null if the tuple contains a null value in the specified field or the field cannot
     *         be resolved.
     */
    public final Object getField(Field field) {
        // Resolves with no expected type, so a field of any type can be read. A null intermediate
        // tuple or any TupleException during resolution yields null, the same result as a null
        // leaf value. A TupleException while reading the leaf becomes RuntimeException. A field
        // from a foreign schema still throws IllegalArgumentException.
        Tuple resolvedTuple;
        try {
            resolvedTuple = resolveField(field, NO_FLAGS, null);
        } catch (NullValueException e) {
            return null;
        } catch (TupleException e) {
            return null;
        }

        try {
            Field pathlessField = field.toPathlessField();

            if (resolvedTuple.isNullImpl(pathlessField)) {
                return null;
            } else {
                return TypeRegistries.getNonNullTupleField(resolvedTuple, pathlessField);
            }
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Gets the value of the field as an Object.
     * 
     * @param index the field number.
     * @return the field value.
     * @throws TupleException
     */
    public final Object getField(int index) throws TupleException {
        return getField(schema.getField(index));
    }

    /**
     * Unlike getField, nothing is swallowed here. A null intermediate tuple or a TupleException
     * surfaces as RuntimeException, and the value is formatted through TypeRegistries with the
     * given formatter.
     */
    public final String getFieldAsString(Field field, TupleFormatter formatter) {
        String fieldStr;
        try {
            fieldStr = TypeRegistries.formatTupleField(resolveField(field, NO_FLAGS, null),
                    field.toPathlessField(), formatter).toString();
        } catch (NullValueException e) {
            throw new RuntimeException(e);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }

        return fieldStr;
    }

    /**
     * Gets the value of the field as an Object
     * 
     * @param fieldPathName field to access
     * @return the field value, or null if the field's value is NULL.
     * @throws TupleException
     */
    public final Object getField(String fieldPathName) throws TupleException {
        return getField(schema.getField(fieldPathName));
    }

    /**
     * Determines if a field's value is NULL.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        are resolved using the schema of this tuple.
     * @return If determinable, {@code true} is returned only if the field referred to by the field path contains a NULL
     *         value.
     * @throws TupleException if a nested tuple field cannot be resolved.
     */
    public final boolean isNull(String fieldPathName) throws TupleException {
        return isNull(schema.getField(fieldPathName));
    }

    /**
     * Determines if a field's value is NULL.
     * 
     * @param index the index of the field to access
     * @return {@code true} if the field is currently NULL
     * @throws TupleException if a nested tuple field cannot be resolved
     */
    public final boolean isNull(int index) throws TupleException {
        return isNull(schema.getField(index));
    }

    /**
     * Determines if a field's value is NULL.
     * 
     * @param field the field to access. If field is a nested field, all nested tuple fields are recursively suspect to
     *        contain NULL values.
     * @return {@code true} is returned only if the field referred to by the field path contains a NULL value
     */
    public boolean isNull(Field field) {
        try {
            // A path that cannot be resolved, whether from a null intermediate or any other
            // TupleException, counts as null. A true result therefore does not prove that the leaf
            // itself exists.
            return resolveField(field, NO_FLAGS, null).isNullImpl(field.toPathlessField());
        } catch (NullValueException e) {
            return true;

        } catch (TupleException e) {
            return true;
        }
    }

    protected abstract boolean isNullImpl(Field field);

    /**
     * Sets a boolean field in the tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the boolean value
     * @throws TupleException If the field is not of type BOOL, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setBoolean(String fieldPathName, boolean val) throws TupleException, NullValueException {
        setBoolean(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a boolean field value.
     * 
     * @param index the index of the field
     * @param val the boolean value to store in the field
     * @throws TupleException if the field is not of type BOOL, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setBoolean(int index, boolean val) throws TupleException, NullValueException {
        setBoolean(schema.getField(index), val);
    }

    /**
     * Sets a boolean field value.
     * 
     * @param field the field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the boolean value to set
     * @throws TupleException If the field is not of type BOOL or of type CAPTURE.
     */
    public void setBoolean(Field field, boolean val) throws TupleException {
        // Setters resolve with CREATE_IF_NULL, so null intermediate tuples on the path are
        // requested to be created before the leaf is written. The type is checked first, so a
        // wrong-type call creates nothing.
        resolveField(field, CREATE_IF_NULL, DataType.BOOL).setBooleanImpl(field.toPathlessField(), val);
    }

    protected abstract void setBooleanImpl(Field field, boolean val) throws TupleException, NullValueException;

    /**
     * Sets a 64 bit floating point field value.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the double value to place in the field
     * @throws TupleException if the field is not of type DOUBLE, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setDouble(String fieldPathName, double val) throws TupleException, NullValueException {
        setDouble(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a 64 bit floating point field value in the tuple.
     * 
     * @param index the index of the field
     * @param val the double value to place in the field
     * @throws TupleException if the field is not of type DOUBLE, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setDouble(int index, double val) throws TupleException, NullValueException {
        setDouble(schema.getField(index), val);
    }

    /**
     * Sets a 64 bit floating point field value in the tuple.
     * 
     * @param field the field to set, which must be of type DOUBLE. If field is a nested field, all nested tuple fields
     *        are existence ensured (that is, set to schema values if NULL) recursively.
     * @param val the double value to set
     * @throws TupleException if the field is not of type DOUBLE, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public void setDouble(Field field, double val) throws TupleException {
        resolveField(field, CREATE_IF_NULL, DataType.DOUBLE).setDoubleImpl(field.toPathlessField(), val);
    }

    protected abstract void setDoubleImpl(Field field, double val) throws TupleException, NullValueException;

    /**
     * Sets the integer field value in the tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the integer value to place in the field
     * @throws TupleException if the field is not of type INT, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setInt(String fieldPathName, int val) throws TupleException, NullValueException {
        setInt(schema.getField(fieldPathName), val);
    }

    /**
     * Sets an integer field value in the tuple.
     * 
     * @param index the index of the field to be set
     * @param val the integer value to be assigned
     * @throws TupleException if the field is not of type INT, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setInt(int index, int val) throws TupleException, NullValueException {
        setInt(schema.getField(index), val);
    }

    /**
     * Sets the integer field value in the tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the integer value to place in the field
     * @throws TupleException If the field is not of type INT.
     */
    public void setInt(Field field, int val) throws TupleException {
        resolveField(field, CREATE_IF_NULL, DataType.INT).setIntImpl(field.toPathlessField(), val);
    }

    protected abstract void setIntImpl(Field field, int val) throws TupleException, NullValueException;

    /**
     * Sets a blob field.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param newBuf the byte array. If newBuf is not readonly, a copy is made from the underlying array.
     * @throws TupleException if the field is not of type BLOB, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setBlobBuffer(String fieldPathName, ByteArrayView newBuf) throws TupleException {
        setBlobBuffer(schema.getField(fieldPathName), newBuf);
    }

    /**
     * Sets a blob field.
     * 
     * @param index the index of the field
     * @param newBuf the byte array. If newBuf is not readonly, a copy is made from the underlying array.
     * @throws TupleException if the field is not of type BLOB, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setBlobBuffer(int index, ByteArrayView newBuf) throws TupleException {
        setBlobBuffer(schema.getField(index), newBuf);
    }

    /**
     * Sets a blob field in the tuple.
     * 
     * @param field The field to set. If field is a nested field, all nested tuple fields are existence ensured (that
     *        is, set to schema values if NULL) recursively.
     * @param newBuf the byte array naming the blob field's value. If newBuf is not readonly, a copy is made from the
     *        underlying array.
     * @throws TupleException if the field is not of type BLOB, or there is a problem resolving any nested tuple fields.
     */
    public void setBlobBuffer(Field field, ByteArrayView newBuf) throws TupleException {
        resolveField(field, CREATE_IF_NULL, DataType.BLOB).setBlobBufferImpl(field.toPathlessField(), newBuf);
    }

    protected abstract void setBlobBufferImpl(Field field, ByteArrayView newBuf) throws TupleException;

    /**
     * Sets a 64 bit integer field value in the tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the long value
     * @throws TupleException if the field is not of type LONG, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setLong(String fieldPathName, long val) throws TupleException, NullValueException {
        setLong(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a 64 bit integer field value in the tuple.
     * 
     * @param index the index of the field
     * @param val the long value
     * @throws TupleException if the field is not of type LONG, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setLong(int index, long val) throws TupleException, NullValueException {
        setLong(schema.getField(index), val);
    }

    /**
     * Sets a 64 bit integer field value in the tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the integer value to place in the field
     * @throws TupleException If the field is not of type LONG, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public void setLong(Field field, long val) throws TupleException {
        resolveField(field, CREATE_IF_NULL, DataType.LONG).setLongImpl(field.toPathlessField(), val);
    }

    protected abstract void setLongImpl(Field field, long val) throws TupleException, NullValueException;

    /**
     * Sets a list field value in the tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the list value
     * @throws TupleException if the field is not of type LIST, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setList(String fieldPathName, List<?> val) throws TupleException, NullValueException {
        setList(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a list field value in the tuple.
     * 
     * @param index the index of the field
     * @param val the list value
     * @throws TupleException if the field is not of type LIST, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setList(int index, List<?> val) throws TupleException, NullValueException {
        setList(schema.getField(index), val);
    }

    /**
     * Sets a list field value in the tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the list value to place in the field
     * @throws TupleException If the field is not of type LIST, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public void setList(Field field, List<?> val) throws TupleException {
        // Path resolution, which may allocate null intermediate tuples, runs before the element
        // check. So intermediates can already exist when the check throws. checkType compares only
        // the top-level LIST type, which is why element compatibility is checked separately here.
        // A null list skips the check and goes straight to setListImpl.
        Tuple nestedTuple = resolveField(field, CREATE_IF_NULL, DataType.LIST);
        if (null != val) {
            /*
             * Have the list factory check each element in the val list; this method call will throw an exception if the
             * elements are not compatible with the declared list type.
             */
            DataListFactory.checkElements(val, field.getElementType());
        }
        nestedTuple.setListImpl(field.toPathlessField(), val);
    }

    protected abstract void setListImpl(Field field, List<?> val) throws TupleException, NullValueException;

    /**
     * Sets a String field value in the tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the string value
     * @throws TupleException if the field is not of type STRING, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setString(String fieldPathName, CharSequence val) throws TupleException {
        setString(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a String field value in the tuple.
     * 
     * @param index the index of the field to set
     * @param val the string value to put in the field
     * @throws TupleException if the field is not of type STRING, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setString(int index, CharSequence val) throws TupleException {
        setString(schema.getField(index), val);
    }

    /**
     * Sets a String field value in the tuple.
     * 
     * @param field the field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the string value
     * @throws TupleException If the field is not of type STRING.
     */
    public final void setString(Field field, CharSequence val) throws TupleException {
        resolveField(field, CREATE_IF_NULL, DataType.STRING).setStringImpl(field.toPathlessField(), val);
    }

    protected abstract void setStringImpl(Field field, CharSequence v) throws TupleException;

    /**
     * Sets a timestamp field in the tuple.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the timestamp value. This can be null.
     * @throws TupleException if the field is not of type TIMESTAMP, the field is of type CAPTURE, or there is a problem
     *         resolving any nested tuple fields.
     * @throws NullValueException if a nested resolved tuple is NULL.
     */
    public final void setTimestamp(String fieldPathName, Timestamp val) throws TupleException {
        setTimestamp(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a timestamp field in the tuple.
     * 
     * @param index the index of the field to set
     * @param val the timestamp value
     * @throws TupleException if the field is not of type TIMESTAMP, or the field is of type CAPTURE
     * @throws NullValueException if a nested resolved tuple is NULL
     */
    public final void setTimestamp(int index, Timestamp val) throws TupleException {
        setTimestamp(schema.getField(index), val);
    }

    /**
     * Sets a timestamp field in the tuple.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the timestamp value
     * @throws TupleException If the field is not of type TIMESTAMP.
     */
    public void setTimestamp(Field field, Timestamp val) throws TupleException {
        resolveField(field, CREATE_IF_NULL, DataType.TIMESTAMP).setTimestampImpl(field.toPathlessField(), val);
    }

    protected abstract void setTimestampImpl(Field field, Timestamp val) throws TupleException;

    /**
     * Replaces the value of a timestamp field with its native long form.
     * 
     * @param field
     * @param val
     * @throws TupleException If the field is not of type TIMESTAMP.
     */
    void setTimestampRep(Field field, long val) throws TupleException {
        // Package-private write of the native long form. It resolves like setTimestamp but
        // bypasses Timestamp.
        resolveField(field, CREATE_IF_NULL, DataType.TIMESTAMP).setTimestampImpl(field.toPathlessField(), val);
    }

    /**
     * Fills a timestamp field directly with its native long form.
     * 
     * @param field the field to access.
     * @param val the timestamp value.
     * @throws TupleException if the field is not of type TIMESTAMP.
     */
    protected abstract void setTimestampImpl(Field field, long val) throws TupleException, NullValueException;

    protected abstract void setTupleImpl(Field field, Tuple val) throws TupleException;

    /**
     * Sets a nested tuple field.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the tuple.
     * @throws TupleException due to a DataTypeException upon resolution of nested tuple fields, or if the field is not
     *         of type TUPLE.
     */
    public final void setTuple(String fieldPathName, Tuple val) throws TupleException {
        setTuple(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a nested tuple field.
     * 
     * @param index the index of the field
     * @param val the tuple
     * @throws TupleException due to a DataTypeException upon resolution of nested tuple fields, or if the field is not
     *         of type TUPLE.
     */
    public final void setTuple(int index, Tuple val) throws TupleException {
        setTuple(schema.getField(index), val);
    }

    /**
     * Sets a nested tuple field.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the tuple.
     * @throws TupleException due to a DataTypeException upon resolution of nested tuple fields, or if the field is not
     *         of type TUPLE.
     */
    public void setTuple(Field field, Tuple val) throws TupleException {
        // The value's schema must have the same fields as the field's declared schema; a null
        // value skips the check. A mismatch is IllegalArgumentException, raised after resolution,
        // so intermediate tuples may already have been allocated by then.
        Tuple tuple = resolveField(field, CREATE_IF_NULL, DataType.TUPLE);
        if (val != null && !val.getSchema().sameFieldsAs(field.getSchema())) {
            throw new IllegalArgumentException(MessageFormat.format("Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''",
                    val.getSchema().toHumanString(), field.getSchema().toHumanString()));
        }
        tuple.setTupleImpl(field.toPathlessField(), val);
    }

    /**
     * Builds a new, detached map keyed by top-level field names only. Null fields are left out
     * instead of being mapped to null, so containsKey tells a null field from a set one. Unlike
     * toMapView, later changes to the tuple do not show up in this map.
     */
    public Map<String, Object> getFields() {
        Map<String, Object> m = new HashMap<String, Object>(schema.getFieldCount());

        for (Field field : schema.getFields()) {
            if (!isNull(field)) {
                m.put(field.getName(), getField(field));
            }
        }

        return m;
    }

    /**
     * Iterates the schema, not the map. A field whose name is missing from the map gets null from
     * values.get, so setField sets it to null. A partial map therefore clears every field it
     * leaves out, and keys naming no field are ignored.
     */
    public void setFields(Map<String, Object> values) throws TupleException {
        for (Field field : this.schema.getFields()) {
            setField(field, values.get(field.getName()));
        }
    }

    /**
     * Sets a nested capture tuple field.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param tuple the tuple to set
     * @throws TupleException if a nested tuple field cannot be resolved
     */
    public final void setCapture(Field field, Tuple tuple) throws TupleException {
        // Passes false as the copy argument to setCaptureImpl.
        resolveField(field, CREATE_IF_NULL, DataType.CAPTURE).setCaptureImpl(field.toPathlessField(), tuple, false);
    }

    /**
     * Sets a nested capture tuple field.
     * 
     * @param fieldPathName Path name specifying the field to set.
     * @param tuple the tuple to set
     * @throws TupleException if a nested tuple field cannot be resolved
     */
    public final void setCapture(String fieldPathName, Tuple tuple) throws TupleException {
        setCapture(schema.getField(fieldPathName), tuple);
    }

    /**
     * Sets a nested capture tuple field.
     * 
     * @param index the index of the field to set
     * @param tuple the tuple to set
     * @throws TupleException if a nested tuple field cannot be resolved
     */
    public final void setCapture(int index, Tuple tuple) throws TupleException {
        setCapture(schema.getField(index), tuple);
    }

    protected abstract void setCaptureImpl(Field field, Tuple tuple, boolean copy) throws TupleException;

    /**
     * Gets a function field.
     * 
     * @param fieldIndex The index of the field to access.
     * @return the Function
     * @throws TupleException If the field's type is not FUNCTION, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public final Function getFunction(int fieldIndex) throws TupleException {
        return getFunction(schema.getField(fieldIndex));
    }

    /**
     * Gets a function field.
     * 
     * @param fieldName The name of the field to access.
     * @return the Function
     * @throws TupleException If the field's type is not FUNCTION, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public final Function getFunction(String fieldName) throws TupleException {
        return getFunction(schema.getField(fieldName));
    }

    /**
     * Gets a function field.
     * 
     * @param field The field to access.
     * @return the Function
     * @throws TupleException If the field's type is not FUNCTION, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public final Function getFunction(Field field) throws TupleException {
        // Reading a function resolves the path without creation, like the other getters.
        return resolveField(field, NO_FLAGS, DataType.FUNCTION).getFunctionImpl(field.toPathlessField());
    }

    /**
     * Gets a function field.
     * 
     * @param field The field to access.
     * @return the Function
     * @throws TupleException If the field cannot be read.
     */
    protected abstract Function getFunctionImpl(Field field) throws TupleException;

    /**
     * Sets a function field.
     * 
     * @param fieldIndex the index of the field to set.
     * @param function the function to set
     * @throws TupleException If the field's type is not FUNCTION, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public final void setFunction(int fieldIndex, Function function) throws TupleException {
        setFunction(schema.getField(fieldIndex), function);
    }

    /**
     * Sets a function field.
     * 
     * @param fieldName Path name specifying the field to set.
     * @param function The function.
     * @throws TupleException If the field's type is not FUNCTION, or there is a DataTypeException upon resolution of
     *         nested tuple fields.
     */
    public final void setFunction(String fieldName, Function function) throws TupleException {
        setFunction(schema.getField(fieldName), function);
    }

    /**
     * Sets a function field.
     * 
     * @param field the field to set.
     * @param function The function.
     * @throws TupleException If the function's type does not match the field, the field's type is not FUNCTION, or
     *         there is a DataTypeException upon resolution of nested tuple fields.
     */
    public final void setFunction(Field field, Function function) throws TupleException {
        // A null function is stored as a NULL field through setNull. Otherwise the complete type,
        // built from the argument schema and return type, must equal the field's complete type.
        // This check runs before path resolution, so a mismatch throws TupleException without
        // allocating intermediate tuples.
        if (function == null) {
            setNull(field);
            return;
        }

        CompleteDataType inType = CompleteDataType.forFunction(function.getArgumentSchema(), function.getReturnType());
        if (!field.getCompleteDataType().equals(inType)) {
            throw new TupleException(Msg.format("Provided function of type {0} does not match field of type {1}",
                    inType, field.getCompleteDataType()));
        }

        resolveField(field, CREATE_IF_NULL, DataType.FUNCTION).setFunctionImpl(field.toPathlessField(),
                function);
    }

    protected abstract void setFunctionImpl(Field f, Function t) throws TupleException;

    /**
     * Sets a field value using an Object.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the object corresonding to the registered type for this field.
     * @throws TupleException if there is a problem resolving any nested tuple fields, the value's object type does not
     *         conform with the field's expected data type.
     */
    public final void setField(String fieldPathName, Object val) throws TupleException {
        setField(schema.getField(fieldPathName), val);
    }

    /**
     * Sets a field value using an Object.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @param val the object corresonding to the registered type for this field.
     * @param csvFormat The format info object to transfer more specific details about the encoding strings into the
     *        tuple: especially relevant for dates parsing.
     * @throws TupleException if there is a problem resolving any nested tuple fields, the value's object type does not
     *         conform with the field's expected data type.
     * @throws RuntimeException on a parse error.
     */
    public final void setField(String fieldPathName, Object val, CSV.FormatInfo csvFormat) throws TupleException {
        setField(schema.getField(fieldPathName), val, csvFormat);
    }

    /**
     * Sets the field value from an Object.
     * 
     * @param index the index of the field to access
     * @param val the Object reference
     * @throws TupleException if there is a problem resolving any nested tuple fields, or the value's object type does
     *         not conform with the field's expected data type.
     */
    public final void setField(int index, Object val) throws TupleException {
        setField(schema.getField(index), val);
    }

    /**
     * Sets the value of a field using an Object.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the corresonding Object of the registered type for this field.
     * @throws TupleException if there is a problem resolving any nested tuple fields, the value's object type does not
     *         conform with the field's expected data type.
     */
    public final void setField(Field field, Object val) throws TupleException {
        // No expected type is passed, so conversion and type conformance are left to
        // TypeRegistries.setTupleField. A null value sets the resolved leaf to NULL on the
        // innermost tuple.
        Tuple tup = resolveField(field, CREATE_IF_NULL, null);
        if (val == null) {
            tup.setNull(field.toPathlessField());
        } else {
            TypeRegistries.setTupleField(tup, field.toPathlessField(), val);
        }
    }

    /**
     * Sets the value of a field using an Object.
     * 
     * @param field The field to access. If field is a nested field, nested tuples are resolved recursively.
     * @param val the corresonding Object of the registered type for this field.
     * @param csvFormat The format info object to transfer more specific details about the encoding strings into the
     *        tuple: especially relevant for dates parsing.
     * @throws TupleException if there is a problem resolving any nested tuple fields, the value's object type does not
     *         conform with the field's expected data type.
     * @throws RuntimeException on a parse error.
     */
    public final void setField(Field field, Object val, CSV.FormatInfo csvFormat) throws TupleException {
        // Same as setField(Field, Object), except the CSV format guides string conversion such as
        // date parsing.
        Tuple tup = resolveField(field, CREATE_IF_NULL, null);
        if (val == null) {
            tup.setNull(field.toPathlessField());
        } else {
            TypeRegistries.setTupleField(tup, field.toPathlessField(), val, csvFormat);
        }
    }

    /**
     * Sets a field value to NULL.
     * 
     * @param fieldPathName Path name indicating the field to access. If the field is a leaf field, any nested tuples
     *        (except captures) are resolved using the schema of this tuple. If nested tuples are found to be invalid
     *        (NULL or capture) an exception is thrown.
     * @throws TupleException if there is a problem resolving any nested tuple fields.
     */
    public final void setNull(String fieldPathName) throws TupleException {
        setNull(schema.getField(fieldPathName));
    }

    /**
     * Sets a field value to {@code null}.
     * 
     * @param index the index of the field to set
     */
    public final void setNull(int index) {
        setNull(schema.getField(index));
    }

    /**
     * Sets a field value to {@code null}.
     * 
     * @param field The field to set, which must be a simple type. If field is a nested field, all nested tuple fields
     *        are existence ensured (that is, set to schema values if NULL) recursively.
     */
    public void setNull(Field field) {
        // Resolution with CREATE_IF_NULL and no type check is not expected to fail. Any failure is
        // rethrown as Error, which lets this method and setNull(int) declare no checked
        // exceptions.
        try {
            resolveField(field, CREATE_IF_NULL, null).setNullImpl(field.toPathlessField());
        } catch (NullValueException e) {
            throw new Error("Internal error: Shouldn't get this exception", e);
        } catch (TupleException e) {
            throw new Error("Internal error: Shouldn't get this exception", e);
        }
    }

    protected abstract void setNullImpl(Field field);

    /**
     * Represents information about what portions of a tuple were set.
     * 
     */
    public interface SetResult {
        /** indicates nothing is out of the ordinary */
        public static final int NOFLAGS = 0x00;

        /** indicates a string field was truncated to the field length */
        public static final int STRING_TRUNCATED = 0x01;

    }

    /**
     * One method per value type. Each may receive null, and DefaultTupleFormatter answers null
     * with its null string.
     */
    public interface TupleFormatter {
        public CharSequence formatBlob(ByteArrayView val);

        public CharSequence formatTimestamp(Timestamp val);

        public CharSequence formatString(String val);

        public CharSequence formatInt(Integer val);

        public CharSequence formatDouble(Double val);

        public CharSequence formatLong(Long val);

        public CharSequence formatBool(Boolean val);

        public CharSequence formatTuple(Tuple field);

        public CharSequence formatList(CompleteDataType field, List<?> val);

        public CharSequence formatFunction(Function function);

    }

    /**
     * Renders NULL values as the format's null string and nested tuples in parentheses. Lists use
     * the format's open and close characters, and the format's delimiter separates elements.
     */
    public static class DefaultTupleFormatter implements TupleFormatter {
        private final TupleCSVOutputWriter.FormatInfo csvFormat;

        public DefaultTupleFormatter() {
            // Uses CSV.DEFAULT_FORMAT with the remaining options off or null.
            this(new TupleCSVOutputWriter.FormatInfo(CSV.DEFAULT_FORMAT, false, null, false, null));
        }

        @Deprecated
        public DefaultTupleFormatter(String nullString, char quoteChar, char listDelim) {
            // The parameters are reordered for CSV.FormatInfo as quote character, list delimiter,
            // then null string.
            this(new TupleCSVOutputWriter.FormatInfo(new CSV.FormatInfo(quoteChar, listDelim, nullString, null), false,
                            null, false, null));
        }

        DefaultTupleFormatter(TupleCSVOutputWriter.FormatInfo csvFormat) {
            this.csvFormat = csvFormat;
        }

        protected String getNullString() {
            return this.csvFormat.getNullString();
        }

        @Override
        public CharSequence formatBlob(ByteArrayView val) {
            if (val == null) {
                return getNullString();
            } else {
                // Blob text comes from the shared string manipulator.
                return sms.bytesToString(val);
            }
        }

        @Override
        public CharSequence formatTimestamp(Timestamp t) {
            if (t == null) {
                return getNullString();
            } else {
                return t.toString();
            }
        }

        @Override
        public CharSequence formatString(String s) {
            if (s == null) {
                return getNullString();
            } else {
                return s;
            }
        }

        @Override
        public CharSequence formatInt(Integer i) {
            if (i == null) {
                return getNullString();
            } else {
                return Integer.toString(i);
            }
        }

        @Override
        public CharSequence formatDouble(Double d) {
            if (d == null) {
                return getNullString();
            } else {
                return Double.toString(d);
            }
        }

        @Override
        public CharSequence formatLong(Long l) {
            if (l == null) {
                return getNullString();
            } else {
                return Long.toString(l);
            }
        }

        @Override
        public CharSequence formatBool(Boolean b) {
            if (b == null) {
                return getNullString();
            } else {
                return Boolean.toString(b);
            }

        }

        @Override
        public CharSequence formatTuple(Tuple t) {
            if (t == null) {
                return getNullString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("(");

                boolean doneFirst = false;
                // Each field is formatted through getFieldAsString with this same formatter, so
                // nested tuples and lists use the same settings. An empty schema yields "()". If
                // two fields render as "1" and "x" with delimiter ',', the result is "(1,x)".
                for (Field f : t.getSchema().fields()) {
                    if (doneFirst) {
                        sb.append(csvFormat.getDelimChar());
                    }

                    // getFieldAsString throws RuntimeException for an unresolvable field;
                    // formatting does not skip it.
                    sb.append(t.getFieldAsString(f, this));
                    doneFirst = true;
                }

                return sb.append(")").toString();
            }
        }

        @Override
        public CharSequence formatList(CompleteDataType t, List<?> l) {
            if (l == null) {
                return getNullString();
            } else {
                StringBuilder sb = new StringBuilder();
                // An empty list yields just the open character followed by the close character.
                sb.append(csvFormat.getListOpenChar());
                boolean doneFirst = false;
                for (Object entry : l) {
                    if (doneFirst) {
                        sb.append(csvFormat.getDelimChar());
                    }

                    // Each element is formatted with the same complete type t and this formatter.
                    sb.append(TypeRegistries.formatValue(entry, t, this));
                    doneFirst = true;
                }
                return sb.append(csvFormat.getListCloseChar()).toString();
            }
        }

        @Override
        public CharSequence formatFunction(Function f) {
            if (f == null) {
                return getNullString();
            } else {
                // Functions render as JSON with null fields included.
                return TupleJSONUtil.functionToJSONString(f, EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS));
            }
        }
    }

    /**
     * A single shared instance, returned by getTupleFormatter.
     */
    private static final TupleFormatter DEFAULT_FORMATTER = new DefaultTupleFormatter();

    @Override
    public String toString() {
        // Uses ',' as delimiter, '"' as quote and "null" for NULL. Output is not verbose and has
        // no tuple id. String values equal to the null text are quoted, and blobs are not
        // hex-encoded.
        return toString(',', '"', false);
    }

    /**
     * Translates the Tuple to a string.
     * 
     * @param verbose if {@code true} include field name and field properties as part of output
     * @return the string representation of the tuple
     */
    public String toString(boolean verbose) {
        // quoteNullStrings defaults to true here.
        return toString(verbose, true);
    }

    /**
     * Translates the Tuple to a String. If verbose is true, the string includes field names and field properties. If
     * quoteNullStrings is true, quotes are added around string values which are "NULL".
     * 
     * @param verbose if {@code true} include field name and field properties as part of output
     * @param quoteNullStrings if {@code true} include quotes around string values which are null
     * @return the String representation of the tuple
     */
    public String toString(boolean verbose, boolean quoteNullStrings) {
        // verbose is passed twice, so it also decides whether the tuple id is shown.
        return toString(',', '"', verbose, verbose, quoteNullStrings);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose) {
        // Uses NULL_STRING as the null text. The call resolves to the String overload, which
        // passes verbose as showTupleId.
        return toString(listDelim, quoteChar, verbose, NULL_STRING);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @param showTupleId Whether to add the tuple's ID in the output.
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose, boolean showTupleId) {
        return toString(listDelim, quoteChar, verbose, showTupleId, true);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @param showTupleId Whether to add the tuple's ID in the output.
     * @param quoteNullStrings Whether to quote string values that equal the null representation.
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose, boolean showTupleId,
            boolean quoteNullStrings) {
        return toString(listDelim, quoteChar, verbose, showTupleId, NULL_STRING, quoteNullStrings);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @param nullRep The representation of a null value.
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose, String nullRep) {
        // verbose is passed twice, so it also decides whether the tuple id is shown.
        return toString(listDelim, quoteChar, verbose, verbose, nullRep);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @param showTupleId Whether to add the tuple's ID in the output.
     * @param nullRep The representation of a null value.
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose, boolean showTupleId,
            String nullRep) {
        // quoteNullStrings defaults to true.
        return toString(listDelim, quoteChar, verbose, showTupleId, nullRep, true);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @param showTupleId Whether to add the tuple's ID in the output.
     * @param nullRep The representation of a null value.
     * @param quoteNullStrings Whether to quote string values that equal the `nullRep` string
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose, boolean showTupleId,
            String nullRep, boolean quoteNullStrings) {
        // Blob hex encoding defaults to off.
        return toString(listDelim, quoteChar, verbose, showTupleId, nullRep, false, quoteNullStrings);
    }

    /**
     * Returns a string representation of the tuple.
     * 
     * @param listDelim The delimiter to use between values.
     * @param quoteChar The quote character to use for strings.
     * @param verbose Whether to use human-readable descriptions of schema fields.
     * @param showTupleId Whether to add the tuple's ID in the output.
     * @param nullRep The representation of a null value.
     * @param encodeBlobsWithHex Whether to encode blob values within the tuple with hexadecimal text notation.
     * @param quoteNullStrings Whether to quote string values within the tuple that equal the `nullRep` string
     * @return The string representation.
     */
    public String toString(char listDelim, char quoteChar, boolean verbose, boolean showTupleId,
            String nullRep, boolean encodeBlobsWithHex, boolean quoteNullStrings) {
        StringBuilder ret = new StringBuilder();
        // listDelim becomes the CSV format's delimiter. nullRep goes both into the format and to
        // appendString directly.
        TupleUtil.appendString(this, ret, new CSV.FormatInfo(quoteChar, listDelim, nullRep, null),
                verbose, showTupleId, nullRep, encodeBlobsWithHex, quoteNullStrings);
        return ret.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Plain equals compares field types and values by position and ignores field names. Two
        // tuples whose schemas differ only in names can therefore be equal. hashCode uses values
        // only, which keeps it consistent with this.
        return equals(obj, false);
    }

    /**
     * Determines if two tuples are equal.
     * 
     * @param obj the tuple to compare against.
     * @param checkFieldNames if strict equality is wanted, meaning field names are the same. If false, the types and
     *        positions of the fields determines the equality.
     * @return true if fields and values at these fields are the same. False otherwise.
     */
    public boolean equals(Object obj, boolean checkFieldNames) {
        if (obj == this) {
            return true;
        }
        if ((obj instanceof Tuple) == false) {
            return false;
        }
        Tuple lTuple = this;
        Tuple rTuple = (Tuple) obj;
        Schema lSchema = lTuple.getSchema();
        // With names checked, the schemas must be equal. Otherwise only the field types, by
        // position, must match.
        if (checkFieldNames) {
            if (!lSchema.equals(rTuple.getSchema())) {
                return false;
            }
        } else {
            if (!lSchema.sameFieldTypes(rTuple.getSchema())) {
                return false;
            }
        }

        Field[] fields = lSchema.getFields();
        try {
            // The field count comes from the left schema. The schema check above guarantees the
            // right tuple has a matching field at each index.
            for (int i = 0; i < fields.length; ++i) {
                if (!fieldsEqual(rTuple, i)) {
                    return false;
                }
            }

            // Any TupleException makes the tuples unequal instead of propagating.
            return true;
        } catch (TupleException e) {
            // Object.equals() cannot throw TupleException; log a debug message instead
            Msg.debug(e);
            return false;
        }
    }

    /**
     * Compares one position. Two NULLs are equal, and one NULL against a value is not equal.
     * Otherwise the non-null values are compared with equals on the right value. isNull also
     * reports an unresolvable field as null, so such fields compare equal to NULL.
     */
    private boolean fieldsEqual(Tuple rTuple, int i) throws TupleException {
        Tuple lTuple = this;
        Field lField = lTuple.getSchema().getField(i);
        Field rField = rTuple.getSchema().getField(i);
        assert rField.getDataType() == lField.getDataType();
        if (lTuple.isNull(lField) && rTuple.isNull(rField)) {
            return true;
        }
        if (lTuple.isNull(lField) || rTuple.isNull(rField)) {
            return false;
        }
        Object lValue = TypeRegistries.getNonNullTupleField(lTuple, lField);
        Object rValue = TypeRegistries.getNonNullTupleField(rTuple, rField);

        return rValue.equals(lValue);
    }

    /**
     * Combines field values only, never the schema or field names, so tuples that equal(obj)
     * treats as equal hash the same. For example, a first field that is NULL and a second whose
     * value hashes to 5 give 17 * 31 + 0 = 527, then 527 * 31 + 5 = 16342. Intermediate products
     * wrap on int overflow as Java defines.
     */
    @Override
    public int hashCode() {
        // Kept consistent with equals().
        Schema s = getSchema();

        int fieldCount = s.getFieldCount();
        int hash = 17;

        for (int i = 0; i < fieldCount; ++i) {
            Field f = s.getField(i);

            // NULL fields contribute 0, matching equals treating two NULLs as equal.
            int fieldHash = (isNull(f) ? 0 : getField(f).hashCode());
            hash = 31 * hash + fieldHash;
        }

        return hash;
    }

    /**
     * Translates a Tuple to a String with an explicit delimiter.
     * 
     * @param delim the delimiter character to use between values
     * @return the string representation
     */
    public String toDelimitedString(char delim) {
        // Only the delimiter changes. Quoting, non-verbose output, no tuple id and "null" for NULL
        // are as in toString().
        return toString(delim, '"', false);
    }

    /**
     * Creates a writable tuple which is an exact replica of this tuple, except that it only allows setting field
     * values.
     * 
     * @return a writable tuple which is an exact replica of this tuple, except that it only allows setting field
     *         values. If this instance is already writable, a reference to itself is returned; if it is read-only, a
     *         "thawed" version of this tuple is returned.
     */
    public abstract Tuple createWritableTuple();

    /**
     * Creates an immutable tuple based on this tuple. This tuple will allow getters, but not setters. If caller wants
     * to allow changes on the new tuple through setters, a writable tuple must be created via the createWritableTuple()
     * method.
     * 
     * @return an immutable tuple based on this tuple. If this tuple is immutable, a reference to this tuple is
     *         returned; if this tuple is writable, a "frozen" version of this tuple is returned.
     */
    public abstract Tuple createReadOnlyTuple();

    /**
     * Generic copy of one field from one tuple to another.
     * 
     * @param srcField source field to read, possibly in nested field path notation
     * @param dstTup destination tuple
     * @param dstField destination field, possibly in nested field path notation
     * @throws TupleException if the field could not be copied
     */
    public void copyField(Field srcField, Tuple dstTup, Field dstField) throws TupleException {
        // Delegates to DataTypeCopier with this tuple as the source, passing null as the last
        // argument.
        DataTypeCopier.copyField(this, srcField, dstTup, dstField, null);
    }

    /**
     * Provides a "live" map view of the tuple as a map: field names are keys and field values are map values. The
     * view is created on first use and reused afterwards.
     * 
     * @return a map view of the tuple, where field names are keys and field values are map values.
     */
    public Map<String, Object> toMapView() {
        // Built on first call and cached; every later call returns the same view instance.
        if (mapView == null) {
            mapView = new TupleMapView(this);
        }
        return mapView;
    }

    /**
     * Returns a default tuple formatter which uses the default tuple toString() values for formatting each of the tuple
     * fields.
     * 
     * @return a default tuple formatter which uses the default tuple toString() values for formatting each of the tuple
     *         fields.
     */
    public static TupleFormatter getTupleFormatter() {
        // Returns the shared instance, not a new formatter per call.
        return DEFAULT_FORMATTER;
    }

    /**
     * For use by implementations that already hold a pathless field. The type is checked before
     * the null state, so a wrong-type field reports a type error even when it is NULL. The return
     * value is the field's index within its own schema.
     */
    protected int checkTypeAndNonNull(Field resolvedField, DataType dataType) throws TupleException {
        checkType(resolvedField, dataType);
        if (isNullImpl(resolvedField)) {
            throw new NullValueException("Encountered a null value in field \"" + resolvedField.getName() + "\"");
        }
        return resolvedField.getIndex();
    }

    /**
     * Only the top-level DataType is compared, not the complete type. List element types and
     * function signatures are not checked here; setList and setFunction check those themselves.
     */
    protected void checkType(Field resolvedField, DataType dataType) throws TupleException {
        if (resolvedField.getDataType() != dataType) {
            throw new TupleException(
                    MessageFormat.format("Field ''{0}'' expected type ''{1}'' but was given type ''{2}''",
                            resolvedField.getName(), dataType.toString(),
                            resolvedField.getDataType().toString()));
        }
    }

    /**
     * Copies the contents of the source tuple into this tuple.
     * 
     * @param srcTup Source tuple.
     * @throws TupleException
     */
    protected void copyTuple(Tuple srcTup) throws TupleException {
        // Copying a tuple onto itself returns at once, with no per-field reads or writes.
        if (this == srcTup) {
            return;
        }
        // Iterates the source schema and passes the same Field as both source and destination
        // field. Each copy then goes through copyField and DataTypeCopier.
        Field[] fields = srcTup.getSchema().getFields();
        for (int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            srcTup.copyField(f, this, f);
        }
    }
}
