package com.melnodor.sb;

import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * The base class for the complete data type representation.
 */
public abstract class CompleteDataType implements Serializable {

    protected final DataType type;

    protected CompleteDataType(DataType type) {
        this.type = type;
    }

    /** The fundamental {@link DataType} of this complete type. */
    public DataType getDataType() {
        return type;
    }

    /** The human-readable name of the type. */
    public final String toString() {
        return toHumanString();
    }

    /**
     * The human-readable name of the type; human readable in the sense of
     * the StreamBase language.
     */
    public String toHumanString() {
        // No provider is passed, so tuple types always spell out their fields.
        return toHumanString(null);
    }

    /**
     * Returns true if and only if type of {@code this} can be set
     * with an object of the given type without losing information.
    */
    public final boolean canAssignFrom(CompleteDataType other) {
        // A null source counts as assignable to any type. Equality is tested before the subclass
        // hook, so overrides only ever see distinct types.
        if (other == null) {
            return true;
        } else if (equals(other)) {
            return true;
        }
        return canAssignFromImpl(other);
    }

    /**
     * Subclasses that would like to override specific types of assignment
     * conversions can extend this method.
    */
    protected boolean canAssignFromImpl(CompleteDataType other) {
        return false;
    }

    /**
     * Rate the coercion of {@code this} type to the {@code to} type. Lower scores are better.
     * The score is {@link #SCORE_PASS} for identical types and {@link #SCORE_FAIL} for incompatible types.
     *
     * The upper bits of the returned {@code long} value are used to convey information about whether
     * a type conversion occurs.
     *
     * @param to destination type
     * @return a {@code long} with the coercion score
     */
    public long rateCoercion(CompleteDataType to) {
        // By default the rating is SCORE_PASS for an equal type and SCORE_FAIL otherwise, with no
        // partial scores.
        return equals(to) ? SCORE_PASS : SCORE_FAIL;
    }
    
    /** 
     * Return the most human-readable name of this type. If a schema provider is given,
     * it may be used to retrieve named schemas for naming.
     */
    public abstract String toHumanString(SchemaUtil.SchemaProvider s);
    
    /** 
     * Return true iff the {@link DataType} of {@code this} is equal to the data type of the given type
     * {@code other}.
     */
    protected boolean equalBaseTypes(CompleteDataType other) {
        return type.equals(other.type);
    }

    /**
     * Returns {@code true} iff {@code this} is the same as {@code obj}.
     * Specialized for every type, must be implemented by subclasses.
     *
     * @param obj The object to compare {@code this} with.
     * @return {@code true} iff and only iff {@code obj} is the same type as
     *  {@code this}, including all internal sub-types.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Returns {@code true} iff {@code this} is the same type as {@code completeType}.
     * unlike {@link #equals(Object)}, schema names are not compared.
     *
     * @param completeType The type to compare {@code this} with.
     * @return {@code true} iff and only iff {@code completeType} is the same type as
     *  {@code this}, including all internal sub-types. Schema names are not compared.
     */
    public abstract boolean equalTypes(CompleteDataType completeType);

    @Override
    public int hashCode() {
        // The base hash uses only the fundamental type. Subclasses whose equals compares more mix
        // those parts in, and SimpleType uses this hash as it stands.
        return type.hashCode();
    }

    /** An SSQL-compatible name for the relation-compatible type.
     * This method is the same as the {@link DataType#getName()} on the
     * completeType. */
    public String getName() {
        return type.getName();
    }

    /** Size of this complete type. */
    public int getSize() {
        // No fixed size; SimpleType overrides this with its DataType's size.
        return DataType.VARIABLE_SIZE;
    }

    /** Schema of this complete type if it is non-trivial. */
    public Schema getSchema() {
        return null;
    }
    
    /** Schema of field descriptors representing arguments if this is a function type. */
    public Schema getArgumentSchema() {
        return null;
    }

    /** Subtype of this complete type if it is non-trivial. */
    public CompleteDataType getElementType() {
        return null;
    }

