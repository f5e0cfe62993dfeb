package com.melnodor.sb;

import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.ParameterInterpretationException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static com.melnodor.sb.CompleteDataType.forList;
import static com.melnodor.sb.CompleteDataType.forTuple;
import static com.melnodor.sb.DataType.BLOB;
import static com.melnodor.sb.DataType.BOOL;
import static com.melnodor.sb.DataType.CAPTURE;
import static com.melnodor.sb.DataType.DOUBLE;
import static com.melnodor.sb.DataType.FUNCTION;
import static com.melnodor.sb.DataType.INT;
import static com.melnodor.sb.DataType.LIST;
import static com.melnodor.sb.DataType.LONG;
import static com.melnodor.sb.DataType.STRING;
import static com.melnodor.sb.DataType.TIMESTAMP;
import static com.melnodor.sb.DataType.TUPLE;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_NEST_TO_RAW;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_NEST;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.ERROR_ON_MISS_IN_SCHEMA_CALC;
import static com.melnodor.sb.SchemaUtil.CoercionOptions.SUPERSET;
import static com.melnodor.sb.util.Location.NOWHERE;
import static com.melnodor.sb.util.Util.coalesce;
import static com.melnodor.sb.util.Util.isEmpty;
import static com.melnodor.sb.util.Util.iter;
import static com.melnodor.sb.util.Xml.NOT_REQUIRED;
import static com.melnodor.sb.util.Xml.addElement;
import static com.melnodor.sb.util.Xml.elements;
import static com.melnodor.sb.util.Xml.expectTag;
import static com.melnodor.sb.util.Xml.onlyTag;

/**
 * This class provides these categories of functionality:
 * <ul>
 *   <li>Conversion of Schema objects to and from XMLNodes.
 *   <li>Equality and superset comparison of Schema objects.
 *   <li>Computation of schema hashes
 *   <li>Creation of Tuples that are read-only copies of other Tuples
 *   <li>Utilities for manipulating Schemas
 * </ul>
 *
 * <b>Conversion of Schema objects to and from XMLNodes:</b>
 * <p>These methods include:
 * <ul>
 * <li> {@link #createXmlElement(Schema, Document, SchemaProvider)}
 * <li> {@link #createXmlElement(Schema, Document, SchemaProvider, EnumSet)}
 * <li> {@link #createSchema(String, ByteOrder, SchemaProvider)}
 * <li> {@link #createSchema(Element, ByteOrder, SchemaProvider)}
 * <li> {@link #createSchema(Element, ByteOrder, SchemaProvider, List)}
 * </ul>
 * <p><code>#createXmlElement()</code> convert a Schema object to
 * an {@link Element}. The conversion process allows for two
 * levels of redundancy in the resultant <code>Element</code>.  First when
 * the Schema object has parent schemas, the resultant XML Node can
 * contain either the parent schema's name or the parent schema's full
 * specification.  Second when a field of type TUPLE contains a Schema
 * that is defined somewhere else, the resultant XML Node can contain
 * either the field's schema name or its full specification.
 *
 * <p><code>#createSchema()</code> performs the inverse.
 * The <code>XMLNode</code> representation of a Schema object converts
 * to a Schema object.  All levels of redundancy in the input are
 * automatically detected and the Schemas discovered from that
 * analysis are reflected in the resultant object.
 */
