package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Schema.TupleClassInfo;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.internal.DataList;
import com.melnodor.sb.internal.DataListFactory;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writable implementation of Tuple.
 * 
 * All fixed-size data is stored into a single byte[]. Variable field data
 * (strings, blobs, lists, tuples, ...) is tracked in a separate array.
 */
public class TupleRep extends Tuple {
	private int tupleId;
	
	/**
	 * The mask holds one bit per field, indexed by field index, and a set bit means the field has
	 * a value. A newly allocated mask is all zero, so a new tuple starts with every field null.
	 */
	private final byte[] nullMask;
	/**
	 * Fixed-size values sit at the offsets given by tupleLayout. The bytes of a null field keep
	 * their old contents and must not be read.
	 */
	private final byte[] data;
	private final ByteArrayUtils bau;
	/**
	 * There is one slot per variable-size field. A null field's slot is always null, because every
	 * path that nulls a field also clears its slot.
	 */
	private final Object[] varData;
	public static final byte BOOL_FALSE_VALUE = 0;
	public static final byte BOOL_TRUE_VALUE = 1;
	public static final byte BOOL_NULL_VALUE = 2;
	
	private final TupleLayout tupleLayout;
	
	/**
	 * The layout is per schema. It is built once and cached on the schema under TupleRep.class, so
	 * all tuples of that schema share it.
	 */
	private static class TupleLayout implements TupleClassInfo, Serializable {
		private final int fixedDataBufferLength;
		private final int numVarDataFields;
		private final int[] fixedDataOffsets;
		private final int[] varDataIndices;
		private final Field[] varDataFields;
		
		TupleLayout(Schema schema) {
			final Field[] fields = schema.getFields();
			fixedDataOffsets = new int[fields.length];
			varDataIndices = new int[fields.length];
			final List<Field> varDataFields = new ArrayList<Field>();
			
			int numVarDataFields = 0;
			int fixedDataOffset = 0;
			
			// Fields with a positive size are packed into the fixed buffer in schema order, and
			// the rest get consecutive varData slots. The lookup a field does not use holds -1.
			// For example, sizes 4, 0, 8 give offsets 0, -1, 4, var indices -1, 0, -1, and a
			// buffer length of 12.
			for (int i=0; i<fields.length; i++) {
				fixedDataOffsets[i] = -1;
				varDataIndices[i] = -1;
				final Field f = fields[i];
				final int fieldSize = f.getDataType().getSize();
				if (fieldSize > 0) {
					fixedDataOffsets[i] = fixedDataOffset;
					fixedDataOffset += fieldSize;
				} else {
					//It's variable
					varDataFields.add(f);
					varDataIndices[i] = numVarDataFields++;
				}
			}
			
			fixedDataBufferLength = fixedDataOffset;
			this.numVarDataFields = numVarDataFields;
			
			this.varDataFields = varDataFields.toArray(new Field[varDataFields.size()]);
		}


		/**
		 * @return the numVarDataFields
		 */
		public int getNumVarDataFields() {
			return numVarDataFields;
		}


		/**
		 * @return the fixedDataBufferLength
		 */
		public int getFixedDataBufferLength() {
			return fixedDataBufferLength;
		}
		
		public int getVarDataIndex(Field field) {
			return varDataIndices[field.getIndex()];
		}
		
		public int getFixedDataOffset(Field field) {
			return fixedDataOffsets[field.getIndex()];
		}
		
		public DataType getVarDataType(int i) {
			return varDataFields[i].getDataType();
		}


