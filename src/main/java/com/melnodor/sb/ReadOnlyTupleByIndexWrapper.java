package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is a Tuple base on a Schema that wraps an existing tuple.
 * On the surface, it acts like a subscripted view into the existing
 * tuple.  In fact, it can be used to change the field names of an
 * existing tuple.
 *
 * It is lazy - it create nested views on demand
 *
 */
public class ReadOnlyTupleByIndexWrapper extends ReadOnlyTuple {
    /**
     * The wrapped tuple. Every getter maps a derived field to the base field at the same index, so
     * fields match by position and never by name.
     */
    private final Tuple baseTuple;

    /**
     * Cache of wrapped sub-tuples, indexed like the derived schema. It is created on the first
     * nested-tuple request and guarded by the synchronized getReadOnlyTuple.
     */
    private Tuple[] subTuples;

    public ReadOnlyTupleByIndexWrapper(Schema derived, Tuple baseTuple) throws TupleException {
        super(derived);
        this.baseTuple = baseTuple;

        Schema.Field[] schemaFields = derived.getFields();
        Schema.Field[] baseFields = baseTuple.getSchema().getFields();

        // The derived schema may cover only a leading part of the base schema. For example, two
        // derived fields over a three-field base is accepted, and four is rejected.
        if (schemaFields.length > baseFields.length) {
            throw new TupleException(Msg.format("Expected no more than {0} fields in derived schema, got {1}", baseFields.length, schemaFields.length));
        }

        // Field i of both schemas must have the same complete type. Names may differ, which is
        // what lets the wrapper rename fields.
        for (int i = 0; i < schemaFields.length; ++i) {
            if (!schemaFields[i].getCompleteDataType().equalTypes(baseFields[i].getCompleteDataType())) {
                throw new TupleException(Msg.format("Field \"{0}\" expected type \"{1}\" in base tuple, got type \"{2}\" in field \"{3}\"",
                         schemaFields[i].getName(), schemaFields[i].getCompleteDataType(),
                         baseFields[i].getCompleteDataType(), baseFields[i].getName()));
            }
        }
    }

    @Override
    public int getTupleId() throws TupleException {
        // Id, verification and serialization all come from the base tuple because this wrapper
        // holds no data of its own.
        return baseTuple.getTupleId();
    }

    @Override
    public void verify() throws TupleException {
        baseTuple.verify();
    }

    @Override
    public void serialize(ByteOrderedDataOutput output, int tupleId) {
        // TODO: can we optimize this method?
        createWritableTuple().serialize(output, tupleId);
    }

