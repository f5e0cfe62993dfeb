package com.melnodor.sb;

import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SchemaUtil.FieldConflictException;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Builds a Schema from a succession of potential input Schemas, according to the semantics defined
 * in {@link SchemaUtil#computeOutputSchema(LocatedItem, Schema[], Set, CapturedSchemas,
 * String)}.  To be used with a sequence of calls to {@code includeSchema(int, Schema)}, followed by one
 * call to {@link #buildResultSchema()}.
 */
class OutputSchemaBuilder {
    private final Location loc;
    private final Set<CoercionOptions> options;
    private final CapturedSchemas captures;
    private final String errorPrefix;

    /**
     * Insertion order fixes the result's field order: a name keeps the position of its first
     * appearance, and later merges only replace the stored Field.
     */
    private final LinkedHashMap<String, Field> nameToField;

    /**
     * Create an OutputSchemaBuilder
     *
     * @param loc The location of the inputs, for use in error reporting
     * @param options The CoercionOptions to use in determining the output Schema
     * @param captures The mapping from capture names to the Schemas they represent
     * @param errorPrefix A prefix for any error messages produced by this class
     */
    public OutputSchemaBuilder(LocatedItem loc, Set<CoercionOptions> options,
      CapturedSchemas captures, String errorPrefix) {
        this.loc = loc.getLocation();
        this.options = options;
        this.captures = captures;
        this.nameToField = new LinkedHashMap<>();
        // Normalized once so messages can put the prefix in front without checking it. An empty
        // prefix adds nothing; otherwise ": " separates it from the message text.
        this.errorPrefix = (Util.isEmpty(errorPrefix) ? "" : (errorPrefix + ": "));
    }

    /**
     * Build the Schema to return as the result of
     * {@link SchemaUtil#computeOutputSchema(LocatedItem, Schema[], Set, CapturedSchemas, String)}
     *
     * @return the result Schema
     */
    public Schema buildResultSchema() {
        // Copies the values in insertion order. The result Schema has a null name.
        final List<Field> fieldList = new ArrayList<>(nameToField.values());
        return new Schema(null, fieldList);
    }

    /**
     * Incorporate a Schema
     *
     * @param schemaIndex The index of the Schema in the array of Schema with which the builder was
     *   initialized (for use in error reporting)
     * @param schema The Schema to incorporate
     * @throws SemanticValidationException if the Schema is incompatible with those previously
     *   incorporated, as computed based on the CoercionOptions
     */
    public void includeSchema(int schemaIndex, Schema schema) throws SemanticValidationException {
        // The first schema contributes every field. Later schemas add new names only with
        // SUPERSET; otherwise they only merge into names already present.
        final boolean superset = options.contains(CoercionOptions.SUPERSET);
        // map from name to the message to use if we see it again, to use for error messages
        final Map<String, Supplier<String>> seenThisSchema = new HashMap<>();

        for (Field field : schema.getFields()) {
            if (schemaIndex == 0 || superset || nameToField.containsKey(field.getName())) {
                if (field.getDataType() == DataType.CAPTURE) {
                    // RAW_TO_FLAT is tested first, so it wins if both capture options are set.
                    if (options.contains(CoercionOptions.CAPTURE_RAW_TO_FLAT)) {
                        includeField_RawToFlat(schemaIndex, seenThisSchema, field);
                    } else if (options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST)) {
                        includeField_RawToNest(schemaIndex, seenThisSchema, field);
                    } else {
                        includeField_Vanilla(schemaIndex, seenThisSchema, field);
                    }
                } else {
                    includeField_Vanilla(schemaIndex, seenThisSchema, field);
                }
            }
        }
    }

    /**
     * @param schemaIndex the index of the input schema being processed
     * @param seenThisSchema map from field name to supplier of an explanatory string to add to an
     *   error message.
     * @param field the field from the schema to add to the result schema
     * @throws SemanticValidationException if the field is not consistent with something already in
     *   the result schema
     */
    private void includeField_Vanilla(int schemaIndex,
      Map<String, Supplier<String>> seenThisSchema, Field field) throws SemanticValidationException {
        // Check before recording, so a field never conflicts with itself.
        throwIfSeen(schemaIndex, seenThisSchema, "within the module", field);
        seenThisSchema.put(field.getName(),
          () -> MessageFormat.format("field \"{0}\" added within the module", field.getName()));

        // call computeSingleOutputType to process any captures nested within the field's type
        final Field adjustedField = new Field(field.getName(),
          computeSingleOutputType(field.getCompleteDataType()));

        addFieldHelper(schemaIndex, adjustedField);
    }

    /**
     * @param schemaIndex the index of the input schema being processed
     * @param seenThisSchema map from field name to supplier of an explanatory string to add to an
     *   error message.
     * @param field a capture field from the schema to process, such that we will incorporate the
     *   Schema it represents (if known) as if the capture field had been expanded into the raw
     *   flat fields.
     * @throws SemanticValidationException if the field is not consistent with something already in
     *   the result schema
     */
    private void includeField_RawToFlat(int schemaIndex, Map<String, Supplier<String>> seenThisSchema,
      Field field) throws SemanticValidationException {
        // This cast is valid only because includeSchema routes only CAPTURE fields here.
        CaptureType captureType = (CaptureType) field.getCompleteDataType();
        Schema capturedSchema = this.captures.get(captureType.getCaptureName());
        // An unbound capture is kept as a single capture field, unexpanded.
        if (capturedSchema == null) {
            throwIfSeen(schemaIndex, seenThisSchema, "within the module", field);
            seenThisSchema.put(field.getName(),
              () -> MessageFormat.format("field {0} added within the module", field.getName()));
            addFieldHelper(schemaIndex, field);
        } else {
            // Each expanded field is checked against every name already seen in this schema,
            // including plain fields and other expansions, so a name clash throws. Expanded fields
            // are added as they are, without computeSingleOutputType.
            for (Field capturedField : capturedSchema.fields()) {
                // This field is being expanded into multiple fields.
                String origin = "";
                if (this.captures.getSource(captureType.getCaptureName()) != null) {
                    origin = MessageFormat.format(", which was bound to {0} in {1}",
                      this.captures.get(captureType.getCaptureName()).toHumanString(),
                      this.captures.getSource(captureType.getCaptureName()));
                }
                // The lambda below needs an effectively final copy.
                final String finalOrigin = origin; // use as explanatory string in errors
                // origin describes the incoming field. The stored supplier describes the earlier
                // one it clashes with.
                throwIfSeen(schemaIndex, seenThisSchema,
                  MessageFormat.format("the expansion for {0}{1}", field.getName(), origin),
                  capturedField);
                seenThisSchema.put(capturedField.getName(),
                  () -> MessageFormat.format("field \"{0}\" in the expansion for {1}{2}",
                    capturedField.getName(), field.getName(), finalOrigin));
                addFieldHelper(schemaIndex, capturedField);
            }
        }
    }

    /**
     * @param schemaIndex the index of the input schema being processed
     * @param seenThisSchema map from field name to supplier of an explanatory string to add to an
     *   error message.
     * @param field a capture field from the schema to process, such that we will incorporate a
     *   copy of the field including recursive resolution of captures, as if the field had been
     *   expanded into the capture-resolved flat fields and then re-nested under the same field
     *   name as a TUPLE.
     * @throws SemanticValidationException if the field is not consistent with something already in
     *   the result schema
     */
    private void includeField_RawToNest(int schemaIndex, Map<String, Supplier<String>> seenThisSchema,
      Field field) throws SemanticValidationException {
        // The capture's own name is reserved whether or not it is bound.
        throwIfSeen(schemaIndex, seenThisSchema, "within the module", field);
        seenThisSchema.put(field.getName(),
          () -> MessageFormat.format("field {0} added within the module", field.getName()));

        CaptureType captureType = (CaptureType) field.getCompleteDataType();
        Schema capturedSchema = this.captures.get(captureType.getCaptureName());
        if (capturedSchema == null) {
            // An unbound capture stays as a capture field here, whereas computeSingleOutputType
            // throws for the same case.
            addFieldHelper(schemaIndex, field);
        } else {
            final Field tupleField = new Field(field.getName(),
              CompleteDataType.forTuple(capturedSchema));
            addFieldHelper(schemaIndex, tupleField);
        }
    }

    /**
     * Compute the represented output type of a given input type that can only represent a single
     * Java type.
     *
     * @param type the input type to process
     * @return the appropriate output type
     * @throws SemanticValidationException
     */
    private CompleteDataType computeSingleOutputType(CompleteDataType type)
      throws SemanticValidationException {
        // Without capture transforms, nested captures are left untouched at every depth.
        if (!CoercionOptions.canTransformCaptures(options)) {
            return type;
        }
        switch(type.getDataType()) {
        case TUPLE: {
            // Recursing with a single schema means index 0 applies, so every nested field is kept
            // and nested duplicates are checked.
            final Schema s = SchemaUtil.computeOutputSchema(this.loc, new Schema[] {type.getSchema()}, options, this.captures, this.errorPrefix);
            return CompleteDataType.forTuple(s);
        }
        case LIST: {
            return CompleteDataType.forList(computeSingleOutputType(type.getElementType()));
        }
        case FUNCTION: {
            final Schema newArgSchema = SchemaUtil.computeOutputSchema(this.loc, new Schema[]{type.getArgumentSchema()},
              options, this.captures, this.errorPrefix);
            final CompleteDataType newReturnType = computeSingleOutputType(type.getReturnType());
            return CompleteDataType.forFunction(newArgSchema, newReturnType);
        }
        // Captures reach here only when nested inside a list element type or a function return
        // type. Only RAW_TO_NEST can turn one into a single value.
        case CAPTURE:
            final CaptureType captureType = (CaptureType) type;

            if (options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST)) {
                final Schema schema = captures.get(captureType.getCaptureName());
                if (schema == null) {
                    throw new SemanticValidationException(this.loc, Msg.format("Missing binding for capture type parameter {0}", captureType.getCaptureName()));
                }
                return CompleteDataType.forTuple(schema);
            }

            throw new SemanticValidationException(this.loc,
              Msg.format("Capture field {0} is used in a context where it would have to expand to a single value", captureType.getCaptureName()));
        default:
            return type;
        }
    }

    /**
     * Add a Field to the Fields of the result Schema, comparing with any existing Field
     * using the same name.  If there is an existing Field, then merge the incoming Field into the
     * existing one if their types are compatible, according to the CoercionOptions with which the
     * builder was constructed.  If they are not compatible, but the CoercionOptions specify that
     * such incompatibilities should be reported, then throw an error.  Otherwise, leave the
     * pre-existing definition in place.
     *
     * @param schemaIndex the index of the Schema from which the {@code field} originated
     * @param field the field to add to the result Schema
     * @throws SemanticValidationException
     */
    private void addFieldHelper(int schemaIndex, Field field) throws SemanticValidationException {
        String name = field.getName();
        // For a first occurrence the existing Field passed is null. A null result means the types
        // could not be merged.
        Field superSetField = SchemaUtil.superSetField(field, nameToField.get(name), options, null);
        if (superSetField != null) {
            nameToField.put(name, superSetField);
        } else if(options.contains(CoercionOptions.ERROR_ON_MISS_IN_SCHEMA_CALC)) {
            throw new FieldConflictException(this.loc,
              Msg.format("For field {0}, types {1} and {2} are not compatible",
                field.getName(),
                field.getCompleteDataType(),
                nameToField.get(name).getCompleteDataType()),
              schemaIndex);
        }
    }

    /**
     * Utility method to check for a conflict for a given field name onto which we might
     * now be placing a new Field.
     *
     * @param schemaIndex the index of the Schema from which the {@code field} originated
     * @param seenThisSchema a map from field name to supplier of an explanatory string to add to an
     *   error message.
     * @param origin explanatory string to add to an error message if we find a conflict
     * @param field the Field from the schema
     * @throws SemanticValidationException if the field is not consistent with something already in
     *   the result schema, using the 'origin' information for error messages
     */
    private void throwIfSeen(int schemaIndex,
      Map<String, Supplier<String>> seenThisSchema, String origin, Field field)
      throws SemanticValidationException {

        // Only duplicates within the current input schema count here. Clashes across schemas go
        // through addFieldHelper.
        if (seenThisSchema.containsKey(field.getName())) {
            throw new FieldConflictException(this.loc,
              MessageFormat.format("{0}Field \"{1}\" from {2} conflicts with {3}",
                                   this.errorPrefix, field.getName(),
                                   origin,
                                   seenThisSchema.get(field.getName()).get()),
              schemaIndex);
        }
    }
}
