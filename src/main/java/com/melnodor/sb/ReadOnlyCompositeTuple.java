/*
 * Presents several base tuples as one logical read-only tuple without copying their values. The
 * constructors first settle the composite schema, either joining every base field in order or
 * checking that a given schema's fields all exist somewhere in the bases. createMapping then
 * records, for each composite field position, which base tuple holds it and that base schema's own
 * Field. The typed getters use this mapping to delegate to the base tuple. reset() swaps in new
 * base tuples of the same schemas, so the mapping stays valid, and all writes are refused by the
 * read-only superclass.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A read-only Tuple that combines existing read only tuples together
 * into one logical tuple.
 */
public class ReadOnlyCompositeTuple extends ReadOnlyTuple {
    /**
     * Indexed by composite field position; holds the index into baseTuples of the tuple that owns
     * that field.
     */
    private final int[] tupleIndex;
    /**
     * Indexed like tupleIndex; holds the base schema's Field, whose own index is what the base
     * tuple needs, not the composite index.
     */
    private final Schema.Field[] fieldIndex;
    /**
     * Kept so reset() can check that replacement tuples have exactly these schemas.
     */
    private final Schema[] baseSchemas;

    // Not final, since reset() replaces the base tuples.
    private Tuple[] baseTuples;

    /**
     * Creates a new composite tuple from the given base schemas.
     *
     * @param compositeSchema the schema of the composite tuple, or null to combine the base schemas
     * @param baseSchemas the schemas of the base tuples
     * @throws TupleException
     */
    public ReadOnlyCompositeTuple(Schema compositeSchema, Schema... baseSchemas)
      throws TupleException {
        // The schema must be settled before super() runs, which is why createCompositeSchema is
        // static.
        super(createCompositeSchema(compositeSchema, baseSchemas));
        // One empty slot per base schema: no tuple is present until reset() supplies them, and
        // this length fixes how many reset() will accept.
        this.baseTuples = new Tuple[baseSchemas.length];
        // Both lookup arrays are sized by the composite field count, not the total count of base
        // fields.
        this.tupleIndex = new int[getSchema().getFields().length];
        this.fieldIndex = new Field[getSchema().getFields().length];
        this.baseSchemas = baseSchemas;
        // Runs last because it reads baseSchemas and fills both lookup arrays.
        createMapping();
    }

    /** Constructor to create a composite-tuple view on top of existing tuples. */
    public ReadOnlyCompositeTuple(Schema compositeSchema, Tuple... tuples)
      throws TupleException {
        super(createCompositeSchema(compositeSchema, tuples));
        // The array is kept as passed, not copied, so the caller's later changes to its elements
        // show through this tuple.
        this.baseTuples = tuples;
        this.baseSchemas = new Schema[tuples.length];
        for (int i = 0; i < tuples.length; i++) {
            // Records the schemas now so a later reset() can compare against them.
            this.baseSchemas[i] = tuples[i].getSchema();
        }
        this.tupleIndex = new int[getSchema().getFields().length];
        this.fieldIndex = new Field[getSchema().getFields().length];
        createMapping();
    }

    /**
     * Reset the state of this tuple to the given set of base tuples.
     * The tuple types must have the same schema as the initial tuples from
     * the constructor.
     *
     * @param newTuples the new base tuples
     * @return this tuple
     * @throws TupleException
     */
    public ReadOnlyCompositeTuple reset(Tuple... newTuples) throws TupleException {
        // The count must match because tupleIndex values point into an array of this length.
        if (newTuples.length != baseTuples.length) {
            throw new TupleException(Msg.format("Wrong number of tuples for reset.  Expected {0}, got {1}",
                                                baseTuples.length, newTuples.length));
        }
        for (int i = 0; i < newTuples.length; i++) {
            // Schemas are compared with equals; the error reports hash strings so mismatches can
            // be told apart.
            if (!baseSchemas[i].equals(newTuples[i].getSchema())) {
                throw new TupleException(Msg.format("Tuple {0}, has incorrect schema.  Expected hash {1} got {2}",
                                                    i, baseSchemas[i].getHashString(), 
                                                    newTuples[i].getSchema().getHashString()));
            }
        }
        // No remapping is needed: equal schemas mean the stored field positions still apply to the
        // new tuples.
        this.baseTuples = newTuples;
        return this;
    }

    /**
     * For example, bases A{x,y} and B{z} with composite schema {z,x} give tupleIndex [1,0] and
     * fieldIndex [B.z, A.x].
     */
    private void createMapping() throws TupleException {
        final Field[] fields = getSchema().getFields();

        for (int fieldPos = 0;fieldPos < this.tupleIndex.length; fieldPos++) {
            final Field field = fields[fieldPos];
            boolean found = false;

            // Every base schema is scanned even after a match, so a name held by two bases is
            // detected rather than silently taking the first.
            for (int schemaIndex = 0; schemaIndex < this.baseSchemas.length;
                 schemaIndex++) {
                if (this.baseSchemas[schemaIndex].hasField(field.getName())) {
                    if (found) {
                        throw new TupleException(
                            Msg.format("BaseSchemas contain a duplicate field: {0}",
                                       field.getName()));
                    }
                    this.tupleIndex[fieldPos] = schemaIndex;
                    this.fieldIndex[fieldPos] = this.baseSchemas[schemaIndex].getField(field.getName());
                    found = true;
                }
            }
            // Only checked when assertions are on; createCompositeSchema has already thrown for
            // any field no base holds.
            assert found;
        }
    }