		public Field getField(int i) {
			return varDataFields[i];
		}
	}
	
	
	/**
	 * Constructs a new tuple from a source tuple.
	 *
	 * @param other The source tuple to copy data from.
	 */
	public TupleRep(Tuple other) {
		this(other.getSchema(), other.getByteOrder());
		try {
			copyTuple(other);
		} catch (TupleException e) {
			//Shouldn't happen
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constructs an empty tuple for a schema.
	 *
	 * @param schema The schema of the new tuple.
	 * @param byteOrder The byte order of the new tuple.
	 */
	protected TupleRep(Schema schema, ByteOrder byteOrder) {
		this(schema, ByteArrayUtils.get(byteOrder));
	}

	/**
	 * Constructs an empty tuple for a schema.
	 *
	 * @param schema The schema of the new tuple.
	 * @param bau The byte array utilities for the byte order of the new tuple.
	 */
	protected TupleRep(Schema schema, ByteArrayUtils bau) {
		super(schema);
		// The layout stored on the schema is reused. The first tuple built for a schema creates
		// and stores it.
		TupleLayout tupleLayout = (TupleLayout) schema.getTupleClassInfo(TupleRep.class);
		if (tupleLayout == null) {
			tupleLayout = new TupleLayout(schema);
			schema.setTupleClassInfo(TupleRep.class, tupleLayout);
		}
		this.tupleLayout = tupleLayout;
		this.nullMask = new byte[schema.getNullMaskSize()];
		this.data = new byte[tupleLayout.getFixedDataBufferLength()];
		this.varData = new Object[tupleLayout.getNumVarDataFields()]; 
		this.bau = bau;
	}
	/**
	 * Private simple all fields constructor. Used only by clone.
	 * @param schema Tuple's schema
	 * @param bau ByteArrayUtils
	 * @param nullMask Tuple's null mask
	 * @param data Tuple's primitive data
	 * @param varData Tuple's variable field data
	 * @param tupleLayout Tupple's TupleLayout.
	 */
	private TupleRep(Schema schema, ByteArrayUtils bau, byte[] nullMask, byte[] data, 
			Object[] varData, TupleLayout tupleLayout) {
		// The arrays are adopted as given, not copied, so the caller must pass arrays that no
		// other tuple holds.
		super(schema);
		this.tupleLayout = tupleLayout;
		this.bau = bau;
		this.nullMask = nullMask;
		this.data = data;
		this.varData = varData;
	}
	
	@Override
	public TupleRep clone() throws CloneNotSupportedException {
		// Entries that are CloneableData are cloned. All other entries are shared between this
		// tuple and the clone.
		Object[] varDataCopy = varData.clone();
		for (int i=0; i<varDataCopy.length; i++) {
			if (varDataCopy[i] instanceof CloneableData) {
				varDataCopy[i] = ((CloneableData)varDataCopy[i]).clone();
			}
		}
		
		return new TupleRep(getSchema(), bau, nullMask.clone(), data.clone(), varDataCopy, tupleLayout);
	}
	
	@Override
	public boolean isNullImpl(Field field) {
		// A cleared bit in the null mask marks the field as null
		return BitOps.getBit(nullMask, field.getIndex()) == 0;
	}
	
	@Override
	public void setNullImpl(Field field) {
		BitOps.unsetBit(nullMask, field.getIndex());
		// Variable-size fields also drop their object, which keeps the rule that a null field's
		// slot is null.
		int vi = tupleLayout.getVarDataIndex(field);
		if (vi >= 0) {
			varData[vi] = null;
		}
	}
	
	private void unsetNull(Field field) throws TupleException {
		BitOps.setBit(nullMask, field.getIndex());
	}
	
	@Override
	public void clear() {
		Arrays.fill(nullMask, (byte)0);
		Arrays.fill(varData, null);
		//The primitive data is not wiped; the cleared null bits mask it.
	}
	
	@Override
	public void verify() throws TupleException {
	}

	@Override
	public int getTupleId() {
		return tupleId;
	}

	@Override
	public void setTupleId(int tupleId) {
		this.tupleId = tupleId;
	}

	@Override
	public ByteArrayView getBlobBufferImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.BLOB);
		return (ByteArrayView)varData[tupleLayout.getVarDataIndex(field)];
	}

