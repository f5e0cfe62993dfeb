package com.melnodor.sb;

import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SBByteOrder;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Schema describes the fields in a {@link Tuple}.
 */
public class Schema implements Serializable, Iterable<Schema.Field> {
    private static final long serialVersionUID = 6926417164709389192L;
    
    /**
     * Read once, when the class loads; later changes to the system property have no effect.
     */
    public static final boolean ALLOW_TUPLE_FIELD_SAME_NAME = 
        Util.getBooleanSystemProperty("streambase.typecheck.allow-schema-tuple-field-same-name", false);

    // Empty string, used as the default for descriptions.
    private static final String EMPTY_DESCRIPTION = "";

    
    /**
     * Get the current error schema.  This probably is the same as error:schema.  You should
     * use this method to get the current error schema rather than use error:schema, so
     * that you may be robust against changes to the error schema.
     */
    public static final Schema getErrorSchema() {
        // Callers get V2, whose originalTuple field is a string; V1 keeps the blob variant.
        return getV2ErrorSchema();
    }

    /**
     * Schema describing a zero-length tuple.
     */
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);
    
    /** 
     * Get the version 1 error schema, which contains a "blob" column type.
     */
    public static final Schema getV1ErrorSchema() {
        return ERROR_SCHEMA_V1;
    }

    /** 
     * Get the version 2 error schema, which contains a "string" column type
     * instead of the "blob" column type.
     */
    public static final Schema getV2ErrorSchema() {
        return ERROR_SCHEMA_V2;
    }
    
    private static final Schema ERROR_SCHEMA_V1 = new Schema("error:schema",
                                                createField(DataType.STRING, "description"),
                                                createField(DataType.BLOB, "originalTuple"),
                                                createField(DataType.STRING, "operatorName"), 
                                                createField(DataType.INT, "inputPort"),
                                                createField(DataType.STRING, "nodeName"), 
                                                createField(DataType.STRING, "type"),
                                                createField(DataType.STRING, "action"), 
                                                createField(DataType.TIMESTAMP, "time"));

    private static final Schema ERROR_SCHEMA_V2 = new Schema("error:schema",
                                                createField(DataType.STRING, "description"),
                                                createField(DataType.STRING, "originalTuple"),
                                                createField(DataType.STRING, "operatorName"), 
                                                createField(DataType.INT, "inputPort"),
                                                createField(DataType.STRING, "nodeName"), 
                                                createField(DataType.STRING, "type"),
                                                createField(DataType.STRING, "action"), 
                                                createField(DataType.TIMESTAMP, "time"));


    /**
     * Size in bytes of the tuple header.
     */
    public static final int HEADER_SIZE = 4;
    
    /**
     * Special return value to indicate that there is no such field in the schema.
     */
    public static final int NO_SUCH_FIELD = -1;
    
    /**
     * Number of bytes in the header for variable length fields
     */
    public static final int STRING_HEADER_SIZE = 4;

    /**
     * Length in bytes of the data representing a UUID.
     */
    public static final int UUID_LENGTH = 16;

    
    private static final int UNCALCULATED = -1;

    /**
     * A Field describes a single field in a Schema:
     * <ul>
     * <li> A name
     * <li> A data type
     * <li> A description
     * </ul>
     */
    public static class Field implements Serializable {
        /** Number of sanitized field names that are precomputed. */
        private static final int NB_CACHED_SANITIZED_NAMES = 100;
        private static final String[] CACHED_SANITIZED_NAMES = new String[NB_CACHED_SANITIZED_NAMES];
        private static final long serialVersionUID = 8706284023113280128L;
        static {
            for (int i = 0; i < NB_CACHED_SANITIZED_NAMES; i++) {
                CACHED_SANITIZED_NAMES[i] = "f_" + i;
            }
        }

        private final Location loc;
        private final Path name;
        private final CompleteDataType completeType;
        
        private String description = EMPTY_DESCRIPTION;
        private Schema containingSchema = null;   
        private int index = -1;

        /**
         * The path of the field if this field represents a field which is in a
         * tuple nested within the parent Schema.
         */
        private transient List<Field> fieldPath;

        /**
         * The pathless version of this field, if it has a fieldPath.  This
         * is created the first time and reused in toPathlessField().
         */
        private Field pathlessField;

        /** Maximum length of string data */
        public static final int MAX_STRING_SIZE = 134217727;

        /**
         * Constructs a field with a specified name and data type and a defaulted length.
         * 
         * @param name
         *            The name of the field.
         * @param completeType
         *            The data type of the field.
         */
        public Field(String name, CompleteDataType completeType) {
            // The name is forced into a valid identifier. Field(String, Field) does not do this
            // and keeps the given name as is.
            this(new Path(Util.forceValidIdentifier(name)), completeType, null, null);
        }
        
        public Field(String name, CompleteDataType completeType, Location loc) {
            this(new Path(Util.forceValidIdentifier(name)), completeType, null, loc);
        }

        /**
         * Constructs a field with a specified name and data type and a defaulted length.
         * 
         * @param name
         *            The name of the field.
         * @param description
         *            The description of the field.
         * @param completeType
         *            The data type of the field.
         */
        public Field(String name, String description, CompleteDataType completeType) {
            this(new Path(Util.forceValidIdentifier(name)), completeType, null, null);
            setDescription(description);
        }

        /**
         * Create a field for a sanitized schema.  The field is named
         * f_0 ... f_n after its index.
         */
        /* package */ static Field sanitizedField(int index, CompleteDataType type) {
            final String name;
            // Names f_0 to f_99 come from the table filled in the static block. Larger indexes
            // build a string with the same pattern; for example, index 150 gives "f_150".
            if ( index < NB_CACHED_SANITIZED_NAMES ) {
                name = CACHED_SANITIZED_NAMES[index];
            }
            else {
                name = "f_" + index;
            }
            return new Field(new Path(name), type, null, null);
        }
        
        private Field(Path name, CompleteDataType completeType, List<Field> fieldPath, Location loc) {
            super();
            this.name = name;
            this.completeType = completeType;
            this.fieldPath = fieldPath;
            this.loc = loc;
            assert completeType != null;
        }
        
        /**
         * Constructs an Field from a preexisting field.
         */
        public Field(Field field) {
            this(field.name, field, field.fieldPath);
        }
        
        public Field(String name, Field field) {
            this(new Path(name), field, field.fieldPath);
        }

        private Field(Path name, Field field, List<Field> fieldPath) {
            this(name, field.completeType, fieldPath, field.loc);
            this.containingSchema = field.containingSchema;
            this.description = field.description;
            this.index = field.index;
        }

        /**
         * @deprecated Use {@link CompleteDataType} instead
         */
        @Deprecated
        public Field(String name, DataType dataType) {
            this(name, CompleteDataType.forSimpleType(dataType));
        }

        public Field(String name, DataType dataType, Schema s) {
            this(name, CompleteDataType.forTuple(s));
            // The type check has to follow this(...), since the delegating call must come first. A
            // non-TUPLE dataType still throws, after the tuple field has been built.
            if (dataType != DataType.TUPLE)
                throw new IllegalArgumentException("This deprecated field constructor is only applicable to Tuple fields");
        }

        /**
         * @deprecated Use {@link CompleteDataType} instead
         */
        @Deprecated
        public Field(String name, DataType dataType, int size) {
            // size is ignored; the field size comes from the data type.
            this(name, dataType);
        }

        /**
         * Construct a Field to represent the Field at the end of
         * <code>fieldPath</code>.  The name of the new Field is the short names
         * of all fields in <code>fieldPath</code> joined by dots; its type,
         * index, description and containing Schema are those of the last field.
         * 
         * @param fieldPath The list of nested Fields to access a particular field at a lower nesting level
         * @throws IllegalArgumentException if <code>fieldPath</code> is empty.
         */
        private Field(List<Field> fieldPath) {
            this.loc = null;
            int numFields = fieldPath.size();
            // An empty path cannot name a field, and numFields - 1 below needs at least one entry.
            if (numFields == 0) {
                throw new IllegalArgumentException("Cannot construct a Field with an empty list of Fields");
            }
            
            StringBuilder strBuf = new StringBuilder();
            for (int i = 0; i < fieldPath.size(); i++) {
                if (i > 0) {
                    strBuf.append(".");
                }
                strBuf.append(fieldPath.get(i).getShortName());
            }
            this.name = new Path(strBuf.toString());
            // fieldPath keeps every field but the last, and the last one supplies type, index,
            // description and containing schema below. Example: the path [a, b, c] gives the name
            // "a.b.c" and fieldPath [a, b].
            this.fieldPath = new ArrayList<Field>(fieldPath.subList(0, numFields - 1));

            Field finalField = fieldPath.get(numFields - 1);
            containingSchema = finalField.containingSchema;
            index = finalField.index;
            description = finalField.description;
            completeType = finalField.completeType;
        }

        public Location getLocation() {
            return loc;
        }

        public boolean equalsNoCapture(Field other) {
            if (other == this) { 
                // A field compared with itself still counts as unequal when its type has a
                // capture, so capture fields never match under this comparison.
                return ! SchemaUtil.hasCapture(completeType);
            }
            else if (completeType.equals(other.completeType) &&
                     name.equals(other.name)) {
                if ((fieldPath == null && other.fieldPath != null) ||
                    (fieldPath != null && other.fieldPath == null)) {
                    return false;
                } else if (SchemaUtil.hasCapture(completeType)) {
                    return false;
                }
                else if (fieldPath != null) {
                    assert other.fieldPath != null;
                    if (fieldPath.size() != other.fieldPath.size()) {
                        return false;
                    }
                    for (int i = 0; i < fieldPath.size(); i++) {
                        if (!fieldPath.get(i).getName().equals(other.fieldPath.get(i).getName())) {
                            return false;
                        }
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Field)) {
                return false;
            }
            Field other = (Field)obj;
            if (completeType.equals(other.completeType) &&
                name.equals(other.name)) {
                if ((fieldPath == null && other.fieldPath != null) ||
                    (fieldPath != null && other.fieldPath == null)) {
                    return false;
                }
                else if (fieldPath != null) {
                    assert other.fieldPath != null;
                    if (fieldPath.size() != other.fieldPath.size()) {
                        return false;
                    }
                    // Path elements are compared by name only. hashCode uses just name and type,
                    // which stays consistent with this.
                    for (int i = 0; i < fieldPath.size(); i++) {
                        if (!fieldPath.get(i).getName().equals(other.fieldPath.get(i).getName())) {
                            return false;
                        }
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = 17;
            hash = 29 * hash + (null == name ? 0 : name.hashCode());
            hash = 31 * hash + completeType.hashCode();
            return hash;
        }
        
       /**
        * Checks whether the type of this field is the same as the target type and throw a 
        * TupleException if it is not.
        */
        public void checkType(DataType dataType) throws TupleException {
            if (!getDataType().equals(dataType)) {
                throw new TupleException(name + " Expecting type: " + dataType + " got type: " + this.completeType);
            }
        }

        /**
         * Checks whether the type of this field is the same as the target type and throw an
         * Exception if it is not.
         */
        public void checkType(CompleteDataType dataType) throws TupleException {
            if (!completeType.equals(dataType)) {
                throw new TupleException(name + " Expecting type: " + dataType + " got type: " + this.completeType);
            }
        }

        /**
         * Gets the data type of the field.
         * 
         * @return The data type of the field.
         * @see DataType
         */
        public DataType getDataType() {
            return completeType.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return completeType;
        }

        /**
         * Get the name of the field.
         * 
         * @return The name of the field.
         */
        public String getName() {
            return name.toString();
        }

        public String getShortName() {
            return name.getLastComponent();
        }
        
        /**
         * Gets the index of the field amongst the fields in a Schema.
         */
        public int getIndex() {
            return index;
        }
        
        private void setIndex(int index) {
            this.index = index;
        }
        
        /**
         * Gets the field size in bytes as reported by its data type.
         * 
         * @return The field size.
         */
        public int getSize() {
            return completeType.getSize();
        }

        /**
         * Get the Schema of a TUPLE field.
         */
        public Schema getSchema() {
            return completeType.getSchema();
        }

        /**
         * Return the field with the <code>fieldName</code> in the TUPLE field.
         * If this field is not a TUPLE field, or <code>fieldName</code> does not
         * exist in the tuple, throw a <code>TupleException</code>.
         */
        @SuppressWarnings("deprecation")
        public Field getNestedField(String fieldPathName)
          throws TupleException {
            if (completeType.getDataType() != DataType.TUPLE) {
                throw new TupleException(Msg.format(
                  "{0}: Tried to get a nested field for a non-Tuple field: {1}",
                  name, fieldPathName));
            }
            Field field;
            // A top-level field looks the compound name up in its own containing schema. A field
            // reached through a path goes back to the outermost schema, held by the first path
            // element, and appends fieldPathName to its full name. Example: for field "a.b", "c"
            // is looked up as "a.b.c" in the schema holding a.
            if (Util.isEmpty(this.fieldPath)) {
                assert getContainingSchema() != null : "Containing Schema is null";
                field = getContainingSchema().getField(name.childString(new Path(fieldPathName)));
            }
            else {
                field = this.fieldPath.get(0).getContainingSchema().getField(name.childString(fieldPathName));
            }
            return field;
        }

        /**
         * Return the nested fields of this TUPLE field.  If this field is not a TUPLE
         * field, throw TupleException.
         */
        public Field[] getNestedFields() throws TupleException {
            if (completeType.getDataType() != DataType.TUPLE) {
                throw new TupleException(
                  "Tried to get nested fields for a non-Tuple field: " +
                  name);
            }

            Field[] fields = new Field[getSchema().getFieldCount()];
            int i = 0;
            for (Field field : getSchema().getFields()) {
                // Each nested field is resolved through getNestedField, so the result carries
                // compound names and paths rather than the nested schema's own Field objects. The
                // order follows the nested schema.
                fields[i++] = getNestedField(field.getName());
            }
            return fields;
        }

        /**
         * Converts the field into a non-unique string representation of itself (
         * {@link #toString()} returns the name and {@link DataType}).
         * 
         * @returns a short {@link String} representation of the field.
         */
        @Override
        public String toString() {
            return name.toString() +  " " + completeType;
        }

        private String toStringWithFields() {
            return name.toString() +  " " + completeType.toHumanString();
        }

        /**
         * Gets the description of the field.
         * 
         * @returns the description, never null.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the description.
         * 
         * @param description
         *            {@link String}
         */
        public void setDescription(String description) {
            // A null description is stored as the empty string, so getDescription never returns
            // null.
            if (description == null) {
                description = EMPTY_DESCRIPTION;
            }
            this.description = description;
        }
        
        Schema getContainingSchema() {
            return containingSchema; 
        }
        private void setContainingSchema(Schema schema) {
            containingSchema = schema; 
        }

        List<Field> getFieldPath() {
            return fieldPath;
        }

        /**
         * Return this if this is already a pathless field, otherwise find
         * or create a pathless Field that corresponds to this field
         */
        /* package */ Field toPathlessField() {
            if (fieldPath == null) {
                return this;
            }

            if (pathlessField == null) {
                // The pathless copy keeps type, index, description and containing schema but has
                // no path. It is built once and reused, so repeated calls return the same object.
                pathlessField = new Field(new Path(getShortName()), this, null);
            }

            return pathlessField;
        }

        public CompleteDataType getElementType() {
            return completeType.getElementType();
        }




        private void writeObject( ObjectOutputStream out ) throws IOException {
            // fieldPath is transient, so it is written by hand after the default fields.
            // readObject must read it back in the same position.
            out.defaultWriteObject();
            // Copy the list of fields so as not to leak it. 
            out.writeObject(fieldPath==null ? null : new ArrayList<Field>(fieldPath));
        }

        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Reads the list that writeObject appended after the default fields; the order must
            // match.
            this.fieldPath = (List<Field>)in.readObject();
        }
    }

    /**
     * Contains logic for running validation checks against fields lists.
     */
    public static abstract class ValidateFieldList<T> {

        protected final List<T> fields;
        protected final boolean allowReservedWords;

        public ValidateFieldList(List<T> fields, boolean allowReservedWords) throws SchemaValidationException {
            this.fields = fields;
            this.allowReservedWords = allowReservedWords;
            // fieldSet must be assigned before validate() runs. Since validate() is called from
            // this constructor, it runs before any subclass initialisers. Overrides of
            // getFieldName and getFieldLocation must therefore not depend on the subclass's own
            // instance fields.
            this.fieldSet = new HashSet<String>(fields.size());
            validate();
        }

        public abstract String getFieldName(T obj);
        
        public abstract DataType getFieldType(T obj);

        public Location getFieldLocation(T obj) {
            return null;
        }

        private final Set<String> fieldSet;

        private final void validate() throws SchemaValidationException {
            for (T field : fields) {
                if (null == field) {
                    throw new SchemaValidationException(Location.NOWHERE, "Invalid null field name", "unavailable");
                }
                String fieldName = getFieldName(field);
                if (!allowReservedWords) {
                    // Reserved words are matched exactly, so "True" or "IF" pass this check.
                    if (RESERVED_WORDS.contains(fieldName)) {
                        Location loc = getFieldLocation(field);
                        throw new SchemaValidationException(loc, Msg.format("Field name \"{0}\" is a reserved word", fieldName), fieldName);
                    }
                }
                if (fieldSet.contains(fieldName)) {
                    throwDuplicateFieldException(fieldName);
                }
                fieldSet.add(fieldName);
                
            }
        }

        private void throwDuplicateFieldException(String dupField) throws SchemaValidationException {
            Location allLocs = null;
            for (T field : fields) {
                String fieldName = getFieldName(field);
                Location loc = getFieldLocation(field);
                if (fieldName.equals(dupField)) {
                    // All locations of the duplicated name are merged, so the error points at
                    // every occurrence, not just the one found second.
                    allLocs = Location.superSet(allLocs, loc);
                }
            }
            throw new SchemaValidationException(allLocs, Msg.format("Field list has multiple fields named \"{0}\"", dupField), dupField);
        }
    }


    /**
     * Per-tuple-class information kept by a Schema.
     */
    interface TupleClassInfo {}
    
    
    /**
     * Used to easily create simple fields.
     * @param type the primitive DataType
     * @param name the name of the field
     * @return a field of the given name and type.
     */
    public static Field createField(DataType type, String name) {
        return type.createSimpleField(name);
    }

    /**
     * Construct a List field.
     */
    public static Field createListField(String name, CompleteDataType elementType) {
        return DataType.LIST.createListField(name, elementType);
    }

    /**
     * Construct a Tuple field.
     */
    public static Field createTupleField(String name, Schema schema) {
        return DataType.TUPLE.createTupleField(name, schema);
    }

    /**
     * Construct a field for a function.
     * @param fieldName name of field
     * @param argumentSchema schema of arguments that the function takes
     * @param returnType return type of the function
     * @return field for a function of given name and return type that takes arguments
     * corresponding to the given argument schema
     */
    public static Field createFunctionField(String fieldName, Schema argumentSchema, CompleteDataType returnType) {
        return new Field(fieldName, CompleteDataType.forFunction(argumentSchema, returnType));
    }

    
    private static final Set<String> RESERVED_WORDS = new HashSet<String>(
            Arrays.asList("true", "false", "if", "then", "else", "null", "and",
                          "or", "not", "between", "as", "except", "function", "cacheable","define"));

    /**
     * A cache to avoid creating non-functionally-needed strings when creating schemas.
     */
    private static final Map<Schema, String> HUMAN_READABLE_STRING_CACHE = new ConcurrentHashMap<Schema, String>();
    
    private final Field[] fields;
    private final ConcurrentMap<String,Field> fieldMap;

    private final String name;
    private final int byteOrder;
    private String description = EMPTY_DESCRIPTION;
    private final List<Schema> parentSchemas;
    private final Schema fieldsDefinedHere;

    /**
     * Byte hash array of this.  It is lazily loaded, so may be null for a period after
     * the schema is created.
     */
    private volatile byte[] hash;
    
    private volatile byte[] fieldTypeHash; 

    /**
     * Hex string representation of the hash value.   It is lazily loaded, so may
     * be null for a period after the schema is created.
     */
    private volatile String hashString;
    private volatile int intHash;
    private volatile int approxSize = UNCALCULATED;
    
    /**
     * Constructs a new Schema from a fixed length list of fields.
     * 
     * @param name
     *            The non-unique name of the Schema.
     * @param fields
     *            A fixed length array of fields.
     */
    public Schema(String name, List<Field> fields) {
        this(name, fields.toArray(new Field[fields.size()]));
    }
    
    public Schema(String name, List<Field> fields, ByteOrder byteOrder) {
        this(name, fields.toArray(new Field[fields.size()]), byteOrder);
    }

    public Schema(Element element) throws XmlInterpretationException {
        this(element, ByteOrder.nativeOrder());
    }

    public Schema(Element element, ByteOrder byteOrder) throws XmlInterpretationException {
        this(SchemaUtil.createSchema(element, byteOrder, null));
    }
    
    public Schema(Element element, ByteOrder byteOrder, SchemaUtil.SchemaProvider schemaProvider) throws XmlInterpretationException {
        this(SchemaUtil.createSchema(element, byteOrder, schemaProvider));
    }


    public Schema(String xmlSchema) throws StreamBaseException {
        this(Xml.parseString(xmlSchema).getDocumentElement(), ByteOrder.nativeOrder());
    }

    public Schema(String xmlSchema, ByteOrder byteOrder) throws StreamBaseException {
        this(Xml.parseString(xmlSchema).getDocumentElement(), byteOrder);
    }

    /**
     * Constructs a new Schema from a fixed length array of fields.
     * 
     * @param name
     *            The (possibly null) name of the Schema.
     * @param fields
     *            A fixed length array of fields.
     */
    public Schema(String name, Field... fields) {
        this (name, fields, ByteOrder.nativeOrder(), true);
    }

    /**
     * Constructs a new Schema from a fixed length array of fields.
     * 
     * @param name
     *            The (possibly null) name of the Schema.
     * @param description
     *            The (possibly null) description of the Schema.
     * @param fields
     *            A fixed length array of fields.
     */
    public Schema(String name, String description, Field... fields) {
        this (name, fields, ByteOrder.nativeOrder(), true);
        setDescription(description);
    }

    /**
     * Constructs a new Schema from a like Schema.
     * 
     * @param name
     *            The (possibly null) name of the Schema.
     * @param baseSchema
     *            The like Schema.
     */
    @SuppressWarnings("deprecation")
    public Schema(String name, Schema baseSchema) {
        checkSchemaName(name);
        this.name = name;
        this.description = baseSchema.description;
        // The hash is taken over from the base Schema and may still be null, in which case it is
        // built lazily from the copied fields.
        hash = baseSchema.hash;
        byteOrder = baseSchema.byteOrder;
        fields = baseSchema.fields.clone();
        fieldMap = setupFields(true);
        // parentSchemas and fieldsDefinedHere are shared with the base Schema, not copied.
        parentSchemas = baseSchema.parentSchemas;
        assert parentSchemas != null;
        fieldsDefinedHere = baseSchema.fieldsDefinedHere;
    }

    /**
     * Constructs a Schema from its locally declared fields, the Schemas it
     * derives from and the Schema holding its actual fields.
     */
    protected Schema(String name, 
                     Schema declaredFields, 
                     List<Schema> parentSchemas, 
                     Schema actualFields)
    {
        checkSchemaName(name);
        this.name = name;
        description = declaredFields.description;
        byteOrder = declaredFields.byteOrder;
        // fields holds the actual fields, while fieldsDefinedHere keeps only the declared ones. So
        // getLocallyDefinedFields may return fewer fields than this Schema has.
        fields = actualFields.fields;
        fieldMap = setupFields(true);
        this.parentSchemas = parentSchemas;
        assert this.parentSchemas != null;
        fieldsDefinedHere = declaredFields;
    }

    


    /**
     * Constructs a new Schema from a like Schema.
     * 
     * @param baseSchema
     *            The like Schema.
     */
    public Schema(Schema baseSchema) {
        this(baseSchema.getName(), baseSchema);
    }

    /**
     * Constructs a new Schema from a fixed length array of Fields with a
     * specific byte ordering.
     * 
     * @param name
     *            The (possibly null) name of the Schema.
     * @param fields
     *            A fixed length array of fields.
     * @param byteOrder
     *            The byte order used to store the data in this Schema.
     */
    public Schema(String name, Field[] fields, ByteOrder byteOrder) {
        this(name, fields, byteOrder, true);
    }

    /*
     * When copyFields is false, the given Field objects are used directly
     * instead of copies of them.
     */
    @SuppressWarnings("deprecation") 
    private Schema(String name, Field[] fields, ByteOrder byteOrder, boolean copyFields) {
        // Reject null and duplicate fields
        checkSchemaName(name);
        try {
            // A null entry or a duplicate name throws SchemaValidationException. Reserved words
            // are accepted here, because the second argument is true. The checked exception is
            // rethrown unchecked because these constructors do not declare it.
            new ValidateFieldList<Field>(Arrays.asList(fields),true) {
                @Override
                public String getFieldName(Field field) {
                    return field.getName();
                }
    
                @Override
                public DataType getFieldType(Field field) {
                    return field.getDataType();
                }
            };
        }
        catch(StreamBaseException e) {
            throw new StreamBaseIllegalArgumentException(e);
        }
        // The array is cloned before setupFields writes copied Fields into it, so the caller's
        // array stays as given.
        this.fields = fields.clone();
        this.byteOrder = SBByteOrder.getOrder(byteOrder);
        this.name = name;
        fieldMap = setupFields(copyFields);
        // A Schema built from a plain field array has no parents and is its own locally defined
        // schema.
        this.parentSchemas = Collections.emptyList();
        fieldsDefinedHere = this;
    }

    private static void checkSchemaName(String name) {
        // A null or empty name is allowed; any other name must be a valid identifier.
        if (!Util.isEmpty(name) && !Util.isValidIdentifier(name)) {
            throw new StreamBaseIllegalArgumentException(Msg.format("Invalid schema name \"{0}\"", name));
        }
    }

      
    /**
     * Return the field with the specified <code>fieldIndex</code>.
     */
    public Field getField(int fieldIndex) {
        return fields[fieldIndex];
    }
    
    /**
     * Return the field with the specified name. Note that the specified name
     * can be a multi-component compound name, such as <code>"foo.bar.baz"</code>, where
     * all but the last component must be Tuple- or List-typed. 
     */
    public Field getField(String fieldPathName) throws TupleException {
        return getFieldHelper(fieldPathName, true);
    }

    private Field getFieldHelper(String fieldPathName, boolean throwOnError) throws TupleException {
        Field ret = fieldMap.get(fieldPathName);
        String prependErrorName = (name == null ? "" : name + ".");
        if (ret == null) {
            // Determine if this is a multi-component field name. If there are
            // any '#' chars, the name is split with Path; otherwise it is
            // split at the last '.'.
            boolean exotic = fieldPathName.contains("#");
            int dot = fieldPathName.lastIndexOf(".");
            // Names containing '#' are split by Path. Plain names are split at the last '.'. A
            // leading dot (dot == 0) counts as a single component, so ".a" is looked up literally
            // and reported missing.
            boolean multiElement = exotic ?
               !Path.isSingleComponent(fieldPathName) :
               (dot > 0);
            if (multiElement) {
                // get the last field name
                String lastElement;
                // chop off the last field name (and the '.') to get the path to the field
                String firstElements;
                if (exotic) {
                    Path path = new Path(fieldPathName);
                    lastElement = path.getLastComponent();
                    firstElements = path.getAllButLastComponent().toString();
                }
                else {   
                    lastElement = fieldPathName.substring(dot + 1, fieldPathName.length());
                    firstElements = fieldPathName.substring(0, dot);
                }
                // Get the enclosing field. If it is neither Tuple- nor List-typed, or
                // is missing, fail (or return null when not throwing).
                Field partialResult = getFieldHelper(firstElements, false);
                if (partialResult == null) {
                    if (throwOnError)
                        throwNotFound(fieldPathName, prependErrorName);
                }
                else if (partialResult.getDataType() == DataType.TUPLE) {
                    Schema partialResultSchema = partialResult.getSchema();
                    // The last component is forced into a valid identifier, as the Field(String,
                    // ...) constructors do, so it matches names that were rewritten when their
                    // fields were created.
                    Field end = partialResultSchema.getFieldHelper(Util.forceValidIdentifier(lastElement), false);
                    if (end != null) {
                        List<Field> retFields = new ArrayList<Field>();
                        if (partialResult.getFieldPath() != null) {
                            retFields.addAll(partialResult.getFieldPath());
                        }
                        // The new path is flat, from the outermost field down. The earlier steps
                        // come from partialResult's own path, and partialResult joins it without a
                        // path of its own. Example: resolving "a.b.c" gives the path [a, b] plus
                        // end field c.
                        retFields.add(partialResult.toPathlessField());
                        retFields.add(end);
                        ret = new Field(retFields);
                        // A compound name, once resolved, is cached in fieldMap under the full
                        // name, so later lookups succeed on the first map probe. The cached Field
                        // belongs to the nested schema, which is why getFieldIndex checks the
                        // containing schema before trusting the index.
                        fieldMap.put(fieldPathName, ret);
                    }
                    else if (throwOnError)
                        throwNotFound(fieldPathName, prependErrorName);
                }
                else if (partialResult.getDataType() == DataType.LIST) { // list type fields
                    // For a List field the remaining name is looked up in the schema of the
                    // element type, so "l.x" resolves to field x of the list's elements.
                    Schema partialResultSchema = partialResult.getElementType().getSchema();
                    Field end = partialResultSchema.getFieldHelper(Util.forceValidIdentifier(lastElement), false);
                    if (end != null) {
                        List<Field> retFields = new ArrayList<Field>();
                        if (partialResult.getFieldPath() != null) {
                            retFields.addAll(partialResult.getFieldPath());
                        }
                        retFields.add(partialResult.toPathlessField());
                        retFields.add(end);
                        ret = new Field(retFields);
                        // Cached under the full name, as in the Tuple case above.
                        fieldMap.put(fieldPathName, ret);
                    }
                    else if (throwOnError)
                        throwNotFound(fieldPathName, prependErrorName);
                }
                else if (throwOnError) {
                    throw new TupleException("Field " + prependErrorName + firstElements + " is not a tuple");
                }
            }
            else if (throwOnError) {
                throwNotFound(fieldPathName, "");
            }
        }
        return ret;
    }
 
    private void throwNotFound(String fieldPathName, String prependErrorName) throws TupleException {
        throw new TupleException(prependErrorName + fieldPathName + ": No such field");
    }

    /**
     * Return the fields for this Schema as a List
     */
    public List<Field> fields() {
        // A fixed-size list view backed by the internal array.
        return Arrays.asList(fields);
    }

    /**
     * Return all the fields for this Schema
     */
    public Field[] getFields() {
        // Returns the internal array, not a copy; changes to it change this Schema.
        return fields;
    }
    
    /**
     * Return the data types of all the fields for this Schema
     */
    public DataType[] getFieldTypes() {
        Field[] fields = this.fields;
        int fieldCount = fields.length;
        DataType[] dataTypes = new DataType[fieldCount];
        for (int i = fieldCount-1; i >= 0; --i) {
            dataTypes[i] = fields[i].getDataType();
        }
        return dataTypes;
    }

    /**
     * Returns the String names of all fields in this Schema. This method
     * should only be used after a schema has been entirely built.
     *
     * @return the String names of all fields in this Schema.
     */
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }
    
    /**
     * Gets the number of fields in the schema.
     * 
     * @return An integer representing the number of fields in the schema.
     */
    public int getFieldCount() {
        return fields.length;
    }
    
    /**
     * Gets the index of a field by its name.
     * <p>
     * This is the FAST way to access a field as the name lookup
     * is only done once and the value can be reused
     * </p>
     * 
     * @param fieldName
     *            {@link String} name of the field
     * @return integer index of field or -1 if not found
     */
    public int getFieldIndex(CharSequence fieldName) {
        if (fieldName == null) {
            return NO_SUCH_FIELD;
        }
        Field field = fieldMap.get(fieldName.toString());
        // A name in fieldMap may be a cached compound path such as "a.b", whose Field takes its
        // index and containing schema from the nested field. The equality test stops such an entry
        // from returning an index into a different schema, unless that nested schema equals this
        // one. So in practice only top-level fields yield an index here.
        if (field != null && equals(field.getContainingSchema())) {
            return field.getIndex();
        }

        return NO_SUCH_FIELD;
    }

    /**
     * Gets the index of a field by its name.
     * <p>
     * This is the FAST way to access a field as the name lookup
     * is only done once and the value can be reused
     * </p>
     * 
     * @param fieldName
     *            {@link String} name of the field
     * @return integer index of field or -1 if not found
     */
    public int getFieldIndex(String fieldName) {
        return getFieldIndex((CharSequence) fieldName);
    }

    /**
     * Reports whether a field exists in the Schema. Note that this method accepts
     * multi-component compound names, e.g., <code>"foo.bar.baz</code>.
     * 
     * @param fieldPathName
     *            The name of the field.
     * @return Returns <code>true</code> if a field exists in the Schema, and
     *         <code>false</code> otherwise.
     */
    public boolean hasField(CharSequence fieldPathName) {
        String fieldPathString = (fieldPathName == null ? null : fieldPathName.toString());
        if (fieldPathString == null) {
            return false;
        }
        try {
            // With throwOnError false the lookup returns null instead of throwing. The catch only
            // satisfies the checked exception, and the assert flags it if it ever happens.
            return getFieldHelper(fieldPathString, false) != null;
        } catch (TupleException e) {
            assert false : Msg.format("HasField threw an unexpected exception: {0}", e);
            return false;
        }
    }

    /** 
     * Reports whether two Schemas have the same field types. 
     * This simply means that the number of fields on each Schema match, and, in order of 
     * declaration, the field types also match. 
     * This does not compare any field names, etc.
     * <P>
     * WARNING: This method should only be used to compare two Schemas that are expected
     * to be similar in some way (such as the output of a FILTER and the input of the operator 
     * downstream from that FILTER). If the user is comparing two Schemas that might both 
     * have zero fields, should check for that first. For example: 
     * <pre>
     * i1.getFieldCount() != 0 && i2.getFieldCount() != 0 && i1.sameFieldTypes(i2)
     * </pre>
     */
    public boolean sameFieldTypes(Schema other) {
        // Only the field count and the field-type hash are compared, so field names play no part.
        // Two empty schemas always match.
        if (this == other) return true;
        
        if (getFieldCount() == other.getFieldCount()  &&
            Arrays.equals(getFieldTypeHash(), other.getFieldTypeHash()))
        {
            return true;
        }
        return false;
    }

    /** 
     * Reports whether two Schemas have equal field declarations, in order.
     * The schema names are not compared.
     */
    public boolean sameFieldsAs(Schema other) {
        // The Field arrays are compared with Field.equals, so names, types and paths must match in
        // order. The schema name is not involved.
        return this == other || Arrays.equals(fields, other.fields);
    }
    /**
     * Get the schema name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Return a hash value for this Schema
     */
    public byte[] getHash() {
        // Double-checked lazy initialisation. hash is volatile, so a thread that reads a non-null
        // value also sees the fully built array. The second read under the lock keeps two threads
        // from both building it.
        byte[] result = hash;
        if (result == null) {
            synchronized(this) {
                result = hash;
                if (result == null) {
                    result = SchemaUtil.buildHash(fields, true);
                    hash = result;
                }
            }
        }
        return result;
    }
    
    
    public byte[] getFieldTypeHash() {
        // Same lazy pattern as getHash. This hash is built with the second argument false and
        // backs sameFieldTypes.
        byte[] result = fieldTypeHash;
        if (result == null) {
            synchronized(this) {
                result = fieldTypeHash;
                if (result == null) {
                    result = SchemaUtil.buildHash(fields, false);
                    fieldTypeHash = result;
                }
            }
        }
        return result;
    }
    
    /**
     * Return the hash for this Schema as a String.
     */
    public String getHashString() {
        String result = hashString;
        if (result == null) {
            synchronized(this) {
                result = hashString;
                if (result == null) {
                    result = Util.toHexString(getHash());
                    // When hash strings are interned, equals and equalsNoCapture compare them with
                    // ==. That only holds for strings produced by this method.
                    if (ClientProperties.SCHEMA_INTERN_HASHES) {
                        // Interned so that hash strings can be compared by reference.
                        result = result.intern();
                    }
                    hashString = result;
                }
            }
        }
        return result;
    }

    /** 
     * Initialise the fields in the Schema, and build the fieldMap that is
     * used to access them locally from the Schema.
     */
    @SuppressWarnings("deprecation")
    private ConcurrentMap<String,Field> setupFields(boolean copyFields) {
        assert fields != null;
        int numFields = fields.length;
        ConcurrentMap<String,Field> fieldMap = new ConcurrentHashMap<String,Field> (numFields);
        for (int index = 0; index < numFields; ++index) {
            Field origField = fields[index];
            // Each Field is copied so that setting its index and containing schema does not alter
            // the caller's Field objects, which may belong to another Schema. The copy replaces
            // the entry in fields, so fields and fieldMap hold the same objects.
            Field field = copyFields ? new Field(origField) : origField;
            if (copyFields && origField.getDescription() != null) {
                field.setDescription(origField.getDescription());
            }
            fieldMap.put(field.getName(), field);
            // The index is the position in fields, so getField(getIndex()) returns this very
            // Field.
            field.setIndex(index);
            field.setContainingSchema(this);
            fields[index] = field;
        }
        return fieldMap;
    }
    
    private final Map<Class<?>, TupleClassInfo> tupleClassInfo = new HashMap<Class<?>, TupleClassInfo>();

    void setTupleClassInfo(Class<? extends Tuple> tupleClass, TupleClassInfo info) {
        // Keyed by the exact tuple class; subclasses get their own entries.
        tupleClassInfo.put(tupleClass, info);
    }
    
    public TupleClassInfo getTupleClassInfo(Class<?> tupleClass) {
        return tupleClassInfo.get(tupleClass);
    }
    
    /**
     * Gets the header size.
     * 
     * @return An integer representing the header size in bytes.
     */
    public int getHeaderSize() {
        return HEADER_SIZE;
    }

    /**
     * Gets the null mask size.
     * 
     * @return An integer representing the null mask size in bytes.
     */
    public int getNullMaskSize() {
        return getNullMaskSize(getFieldCount());
    }
    
    private int getNullMaskSize(int numFields) {
        // The mask holds one bit per field, rounded up to whole bytes and then to a word. Example:
        // 10 fields need 10 bits, which is 2 bytes before the word rounding.
        return BitOps.roundToWord(BitOps.bytesRequiredForBits(numFields));
    }
    
    /**
     * Gets the offset of the null field mask.
     * 
     * @return The offset of the null field mask.
     */
    public int getNullMaskOffset() {
        // The null mask starts right after the 4-byte header.
        return HEADER_SIZE;
    }
    

    
    /**
     * Converts the schema into a non-unique string representation of itself.
     * The resulting {@link String} does not guarantee uniqueness for the schema
     * object (see {@link #getHashString()}).
     * 
     * @returns a {@link String} representation of the schema.
     */
    @Override
    public String toString() {
        String ret = (name != null ? name : "");
        // Only the name is returned unless the property asks for the field list as well. A null
        // name prints as empty.
        if (ClientProperties.PRINT_HUMAN_SCHEMAS) {
            ret += toHumanString();
        } 
        return ret;
    }

    @Deprecated
    public String toStringWithFields() {
        StringBuilder buf = new StringBuilder(256).append("Schema{name=")
                .append(this).append("; fields={");

        if (fields.length > 0) {
            buf.append("Field{").append(fields[0].toStringWithFields()).append('}');
            for (int i = 1; i < fields.length; i++) {
                buf.append(", Field{")
                        .append(fields[i].toStringWithFields()).append('}');
            }
        }

        return buf.append("}}").toString();
    }

    /**
     * Attempt to return a human-readable schema string such as
     * <code>(col0 TYPE0, col1 TYPE1)</code>.
     * It depends on {@link ClientProperties#PRINT_HUMAN_SCHEMAS} whether or not this
     * string will also be appended to the schema's toString() representation.
     * @return a string describing this schema
     */
    public String toHumanString() {
        final String humanString;
        // The cache is keyed by Schema equality, so equal schemas share one string. If two threads
        // build the string at once, putIfAbsent keeps the first one stored and both return it.
        if (HUMAN_READABLE_STRING_CACHE.containsKey(this)) {
            humanString = HUMAN_READABLE_STRING_CACHE.get(this);
        } else {
        
            StringBuilder buf = new StringBuilder(256).append("(");
    
            if (fields.length > 0) {
                buf.append(fields[0].toStringWithFields());
                for (int i = 1; i < fields.length; i++) {
                    buf.append(", ").append(fields[i].toStringWithFields());
                }
            }
            buf.append(")");
            humanString = buf.toString();
            
            // store
            String previous = HUMAN_READABLE_STRING_CACHE.putIfAbsent(this, humanString);
            if (previous != null) {
                return previous;
            }
        }
        return humanString;
    }

    /**
     * Returns an SSQL style schema string, such as
     * <code>(col0 TYPE0, col1 TYPE1)</code>.
     * @return a human readable string describing this schema.
     * @deprecated use {@link #toHumanString()}
     */
    @Deprecated
    public String toSsqlStyleString() {
        return toHumanString();
    }


    /**
     * Creates an XML Element representing this schema.
     *
     * @param document the document.  May not be null.
     * @return an element representing this schema
     */
    public Element toElement(Document document) {
        return toElement(document, true);
    }



    /**
     * Creates an XML Element representing this schema.
     *
     * @param document the document.  May not be null.
     * @param addUUID not used.
     * @return an element representing this schema
     */
    public Element toElement(Document document, boolean addUUID) {
        // addUUID is ignored, and no copy options are passed.
        return SchemaUtil.createXmlElement(this, document, null);
    }




    /**
     * Creates and returns a new XML document representing this schema,
     * including its UUID.
     * @return a new XML document representing this schema.
     */
    public Document as_xml() {
        return as_xml(true);
    }


    /**
     * Creates and returns a new XML document representing this schema.
     *
     * @param addUUID add an attribute for the UUID of the schema
     * @return a new XML document representing this schema.
     */
    public Document as_xml(boolean addUUID) {
        Document d = Xml.newDocument();
        as_xml(d, addUUID);
        return d;
    }

    /**
     * Creates and adds an XML element representing this schema, without
     * its UUID, to the given node.
     *
     * @param parent The parent node to add the new schema element to.
     */
    public Document as_xml(Node parent) {
        // The UUID is omitted here, unlike as_xml() with no arguments, which includes it.
        return as_xml(parent, false);
    }

    /**
     * Creates and adds an XML element representing this schema to the given parent Node.
     *
     * @param parent The parent node to add the new schema element to.
     * @param addUUID If true then a UUID is added to the Schema element.
     *
     * @return The document of the parent Node
     */
    public Document as_xml(Node parent, boolean addUUID) {
        EnumSet<SchemaUtil.CopyOptions> options = EnumSet.of(SchemaUtil.CopyOptions.INCLUDE_DESCRIPTION,
                                                          SchemaUtil.CopyOptions.INCLUDE_NAME);
        if(addUUID) {
           options.add(SchemaUtil.CopyOptions.INCLUDE_UUID);
        }
        return SchemaUtil.createXmlElement(this, parent, null, options).getOwnerDocument();
    }

    public Tuple createTuple() {
        return createTuple(getByteOrder());
    }
    
    public Tuple createTuple(ByteOrder byteOrder) {
        return new TupleRep(this, byteOrder);
    }
    
    public Tuple createTuple(ByteBuffer buf) {
        // The bytes are read read-only, and a writable tuple is created from that view.
        return createReadOnlyTuple(buf).createWritableTuple();
    }

    public Tuple createTuple(ByteBuffer buf, ByteOrder order) {
        return createReadOnlyTuple(buf, order).createWritableTuple();
    }

    public Tuple createTuple(byte[] data, int offset) {
        return createReadOnlyTuple(data, offset).createWritableTuple();
    }

    public Tuple createTuple(byte[] data, int offset, ByteOrder order) {
        return createReadOnlyTuple(data, offset, order).createWritableTuple();
    }
    
    public Tuple createReadOnlyTuple(ByteBuffer buf) {
        return createReadOnlyTuple(buf, getByteOrder());
    }
    
    public Tuple createReadOnlyTuple(ByteBuffer buf, ByteOrder order) {
        // This needs an array-backed buffer, since ByteBuffer.array() throws for others. The
        // position is advanced past the tuple, so repeated calls read consecutive tuples.
        Tuple tuple = createReadOnlyTuple(buf.array(), buf.arrayOffset() + buf.position(), order);
        buf.position(buf.position() + tuple.getTupleLength());
        return tuple;
    }

    public Tuple createReadOnlyTuple(byte[] data, int offset) {
        return createReadOnlyTuple(data, offset, getByteOrder());
    }

    public Tuple createReadOnlyTuple(byte[] data, int offset, ByteOrder order) {
        // offset must index a byte inside data, so an empty array is always rejected.
        if (data == null || offset < 0 || offset >= data.length) {
            throw new IllegalArgumentException("invalid byte range for Tuple");
        }
        return new ReadOnlyTupleRep(this, data, offset, order);
    }
    
    /**
     * Create a tuple that matches this Schema, given an array of fields
     * in string format.
     */
    public Tuple createTuple(String ... fieldValues)
      throws TupleException {
        return createTuple(fieldValues, 0, fieldValues.length, CSV.DEFAULT_FORMAT);
    }

    /**
     * Create a tuple that is a straightforward projection of the given schema.
     * For example, given the input schema:
     * <pre>
     *  (A string, B string, C string)
     * </pre>
     * and an array {x, y, z}, the result would be:
     * <pre>
     *  (A x, B y, C z)
     * </pre>
     */
    public Tuple createTuple(String[] fieldValues,
                             int offset,
                             int length)
      throws TupleException {
        return createTuple(fieldValues, offset, length, CSV.DEFAULT_FORMAT);
    }

    public Tuple createTuple(String[] fieldValues,
                             int offset,
                             int length,
                             CSV.FormatInfo csvFormat)
      throws TupleException {
        // The expected count leaves out capture fields. Values from fieldValues[offset] onward are
        // assigned to fields 0, 1, 2, ... in order.
        int expectedLength = SchemaUtil.getNonCaptureFieldCount(this);
        if (length != expectedLength) {
            throw new TupleException(
              Msg.format("Incorrect number of fields, got {0}, " +
                "expected {1}", length, expectedLength));
        }

        Tuple tuple = createTuple();
        try {
            int i = 0;
            for (int pos = offset; pos < offset + length; pos++) {
                TupleUtil.setField(tuple, getField(i), fieldValues[pos],
                        csvFormat);
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new TupleException(Msg.format("Unable to extract tuple for" +
                " schema: {0} from values: {1}", getName(),
                    java.util.Arrays.asList(fieldValues)), e);
        }
        return tuple;
    }

    public Tuple createTuple(String[] fieldValues,
                             int offset,
                             int length,
                             String nullString)
      throws TupleException {
        return createTuple(fieldValues, offset, length,
          new CSV.FormatInfo('"', ',', nullString, null));
    }

    public Tuple createTuple(List<String> fieldValues,
                             int offset,
                             int length)
      throws TupleException {
        // The List variants treat the text "null" as a null value unless another nullString is
        // given.
        return createTuple(fieldValues, offset, length, "null");
    }

    public Tuple createTuple(List<String> fieldValues,
                             int offset,
                             int length,
                             String nullString)
      throws TupleException {
        return createTuple(fieldValues.toArray(new String[0]), offset, length,
          new CSV.FormatInfo('"', ',', nullString, null));
    }

    public ByteOrder getByteOrder() {
        return SBByteOrder.getOrder(byteOrder);
    }
    
    public boolean equalsNoCapture(Schema scm) {
        // Same rule as Field.equalsNoCapture: a Schema with a capture is never equal to itself
        // here.
        if (scm == this) { 
            return ! SchemaUtil.hasCapture(this);
        }
        
        // As in equals, the hashes reject cheaply before the per-field comparison.
        boolean hashEquals = ClientProperties.SCHEMA_INTERN_HASHES ? 
                (getHashString() == scm.getHashString()) :
                    Arrays.equals(getHash(), scm.getHash());

        if (!hashEquals)  
            return false;
        else if (scm.getFieldCount() != getFieldCount()) {
            return false;
        }
        else {
            for (int i = 0; i < getFieldCount(); i++) {
                Field f = getField(i);
                if (!f.equalsNoCapture(scm.getField(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    

    /**
     * Two schemas are considered equal if they are the same object, or if their
     * hashes match and their fields are pairwise equal.
     */
    @Override
    @SuppressWarnings("deprecation") 
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof Schema) {
            Schema scm = (Schema)obj;
            // The hashes are compared first as a cheap rejection, and the pairwise field
            // comparison settles equality. Neither the schema name nor its description is compared
            // here.
            boolean hashEquals = ClientProperties.SCHEMA_INTERN_HASHES ? 
                    (getHashString() == scm.getHashString()) :
                        Arrays.equals(getHash(), scm.getHash());

            if (!hashEquals)  
                return false;
            else if (scm.getFieldCount() != getFieldCount()) {
                return false;
            }
            else {
                for (int i = 0; i < getFieldCount(); i++) {
                    if (!getField(i).equals(scm.getField(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Returns true if this schema is a "subset" of the specified schema, which
     * indicates that all of the fields of this schema are contained in the
     * specified schema.  If both schemas have the same number of fields, they
     * must be equal.
     *
     * @param schema the schema to be compared with this schema
     *
     * @return true if <code>schema</code> is a superset of this schema
     */
    @SuppressWarnings("deprecation") 
    public boolean isSubsetOf(Schema schema) {
        boolean subset = true;

        // With equal field counts the schemas must be equal. With fewer fields, every field must
        // appear in the other schema, in any order, by Field.equals (name, type and path). A
        // schema with more fields is never a subset.
        if (fields.length == schema.fields.length) {
            // If both schema have the same number of fields then return true if
            // they are equal.
            if (!this.equals(schema)) {
                subset = false;
            }
        }
        else if (fields.length < schema.fields.length) {
            List<Field> thisFields = this.fields();
            List<Field> thatFields = schema.fields();

            if (!thatFields.containsAll(thisFields)) {
                subset = false;
            }
        }
        else {
            subset = false;
        }

        return subset;
    }

    /**
     * Returns true if this schema is a "superset" of <code>schema</code>, that is,
     * if <code>schema</code> is a subset of this schema (see {@link #isSubsetOf(Schema)}).
     *
     * @param schema The applicable schema to be compared with this schema.
     *
     * @return Returns <code>true</code> if this schema is a superset of <code>schema</code>.
     */
    public boolean isSupersetOf(Schema schema) {
        return schema.isSubsetOf(this);
    }

    /**
     * Hash of the contents for fast validation that two Schemas are not
     * identical.
     */
    @Override
    public int hashCode() {
        int h = intHash;
        if (h == 0) {
            synchronized (this) {
                h = intHash;
                if (h == 0) {
                    byte[] byteHash = getHash();
                    // Hash the contents using the standard hash algorithm
                    // that String uses.
                    // h = 31 * h + s[i]
                    for (int i = byteHash.length - 1; i >= 0; i--) {
                        h = 31 * h + byteHash[i];
                    }
                    // Ensure that hashed non-zero content does not mess up
                    // the cache
                    if (h == 0) {
                        // Zero marks "not yet computed" in intHash. A genuine zero result is
                        // replaced by a fixed non-zero value, or every call would recompute it.
                        h =  0x89;
                    }
                    intHash = h;
                }
            }
        }
        return h;
    }

    public Field[] getFieldsByName(String[] names) throws StreamBaseException {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            // Compound names are accepted. A missing name throws TupleException and stops the
            // whole call.
            fields[i] = getField(names[i]);
        }
        return fields;
    }

    public Schema subset(String[] fields) throws StreamBaseException {
        return subset(null, fields);
    }

    public Schema subset(String newName, String[] fields) throws StreamBaseException {
        List<Field> newFields = new ArrayList<Field>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            Field f = getField(fields[i]);
            newFields.add(f);
        }

        // The subset gets copies of the looked-up Fields with new indexes. Duplicate names in the
        // argument make the Schema constructor throw.
        return new Schema(newName, newFields.toArray(new Field[fields.length]),
                       getByteOrder());
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        // A null description is stored as the empty string, so getDescription never returns null.
        if (description == null) {
            description = EMPTY_DESCRIPTION;
        }
        this.description = description;
    }

    @Override
    public Iterator<Field> iterator() {
        return fields().iterator();
    }

    /**
     * Returns the parent Schemas of this Schema.
     */
    public List<Schema> getParentSchemas() {
        return parentSchemas;
    }

    /**
     * Return the Schema holding the fields declared locally in this Schema.
     * This method can return a Schema with no fields at all.
     */
    public Schema getLocallyDefinedFields() {
        return fieldsDefinedHere;
    }

    public int getApproximateSize() {
        if (approxSize == UNCALCULATED) {
            // approxSize starts as UNCALCULATED (-1) and is filled in on first use. The total is
            // the header plus the null mask plus the size of each field.
            approxSize = getHeaderSize() + getNullMaskSize();

            for (Field field : this) {
                approxSize += getFieldSize(field.getCompleteDataType());
            }
        }

        return approxSize;
    }

    private static int getFieldSize(CompleteDataType type) {
        int ret = type.getSize();
        // VARIABLE_SIZE marks a type with no fixed size. A list is counted as one element and a
        // tuple as the sum of its fields. Any other such type counts as 0, so the figure is only
        // an estimate.
        if (ret != DataType.VARIABLE_SIZE) {
            return ret;
        }

        if (type.getDataType() == DataType.LIST) {
            return getFieldSize(type.getElementType());
        }
        else if (type.getDataType() == DataType.TUPLE) {
            ret = 0;
            for (Field f : type.getSchema()) {
                ret += getFieldSize(f.getCompleteDataType());
            }
            return ret;
        }
        return 0;
    }
}
