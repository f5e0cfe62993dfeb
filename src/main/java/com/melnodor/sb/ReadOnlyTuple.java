/*
 * Base for immutable tuples: every setter, clear and setTupleId end in throwReadOnlyException, and
 * isReadOnly reports true. A mutable copy comes from createWritableTuple, which wraps this tuple
 * in a TupleRep. Nested-tuple reads go through the final getTupleImpl, which refuses
 * CREATE_IF_NULL on a null field and otherwise hands off to the subclass hook getReadOnlyTuple.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;

import java.util.List;

/** Base class for immutable Tuple implementations. */
public abstract class ReadOnlyTuple extends Tuple {
    protected ReadOnlyTuple(Schema schema) {
        super(schema);
    }

    @Override
    public void clear() {
        // Raises the unchecked exception, so it can be thrown even though clear() declares no
        // checked exceptions.
        throwReadOnlyException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    protected void setBlobBufferImpl(Field p, ByteArrayView v) throws TupleException {
        throwReadOnlyException();
    }

    @Override
    protected void setBooleanImpl(Field p, boolean b) throws TupleException,
            NullValueException {
        throwReadOnlyException();
    }

    @Override
    protected void setDoubleImpl(Field p, double d) throws TupleException,
            NullValueException {
        throwReadOnlyException();
    }

    @Override
    protected void setIntImpl(Field p, int i) throws TupleException,
            NullValueException {
        throwReadOnlyException();
    }

    @Override
    protected void setListImpl(Field p, List<?> l) throws TupleException,
            NullValueException {
        throwReadOnlyException();
    }

    @Override
    protected void setLongImpl(Field p, long l) throws TupleException,
            NullValueException {
        throwReadOnlyException();
    }

    @Override
    protected void setNullImpl(Field p) {
        throwReadOnlyException();
    }

    @Override
    protected void setStringImpl(Field p, CharSequence s) throws TupleException {
        throwReadOnlyException();
    }

    @Override
    protected void setTimestampImpl(Field p, Timestamp t) throws TupleException {
        throwReadOnlyException();
    }

    @Override
    protected void setTimestampImpl(Field p, long t) throws TupleException,
            NullValueException {
        throwReadOnlyException();
    }

    @Override
    public void setTupleId(int newId) throws TupleException {
        throwReadOnlyException();
    }

    @Override
    protected void setTupleImpl(Field p, Tuple t) throws TupleException {
        throwReadOnlyException();
    }

    @Override
    protected void setCaptureImpl(Field p, Tuple t, boolean makeCopy) throws TupleException {
        throwReadOnlyException();
    }

    @Override
    protected void setFunctionImpl(Field pathlessField, Function f) throws TupleException {
        throwReadOnlyException();
    }

    protected void throwReadOnlyException() {
        // UnsupportedOperationException is unchecked, so every setter can throw it whatever its
        // throws clause says; a subclass overriding this would change what all the setters do.
        throw new UnsupportedOperationException("attempting to modify a read-only tuple");
    }

    /**
     * Creates a writable {@link Tuple}, a copy of this read-only {@code Tuple}
     * implementation, backed by a {@link TupleRep}.  Default implementation,
     * may be overridden by subclasses to optimize performance.
     */
    @Override
    public Tuple createWritableTuple() {
        // Subclasses may override this with a faster copy; ReadOnlyCompositeTuple relies on it for
        // serialization.
        return new TupleRep(this);
    }

    /**
     * Subclasses supply nested-tuple reads here; getTupleImpl calls it only after its
     * CREATE_IF_NULL check passes.
     */
    protected abstract Tuple getReadOnlyTuple(Field field, int flags) throws TupleException;

    @Override
    protected final Tuple getTupleImpl(Field field,
      int flags) throws TupleException {
        // CREATE_IF_NULL requests a non-null tuple
        if (BitOps.isSet(flags, CREATE_IF_NULL) && isNullImpl(field)) {
            // Honouring CREATE_IF_NULL would mean storing a new tuple in the field, which a
            // read-only tuple cannot do, so the request fails instead.
            throw new TupleException(Msg.format("Unsupported operation on readonly tuple.  Can not create Tuple for null field {0}", field.getName()));
        }
        // The flags are passed through unchanged, so the subclass decides how to handle
        // THROW_ON_NULL.
        return getReadOnlyTuple(field, flags);
    }
}