    // Make sure all the fields in compositeSchema exist in some tuple
    // Or create a schema out of the base tuples
    // It is assumed that an empty (0 length) schema is legit so
    // so we don't create a makeshift schema out of it
    private static Schema createCompositeSchema(Schema compositeSchema, Tuple[] tuples)
      throws TupleException {
        // Gathers each tuple's schema so both constructors share the schema-based check.
        Schema[] schemas = new Schema[tuples.length];
        for (int i = 0; i < tuples.length; i++) {
            schemas[i] = tuples[i].getSchema();
        }

        return createCompositeSchema(compositeSchema, schemas);
    }

    /** @see ReadOnlyCompositeTuple#createCompositeSchema(Schema, Tuple[]) */
    private static Schema createCompositeSchema(Schema compositeSchema, Schema[] schemas)
      throws TupleException {
        if (compositeSchema == null) {
            // With no composite schema, the result is every base field, in base order and then
            // field order.
            List<Field> fields = new ArrayList<>();
            for (Schema schema: schemas) {
                Util.addAll(fields, schema.getFields());
            }
            return new Schema(null, fields);
        }

        // This only checks presence in at least one base; a field held by several bases is
        // rejected later by createMapping.
        for (Field f : compositeSchema.getFields()) {
            boolean found = false;
            for (int i = 0; i < schemas.length; i++) {
                if (schemas[i].hasField(f.getName())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new TupleException(Msg.format("Unable to find composite schema field: {0} in any of the base schemas", f.getName()));
            }
        }

        return compositeSchema;
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Field field) throws TupleException,
            NullValueException {
        // The Field's index is its position in the composite schema, which selects both the owning
        // base tuple and that tuple's own Field.
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getBlobBufferImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected byte getBooleanAsByteImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getBooleanAsByteImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected boolean getBooleanImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getBooleanImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected double getDoubleImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getDoubleImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected int getIntImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getIntImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected List<?> getListImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getListImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected long getLongImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getLongImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected String getStringImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getStringImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected long getTimestampAsLongImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getTimestampAsLongImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected Timestamp getTimestampImpl(Field field) throws TupleException,
            NullValueException {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getTimestampImpl(fieldIndex[comboIndex]);
    }

    @Override
    public int getTupleId() throws TupleException {
        // use the id of the first base tuple
        return baseTuples[0].getTupleId();
    }

    @Override
    protected Tuple getReadOnlyTuple(Field field, int flags) throws TupleException {
        final int comboIndex = field.getIndex();
        // Only the THROW_ON_NULL bit is passed on; other bits are dropped here, and CREATE_IF_NULL
        // was already handled by getTupleImpl.
        return baseTuples[tupleIndex[comboIndex]].getTupleImpl(fieldIndex[comboIndex], (flags & THROW_ON_NULL));
    }

    @Override
    protected Tuple getCaptureImpl(Field field) throws TupleException {
        final int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getCaptureImpl(fieldIndex[comboIndex]);
    }

    @Override
    protected Function getFunctionImpl(Field field) throws TupleException {
        final int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].getFunctionImpl(fieldIndex[comboIndex]);
    }

    @Override
    public int getTupleLength() {
        // Sums the lengths of every base tuple, including fields that the composite schema leaves
        // out.
        int len = 0;
        for (Tuple t : baseTuples) {
            len += t.getTupleLength();
        }
        return len;
    }

    @Override
    protected boolean isNullImpl(Field field) {
        int comboIndex = field.getIndex();
        return baseTuples[tupleIndex[comboIndex]].isNullImpl(fieldIndex[comboIndex]);
    }

    @Override
    public void serialize(ByteOrderedDataOutput output, int tupleId) {
        // Serializes a writable copy, so the output has the composite layout rather than any one
        // base tuple's.
        createWritableTuple().serialize(output, tupleId);
    }

    @Override
    public void verify() throws TupleException {
        // The composite is checked by verifying every base tuple in turn.
        for (Tuple t : this.baseTuples) {
            t.verify();
        }
    }

    @Override
    public Tuple createReadOnlyTuple() {
        try {
            // The new view shares the same base tuples array; the checked TupleException is
            // wrapped because this override cannot declare it.
            return new ReadOnlyCompositeTuple(getSchema(), baseTuples);
        } catch (TupleException e) {
            throw new RuntimeException("Unable to create readonly tuple", e);
        }
    }
}