    @Override
    protected boolean getBooleanImpl(Field field) throws TupleException, NullValueException {
        try {
            // The given field belongs to the derived schema, so the base field is looked up by its
            // index before delegating.
            return baseTuple.getBooleanImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected byte getBooleanAsByteImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getBooleanAsByteImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected double getDoubleImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getDoubleImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected int getIntImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getIntImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected long getLongImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getLongImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    /**
     * Traverses a nested hierarchy of lists and tuples, wrapping each tuple in a
     * ReadOnlyTupleByIndexWrapper.  Lists of simple types and other values are
     * returned unchanged.
     *
     * TODO: investigate changing the return type to List<Object> to avoid some casting.
     *
     */
    public static Object wrapObject(CompleteDataType cdt, Object o) throws TupleException {
        // A null value stays null, including null list elements.
        if (o == null) {
            return null;
        }

        switch (cdt.getDataType()) {
            case TUPLE:
                return new ReadOnlyTupleByIndexWrapper(cdt.getSchema(), (Tuple)o);
            case LIST:
                // Decide whether the element type is of a simple type so we don't have
                // to create a new list filled with exactly the same objects
                if (CompleteDataType.isSimpleType(cdt.getElementType().getDataType())) {
                    // The same list instance is returned, because simple elements need no
                    // renaming.
                    return o;
                }
                // List is not simple so we have to go in and turn them into the correct wrappers
                List<Object> ret = new ArrayList<Object>();

                @SuppressWarnings("unchecked")
				List<Object> oo = (List<Object>)o;
                for (Object elt : oo) {
                    ret.add(wrapObject(cdt.getElementType(), elt));
                }

                return ret;

            case CAPTURE:
            	// Captured values are returned as they are and not renamed.
            	return o;

            default:
                assert(CompleteDataType.isSimpleType(cdt.getDataType()));
                return o;
        }
    }

    @Override
    protected List<?> getListImpl(Field field) throws TupleException, NullValueException {
        try {
            List<?> ret = baseTuple.getListImpl(baseTuple.getSchema().getField(field.getIndex()));
            // The derived field type is used here, so tuples inside the list present derived field
            // names.
            return (List<?>)wrapObject(field.getCompleteDataType(), ret);
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected String getStringImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getStringImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected Timestamp getTimestampImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getTimestampImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected long getTimestampAsLongImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getTimestampAsLongImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Field field) throws TupleException, NullValueException {
        try {
            return baseTuple.getBlobBufferImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    synchronized protected Tuple getReadOnlyTuple(Field field, int flags) throws TupleException {
        try {
            // The array is sized by the derived schema, whose field count may be below the base's.
            if (subTuples == null) {
                subTuples = new Tuple[getSchema().getFieldCount()];
            }

            // Each sub-tuple is wrapped once and reused. A null base sub-tuple is not cached, so
            // later calls ask the base again.
            if (subTuples[field.getIndex()] == null) {
                Tuple baseSubTuple = baseTuple.getTupleImpl(baseTuple.getSchema().getField(field.getIndex()),
                                                            flags);

                if (baseSubTuple != null) {
                    // The nested wrapper uses the derived field's schema, so renaming carries into
                    // the sub-tuple.
                    subTuples[field.getIndex()] = new ReadOnlyTupleByIndexWrapper(field.getSchema(), baseSubTuple);
                }
            }
            
            return subTuples[field.getIndex()];
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected Tuple getCaptureImpl(Field field) throws TupleException {
        try {
            return baseTuple.getCaptureImpl(baseTuple.getSchema().getField(field.getIndex()));
        } catch (TupleException ex) {
            throw substituteException(ex, field.getIndex());
        }
    }

    @Override
    protected Function getFunctionImpl(Field field) throws TupleException {
        // Errors here and in isNullImpl do not pass through substituteException, so they keep the
        // base field name.
        return baseTuple.getFunctionImpl(baseTuple.getSchema().getField(field.getIndex()));
    }

    @Override
    protected boolean isNullImpl(Field field) {
        return baseTuple.isNullImpl(baseTuple.getSchema().getField(field.getIndex()));
    }

    @Override
    public Tuple createReadOnlyTuple() {
        try {
            // Might be worth optimizing this at some point (at the expense of lazy creation of
            // sub-tuples perhaps?)
            return new ReadOnlyTupleByIndexWrapper(getSchema(), baseTuple);
        } catch (TupleException e) {
            // The override declares no checked exception, so construction failures are wrapped.
            throw new RuntimeException("Unable to create readonly tuple", e);
        }
    }

    @Override
    public Tuple clone() {
        // The copy is a writable tuple of the derived schema. Null fields are skipped and keep
        // whatever createTuple gives them.
        Tuple ret = getSchema().createTuple();

		for (Schema.Field f : getSchema().fields()) {
			if (!isNull(f)) {
				try {
					ret.setField(f, getField(f));
				} catch (TupleException e) {
					// clone declares no TupleException, so copy failures are rethrown unchecked.
					throw new RuntimeException(e);
				}
			}
		}

		return ret;
    }

    /**
     * Swap the inner field name in the exception with the outer field name
     * since that is what the user is expecting
     */
    private TupleException substituteException(TupleException ex, int index) {
        // Both fields are found by the same index. The outer name is the one the caller used.
        Field inner = baseTuple.getSchema().getField(index);
        Field outer = getSchema().getField(index);

        // Msg.format quoting of the field name might create false matches here,
        // so search for some likely terminators before we do the replace.
        String newMessage = ex.getMessage().replaceAll("(\\W)" + inner.getName() + "(\\W)",
                                                       "$1" + outer.getName() + "$2");
        // The exception subtype is kept so callers catching NullValueException still see one.
        if (ex instanceof NullValueException) {
            return new NullValueException(newMessage, ex);
        } else {
            return new TupleException(newMessage, ex);

        }
    }
}