public class SchemaUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaUtil.class);


    /**
     * Resolves nothing: name references and hash lookups all return null.
     */
    public static final SchemaProvider NULL_SCHEMA_PROVIDER = new SchemaProvider() {

        @Override
        public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
            return null;
        }

        @Override
        public Schema getNamedSchema(String baseSchemaName) {
            return null;
        }

    };

    /**
     * Types listed here use the default helper: the XML size must match the type's size, and the
     * field is built by Schema.createField.
     */
    private static final Registry<SchemaHelper> SCHEMA_HELPER =
        new Registry<SchemaUtil.SchemaHelper>(new SchemaHelper(),
                                              BOOL, INT, LONG, DOUBLE, TIMESTAMP);

    static {
        // Returning null accepts any size and makes createField build the field with
        // Schema.createField.
        SCHEMA_HELPER.register(STRING, new SchemaHelper() {
            @Override Schema.Field validateAndCreateField(String fieldName, DataType type, int actualSize,
                                                          ByteOrder ord, SchemaProvider schemaProvider,
                                                          Element fieldElement)
                                                                  throws XmlInterpretationException
            {
                return null;
            }
        });

        SCHEMA_HELPER.register(BLOB, new SchemaHelper() {
            @Override Schema.Field validateAndCreateField(String fieldName, DataType type, int actualSize,
                                                          ByteOrder ord, SchemaProvider schemaProvider,
                                                          Element fieldElement)
                                                                  throws XmlInterpretationException
            {
                // Accepts only VARIABLE_SIZE. When the size attribute is absent, actualSize is the
                // type's own size.
                if (actualSize != DataType.VARIABLE_SIZE) throw new XmlInterpretationException(XmlLocation.forNode(fieldElement), "Field size must be omitted for blobs");
                return null;
            }
        });

        SCHEMA_HELPER.register(CAPTURE, new SchemaHelper() {
            @Override Schema.Field validateAndCreateField(String fieldName, DataType type, int actualSize,
                                                          ByteOrder ord, SchemaProvider schemaProvider,
                                                          Element fieldElement)
                                                                  throws XmlInterpretationException
            {
                try {
                    LocatedString typeName = Xml.attributeLoc(fieldElement, "type-name");
                    @SuppressWarnings("deprecation")
                    CompleteDataType exType = CompleteDataType.forCapture(Util.forceValidIdentifier(Loc.unwrap(typeName)));
                    return new Schema.Field(fieldName, exType);
                } catch (XmlParsingException ex) {
                    throw new XmlInterpretationException(XmlLocation.forNode(fieldElement), ex);
                }
            }

            // The capture name is hashed in place of a size.
            @Override void hashField(Schema.Field f, boolean includeName, MessageDigest md) {
                if (includeName) md.update(f.getName().getBytes());
                CompleteDataType.CaptureType typ = (CompleteDataType.CaptureType)f.getCompleteDataType();
                md.update(f.getDataType().getName().getBytes());
                md.update(typ.getCaptureName().getBytes());
            }

            @Override void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
                elt.setAttribute("type-name", ((CompleteDataType.CaptureType)cdt).getCaptureName());
            }
        });

        SCHEMA_HELPER.register(TUPLE, new SchemaHelper() {
            @Override Schema.Field sanitizeFieldName(int index, CompleteDataType type) {
                return new Schema.Field("f_" + index, CompleteDataType.forTuple(sanitizeFieldNames(type.getSchema())));
            }

            // With names, the nested schema's full hash is used; without names, its field type
            // hash is used, so nested field names are left out as well.
            @Override void hashField(Schema.Field f, boolean includeName, MessageDigest md) {
                if (includeName) md.update(f.getName().getBytes());
                md.update(f.getDataType().getName().getBytes());
                md.update(includeName ? f.getSchema().getHash() : f.getSchema().getFieldTypeHash());
            }

            @Override Schema.Field validateAndCreateField(String fieldName, DataType type, int actualSize,
                                                          ByteOrder ord, SchemaProvider schemaProvider,
                                                          Element fieldElement)
                                                                  throws XmlInterpretationException
            {
                Schema s = extractSchemaFromField(ord, schemaProvider, fieldElement, "Nested tuple", "value");
                return Schema.createTupleField(fieldName, s);
            }

            // The nested schema is written by name only when the provider resolves that name to
            // some schema; otherwise the full definition is written inline.
            @Override void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
                Schema nestedSchema = cdt.getSchema();
                if (nestedSchema != null) {
                    if (schemaProvider != null &&
                            schemaProvider.getNamedSchema(nestedSchema.getName()) != null) {
                        elt.setAttribute("value", nestedSchema.getName());
                    }
                    else {
                        createXmlElement(nestedSchema, elt, schemaProvider, options);
                    }
                }
            }
        });

        SCHEMA_HELPER.register(LIST, new SchemaHelper() {
            // Only the element's complete type is kept, so the element's temporary name is dropped
            // while any nested tuples in it are still renamed.
            @Override Schema.Field sanitizeFieldName(int index, CompleteDataType type) {
                return Schema.createListField("f_" + index, SCHEMA_HELPER.get(type.getElementType().getDataType())
                                                                          .sanitizeFieldName(index, type.getElementType())
                                                                          .getCompleteDataType());
            }

            // The element type is hashed as a field named "list", so with names included the text
            // "list" is part of the hash.
            @Override void hashField(Schema.Field f, boolean includeName, MessageDigest md) {
                if (includeName) md.update(f.getName().getBytes());
                md.update(f.getDataType().getName().getBytes());
                Schema.Field dummyListElementField = new Schema.Field("list", f.getElementType());
                SCHEMA_HELPER.get(dummyListElementField).hashField(dummyListElementField, includeName, md);
            }

            @Override Schema.Field validateAndCreateField(String fieldName, DataType type, int actualSize,
                                                          ByteOrder ord, SchemaProvider schemaProvider,
                                                          Element fieldElement)
                                                                  throws XmlInterpretationException
            {
                // Exactly one element-type child is expected.
                Element elementType = onlyTag(fieldElement, "element-type");
                CompleteDataType completeType = createType(ord, schemaProvider, elementType);
                return Schema.createListField(fieldName, completeType);
            }

            @Override void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider provider, EnumSet<CopyOptions> options) {
                Element listElementTypeXmlNode = addElement(elt, "element-type");
                CompleteDataType listElementCompleteDataType = cdt.getElementType();
                listElementTypeXmlNode.setAttribute("type", listElementCompleteDataType.getName());
                SCHEMA_HELPER.get(listElementCompleteDataType).fillInFieldDetails(listElementTypeXmlNode, listElementCompleteDataType, provider, options);
            }
        });

        SCHEMA_HELPER.register(FUNCTION, new SchemaHelper() {
            @Override Schema.Field sanitizeFieldName(int index, CompleteDataType type) {
                return Schema.createFunctionField("f_" + index, sanitizeFieldNames(type.getArgumentSchema()),
                                                  SCHEMA_HELPER.get(type.getReturnType().getDataType())
                                                               .sanitizeFieldName(index, type.getReturnType()).getCompleteDataType());
            }

            // Hashes the return type as a field named "return", then the argument schema; a null
            // argument schema adds nothing.
            @Override void hashField(Schema.Field f, boolean includeName, MessageDigest md) {
                if (includeName) md.update(f.getName().getBytes());
                md.update(f.getDataType().getName().getBytes());
                Schema.Field dummyReturnField = new Schema.Field("return", f.getCompleteDataType().getReturnType());
                SCHEMA_HELPER.get(dummyReturnField).hashField(dummyReturnField, includeName, md);
                Schema schema = f.getCompleteDataType().getArgumentSchema();
                if (schema != null) {
                    md.update(includeName ? schema.getHash() : schema.getFieldTypeHash());
                }
            }

            @Override Schema.Field validateAndCreateField(String fieldName, DataType type, int actualSize,
                    ByteOrder ord, SchemaProvider schemaProvider,
                    Element fieldElement)
                            throws XmlInterpretationException {
                // Exactly one return child is expected; the argument schema comes from the
                // input-schema attribute or an inline schema.
                Element elementType = onlyTag(fieldElement, "return");
                CompleteDataType completeType = createType(ord, schemaProvider, elementType);
                Schema s = extractSchemaFromField(ord, schemaProvider, fieldElement, "Function", "input-schema");
                return Schema.createFunctionField(fieldName, s, completeType);
            }

            @Override void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider provider, EnumSet<CopyOptions> options) {
                Element returnTypeXmlNode = addElement(elt, "return");
                CompleteDataType returnCompleteDataType = cdt.getReturnType();
                returnTypeXmlNode.setAttribute("type", returnCompleteDataType.getName());
                SCHEMA_HELPER.get(returnCompleteDataType).fillInFieldDetails(returnTypeXmlNode, returnCompleteDataType, provider, options);
                Schema nestedSchema = cdt.getArgumentSchema();
                if (nestedSchema != null) {
                    if (provider != null &&
                            provider.getNamedSchema(nestedSchema.getName()) != null) {
                        elt.setAttribute("input-schema", nestedSchema.getName());
                    }
                    else {
                        createXmlElement(nestedSchema, elt, provider, options);
                    }
                }
            }
        });
        // Called after every type has a helper; lookups happen only after this static block has
        // run.
        SCHEMA_HELPER.finishedRegistering();
    }


    /**
     * Options for controlling the types of lossy transformations that schema
     * coercion routines are allowed to do.  Choices for this include:
     * <ul>
     *   <li> Whether NULLs are used to replace missing fields.
     *   <li> Whether the additional fields are allowed.
     *   <li> Whether any could occur
     * </ul>
     * <p>
     * When determining if a schema to "fit" within another, they will fit, if all missing fields
     * can use NULLs (where configured)
     * and if all fields that are not NULL will be copied directly.
     */
    public enum CoercionOptions {

        /** weaker result schema is a subset of stronger source */
        SUBSET(true, false) {
            @Override public CoercionOptions getInverse() { return SUPERSET; }
        },
        /** weaker source allowed to have fewer fields recursively */
        SUPERSET(true, false) {
            @Override public CoercionOptions getInverse() { return SUBSET; }
        },
        /** souce schema fields must be identical, but can have additional fields */
        STRICT_SUPERSET(true, false) {
            @Override public CoercionOptions getInverse() { return SUBSET; }
        },
        /** decode flat JSON and XML input types into the full nested captured types */
        CAPTURE_FLAT_TO_RAW(true, true) {
            @Override public CoercionOptions getInverse() { return CAPTURE_RAW_TO_FLAT; }
        },
        /** decode RAW JSON and XML input types into the full nested captured types */
        CAPTURE_RAW_TO_NEST(false, true) {
            @Override public CoercionOptions getInverse() { return CAPTURE_NEST_TO_RAW; }
        },
        /** encode the full nested captured types into their flat equivalent */
        CAPTURE_RAW_TO_FLAT(true, true) {
            @Override public CoercionOptions getInverse() { return CAPTURE_FLAT_TO_RAW; }
        },
        /** encode the full nested captured types into their RAW equivalent */
        CAPTURE_NEST_TO_RAW(false, true) {
            @Override public CoercionOptions getInverse() { return CAPTURE_RAW_TO_NEST; }
        },
        /** For calculating the output schema of expressions, we typically do not attempt to recover
         * if a field is missing from a schema.  We could instead "use NULLs" or ignore the original
         * expression, but results in confusing or frustrating user experiences.
         * Runtime generation of tuples in this case can use default values (eg NULL or 0) if desired.
         */
        ERROR_ON_MISS_IN_SCHEMA_CALC(false, false) {
            @Override public CoercionOptions getInverse() { return this; }
        },
        /** For the purpose of determining if input is captureable, ignore capture metadata
         * fields, eg ENCODED if the pair is ENCODED/ENCODED
         */
        IGNORE_METADATA_FIELDS_FOR_CAPTURE(false, false) {
            @Override public CoercionOptions getInverse() { return this; }
        },
        /** for completeness */
        NOTHING(false, false) {
            @Override public CoercionOptions getInverse() { return this; }
        },
        ;


        /**
         * True for the options that may add or drop fields: the subset and superset options and
         * the flat capture conversions.
         */
        private final boolean canChangeFieldCount;
        private final boolean transformsCaptures;

        private CoercionOptions(boolean canChangeFieldCount, boolean transformsCaptures) {
            this.canChangeFieldCount = canChangeFieldCount;
            this.transformsCaptures = transformsCaptures;
        }

        /** get the opposite side of the same coercion operation. */
        abstract public CoercionOptions getInverse();

        /** In superset, FIELD [DECODE] CAPTURE can work */
        public boolean canChangeFieldCount() { return canChangeFieldCount; }

        /** Any options indicating capture coercion behavior */
        public boolean canTransformsCaptures() { return transformsCaptures; }

        public static boolean canTransformCaptures(Collection<CoercionOptions> options) {
            return findCaptureOption(options) != NOTHING;
        }

        /**
         * Returns the first capture option in the collection's iteration order, which is
         * declaration order for an EnumSet; returns NOTHING when there is none.
         */
        public static CoercionOptions findCaptureOption(Collection<CoercionOptions> options) {
            for (CoercionOptions opt : options) {
                if (opt.canTransformsCaptures()) return opt;
            }
            return NOTHING;
        }

        /**
         * Different options can invert to the same value, so the result may be smaller than the
         * input; for example, SUPERSET and STRICT_SUPERSET both give SUBSET.
         */
        public static Set<CoercionOptions> invert(Collection<CoercionOptions> options) {
            Set<CoercionOptions> ret = EnumSet.noneOf(CoercionOptions.class);
            for (SchemaUtil.CoercionOptions opt : options) {
                ret.add(opt.getInverse());
            }
            return ret;
        }
    }

    /**
     * Options for controlling the schema creation process.
     */
    public enum CopyOptions {
        /** attempt to include the hash */
        INCLUDE_UUID,
        /** include name information */
        INCLUDE_NAME,
        /** include description information */
        INCLUDE_DESCRIPTION,
        /** include parent schema definitions */
        INCLUDE_PARENTAGE,
        /** refer to named parent schemas by name even when the schema provider does not know them */
        FORCE_NAMES,
    }

    /**
     * Mechanism for looking up schemas from the context of a containing application.
     */
    public static interface SchemaProvider {
        /** Return a named schema, or null if cannot be found */
        Schema getNamedSchema( String schemaName );
        /** Return the schema corresponding to the specified hash. */
        Schema getSchemaByHash( byte[] schemaHash ) throws StreamBaseException;
    }


    /**
     * Whether the parent schema, or one of its tuple fields, is a superset of the child schema.
     * @param expectedParent The candidate superset schema.
     * @param expectedChild The candidate subset schema.
     * @return true if a superset was found
     */
    public static boolean isSuperSet(Schema expectedParent, Schema expectedChild) {
        // Looks into tuple fields only one level below the top.
        if (expectedParent.isSupersetOf(expectedChild)) return true;
        for (Field field : expectedParent) {
            if (field.getDataType() == TUPLE && field.getSchema().isSupersetOf(expectedChild)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a map whose keys are schema hashes.
     * @return The map created.
     */
    public static Map< byte[], Schema > newSchemaMap()
    {
        // byte[] keys use identity equality, so a content comparator is needed for lookups with
        // equal hashes.
        return new TreeMap< byte[], Schema > ( new Util.ByteArrayComparator() );
    }


    // ================================================
    //  Methods for converting Schemas to Elements.
    // ================================================

    /**
     * Create a detached XML element from this schema.  All levels of redundancy
     * in the resulting XML are described as redundancy rather than implicitly.
     * @param schema The schema from which to create the XML.
     * @return The elementfor this schema.
     **/
    public static Element createXmlElement(Schema schema, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
        // The element is created in a new document and is not appended to it.
        return createXmlElement(schema, Xml.newDocument(), schemaProvider, options);
    }

    /**
     * Create an XML element from this schema in the specified document, including the name
     * and description. All levels of redundancy in the resulting XML are described as redundancy rather than implicitly.
     * @param schema The schema from which to create the XML.
     * @param document The XML document
     * @param schemaProvider Allows a shared set of schemas to be reused, rather than creating new copies, as in a detached element
     * @return The element for this schema.
     **/
    public static Element createXmlElement(Schema schema, Document document, SchemaProvider schemaProvider) {
        return createXmlElement(schema, document, schemaProvider, EnumSet.of(CopyOptions.INCLUDE_DESCRIPTION, CopyOptions.INCLUDE_NAME));
    }

    /**
     * Create an XML element from this schema, appending the new element to the specified
     * Node. All levels of redundancy in the resulting XML are described as redundancy rather than implicitly.
     * @param schema The schema from which to create the XML.
     * @param parent The parent XML node of result.
     * @param schemaProvider Allows a shared set of schemas to be reused, rather than creating new copies
     * @return The element for this schema.
     **/
    public static Element createXmlElement(Schema schema, Node parent, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
        // A Document node has no owner document, so it is used directly.
        Element elt = createXmlElement(schema, parent.getNodeType() == Node.DOCUMENT_NODE ? (Document)parent : parent.getOwnerDocument(),
                                       schemaProvider, options);
        parent.appendChild(elt);
        return elt;
    }

    public static Element createXmlElement(Schema schema, Document document, SchemaProvider schemaProvider,
                                           EnumSet<CopyOptions> options) {

        // A null options set means name and description.
        if (options == null) options = EnumSet.of(CopyOptions.INCLUDE_DESCRIPTION, CopyOptions.INCLUDE_NAME);

        Element elt = document.createElement("schema");
        if (options.contains(CopyOptions.INCLUDE_NAME) &&
            ! Util.isEmpty(schema.getName())) {
            elt.setAttribute("name", schema.getName());
        }
        if (options.contains(CopyOptions.INCLUDE_UUID)) {
            elt.setAttribute("uuid", schema.getHashString());
        }

        // If the parents are considered explicitly, then only locally defined fields are included.
        boolean parentsIncluded = false;
        if (options.contains(CopyOptions.INCLUDE_PARENTAGE) && ! isEmpty(schema.getParentSchemas())) {
            parentsIncluded = true;
            Element parentSchemaElement = elt.getOwnerDocument().createElement("parent-schemas");
            for (Schema par : schema.getParentSchemas()) {
                // true because we validated we got into this block
                assert par != null;
                Element singleParentSchemaElement = parentSchemaElement.getOwnerDocument().createElement("parent-schema");

                // See if we should include the name only or the full definition:
                if (!isEmpty(par.getName()) && (options.contains(CopyOptions.FORCE_NAMES) || schemaProvider != null && par.equals(schemaProvider.getNamedSchema(par.getName())))) {
                    // Use name only:
                    singleParentSchemaElement.setAttribute("name", par.getName());
                }
                else {
                    // Else, recursively set the full definition of the parent:
                    Element subElement = createXmlElement(par, document, schemaProvider);
                    singleParentSchemaElement.appendChild(subElement);
                }
                parentSchemaElement.appendChild(singleParentSchemaElement);
            }
            elt.appendChild(parentSchemaElement);
        }

        // If parents were included, then only add local defined fields, we will recreate the full field list at XML read time.
        Field[] fields = parentsIncluded ? schema.getLocallyDefinedFields().getFields() : schema.getFields();
        for (int i = 0; i < fields.length; i++) {
            Element fieldElt = addElement(elt, "field");
            SCHEMA_HELPER.get(fields[i]).fillInField(fieldElt, fields[i], schemaProvider, options);
        }

        if (options.contains(CopyOptions.INCLUDE_DESCRIPTION) &&
                ! isEmpty(schema.getDescription())) {
            Element commentElt = elt.getOwnerDocument().createElement("property");
            commentElt.setAttribute("name", "description");
            commentElt.setAttribute("value", schema.getDescription());
            // Added after the fields so that it can become the first child, ahead of
            // parent-schemas and the fields.
            elt.insertBefore(commentElt, elt.getFirstChild());
        }

        return elt;
    }


    // =============================================
    //  Creating Schema objects from XML Elements.
    // =============================================

    /**
     * @param xml XML describing the desired schema.
     * @param ord The desired byte order for the schema data.
     * @param schemaProvider Provider of parent, and extended, schemas.
     * @return Schema created from specified XML string.
     * @throws StreamBaseException 
     * @throws XmlInterpretationException
     * @throws SchemaValidationException
     * @throws ParameterInterpretationException 
     */
    public static Schema createSchema(String xml, ByteOrder ord, SchemaProvider schemaProvider) throws XmlInterpretationException, ParameterInterpretationException, SchemaValidationException, StreamBaseException {
        return createSchema(Xml.parseString(xml).getDocumentElement(), ord, schemaProvider);
    }

    /**
     * Create a schema from <code>element</code>.
     * The resulting schema's byte ordering will be the same as that of <code>ord</code>.
     * @param element The given schema element.
     * @param ord The byte ordering.
     * @param schemaProvider The schema provider.
     * @return A schema created from <code>element</code> with <code>ord</code> as its byte ordering.
     * @throws XmlInterpretationException
     */
    public static Schema createSchema(Element element, ByteOrder ord, SchemaProvider schemaProvider) throws XmlInterpretationException {
        return createSchema(element, ord, schemaProvider, null);
    }

    /**
     * Create a schema from a single element.
     *
     * @param element The XML element representation of a schema. This method supports elements with multiple parent-schema child elements.
     * @param ord The desired byte order for the schema data.
     * @param schemaProvider Provider of parent, and extended, schemas.
     * @param errors StreamBaseExceptions generated during this process.  When null any issues trigger StreamBaseExceptions immediately,
     *               otherwise additional errors are aggregated by adding them to this paramater.  Caller should check for null and non null.
     * @return The schema described by the element.
     * @throws XmlInterpretationException
     */
    public static Schema createSchema(Element element, ByteOrder ord, SchemaProvider schemaProvider, List<StreamBaseException> errors) throws XmlInterpretationException {

        expectTag(element, "schema");

        List<Schema> parentSchemas = new ArrayList<Schema>();
        String description = null;

        // Extract any parents:
        Element parentSchemasElement = onlyTag(element, "parent-schemas", NOT_REQUIRED);
        for (Element parent: iter(elements(parentSchemasElement, "parent-schema"))) {
            Schema parentSchema;
            if (parent.hasAttribute("name")) {
                String findSchema = parent.getAttribute("name");
                // A parent given by name needs a non-null provider; a name the provider cannot
                // resolve is thrown or recorded, then skipped.
                parentSchema = schemaProvider.getNamedSchema(findSchema);
                if (parentSchema == null) {
                    XmlInterpretationException ex = new XmlInterpretationException(XmlLocation.forNode(parent), Msg.format("Could not find parent schema {0}", findSchema));

                    if (errors == null) {
                        throw ex;
                    }
                    else {
                        errors.add(ex);
                    }

                }
            } else {
                Element xmlSchema = onlyTag(parent, "schema");
                // Inline parents are parsed without the error list, so their errors always throw.
                parentSchema = createSchema(xmlSchema, ord, schemaProvider);
            }
            if (parentSchema != null) parentSchemas.add(parentSchema);
        }

        // When several description properties exist, the last one wins; the description attribute
        // is used only when no property gives a non-empty value.
        for (Element property : iter(elements(element, "property"))) {
            String name = property.getAttribute("name");
            if (name.equals("description")) {
                description = property.getAttribute("value");
                //FIXME: check to see if we can trust this over <schema description="">
            }
        }
        // check backward compat.
        if (isEmpty(description)) description = element.getAttribute("description");

        // prime the pump with some defaults:
        String name = element.getAttribute("name");
        // An empty name means an unnamed schema.
        if (name.equals("")) name = null;
        byte[] hash = null;
        String uuid = element.getAttribute("uuid");
        if (uuid.length() > 0) hash = Util.fromHexString(uuid);

        // Collect all the fields:
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Element fieldElement : iter(elements(element, "field"))) {
            Schema.Field newField = createField(ord, schemaProvider, fieldElement);
            if (fieldElement.hasAttribute("description")) {
                newField.setDescription(fieldElement.getAttribute("description"));
            }
            fields.add(newField);
        }
        Schema res;
        try {
            res = new Schema(name, fields, ord);
        } catch (StreamBaseIllegalArgumentException ex) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), ex);
        }
        // A uuid that does not match the computed hash is only logged; the computed hash stays.
        if (hash != null && !Arrays.equals(res.getHash(), hash)) {
            LOGGER.debug("Hash from uuid {} does not match generated hash {}", Util.toHexString(hash), res.getHashString());
        }
        if (!isEmpty(parentSchemas)) {
            try {
                // Parents are merged after the local schema is built, which replaces res with a
                // new schema.
                res = createSchema(name, res, parentSchemas, XmlLocation.forNode(element), errors);
            } catch (StreamBaseException e) {
                throw new XmlInterpretationException(e.getLocation(), e);
            }
        }
        // Set last, because merging with parents produces a new schema instance.
        res.setDescription(description);
        return res;
    }

    /**
     * Create a field.  If <code>element</code> doesn't have a "name" attribute specified, an XmlInterpretationException will be thrown.
     * @param ord The byte order.
     * @param schemaProvider The schema provider.
     * @param element The element.
     * @return A field extracted from <code>element</code>.
     * @throws XmlInterpretationException
     */
    private static Field createField(ByteOrder ord, SchemaProvider schemaProvider, Element element) throws XmlInterpretationException {
        String fieldName = element.getAttribute("name");
        if (fieldName.length() == 0) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), "No field name");
        }
        return createField(ord, schemaProvider, element, fieldName);
    }

    private static CompleteDataType createType(ByteOrder ord, SchemaProvider schemaProvider, Element element)
            throws XmlInterpretationException {
        // "element" is only a placeholder name; only the type is kept.
        return createField(ord, schemaProvider, element, "element").getCompleteDataType();
    }

    public static CompleteDataType createType(Element element) throws XmlInterpretationException {
        // Uses native byte order and no provider, so tuple or function types need inline schemas.
        return createType(ByteOrder.nativeOrder(), null, element);
    }

    /**
     * Create a Field from <code>element</code> with name <code>fieldName</code>.
     * @param ord The byte order.
     * @param schemaProvider The schema provider.
     * @param element The element.
     * @param fieldName The field name.
     * @return A field extracted from <code>element</code> with name <code>fieldName</code>.
     * @throws XmlInterpretationException
     */
    private static Field createField(ByteOrder ord, SchemaProvider schemaProvider, Element element, String fieldName) throws XmlInterpretationException {
        String fieldTypeName = element.getAttribute("type");
        if (fieldTypeName.length() == 0) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), "No field type");
        }
        DataType type = DataType.forName(fieldTypeName);
        if (type == null) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), "Unknown field type \"" + fieldTypeName + "\"");
        }

        int actualSize;
        if (element.hasAttribute("size")) {
            try {
                // Any integer text is accepted here; the helper for the type decides whether the
                // size is allowed.
                actualSize = Integer.parseInt(element.getAttribute("size"));
            } catch (NumberFormatException e) {
                throw new XmlInterpretationException(XmlLocation.forNode(element), "Bad format for field size");
            }
        } else {
            actualSize = type.getSize();
        }

        Field newField = SCHEMA_HELPER.get(type).validateAndCreateField(fieldName, type, actualSize, ord, schemaProvider, element);
        // Helpers return null when the standard field for the type is enough.
        if (newField == null) {
            newField = Schema.createField(type, fieldName);
        }
        return newField;
    }

    // =======================================
    //  Schema hashes.
    // =======================================

    /**
     * Create a byte array containing the hash of this schema's fields.
     * @param includeFieldNames Whether field names are part of the hash.
     * @return a 16 byte array containing this schema's hash
     */
    public static byte[] buildHash( Schema schema, boolean includeFieldNames ) {
        return buildHash(schema.getFields(), includeFieldNames);
    }

    /**
     * Field order matters: the same fields in another order give a different hash. Names are
     * hashed with String.getBytes(), which uses the platform default charset.
     */
    public static byte[] buildHash(Schema.Field[] fields, boolean includeNames) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            for (final Schema.Field field : fields) {
                SCHEMA_HELPER.get(field).hashField(field, includeNames, md);
            }
            byte []b = md.digest();
            // MD5 gives 16 bytes, so the copy is exact; a shorter digest would leave the remaining
            // bytes zero.
            byte out[] = new byte[Schema.UUID_LENGTH];
            System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
            return out;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to calculate schema hash", e);
        }

    }

    // ================ Schema composition and modification ================
    public static Schema createSchema(final String name, final Schema schema) throws StreamBaseException {
        try {
            return new Schema(name, schema);
        } catch (IllegalArgumentException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof StreamBaseException) {
                throw (StreamBaseException) cause;
            }
            throw e;
        }
    }

    public static Schema createSchema(String name, Schema definedHere, List<Schema> parentSchemas, Location loc) throws StreamBaseException {
        return createSchema(name, definedHere, parentSchemas, loc, null);
    }

    public static Schema createSchema(String name, Schema definedHere, List<String> parentSchemaNames, SchemaProvider provider, Location loc, List<StreamBaseException> storeExceptions)
            throws StreamBaseException {
        List<Schema> parentSchemas = new ArrayList<Schema>(parentSchemaNames.size());
        for (String parentSchemaName : parentSchemaNames) {
            Schema namedSchema = provider.getNamedSchema(parentSchemaName);
            if (namedSchema != null) {
                parentSchemas.add(namedSchema);
            } else {
                storeExceptions.add(new StreamBaseException(loc, Msg.format("Parent schema \"{0}\" no found", parentSchemaName)));
            }
        }
        return createSchema(name, definedHere, parentSchemas, loc, storeExceptions);
    }

    /**
     * Merges the parents with the local schema, parents first, so parent fields come before local
     * ones. When storeExceptions is null, the first failure is thrown; otherwise each failure is
     * recorded and a smaller set of parents is tried.
     */
    public static Schema createSchema(String name, Schema definedHere, List<Schema> parentSchemas, Location loc, List<StreamBaseException> storeExceptions) throws StreamBaseException {
        List<Schema> schemas = new ArrayList<Schema>();
        if (parentSchemas == null) parentSchemas = Collections.emptyList();
        schemas.addAll(parentSchemas);
        schemas.add(definedHere);
        try {
            Schema actualFields = computeOutputSchema(loc, schemas.toArray(new Schema[0]),
                                                      EnumSet.of(SUPERSET, ERROR_ON_MISS_IN_SCHEMA_CALC),
                                                      null, null);
            return new Schema(name, definedHere, parentSchemas, actualFields);
        } catch (StreamBaseException ex) {
            if (storeExceptions == null) throw ex;
            storeExceptions.add(ex);
            // removed conflicting parents and try again? If we can tell which parent is the problem, that is most general.
            // If all parents are in conflict, then we fall back to nested or just "definedHere"
            try {
                // Retries with definedHere at index 0 so that a FieldConflictException's origin
                // index names the clashing parent. If this order succeeds, only the order
                // mattered, and the local schema is returned without any parents.
                List<Schema> hereFieldsFirst = new ArrayList<Schema>();
                hereFieldsFirst.add(definedHere);
                hereFieldsFirst.addAll(parentSchemas);
                computeOutputSchema(loc, hereFieldsFirst.toArray(new Schema[0]), EnumSet.of(SUPERSET, ERROR_ON_MISS_IN_SCHEMA_CALC), null, null);
                // This is a valid nesting schema (no conflicts with local types)
                return definedHere;
            } catch (FieldConflictException conflict) {
                // Index 0 is definedHere, so subtracting 1 maps origin index 3 to parentSchemas
                // index 2.
                int problemParent = conflict.getOriginIndex() - 1; // offset for definedHere
                List<Schema> newParents = new ArrayList<Schema>(parentSchemas);
                Schema remove = newParents.remove(problemParent);
                // Tags the recorded exception with the name of the dropped parent.
                ex.setParam("badparent", remove.getName());

                // Each pass removes one parent, so the recursion ends: when none are left, the
                // result holds only the local definition under the new name.
                if (isEmpty(newParents)) {
                    return new Schema(name, definedHere);
                } else {
                    return createSchema(name, definedHere, newParents, loc, storeExceptions);
                }
            }
        }
    }

    /**
     * Add additional fields to a base schema
     */
    public static Schema addFields(Schema base, Schema.Field ... additionalFields) {
        return addFields(base, base.getName(), additionalFields);
    }

    /**
     * Add additional fields to a base schema, with new name
     */
    public static Schema addFields(Schema base, String newName, Schema.Field ... additionalFields) {
        Field[] baseFields = base.getFields();
        return new Schema(newName, Util.concat(baseFields, additionalFields), base.getByteOrder());
    }

    public static Schema removeFields(Schema base, String... fieldNames) {
        return removeFields(base, "", fieldNames);
    }

    /**
     * A dotted name such as "a.b" removes field b inside tuple field a. Names that match nothing
     * are ignored, and each name removes at most one field.
     */
    private static Schema removeFields(Schema base, String fieldPrefix, String... fieldNames) {
        ArrayList<Field> fields = new ArrayList<Field>();
        List<String> fieldsToRemove = new ArrayList<String>(fieldNames.length);
        Collections.addAll(fieldsToRemove, fieldNames);

        for (final Field existingField : base) {
            String fullExistingField = fieldPrefix + existingField.getName();
            boolean remove = false;
            boolean recurse = false;

            for (String fieldName : fieldsToRemove) {
                if (fullExistingField.equals(fieldName)) {
                    remove = true;
                    // The loop breaks right after this removal, so iteration never continues over
                    // the changed list.
                    fieldsToRemove.remove(fieldName);
                    break;
                } else if (existingField.getDataType() == TUPLE && fieldName.startsWith(fullExistingField + ".")) {
                    recurse = true;
                    break;
                }
            }
            if (!remove) {
                if (recurse) {
                    // The nested call gets a copy of the remaining names, with the prefix extended
                    // by this field's name and a dot.
                    Schema revisedSchema = removeFields(existingField.getSchema(), fieldPrefix + existingField.getName() + ".", fieldsToRemove.toArray(new String[0]));
                    fields.add(new Field(existingField.getName(), CompleteDataType.forTuple(revisedSchema)));
                } else {
                    fields.add(existingField);
                }
            }
        }
        // Keeps the base schema's name.
        return new Schema(base.getName(), fields);
    }


    // ================ Schema comparison ================

    /**
     * Compare two schemas for equality but ignoring the order that fields
     * occur in the two schemas.  When comparing schemas with the
     * {@link Schema#equals} method, both schemas must have their fields in
     * the same order.  This method ignores the order so to this method,
     * <code>"f1:int, f2:string"</code> equals <code>"f2:string, f1:int"</code>.
     * @param one One of the schemas.
     * @param two The other schema.
     * @return Whether or not the two schemas have the same fields.
     */
    public static boolean sameFieldsIgnoreOrder(Schema one, Schema two) {
        if (one == two) return true;
        // Relies on Field equality and hashing. A field present twice in two but once in one fails
        // on its second match.
        HashSet<Field> fields = new HashSet<Schema.Field>(one.fields());
        for (Field f : two) {
            if (fields.contains(f)) fields.remove(f);
            else return false;
        }
        return fields.isEmpty();
    }

    /**
     * Compare two schemas for equality including their descriptions
     * but ignoring their names.
     *
     * <p>Similar to:
     * <pre>
     * one.sameFields(two) &&
     * allFieldDescriptionsMatch()
     * </pre>
     * @param one One schema.
     * @param two The schema with which to compare it.
     * @return Whether or not the two schemas have the same fields and
     * descriptions for the "same" fields.
     */
    public static boolean sameFieldsIncludingDescriptions(Schema one, Schema two) {
        if (one == two) return true;
        // sameFieldsAs is checked first so that fields can be paired by index below.
        if (!one.sameFieldsAs(two)) return false;
        final List<Field> fields1 = one.fields();
        final List<Field> fields2 = two.fields();
        for (int i=0; i<fields1.size(); ++i) {
            final Field field1 = fields1.get(i), field2 = fields2.get(i);
            if (!Util.equals(field1.getDescription(), field2.getDescription())) return false;
            // Recurses only into tuple fields; descriptions inside list elements or function
            // arguments are not compared.
            if (field1.getDataType() == DataType.TUPLE
                && !sameFieldsIncludingDescriptions(field1.getSchema(), field2.getSchema())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the schema's field type hash.
     *
     * @return The field type hash of this schema
     */
    public static byte[] getFieldTypeHash(Schema schema)
    {
        return schema.getFieldTypeHash();
    }

    /**
     * Copies descriptions from one Schema to another.
     *
     * <p>This method assigns each field in <code>source</code> a description
     * to all the identical fields in <code>target</code>.
     *
     * <p>Equivalent fields must have identical
     * tree paths from the schemas top level field.
     *
     * <p>The description of <code>source</code> is also copied to
     * <code>target</code>.
     *
     * @param source Schema from which the descriptions are copied.
     * @param target Schema to which the descriptions are copied.
     */
    public static void copyAllDescriptionsForEquivalentFields(final Schema source, final Schema target) {
        // Overwrites the target's description even when the source has none.
        target.setDescription(source.getDescription());
        for (final Field targetField : target) {
            String targetFieldName = targetField.getName();
            if (source.hasField(targetFieldName)) {
                try {
                    final Field targetFieldAtSource = source.getField(targetFieldName);
                    // Descriptions are copied only for fields equal in both schemas, recursing
                    // into nested schemas.
                    if (targetFieldAtSource.equals(targetField)) {
                        targetField.setDescription(targetFieldAtSource.getDescription());
                        if (targetField.getSchema() != null) {
                            copyAllDescriptionsForEquivalentFields(targetFieldAtSource.getSchema(), targetField.getSchema());
                        }
                    }
                } catch (TupleException e) {
                    // Since hasField(targetFieldName) is true, this should never happen!
                    Msg.warn(e);
                    assert false : "unexpected exception after hasField check:" + e.getMessage();
                }
            }
        }
    }


    /**
     * Creates a copy of origSchema but with all fields renamed to <code>f_<var>N</var></code>,
     * where <var>N</var> is the index of the field in origSchema, starting with 0.
     * Nested tuple schemas and function argument schemas are renamed the same way.
     *
     * @param origSchema original schema to create a modified copy of
     * @return a new Schema with all the same details except the field names
     */
    public static Schema sanitizeFieldNames (final Schema origSchema) {
        final Field[] fields = new Field[origSchema.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            final Field origField = origSchema.getField(i);
            // The helper is chosen by data type, so nested tuples, list elements and function
            // schemas are renamed too.
            fields[i] = SCHEMA_HELPER.get(origField.getDataType()).sanitizeFieldName(i, origField.getCompleteDataType());
        }
        return new Schema(origSchema.getName(), fields);
    }


    public static Tuple createReadOnlyTuple(final Tuple tuple) {
        final Schema schema = tuple.getSchema();
        // The serialized copy is read back from offset 0 in the schema's byte order.
        final ByteOrderedDataOutput output = new ByteOrderedDataOutput(256, schema.getByteOrder());
        tuple.serialize(output);
        return schema.createReadOnlyTuple(output.getBuffer(), 0, schema.getByteOrder());
    }

    /** Count of fields that are not capture fields.
     * @return total fields - capture
     */
    public static int getNonCaptureFieldCount(Schema s) {
        int c = 0;
        for (Field f : s.getFields()) {
            if (f.getDataType() != DataType.CAPTURE) {
                c++;
            }
        }
        return c;
    }

    /**
     * With CAPTURE_RAW_TO_NEST or CAPTURE_NEST_TO_RAW and a capture on either side, the capture
     * rules decide the result. Otherwise types must be equal, unless SUPERSET allows widening. A
     * null return means the two fields cannot be merged.
     */
    public static Field superSetField(Field oldField, Field newField, Set<CoercionOptions> options, CapturedSchemas capturedSchemas) throws SemanticValidationException {

        final boolean loose = options.contains(SUPERSET);

        if (oldField != null && newField != null) {
            if ((options.contains(CAPTURE_RAW_TO_NEST) || options.contains(CAPTURE_NEST_TO_RAW))
                    && (oldField.getDataType() == CAPTURE || newField.getDataType() == CAPTURE)) {
                return encodeOrDecodeCapture(oldField, newField, options, capturedSchemas);
            }
            else {

                // The merged field always takes the new field's name.
                String name = newField.getName();

                CompleteDataType newType = newField.getCompleteDataType();
                CompleteDataType oldType = oldField.getCompleteDataType();
                CompleteDataType result = null;

                if (newType.equals(oldType)) { // fast path
                    result = oldType;
                }
                else if (loose) {

                    // Tuples and lists are merged structurally only when findSuperType finds no
                    // common type.
                    result = CompleteDataType.findSuperType(newType, oldType);

                    if (result == null && newType.getDataType() == TUPLE && oldType.getDataType() == TUPLE) {
                        // The nested schemas are merged with the same options, with the new
                        // field's schema first.
                        Schema superSchema = computeOutputSchema(NOWHERE, new Schema[] { newField.getSchema(), oldField.getSchema() }, options, capturedSchemas, null);
                        result = forTuple(superSchema);
                    }
                    else if (result == null && newType.getDataType() == LIST && oldType.getDataType() == LIST) {
                        Field elementField = superSetField(new Field(oldField.getName(), oldType.getElementType()), new Field(newField.getName(), newType.getElementType()), options, capturedSchemas);
                        if (elementField != null) {
                            result = forList(elementField.getCompleteDataType());
                        }
                    }
                }

                if (result != null) {
                    return new Field(name, result);
                }
                else {
                    return null;
                }
            }
        }
        else {
            // When one side is missing, the field comes from coalesce, which is given the new
            // field first.
            return coalesce(newField, oldField);
        }
    }

    /**
     * If both fields are captures, the old one is taken as the capture and the new one must then
     * be a tuple, so that case is rejected.
     */
    private static Field encodeOrDecodeCapture(Field oldField, Field newField, Set<CoercionOptions> options, CapturedSchemas capturedSchemas) throws SemanticValidationException {
        Field capt;
        Field tup;
        if (oldField.getDataType() == CAPTURE) {
            capt = oldField;
            tup = newField;
        }
        else {
            capt = newField;
            tup = oldField;
        }
        if (tup.getDataType() != DataType.TUPLE) {
            throw new SemanticValidationException(NOWHERE, Msg.format("Capture field {0} must be paired with a tuple to properly decode", capt.getName()));
        }
        String captureName = ((CaptureType)capt.getCompleteDataType()).getCaptureName();
        Schema s = tup.getSchema();
        // Needs a non-null capturedSchemas, and the tuple's fields must match the bound schema in
        // order.
        if (!capturedSchemas.containsKey(captureName)) {
            throw new SemanticValidationException(NOWHERE, Msg.format("Cannot find binding for capture type {0}", captureName));
        }
        else if (!s.sameFieldsAs(capturedSchemas.get(captureName))) {
            throw new SemanticValidationException(NOWHERE, "Schema for encoded capture must match schema of capture");
        }
        else {
            if (options.contains(CAPTURE_RAW_TO_NEST)) { // called "encode", we keep the capture type itself
                return capt; // current implementation really produces the local captured field, to make it easier.
            }
            else { // called "decode", we keep the tuple type, which is the full raw JSON/XML depending on capture type
                return tup;
            } // XXX Since we are dropping the capture type and replacing it with the tuple representation, the other capture metadata is lost?
        }
    }

    /**
     * Transform the capture fields of a schema as directed by the coercion options.
     * @param loc the source location for the capture statements
     * @param schema the schema whose capture fields are transformed
     * @param options the coercion options
     * @param capturedSchemas the known capture bindings
     * @return a new schema with captures transformed
     * @throws SemanticValidationException
     */
    public static Schema expandCaptureFields(LocatedItem loc, Schema schema, Set<CoercionOptions> options, CapturedSchemas capturedSchemas) throws SemanticValidationException {
        // Runs a single schema through the builder, so only its capture fields change.
        OutputSchemaBuilder builder = new OutputSchemaBuilder(loc, options, capturedSchemas, null);
        builder.includeSchema(0, schema);
        return builder.buildResultSchema();
    }

    /**
     * Results are cached under the location text, the input schemas, the options, the capture
     * bindings and the error prefix. Failures throw before the cache is written, so a failing
     * input is recomputed on every call.
     */
    public static Schema computeOutputSchema(LocatedItem locatedItem, Schema[] schemas, Set<CoercionOptions> options, CapturedSchemas capturedSchemas, String errorPrefix) throws SemanticValidationException {
        final ComputedOutputSchemaKey key = new ComputedOutputSchemaKey(locatedItem, schemas, options, capturedSchemas, errorPrefix);
        Schema schema = COMPUTED_OUTPUT_SCHEMA.get(key);
        if (schema == null) {
            final OutputSchemaBuilder builder = new OutputSchemaBuilder(locatedItem, options, capturedSchemas, errorPrefix);
            for( int i = 0; i < schemas.length; ++i ) builder.includeSchema(i, schemas[ i ]);
            // Returns an input schema instance when the result equals one, so callers can compare
            // by identity.
            schema = determineResultSchema(builder.buildResultSchema(), schemas);
        }
        // Logs the ratio of calls to cached entries on every 50th call.
        if (COUNTER.incrementAndGet() % 50 == 0) {
            final int counterValue = COUNTER.get();
            final int mapSize = COMPUTED_OUTPUT_SCHEMA.size();
            LOGGER.debug("ComputedOutputSchema cache: Calls/Unique = {}/{}", counterValue, mapSize);
        }
        // putIfAbsent makes concurrent callers with equal keys all get the same instance. Nothing
        // in this class ever removes entries.
        final Schema previous = COMPUTED_OUTPUT_SCHEMA.putIfAbsent(key, schema);
        if (previous != null) {
            assert previous.equals(schema);
            return previous;
        }
        return schema;
    }

    /**
     * Returns the first schema in <code>options</code> that equals <code>res</code>, so
     * an existing instance is reused; otherwise returns <code>res</code>.
     */
    public static Schema determineResultSchema(Schema res, Schema[] options) {
        // Returns the first equal input, so identical inputs collapse to one instance.
        for (Schema orig : options) {
            if (orig.equals(res)) return orig;
        }
        return res;
    }

    /**
     * Resolves the contained named schemas using the provided schema provider.
     * @param names The list of schema names.
     * @param schemaProvider The schema provider.
     * @return The list of resolved schemas. Names that cannot be resolved are not included.
     */
    public static List<Schema> getSchemasFromNames(List<String> names, SchemaProvider schemaProvider) {
        List<Schema> schemas = new ArrayList<Schema>();
        if (names != null) {
            for (String name : names) {
                // Unresolved names are skipped; a null names list gives an empty result.
                Schema s = schemaProvider.getNamedSchema(name);
                if (s != null) {
                    schemas.add(s);
                }
            }
        }
        return schemas;
    }
    public static List<String> getParentSchemaNames(Schema schema) {
        List<String> names = new ArrayList<String>();
        if (!isEmpty(schema.getParentSchemas())) {
            for (Schema parent : schema.getParentSchemas()) {
                names.add(parent.getName());
            }
        }
        return names;
    }

    /**
     * Accounting for nesting, determine if more than one capture field occurs in this schema.
     * @param s The schema to examine
     * @return true if more than one found
     */
    public static boolean hasMultiCapture(Schema s) {
        int captureCount = 0;
        for (final Field f : s.fields()) {
            switch (f.getDataType()) {
                case CAPTURE:
                    captureCount++;
                    break;
                default:
                    if (hasMultiCapture(f.getCompleteDataType())) {
                        return true;
                    }
                    // One capture nested in a list or tuple field counts toward this schema's total.
                    if (f.getDataType() != FUNCTION && hasCapture(f.getCompleteDataType())) {
                        captureCount++;
                    }
            }
        }
        return captureCount > 1;
    }

    /**
     * Accounting for nesting, determine if more than one capture field occurs in this type.
     * @param cdt The type to examine
     * @return true if more than one found
     */
    public static boolean hasMultiCapture(CompleteDataType cdt) {
        switch (cdt.getDataType()) {
            case LIST: return hasMultiCapture(cdt.getElementType());
            case TUPLE: return hasMultiCapture(cdt.getSchema());
            // Do we care about function captures?
            default: return false;
        }
    }

    /**
     * Determines if a schema contains a capture type anywhere. Eg via tuple or list
     * @param s The schema to check
     * @return true if capture exists in schema
     */
    public static boolean hasCapture(Schema s) {
        for (Field f : s) {
            if (hasCapture(f.getCompleteDataType())) return true;
        }
        return false;
    }

    /**
     * Return a list of all captures contained in a schema
     */
    public static List<String> findCaptures(Schema s) {
        List<String> ret = new ArrayList<>();
        for (Field ff : s.fields()) {
            findCaptures(ff.getCompleteDataType(), ret);
        }
        return ret;
    }

    /**
     * Determines if a field type contains a capture anywhere within
     * @param typ The field type to check
     * @return true iff a capture exists in the type
     */
    public static boolean hasCapture(CompleteDataType typ) {
        if (typ == null) return false;
        switch (typ.getDataType()) {
            case CAPTURE:
                return true;
            case LIST:
                return hasCapture(typ.getElementType());
            case TUPLE:
                for (Field f : typ.getSchema()) {
                    if (hasCapture( f.getCompleteDataType())) {
                        return true;
                    }
                }
                return false;
            case FUNCTION:
                return hasCapture(typ.getReturnType()) || hasCapture(typ.getArgumentSchema());
            default:
                return false;
        }
    }

    /**
     * Collects names depth first, keeping duplicates.
     */
    private static void findCaptures(CompleteDataType cdt, List<String> l) {
        if (cdt == null) return;
        switch (cdt.getDataType()) {
            case CAPTURE:
                l.add(((CaptureType)cdt).getCaptureName());
                break;
            case LIST:
                findCaptures(cdt.getElementType(), l);
                break;
            case TUPLE:
                l.addAll(findCaptures(cdt.getSchema()));
                break;
            case FUNCTION:
                l.addAll(findCaptures(cdt.getArgumentSchema()));
                findCaptures(cdt.getReturnType(), l);
                break;
            default:
                return;
        }
    }

    /**
     * Looks for a schema definition inside the <code>tuple</code> or <code>function</code>
     * element (<code>fieldElement</code>), which may be either an inline XML definition
     * (<code>schema</code> subelement), or a named schema reference (<code>schemaAttributeName</code>
     * attribute)
     * 
     * @param ord the byte-order for the schema
     * @param schemaProvider an optional schema provider
     * @param fieldElement the field element to extract the schema definition from
     * @param nameOfType the human-readable type of thing that is searching for the schema definition, for use in the error message if the lookup fails
     * @param schemaAttributeName the name of the attribute on the <code>fieldElement</code> which may provide a named schema reference (the <code>input-schema</code> attribute, e.g.)
     * @return the schema provided by the <code>fieldElement</code>
     * @throws XmlInterpretationException if the schema provided by the <code>fieldElement</code> cannot be interpreted
     */
     private static Schema extractSchemaFromField(ByteOrder ord, SchemaProvider schemaProvider, Element fieldElement,
                                                  String nameOfType, String schemaAttributeName) throws XmlInterpretationException {
        // A schema is given either inline or through the named attribute, never both, and at most
        // one inline schema is allowed.
        Iterator<Element> inlineSchemas = Xml.elements(fieldElement, "schema");
        String schemaName = fieldElement.getAttribute(schemaAttributeName);
        Schema s = null;
        if (!inlineSchemas.hasNext()) {
            if (schemaProvider == null) {
                // A missing provider gives a RuntimeException, whereas NULL_SCHEMA_PROVIDER gives
                // "Cannot find named schema".
                throw new RuntimeException(Msg.format("Cannot create a {0} without a SchemaProvider", nameOfType));
            }
            s = schemaProvider.getNamedSchema(schemaName);
            if (s == null) {
                throw new XmlInterpretationException(XmlLocation.forNode(fieldElement), MessageFormat.format("Cannot find named schema: {0}", schemaName));
            }
        } else {
            if (!Util.isEmpty(schemaName)) {
                throw new XmlInterpretationException(XmlLocation.forNode(fieldElement), Msg.format("{0}s with explicit schemas cannot specify a \"value\"", nameOfType));
            }
            s = createSchema(inlineSchemas.next(), ord, schemaProvider);
            // Checked only after the first inline schema has been parsed.
            if (inlineSchemas.hasNext()) {
                throw new XmlInterpretationException(XmlLocation.forNode(fieldElement), Msg.format("{0}s must specify exactly one schema", nameOfType));
            }
        }
        return s;
    }

    /**
     * Return the schema associated with a C+T field
     */
    public static Schema getSchema(final Field f) {
        return getSchema(f.getCompleteDataType());
    }

    /**
     * Return the schema associated with a C+T field type
     */
    public static Schema getSchema(final CompleteDataType cdt) {
        switch (cdt.getDataType()) {
            case TUPLE: return cdt.getSchema();
            case FUNCTION: return cdt.getArgumentSchema();
            default: return null;
        }
    }

    /**
     * Return the inner C+T field type associated with a field: List and Function store
     * their elements as inner C+T field types.
     */
    public static CompleteDataType getInnerType(final CompleteDataType cdt) {
        switch (cdt.getDataType()) {
            case LIST: return cdt.getElementType();
            case FUNCTION: return cdt.getReturnType();
            default: return null;
        }
    }

    /**
     * Overload for a C+T field
     */
    public static CompleteDataType getInnerType(final Field f) {
        return getInnerType(f.getCompleteDataType());
    }

    /**
     * When converting *to* a type that requires non-default values, we produce "zero" values
     * 
     * @return An SSQL expression that will produce a most default value for the type
     */
    public static String getNullValueExpr(CompleteDataType type) {
        // Example: for a tuple with fields a and b, the result is "tuple(X as a, Y as b)", with X
        // and Y the expressions for each field's type. A list gives a one-element list.
        if (type.getSchema() != null) {
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            for (Field f : type.getSchema()) {
                sb.append(prefix);
                sb.append(Msg.format("{0} as {1}", getNullValueExpr(f.getCompleteDataType()), f.getName()));
                prefix = ", ";
            }
            return String.format("tuple(%s)", sb.toString());
        } else if (type.getElementType() != null) {
            String content = getNullValueExpr(type.getElementType());
            return String.format("list(%s)", content);
        } else { // atomic types all have nullary constructors
            return String.format("%s()", type.getName());
        }
    }


    public static abstract class SchemaTraversal<T extends Exception> {
        public void visitSchema(Schema schema, String fieldPath) throws T {}
        public void visitField(Field field, String fieldPath) throws T {}

        /**
         * Visitor a field type -- this interface provides access to synthetic inner types, like
         * List element types and Function return types.
         * @param cdt the type to check
         * @param path the context to use as a prefix when calling the SchemaTraversal callbacks
         * @throws T possibly passes through excepions thrown from returned callbacks
         */
        public void run(CompleteDataType cdt, String path) throws T {
            // A list's element type is visited under the same path, without any extra segment.
            if (cdt.getElementType() != null) {
                run(cdt.getElementType(), path);
            } else if (cdt.getSchema() != null) {
                run(cdt.getSchema(), path);
            }
        }

        /**
         * Visit a schema and its fields, recursively including tuple-typed columns.
         *
         * We pass in a field path (populated recursively) so that callers can construct accurate error
         * messages as needed.
         *
         * @param path the context to use as a prefix when calling the SchemaTraversal callbacks
         * @throws T possibly passes through excepions thrown from returned callbacks
         */
        public void run(Schema schema, String path) throws T {
            // The schema is visited before its fields, and each field before its nested types.
            visitSchema(schema, path);
            for (final Field f : schema.getFields()) {
                // Top-level paths have no leading dot; for example, field b inside a gets "a.b".
                final String fieldPath = Util.isEmpty(path) ? f.getName() : path + "." + f.getName();
                visitField(f, fieldPath);
                run(f.getCompleteDataType(), fieldPath);
            }
        }
    }

    public static String toHumanString(final DataType type) {
        return type.getSSQLName();
    }


    public static int getApproximateSize(final Schema schema) {
        return schema.getApproximateSize();
    }






    // ===============================================================================================
    // ===============================================================================================
    //                    Private and protected classes, variables and methods below.
    // ===============================================================================================
    // ===============================================================================================

    static private class SchemaHelper implements Registry.Functor {
        /**
         * Default hash input is the name (if included), the type's toString and the size as
         * decimal text; for example an int field of size 4 adds the bytes of "4".
         */
        void hashField(Field f, boolean includeName, MessageDigest md) {
            if (includeName) md.update(f.getName().getBytes());
            md.update(f.getDataType().toString().getBytes());
            String size = Integer.toString(f.getSize());
            md.update(size.getBytes());
        }

        Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord, SchemaProvider schemaProvider, Element fieldElement)
        throws XmlInterpretationException {

            // Any explicit size that differs from the type's fixed size is rejected.
            if (actualSize != type.getSize()) {
                throw new XmlInterpretationException(XmlLocation.forNode(fieldElement),
                        MessageFormat.format("Field type {0} should have size {1} but {2} was specified", type, type.getSize(), actualSize));
            }
            return null;
        }

        final void fillInField(Element elt, Field field, SchemaProvider provider, EnumSet<CopyOptions> options) {
            elt.setAttribute("name", field.getName());
            DataType dataType = field.getDataType();
            elt.setAttribute("type", dataType.getName());
            // Descriptions are written only when INCLUDE_DESCRIPTION is set.
            if (options.contains(CopyOptions.INCLUDE_DESCRIPTION)) elt.setAttribute("description", field.getDescription());
            fillInFieldDetails(elt, field.getCompleteDataType(), provider, options);
        }

        /**
         * Fixed-size types have no details beyond name and type.
         */
        void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider provider, EnumSet<CopyOptions> options) {
            // do nothing
        }

        Field sanitizeFieldName(int index, CompleteDataType type) {
            return Field.sanitizedField(index, type);
        }
    }

    static private class ComputedOutputSchemaKey {
        private final String loc;
        private final List<Schema> schemas;
        private final Set<CoercionOptions> options;
        private final CapturedSchemas capturedSchemas;
        private final String errorPrefix;

        public ComputedOutputSchemaKey(
            final LocatedItem loc,
            final Schema[] schemas,
            final Set<CoercionOptions> options,
            final CapturedSchemas capturedSchemas, String errorPrefix)
        {
            // Locations are compared by their human-readable text, so two items with the same
            // printed location share cache entries.
            this.loc = loc.getLocation().toHumanReadableString();
            // Arrays.asList does not copy; it is backed by the caller's array, so that array must
            // not change after the key is built.
            this.schemas = Arrays.asList(schemas);
            // EnumSet.copyOf throws on an empty collection unless that collection is itself an
            // EnumSet.
            this.options = EnumSet.copyOf(options);
            // Copies the bindings so that later changes to the caller's object cannot alter a key
            // already in the map.
            this.capturedSchemas = capturedSchemas == null ? null : new CapturedSchemas(capturedSchemas);
            this.errorPrefix = errorPrefix;
        }

        @Override public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof ComputedOutputSchemaKey)) return false;
            final ComputedOutputSchemaKey that = (ComputedOutputSchemaKey) o;
            return Objects.equals(loc, that.loc)
                   && Objects.equals(schemas, that.schemas)
                   && Objects.equals(options, that.options)
                   && Objects.equals(capturedSchemas, that.capturedSchemas)
                   && Objects.equals(errorPrefix, that.errorPrefix);
        }

        @Override public int hashCode() {
            return Objects.hash(loc, schemas, options, capturedSchemas, errorPrefix);
        }

        @Override public String toString() {
            return "ComputedOutputSchemaKey{" +
                   "loc=" + loc +
                   ", schemas=" + schemas +
                   ", options=" + options +
                   ", capturedSchemas=" + capturedSchemas +
                   ", errorPrefix='" + errorPrefix + '\'' +
                   '}';
        }
    }

    private static final ConcurrentMap<ComputedOutputSchemaKey, Schema> COMPUTED_OUTPUT_SCHEMA = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    /**
     * Carries which input schema caused a field conflict so that callers can drop it.
     */
    public static class FieldConflictException extends SemanticValidationException {
        private static final long serialVersionUID = 5685153301460939559L; // generated
        private final int originIndex;
        public FieldConflictException(LocatedItem loc, String msg, int originIndex) {
            super(loc, msg);
            this.originIndex = originIndex;
        }
        /** An arbitrary index indicating the conflict sources, 0 for the definedHere Schema itself */
        public int getOriginIndex() {
            return originIndex;
        }
    }


    /**
     * No name and no fields.
     */
    public static Schema EMPTY_SCHEMA = new Schema(null, new Field[ 0 ]);
}