	@Override
	public boolean getBooleanImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.BOOL);
		// Reads compare against BOOL_TRUE_VALUE, while setBooleanImpl writes 1 or 0, so these
		// constants must keep their values.
		return data[tupleLayout.getFixedDataOffset(field)] == TupleRep.BOOL_TRUE_VALUE;
	}

	@Override
	public byte getBooleanAsByteImpl(Field field) throws NullValueException, TupleException {
		if (field.getDataType() == DataType.BOOL) {
			// This returns 0, 1 or BOOL_NULL_VALUE (2). Unlike getBooleanImpl, it does not throw
			// for null.
			return isNullImpl(field) ? TupleRep.BOOL_NULL_VALUE : data[tupleLayout.getFixedDataOffset(field)];
		}
		throw new TupleException(field.getName() + " Expecting type Boolean got type: " + field.getDataType()); 
	}

	@Override
	public double getDoubleImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.DOUBLE);
		return bau.getDouble(data, tupleLayout.getFixedDataOffset(field));
	}

	@Override
	public int getIntImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.INT);
		return bau.getInt(data, tupleLayout.getFixedDataOffset(field));
	}

	@Override
	public long getLongImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.LONG);
		return bau.getLong(data, tupleLayout.getFixedDataOffset(field));
	}

	@Override
	public String getStringImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.STRING);
		return (String)varData[tupleLayout.getVarDataIndex(field)];
	}

	@Override
	public Timestamp getTimestampImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.TIMESTAMP);
		// The lowest bit of the stored long goes as the first argument, and the remaining bits,
		// shifted right arithmetically, go as the second. For example, 7 gives 1 and 3, and -3
		// gives 1 and -2.
		long timeVal = bau.getLong(data, tupleLayout.getFixedDataOffset(field));
		return Timestamp.msecs(timeVal & 0x01, timeVal >> 1);
	}

	@Override
	public long getTimestampAsLongImpl(Field field) throws TupleException {
		// The stored long is returned raw, without decoding. The null value equals Long.MIN_VALUE
		// + 1.
		if (field.getDataType() == DataType.TIMESTAMP) {
			int fieldIndex = field.getIndex();
			// A null timestamp is represented as NULL_TIMESTAMP
			return BitOps.getBit(nullMask, fieldIndex) != 0 ? 
				bau.getLong(data, tupleLayout.getFixedDataOffset(field)) : NULL_TIMESTAMP;
		}
		throw new TupleException(field.getName() + " Expecting type: " + DataType.TIMESTAMP + " got type: " + field.getDataType());
	}

	@Override
	public Tuple getTupleImpl(Field field, int flags) throws TupleException {
		// CREATE_IF_NULL: create and store an empty nested tuple if the field is null
		if ( BitOps.isSet(flags, CREATE_IF_NULL) ) {
			// The created tuple is stored in this field, so later reads return the same instance,
			// and changes to it are changes to this tuple. This path makes no type check.
			if (isNullImpl(field)) {
				final Tuple tuple = new TupleRep(field.getSchema(), bau);
				varData[tupleLayout.getVarDataIndex(field)] = tuple;
				unsetNull(field);
				return tuple;
			}
			return (Tuple) varData[tupleLayout.getVarDataIndex(field)];
		}
		
		// THROW_ON_NULL: check the type and that the field is not null
		if ( BitOps.isSet(flags, THROW_ON_NULL) ) {
			checkTypeAndNonNull(field, DataType.TUPLE);
		}
		
		// Without THROW_ON_NULL, a null field returns null, because its slot is cleared.
		return (Tuple) varData[tupleLayout.getVarDataIndex(field)];
	}

	@Override
	protected Tuple getCaptureImpl(Field field) throws TupleException {
		// There is no type or null check here, and a null field yields null.
		final int index = tupleLayout.getVarDataIndex(field);
		return (Tuple)varData[index];
	}

	@Override
	protected Function getFunctionImpl(Field field) throws TupleException {
		final int index = tupleLayout.getVarDataIndex(field);
		return (Function)varData[index];
	}

	@Override
	public List<?> getListImpl(Field field) throws TupleException {
		checkTypeAndNonNull(field, DataType.LIST);
		return (List<?>) varData[tupleLayout.getVarDataIndex(field)];
	}

	@Override
	public void setStringImpl(Field field, CharSequence value) throws TupleException {
		if (value != null) {
			int fieldSize = field.getSize();
			// A negative size means no length limit. The check runs before any change, so an
			// oversized value (for example, length 6 for size 5) leaves the field untouched.
			if (fieldSize >= 0 && value.length() > fieldSize) {
				throw sizeException(field, value.length(), fieldSize);
			}
			this.unsetNull(field);
			// The value is stored as a String through toString(), so later changes to a mutable
			// CharSequence do not reach the tuple.
			varData[tupleLayout.getVarDataIndex(field)] = value.toString();
		} else {
			setNullImpl(field);
		}
	}

	private TupleException sizeException(Field field, int length, int fieldSize) throws TupleException {
		// The schema name and a dot are prefixed only when the schema has a name, giving for
		// example "S.f" or just "f".
		return new TupleException(Msg.format("{0}{1}: Size of data ({2}) is larger than the maximum size of " +
                "the string field ({3})", (getSchema().getName() == null ? "" : (getSchema().getName() + ".")), //Prepend schema name
                field.getName(), length, fieldSize));
	}

	@Override
	public void setBooleanImpl(Field field, boolean value) throws TupleException {
		this.unsetNull(field);
		this.data[tupleLayout.getFixedDataOffset(field)] = (byte)(value ? 1 : 0);
	}

	@Override
	public void setDoubleImpl(Field field, double value) throws TupleException {
		this.unsetNull(field);
		bau.putDouble(data, tupleLayout.getFixedDataOffset(field), value);
	}

	@Override
	public void setIntImpl(Field field, int value) throws TupleException {
		this.unsetNull(field);
		bau.putInt(data, tupleLayout.getFixedDataOffset(field), value);
	}

	@Override
	public void setBlobBufferImpl(Field field, ByteArrayView blob) throws TupleException {
		if (blob != null) {
			this.unsetNull(field);
			varData[tupleLayout.getVarDataIndex(field)] = blob.copy();
		} else {
			this.setNullImpl(field);
		}
	}

	@Override
	public void setLongImpl(Field field, long value) throws TupleException {
		this.unsetNull(field);
		bau.putLong(data, tupleLayout.getFixedDataOffset(field), value);
	}

	@Override
	public void setTimestampImpl(Field field, Timestamp value) throws TupleException {
		if (value != null) {
			this.unsetNull(field);
			bau.putLong(data, tupleLayout.getFixedDataOffset(field), value.getValue());
		} else {
			this.setNullImpl(field);
		}
		
	}
	/**
	 * For internal use only. Sets the timestamp field to the value which should be
	 * the internal long representation of a Timestamp. No validation is done on the
	 * input value. Bad things can happen if the input value isn't actually a valid
	 * timestamp representation or doesn't meet the validation requirements for the field.
	 */
	@Override
	public void setTimestampImpl(Field field, long value) throws TupleException {
		this.unsetNull(field);
		bau.putLong(data, tupleLayout.getFixedDataOffset(field), value);
	}

	@Override
	public void setTupleImpl(Field field, Tuple value) throws TupleException {
		if (value == null) {
			setNullImpl(field);
		} else {
			final Schema fieldSchema = field.getSchema();
			final Schema valueSchema = value.getSchema();
			// The schema check runs before unsetNull, so a rejected value leaves the field as it
			// was.
			if ( ! fieldSchema.equals(valueSchema) ) {
				throw new IllegalArgumentException(
						Msg.format("Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''",
								   valueSchema.toHumanString(), fieldSchema.toHumanString()) );
			}
			this.unsetNull(field);
			// An existing nested tuple is overwritten in place, so references obtained earlier
			// from getTupleImpl see the new contents. Otherwise a new TupleRep built from the
			// value is stored.
			Tuple valueField = (Tuple) varData[tupleLayout.getVarDataIndex(field)];
			if (valueField == null) {
				varData[tupleLayout.getVarDataIndex(field)] = new TupleRep(value);
			} else{ 
				valueField.copyTuple(value);
			}
		}
	}

	@Override
	public void setCaptureImpl(Field field, Tuple value, boolean makeCopy) throws TupleException {
		checkType(field, DataType.CAPTURE);
		if (value == null) {
			setNullImpl(field);
		} else {
			unsetNull(field);
			// The tuple reference is stored as given and stays shared with the caller.
			varData[tupleLayout.getVarDataIndex(field)] = value;
		}
	}

	@Override
	protected void setFunctionImpl(Field field, Function value) throws TupleException {
		checkType(field, DataType.FUNCTION);
		if (value == null) {
			setNullImpl(field);
		} else {
			unsetNull(field);
			varData[tupleLayout.getVarDataIndex(field)] = value;
		}
	}

	@Override
	public void setListImpl(Field field, List<?> value) throws TupleException {
		if (value == null) {
			setNullImpl(field);
		} else {
			// The list is converted before the null bit is set, so if conversion throws, the field
			// keeps its previous state.
			final DataList<?> valid = DataListFactory.create(field.getElementType(), value);
			unsetNull(field);
			varData[tupleLayout.getVarDataIndex(field)] = valid;
		}
	}
	
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
    public void serialize(ByteOrderedDataOutput output, int tupleId) {
        // The output is the tuple id, then the whole null mask, then each non-null field in schema
        // order. Null fields take no bytes, so a reader must use the mask to know which fields
        // follow.
        output.writeInt(tupleId);
        output.write(nullMask);
        Schema schema = this.getSchema();
        for (Field f : schema.getFields()) {
            if (BitOps.getBit(nullMask, f.getIndex()) != 0) {
            	try {
					TupleUtil.repMethods.get(f).serializeField(this, f, output);
				} catch (TupleException e) {
					//This really shouldn't happen except for programming errors
					throw new IllegalStateException("Unable to serialize tuple", e);
				}
	        }
        }
	}

	@Override
	public Tuple createWritableTuple() {
		return new TupleRep(this);
	}

	@Override
	public Tuple createReadOnlyTuple() {
		// The tuple is serialized into a new array at offset 0, and the read-only tuple reads it
		// back in this tuple's byte order.
		byte[] array = new byte[this.getTupleLength()];
		serialize(array, 0);
		return new ReadOnlyTupleRep(getSchema(), array, 0, getByteOrder());
	}
}