    /** Name of this capture type. */
    public String getCaptureName() {
        return null;
    }

    /** Return type of this CompleteDataType, or null if there is none. */
    public CompleteDataType getReturnType() {
        return null;
    }

    /**
     * This is the null-safe entry used for element and field ratings. Rating null to null passes;
     * rating null to INT gives 65536.
     */
    public static long rateCoercion(CompleteDataType from, CompleteDataType to) {
        if (from == null) {
            if (to == null) {
                return SCORE_PASS;
            } else {
                // everything can be coerced from null but not to null
                return NULL_TO_TYPE_SCORE;
            }
        }
        return from.rateCoercion(to);
    }
    
    private static DataType.Registry<DataType.Registry.Value<Boolean>> isSimple = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true),
        DataType.BOOL, DataType.BLOB, DataType.STRING,
        DataType.TIMESTAMP, DataType.LONG, DataType.DOUBLE, DataType.INT);
    static { // add all the non-simple types after the fact rather than do a manual enumeration
        // The listed simple types map to true and these four to false. finishedRegistering closes
        // the table before any SimpleType is built.
        isSimple.register( EnumSet.of(DataType.TUPLE, DataType.LIST, DataType.CAPTURE, DataType.FUNCTION ),
            new com.melnodor.sb.DataType.Registry.Value<Boolean>(false));
        isSimple.finishedRegistering();
    }

    /**
     * Concrete implementation of {@link CompleteDataType} for all simple fundamental {@link DataType}s.
     */
    private static class SimpleType extends CompleteDataType implements Serializable {
        public SimpleType(DataType type) {
            super(type);
            // The assertion reads the isSimple registry, which the static block above fills in.
            // The simple singletons declared further down depend on that block having run first.
            assert isSimpleType(type);
        }

        @Override
        public int getSize() {
            return type.getSize();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof SimpleType)) {
                return false;
            }
            SimpleType other = (SimpleType) obj;
            return super.equalBaseTypes(other);
        }

        @Override
        public boolean equalTypes(CompleteDataType completeType) {
            if (this == completeType) {
                return true;
            }
            return super.equalBaseTypes(completeType);
        }

        @Override
        public String toHumanString(SchemaUtil.SchemaProvider s) {
            return type.getSSQLName();
        }
    }
    
    /**
     * Concrete implementation of {@link CompleteDataType} for all types that
     * are only known by name.
     */
    public static class CaptureType extends CompleteDataType implements Serializable {
        private final String name;
        protected CaptureType(String typeName) {
            super(DataType.CAPTURE);
            this.name = typeName;
        }

        @Override
        public String toHumanString(SchemaUtil.SchemaProvider schemaProvider) {
            return "@" + name;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CaptureType)) {
                return false;
            }
            CaptureType other = (CaptureType) obj;
            return other.name.equals(name);
        }

        @Override
        public int hashCode() {
            // The hash depends only on the name and the CAPTURE base type, matching equals, which
            // compares names alone.
            return getCaptureName().hashCode() + 7 * getDataType().hashCode();
        }
        @Override
        public boolean equalTypes(CompleteDataType completeType) {
            return equals(completeType);
        }

        @Override
        public String getCaptureName() {
            return name;
        }
    }

    /** Concrete implementation of {@link CompleteDataType} for {@link DataType#LIST}s. */
    public static class ListType extends CompleteDataType implements Serializable {
        private final CompleteDataType elementType;

        public ListType(CompleteDataType elementType) {
            super(DataType.LIST);
            this.elementType = elementType;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof ListType)) {
                return false;
            }
            ListType listType = (ListType) obj;
            // Element types are compared with equals here and with equalTypes in equalTypes below,
            // so schema names inside nested tuples matter only here.
            return super.equalBaseTypes(listType) && elementType.equals(listType.elementType);
        }

        @Override
        public boolean equalTypes(CompleteDataType completeType) {
            if (this == completeType) {
                return true;
            } else if (!(completeType instanceof ListType)) {
                return false;
            }
            ListType listType = (ListType) completeType;
            return super.equalBaseTypes(listType) && elementType.equalTypes(listType.elementType);
        }

        @Override
        public int hashCode() {
            // The element hash is mixed in, so equal lists, which share base type and element,
            // always hash alike.
            return 31 * super.hashCode() + elementType.hashCode();
        }

        @Override
        public CompleteDataType getElementType() {
            return elementType;
        }

        @Override
        public String toHumanString(SchemaUtil.SchemaProvider s) {
            return Msg.format("list({0})", elementType.toHumanString(s));
        }

        @Override
        public long rateCoercion(CompleteDataType to) {
            // A list's rating is its element rating unchanged: list(int) to list(long) scores
            // 4294967296, just as int to long does. The two-argument call is the null-safe static
            // overload.
            if (to instanceof ListType) {
                ListType other = (ListType)to;
                // rate the coercion of the element types
                return rateCoercion(this.getElementType(), other.getElementType());
            } else {
                return super.rateCoercion(to);
            }
        }
    }

    /** Concrete implementation of {@link CompleteDataType} for all the {@link DataType#TUPLE}s. */
    public static class TupleType extends CompleteDataType implements Serializable {
        private final Schema schema;

        public TupleType(Schema schema) {
            super(DataType.TUPLE);
            this.schema = schema;
        }

        @Override
        public Schema getSchema() {
            return schema;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof TupleType)) {
                return false;
            }
            TupleType tupleType = (TupleType) obj;
            // Full schema equality, including schema names; equalTypes below compares only field
            // types.
            return super.equalBaseTypes(tupleType) && schema.equals(tupleType.schema);
        }

        @Override
        public boolean equalTypes(CompleteDataType completeType) {
            if (this == completeType) {
                return true;
            } else if (!(completeType instanceof TupleType)) {
                return false;
            }
            TupleType tupleType = (TupleType) completeType;
            return super.equalBaseTypes(tupleType) && schema.sameFieldTypes(tupleType.schema);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + schema.hashCode();
        }

        @Override
        public String toHumanString(SchemaUtil.SchemaProvider s) {
            // When the provider knows a schema under this schema's name, that name is shown.
            // Otherwise the fields are spelled out as "(name type, name type)".
            Schema named = null;
            if (s != null)
                named = s.getNamedSchema(schema.getName());
            if (named != null) {
                return named.getName();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                boolean first = true;
                for (Schema.Field f : schema.getFields()) {
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(f.getName());
                    sb.append(" ");
                    sb.append(f.getCompleteDataType().toHumanString(s));
                }
                sb.append(")");
                return sb.toString();
            }
        }
        
        @Override
        public long rateCoercion(CompleteDataType to) {
            // The plain rating never uses capture fields, so a CAPTURE field in the target is
            // rated like any other field.
            return rateCoercion(to, false);
        }

        public long rateCoercion(CompleteDataType to, final boolean capture) {
            if (to instanceof TupleType) {
                long score = SCORE_PASS;
                Schema targetSchema = ((TupleType)to).getSchema();
                Schema.Field captureField = null;
                if (capture) {
                    // In capture mode the target schema may hold at most one CAPTURE field; a
                    // second one fails the whole rating.
                    for (Schema.Field f : targetSchema) {
                        if(captureField == null 
                                && f.getDataType() == DataType.CAPTURE) {
                            captureField = f;
                        } else if (f.getDataType() == DataType.CAPTURE) {
                            // only a single capture field is allowed in the target schema
                            return SCORE_FAIL;
                        }
                    }
                }
                // schemas are not the same
                if (targetSchema.getFieldCount() != getSchema().getFieldCount()) {
                    // Differing field counts mark a type change even when every shared field
                    // matches exactly.
                    score |= TYPE_TO_TYPE_SCORE;
                }
                for (Schema.Field f : getSchema().fields()) {
                    // Only source fields are walked here, so target fields that the source lacks
                    // are never visited by this loop.
                    if ( !targetSchema.hasField(f.getName())) {
                        // a capture field can absorb fields only if the field is missing
                        // completely from the target schema.
                        if (captureField == null) {
                            // Without a capture field, a source field that the target lacks makes
                            // the coercion impossible.
                            return SCORE_FAIL;
                        }
                        // With a capture field, the missing field is absorbed and adds nothing to
                        // the score.
                        continue;
                    } else 
                    try {
                        Schema.Field targetField = targetSchema.getField(f.getName());
                        if(f.getDataType() == DataType.TUPLE) {
                            // Nested tuples recurse with the same capture flag, so capture fields
                            // in nested target schemas are honored. The cast relies on a TUPLE
                            // field carrying a TupleType.
                            score |= ((TupleType)f.getCompleteDataType()).
                                    rateCoercion(targetField.getCompleteDataType(), capture);
                        } else {
                            // Each field's score is OR-ed in. One failing field turns the whole
                            // result into SCORE_FAIL, while the other flags record only whether
                            // any field set them, not how many did.
                            score |= rateCoercion(f.getCompleteDataType(), targetField.getCompleteDataType());
                        }
                    } catch (TupleException ex) {
                        // hasField was just tested, so the checked TupleException is wrapped
                        // unchecked rather than declared.
                        throw new RuntimeException(ex);
                    }
                }
                // Any field difference reported by sameFieldsAs adds the type-change flag,
                // covering differences the per-field loop above does not rate.
                if (!getSchema().sameFieldsAs(targetSchema)) {
                    score |= TYPE_TO_TYPE_SCORE;
                }
                return score;
            } else {
                return super.rateCoercion(to);
            }
        }
    }

    public static class FunctionType extends CompleteDataType {
        private final Schema arguments;
        private final CompleteDataType returnType;

        public FunctionType(Schema arguments, CompleteDataType returnType) {
            super(DataType.FUNCTION);
            this.arguments = arguments;
            if (this.arguments == null) {
                throw new NullPointerException("FunctionType must be given a non-null schema, use a Schema with zero fields to represent no arguments");
            }
            this.returnType = returnType;
        }

        @Override
        public String toHumanString(SchemaUtil.SchemaProvider s) {
            return arguments.toHumanString() + " -> " + returnType.toHumanString();
        }

        @Override
        public Schema getArgumentSchema() {
            return arguments;
        }
        
        @Override
        public CompleteDataType getReturnType() {
            return returnType;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FunctionType)) {
                return false;
            } else {
                FunctionType f = (FunctionType)obj;
                return f.getArgumentSchema().equals(getArgumentSchema()) &&
                        f.getReturnType().equals(getReturnType());
            }
        }

        @Override
        public int hashCode() {
            // The hash combines the base, the argument schema and the return type, all of which
            // equals compares.
            return super.hashCode() + 7 *  getArgumentSchema().hashCode() + 17 * getReturnType().hashCode();
        }

        @Override
        public boolean equalTypes(CompleteDataType completeType) {
            // Any FUNCTION complete type is read through getArgumentSchema and getReturnType.
            // Argument schemas must be fully equal, while return types are compared with
            // equalTypes.
            if (completeType.getDataType() != DataType.FUNCTION) {
                return false;
            }

            return completeType.getArgumentSchema().equals(getArgumentSchema()) &&
                    completeType.getReturnType().equalTypes(getReturnType());
        }

        @Override
        public long rateCoercion(CompleteDataType to) {
            if (to.getDataType().equals(DataType.FUNCTION)) {
                long score = SCORE_PASS;
                // The cast assumes that a FUNCTION data type always comes with a FunctionType.
                // Arguments are rated from the target's schema to this one's, the opposite
                // direction from the return type.
                FunctionType ft  = (FunctionType)to;
                
                // rate the return value
                score |= getReturnType().rateCoercion(ft.getReturnType());
                
                // rate the arguments
                score |= CompleteDataType.forTuple(ft.getArgumentSchema()).rateCoercion( CompleteDataType.forTuple(getArgumentSchema()));
                return score;
            } else {
                return super.rateCoercion(to);
            }
        }

        /**
         * We allow an assignment to a function type other than the existing one as long as the coercion is lossless.
         */
        @Override
        protected boolean canAssignFromImpl(CompleteDataType other) {
            // Scores up to exactly TYPE_TO_TYPE_SCORE pass. A pure type change (4294967296) or any
            // mix of null and wildcard flags is accepted, but a type change plus a wildcard
            // (4294967297) is rejected.
            return other.rateCoercion(this) <= TYPE_TO_TYPE_SCORE;
        }
    }
    
    
    /**
     * Find a common supertype of {@code t1} and {@code t2}, or {@code null} if there is none.
     **/
    public static CompleteDataType findSuperType(CompleteDataType t1, CompleteDataType t2) {
        // Either input being null yields no supertype, even though canAssignFrom itself treats
        // null as assignable.
        if (t1 == null || t2 == null) {
            return null;
        }
        
        // Direct assignability wins over the scoring search. For INT and LONG,
        // LONG.canAssignFrom(INT) holds, so LONG is returned without scanning.
        if (t1.canAssignFrom(t2)) {
            return t1;
        } else if (t2.canAssignFrom(t1)) {
            return t2;
        } else {
            // Starting from SCORE_FAIL lets any pair of valid scores qualify. The strict < keeps
            // the first simple type in DataType.values() order when sums tie. For example, two
            // ratings of 4294967296 sum to 8589934592.
            long bestScore = SCORE_FAIL;
            CompleteDataType bestType = null;
            for (DataType dt : DataType.values()) {
                // forSimpleType throws for non-simple types; this guard keeps the scan from
                // reaching it.
                if (isSimpleType(dt)) {
                    // Try to find a common simple type that can be coerced from both types.
                    CompleteDataType type = forSimpleType(dt);
                    long t1Score = t1.rateCoercion(type);
                    long t2Score = t2.rateCoercion(type);

                    if (t1Score != SCORE_FAIL && t2Score != SCORE_FAIL && t1Score + t2Score < bestScore) {
                        bestScore = t1Score + t2Score;
                        bestType = type;
                    }
                }
            }
            return bestType;
        }
    }

    /** Does an object of a given fundamental {@link DataType} conform to the {@link Class} of a given CompleteDataType. */
    private static abstract class DoesObjectConform implements DataType.Registry.Functor {
        abstract void conformanceCheck(CompleteDataType type, Object object);

        protected void throwException(CompleteDataType type, Object object) {
            // object.getClass() needs a non-null object; conformanceCheck returns early for null,
            // and the list check skips null elements.
            throw new IllegalArgumentException(Msg.format("Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", object.getClass().getSimpleName(), type.toString()));
        }
    }
    
    // One instance of each simple complete type is enough.
    private static final CompleteDataType BOOL = new SimpleType(DataType.BOOL);

    /**
     * This widens assignment only; STRING's coercion rating to BLOB stays the equality-based
     * default.
     */
    private static final CompleteDataType BLOB = new SimpleType(DataType.BLOB){
        @Override
        protected boolean canAssignFromImpl(CompleteDataType other) {
            return other.equals(STRING);
        }
    };

    /**
     * DOUBLE takes INT and LONG by assignment, matching the TYPE_TO_TYPE_SCORE that INT and LONG
     * give when rated to DOUBLE.
     */
    private static final CompleteDataType DOUBLE =  new SimpleType(DataType.DOUBLE) {
        @Override
        protected boolean canAssignFromImpl(CompleteDataType other) {
            return other.equals(INT) || other.equals(LONG);
        }
    };

    /**
     * INT rates one type change to DOUBLE or LONG. Any other target falls back to equality, giving
     * SCORE_PASS for INT and SCORE_FAIL otherwise. DOUBLE and LONG are read only at call time,
     * after every singleton exists.
     */
    private static final CompleteDataType INT = new SimpleType(DataType.INT){
        @Override
        public long rateCoercion(CompleteDataType to) {
            if (DOUBLE.equals(to)) {
                return TYPE_TO_TYPE_SCORE;
            } else if (LONG.equals(to)) {
                return TYPE_TO_TYPE_SCORE;
            } else {
                return super.rateCoercion(to);
            }
        }
    };

    /**
     * LONG takes INT by assignment and rates DOUBLE as one type change; the reverse direction to
     * INT is offered by neither method.
     */
    private static final CompleteDataType LONG = new SimpleType(DataType.LONG) {
        @Override
        protected boolean canAssignFromImpl(CompleteDataType other) {
                return other.equals(INT);
            }
        @Override
        public long rateCoercion(CompleteDataType to) {
            if (DOUBLE.equals(to)) {
                return TYPE_TO_TYPE_SCORE;
            } else {
                return super.rateCoercion(to);
            }
        }
    };
    private static final CompleteDataType STRING = new SimpleType(DataType.STRING);
    private static final CompleteDataType TIMESTAMP = new SimpleType(DataType.TIMESTAMP);

    /**
     * Static fields initialize in textual order, so these list constants must stay below the
     * simple singletons. Placed above them, forDouble() and the others would still return null,
     * and the lists would hold null element types.
     */
    private static final CompleteDataType DOUBLE_LIST = new ListType(forDouble());
    private static final CompleteDataType INT_LIST = new ListType(forInt());
    private static final CompleteDataType LONG_LIST = new ListType(forLong());
    private static final CompleteDataType STRING_LIST = new ListType(forString());
    private static final CompleteDataType BOOL_LIST = new ListType(forBoolean());
    private static final CompleteDataType BLOB_LIST = new ListType(forBlob());
    private static final CompleteDataType TIMESTAMP_LIST = new ListType(forTimestamp());
    private static final Map<DataType, CompleteDataType> LIST_TYPES = buildListType();

    private static Map<DataType, CompleteDataType> buildListType() {
        Map<DataType, CompleteDataType> ret = new EnumMap<DataType, CompleteDataType>(DataType.class);
        ret.put(DataType.DOUBLE, DOUBLE_LIST);
        ret.put(DataType.INT, INT_LIST);
        ret.put(DataType.LONG, LONG_LIST);
        ret.put(DataType.STRING, STRING_LIST);
        ret.put(DataType.BOOL, BOOL_LIST);
        ret.put(DataType.BLOB, BLOB_LIST);
        ret.put(DataType.TIMESTAMP, TIMESTAMP_LIST);
        return ret;
    }

    private static final DataType.Registry<DoesObjectConform> doesObjectConform = new DataType.Registry<DoesObjectConform>();
    static {
        doesObjectConform.register(DataType.TIMESTAMP, new DoesObjectConform(){
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof Timestamp)) {
                    throwException(completeType, object);
                }
            }
        });
        doesObjectConform.register(DataType.BLOB, new DoesObjectConform(){
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof ByteArrayView)) {
                    throwException(completeType, object);
                }
            }
        });
        doesObjectConform.register(DataType.BOOL, new DoesObjectConform(){
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof Boolean)) {
                    throwException(completeType, object);
                }
            }
        });
        doesObjectConform.register(DataType.STRING, new DoesObjectConform(){
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof CharSequence)) {
                    throwException(completeType, object);
                }
            }
        });

        // INT and LONG share one check, so an INT-typed value may be a Long object and a
        // LONG-typed value an Integer. No range is checked here.
        doesObjectConform.register(EnumSet.of(DataType.INT, DataType.LONG), new DoesObjectConform(){
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof Integer) && !(object instanceof Long)) {
                    throwException(completeType, object);
                }
            }
        });

        doesObjectConform.register(DataType.DOUBLE, new DoesObjectConform() {
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                // DOUBLE accepts Integer and Long objects as well as Double, in line with the
                // widening its canAssignFromImpl allows.
                if (!(object instanceof Integer) && !(object instanceof Long) && !(object instanceof Double)) {
                    throwException(completeType, object);
                }
            }
        });

        // cannot check for strict conformance until the capture types are resolved, just make sure that
        // the object is a tuple
        doesObjectConform.register(DataType.CAPTURE, new DoesObjectConform(){
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if(!(object instanceof Tuple)) {
                    throwException(completeType, object);
                }
            }
        });

        // for tuple check that schema of the object is same as the schema of completeType.
        doesObjectConform.register(DataType.TUPLE, new DoesObjectConform() {
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof Tuple)) {
                    throwException(completeType, object);
                }
                // throwException always throws, so this cast is reached only for a Tuple; the same
                // holds for the casts in the list and function checks.
                Tuple tuple = (Tuple) object;
                // Full Schema.equals is required, the stricter test that TupleType.equals uses
                // rather than equalTypes.
                if (!tuple.getSchema().equals(completeType.getSchema())) {
                    throw new IllegalArgumentException(Msg.format("Schema of a tuple value {0} doesn''t conform with the expected schema {1}", CompleteDataType.forTuple(tuple.getSchema()), completeType));
                }
             }
        });

        // for list check that all (if any) elements of the list conform with element type of the list
        doesObjectConform.register(DataType.LIST, new DoesObjectConform() {
            @Override
            void conformanceCheck(CompleteDataType completeType, Object object) {
                if (!(object instanceof List)) {
                    throwException(completeType, object);
                }
                List<?> list = (List<?>)object;
                CompleteDataType elementType = completeType.getElementType();
                for (Object element : list) {
                    // Null elements are skipped. Each other element goes through the check
                    // registered for the element type, which recurses for nested lists.
                    if (element != null) {
                        doesObjectConform.get(elementType).conformanceCheck(elementType, element);
                    }
                }
            }
        });

        doesObjectConform.register(DataType.FUNCTION, new DoesObjectConform() {
            
            @Override
            public void conformanceCheck(CompleteDataType completeType, Object object) {
                if (! (object instanceof Function)) {
                    throwException(completeType, object);
                }
                Function fun = (Function)object;
                // Function values need an equal argument schema and an equal return type. The
                // lossless coercion that canAssignFrom allows between function types is not
                // accepted here.
                if (!fun.getArgumentSchema().equals(completeType.getArgumentSchema())) {
                    throwException(completeType, object);
                }
                if (!fun.getReturnType().equals(completeType.getReturnType())) {
                    throwException(completeType, object);
                }
            }
        });

        doesObjectConform.finishedRegistering();
    }

    /** Obtain a {@link CompleteDataType} instance for a simple {@link DataType} such as {@link DataType#BOOL} or {@link DataType#TIMESTAMP}. */
    public static CompleteDataType forSimpleType(DataType type) {
        switch(type) {
            case BOOL:
                return forBoolean();
            case BLOB:
                return forBlob();
            case DOUBLE:
                return forDouble();
            case INT:
                return forInt();
            case LONG:
                return forLong();
            case STRING:
                return forString();
            case TIMESTAMP:
                return forTimestamp();
            default:
                throw new IllegalArgumentException("Can't make a SimpleType from type " + type);
        }
    }

    /** @see #forBoolean() */
    @Deprecated
    public static CompleteDataType forBool() {
        return forBoolean();
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#BOOL}. */
    public static CompleteDataType forBoolean() {
        return BOOL;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#BLOB}. */
    public static CompleteDataType forBlob() {
        return BLOB;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#DOUBLE}. */
    public static CompleteDataType forDouble() {
        return DOUBLE;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#INT}. */
    public static CompleteDataType forInt() {
        return INT;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#LONG}. */
    public static CompleteDataType forLong() {
        return LONG;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#STRING}. */
    public static CompleteDataType forString() {
        return STRING;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#TIMESTAMP}. */
    public static CompleteDataType forTimestamp() {
        return TIMESTAMP;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#TUPLE}. */
    public static CompleteDataType forTuple(Schema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("Can not create a CompleteDataType for a tuple with a null schema");
        }
        return new TupleType(schema);
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#LIST}. */
    public static CompleteDataType forList(CompleteDataType elementType) {
        assert(elementType != null) : "elementType must not be null";
        return new ListType(elementType);
    }
    
    public static FunctionType forFunction(Schema argumentSchema, CompleteDataType returnType) {
        return new FunctionType(argumentSchema, returnType);
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#DOUBLE} {@link DataType#LIST}s. */
    public static CompleteDataType forDoubleList() {
        return DOUBLE_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#INT} {@link DataType#LIST}s. */
    public static CompleteDataType forIntList() {
        return INT_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#LONG} {@link DataType#LIST}s. */
    public static CompleteDataType forLongList() {
        return LONG_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#STRING} {@link DataType#LIST}s. */
    public static CompleteDataType forStringList() {
        return STRING_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#BOOL} {@link DataType#LIST}s. */
    public static CompleteDataType forBoolList() {
        return BOOL_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#BLOB} {@link DataType#LIST}s. */
    public static CompleteDataType forBlobList() {
        return BLOB_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for {@link DataType#TIMESTAMP} {@link DataType#LIST}s. */
    public static CompleteDataType forTimestampList() {
        return TIMESTAMP_LIST;
    }

    /** Obtain a {@link CompleteDataType} instance for a {@link DataType#CAPTURE} */
    public static CompleteDataType forCapture(String typeName) {
        return new CaptureType(typeName);
    }

    /** Throws {@link IllegalArgumentException} if the given non-null object doesn't conform to this type. */
    public void conformanceCheck(Object object) {
        // Null conforms to every type.
        if (object == null) {
            return;
        }
        // Dispatch is on the fundamental DataType only. Each check reads the schema, element type
        // or signature from the complete type itself.
        doesObjectConform.get(type).conformanceCheck(this, object);
    }

    /** Is a given {@link DataType} a simple type such as {@link DataType#BOOL} or {@link DataType#TIMESTAMP}. */
    public static boolean isSimpleType(DataType type) {
        return isSimple.get(type).val;
    }

    // This is the score that we return when the coercion is not possible.
    public static final long SCORE_FAIL = Long.MAX_VALUE;
    // This is the score that we return when the coercion is identical, which is the lowest achievable.
    public static final long SCORE_PASS = 0L;
    // This shift is used to mark a conversion between different types.
    private static final int TYPE_TO_TYPE_SHIFT = 32; 
    // This shift is used to mark a possible assignment of null.
    private static final int NULL_TO_TYPE_SHIFT = 16;
    // This shift is used whenever a wildcard is encountered.
    private static final int WILDCARD_SHIFT = 0;
    
    // scores built from the shifts above.
    public static final long TYPE_TO_TYPE_SCORE = ( 1L << CompleteDataType.TYPE_TO_TYPE_SHIFT );
    /**
     * Scores are bit flags combined with |. TYPE_TO_TYPE_SCORE is 4294967296, NULL_TO_TYPE_SCORE
     * is 65536 and WILDCARD_SCORE is 1. Any score carrying the type-change bit therefore compares
     * above every score built only from the lower flags. SCORE_FAIL has every non-sign bit set, so
     * OR-ing it into a nonnegative score yields SCORE_FAIL again. These are constant expressions,
     * so static initializers and methods written above them still see their values.
     */
    public static final long NULL_TO_TYPE_SCORE = ( 1L << CompleteDataType.NULL_TO_TYPE_SHIFT );
    public static final long WILDCARD_SCORE     = ( 1L << CompleteDataType.WILDCARD_SHIFT );

}
