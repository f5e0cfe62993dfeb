/*
 * Infers StreamBase schemas from a sample XML document. Each public entry point picks a
 * ParseDelegate for a stream or a file, parses and normalizes the document, and hands the Document
 * to a SchemaGenerator. The generator walks the DOM one node at a time and builds that node's
 * field list: an optional text field, attribute fields, then one field per element child. Repeated
 * child names collapse into list fields, and structured children recurse into a deeper generator
 * whose schemas are merged into the parent's list. The top-level schema is placed first, and the
 * shared attribute name/value schema is appended last when any level used it.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSchemaGenerator 
{
    
    /**
     * Used as the top-level name when the caller passes null, so in that case it is also the
     * prefix of every nested schema name.
     */
    private static final String TOP_LEVEL_SCHEMA_NAME = "TopLevelXmlSchema";

    /**
     * Defaults taken by the SchemaGenerator constructor when the caller passes null for the
     * element or attribute field name.
     */
    private static final String DEFAULT_ELEMENT_FIELD_NAME = "";
    private static final String DEFAULT_ATTRIBUTE_FIELD_NAME = "";
    
    public static final String ATTRIBUTE_NAME_VALUE_SCHEMA = "AttributeNameValueSchema";
    
    /**
     * Element type of the attribute list field: each attribute becomes one tuple of its name and
     * its value, both kept as strings rather than run through type inference.
     */
    public static final Schema ATTRIBUTE_SCHEMA = new Schema(ATTRIBUTE_NAME_VALUE_SCHEMA, 
            Schema.createField(DataType.STRING, "Name"), 
            Schema.createField(DataType.STRING, "Value")); 

    /**
     * Copy of ATTRIBUTE_SCHEMA with a null name, used in its place whenever the generator runs in
     * anonymous mode.
     */
    public static final Schema ANON_ATTRIBUTE_SCHEMA = new Schema(null, ATTRIBUTE_SCHEMA);
     
    /**
     * Lets one generateSchemas body accept either an InputStream or a File; that body wraps an
     * IOException from the parse in a StreamBaseException.
     */
    private interface ParseDelegate<XmlSourceType> {
        Document parse(XmlSourceType source) throws IOException, StreamBaseException;
    }
    
    /**
     * The finally block closes the caller's stream whether parsing succeeds or throws.
     */
    private static final ParseDelegate<InputStream> INPUT_STREAM_PARSER = new ParseDelegate<InputStream>() {
        @Override
        public Document parse(InputStream source) throws IOException, StreamBaseException {
            try {
                return Xml.parse(source);
            } finally {
                source.close();
            }
        }
    };
    /**
     * Hands the File straight to Xml.parseFile; no stream is opened at this level, so there is
     * nothing to close here.
     */
    private static final ParseDelegate<File> FILE_PARSER = new ParseDelegate<File>() {
        @Override
        public Document parse(File source) throws IOException, StreamBaseException {
            return Xml.parseFile(source);
        }
    };
    
    /**
     * Builds the schema for one node and its subtree. Each instance is created for a single
     * createSchemas call, because fields and schemas accumulate during that call and are never
     * cleared.
     */
    private class SchemaGenerator
    {
        private static final int TOP_LEVEL_SCHEMA_INDEX = 0;
        /**
         * Nested schemas collected from this node's descendants, each added once; createSchemas
         * later inserts this node's own schema in front of them at index 0.
         */
        private List<Schema> schemas= new LinkedList<Schema>();
        /**
         * Fields of this node's own schema, in the order text field, attribute fields, child
         * fields.
         */
        private LinkedList<Schema.Field> fields = new LinkedList<Schema.Field>();  
        /**
         * Name given to this node's schema; makeSchemaName also uses it as the prefix for child
         * schema names.
         */
        private String topLevelName = TOP_LEVEL_SCHEMA_NAME;
        private String elementFieldName = DEFAULT_ELEMENT_FIELD_NAME;
        private String attributeFieldName = DEFAULT_ATTRIBUTE_FIELD_NAME;
        private boolean useAttr = false;
        /** 
         * At least one schema will have an attribute field, so "AttributeNameValueSchema"
         * will have to be added to the top-level schema list 
         */
        private boolean needsAttrSchema = false;
        /**
         * Nesting level: 0 for the generator started on the document, plus one per recursion. Only
         * depth 0 appends the attribute schema, so it appears once, at the end of the final list.
         */
        private int depth = 0;
        /**
         * When true, every schema this generator emits, nested ones included, carries a null name.
         */
        private boolean anon = false;
        
        /**
         * A null element or attribute name falls back to the default constant, so the later
         * isEmpty and length checks never see null.
         */
        SchemaGenerator(String element, boolean useAttr, String attr, boolean anon) {
            this.elementFieldName = (element == null)? this.elementFieldName : element;
            this.useAttr = useAttr;
            this.attributeFieldName= (attr == null)? this.attributeFieldName: attr;
            this.anon = anon;
        }
        
        /**
         * Used for nested generators so that depth grows by one at each level.
         */
        SchemaGenerator(String element, boolean useAttr, String attr, int depth, boolean anon) {
            this(element, useAttr, attr, anon);
            this.depth = depth;
        }
        
        /** 
         * 
         * @param schemaName The top-level schema name
         * @param root The root node
         * @return the schemas with the top-level schema first, or null if root is null
         * @throws StreamBaseException
         */
        private List<Schema> createSchemas(String schemaName, Node root) throws StreamBaseException {
            // A null root gives null rather than an empty list. generateSchemas passes the parsed
            // Document, so at the outer level the only element child is the document element.
            if(root == null) {
                return null;
            } else {
                this.topLevelName = schemaName;
                //add element text value
                if(!Util.isEmpty(this.elementFieldName)) {
                    Schema.Field f = createElementField(root);
                    if(f != null) { fields.add(f); }
                }
                if(useAttr) {
                    List<Schema.Field> f = createAttributeField(root);
                    if(f != null) { fields.addAll(f); }
                }
                // Only element children count here; text and comment nodes of the root were
                // already read through getText.
                List<Node> children = getElementChildren(root);
                //if there are none, then we have no child schemas to worry about
                if(children.size() != 0) {
                    // first, see if we have any fields occur more than once 
                    LinkedList<String> listFields = new LinkedList<String>();
                    // Flags, indexed by a name's position in listFields, that record whether the
                    // list field for that name has been emitted yet.
                    boolean [] listCreated = new boolean[children.size()];
                    {
                        LinkedList<String> allFieldsOnce = new LinkedList<String>();
                        int i = 0;
                        // A name seen a second time is recorded in listFields. For example,
                        // children a, b, a, c give listFields [a] and allFieldsOnce [a, b, c].
                        for(Node child : children  ) {
                            String nodeName = child.getNodeName();
                            if (allFieldsOnce.contains(nodeName))
                            {
                                listFields.add(nodeName);
                                listCreated[i] = false;
                                i++;
                            }
                            else
                            {
                                allFieldsOnce.add(nodeName);
                            }
                        }
                    }
                    
                    // Emits fields in first-appearance order. A repeated name yields one list
                    // field at the place of its first occurrence, typed from that first child
                    // alone, and later children with that name are skipped. For example, a(1), b,
                    // a(2) give a list field a of INT, followed by the field for b.
                    for(Node child : children) {
                        
                        int index = listFields.indexOf(child.getNodeName());
                        if (index >= 0)
                        {
                        	if (!listCreated[index])
                        	{
	                            Schema.Field f = createField(child);
	                            // The list element type is the complete data type of the field
	                            // built for the first child, so a structured child becomes a list
	                            // of its tuple type.
	                            fields.add(Schema.createListField(child.getNodeName(), f.getCompleteDataType()));
	                            listCreated[index] = true;
                        	}
                        }
                        else
                        {
                        	Schema.Field f = createField(child);
                            fields.add(f);
                        }
                    }
                }
                // Anonymous mode drops the name; this node's schema always goes in front of the
                // nested ones.
                Schema topLevel = new Schema(this.anon ? null : schemaName, fields); 
                this.schemas.add(TOP_LEVEL_SCHEMA_INDEX, topLevel);
                // Only the outermost generator appends the attribute schema, after every nested
                // schema, because nested generators report needsAttrSchema upward instead of
                // adding it.
                if (this.depth == 0 && this.needsAttrSchema)
                {
                	schemas.add(this.anon ? ANON_ATTRIBUTE_SCHEMA : ATTRIBUTE_SCHEMA);
                }
                return this.schemas;
            }
        }
        
        /**
         * With an attribute field name set, all attributes collapse into one list field of
         * name/value tuples. Otherwise each attribute becomes a field named after it, with a type
         * inferred from its value. A node without attributes yields an empty list.
         */
        private List<Schema.Field> createAttributeField(Node node)
        {
            //Make a schema out of the attributes for this node or nest the attributes 
                List<Schema.Field> result = new LinkedList<Schema.Field>();
                if(!node.hasAttributes()) 
                {
                    return result;
                }
                if(!Util.isEmpty(this.attributeFieldName)) 
                {
                    result.add(createAttributeListField());
                }
                else
                {
                    NamedNodeMap attrs = node.getAttributes();
                    for(int i = 0; i < attrs.getLength(); i++)
                    {
                        Node attribute = attrs.item(i);
                        Schema.Field f = Schema.createField(inferDataType(attribute.getNodeValue()), attribute.getNodeName());
                        result.add(f);
                    }
                }
                return result;
        }

        /**
         * Marks this generator as needing the shared attribute schema; createField passes that
         * flag on to the parent generator.
         */
        private Schema.Field createAttributeListField()
        {
            Schema.Field f = Schema.createTupleField("", anon? ANON_ATTRIBUTE_SCHEMA : ATTRIBUTE_SCHEMA);
            needsAttrSchema = true;
            return Schema.createListField(this.attributeFieldName, f.getCompleteDataType());
        }

        /**
         * Returns null for non-element nodes and for elements whose direct text is blank after
         * trimming, so no text field is added for them.
         */
        private Schema.Field createElementField(Node node) {
            if(node.getNodeType() == Node.ELEMENT_NODE && hasElementVal(node)) 
                return Schema.createField(inferDataType(getText(node)), this.elementFieldName);
            return null;
        }
       
        /**
         * A leaf child becomes a scalar field named after the element, typed from its text; any
         * other child recurses. For example, top name Top at depth 0 and child order give a nested
         * schema Top_order, built by a depth-1 generator.
         */
        private Schema.Field createField(Node child) throws StreamBaseException {
            if (!needsNestedSchema(child)) {
                return Schema.createField(inferDataType(getText(child)), child.getNodeName());
            } else {
                SchemaGenerator sGen = new SchemaGenerator(this.elementFieldName, this.useAttr, this.attributeFieldName, this.depth+1, this.anon);
                List<Schema> schemas = sGen.createSchemas(makeSchemaName(child.getNodeName(), this.depth, this.topLevelName), child);
                if(schemas.size() < 1){ throw new StreamBaseException("Failed to Create Nested Schema"); } 
                Schema tupleSchema = schemas.get(TOP_LEVEL_SCHEMA_INDEX);
                assert this.anon && (tupleSchema.getName() == null) || !this.anon;
                // Merges the nested schemas into this generator's list, skipping any that equal
                // one already present, so identical structures under different parents are listed
                // once.
                addWithoutDups(schemas, this.schemas);
                // Carries the attribute-schema need upward so the depth-0 generator sees it.
                needsAttrSchema |= sGen.needsAttrSchema;
                // Swaps in the equal instance held in this generator's list, so the tuple field
                // refers to the same object as the list entry; if no entry is equal, null is
                // returned.
                tupleSchema = getSavedSchema(tupleSchema);
                return Schema.createTupleField(child.getNodeName(), tupleSchema);
            }
        }
        
        /**
         * Joins base, depth and node name, leaving out depth 0. For base Top_order, depth 1 and
         * node item, the result is Top_order1_item. Depth is passed as a string, so MessageFormat
         * applies no number formatting to it.
         */
        private String makeSchemaName(String nodeName, int depth, String nameBase) {
            String depthAsString = (depth == 0)? "" : depth + "";
            return MessageFormat.format("{0}{1}_{2}", nameBase, depthAsString, nodeName);
        }

        private Schema getSavedSchema(Schema tupleSchema) {
            for(Schema s : schemas) {
                if(s.equals(tupleSchema)) { return s; }
            }
            return null;
        }

        /**
         * Concatenates only direct TEXT_NODE children, so text inside nested elements is left out,
         * then trims the result.
         */
        private String getText(Node root) {
            NodeList children = root.getChildNodes();
            String val = "";
            for(int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if(child.getNodeType() == Node.TEXT_NODE) {
                    val += child.getNodeValue();
                }    
            }
            return val.trim();
        }
        
        private List<Node> getElementChildren(Node root) 
        {
            List<Node> result = new LinkedList<Node>();
            NodeList children = root.getChildNodes();
            for(int i = 0; i < children.getLength(); i++) 
            {
                Node node = children.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE)
                {
                    result.add(node);
                }
            }
            return result;   // list of element children
        }
       
        /**
         * A child needs its own tuple schema when it has element children, when it has text and an
         * element field name is configured, or when attributes are in use and it has some.
         * Otherwise it becomes a scalar field.
         */
        private boolean needsNestedSchema(Node child) {
            return  ((getElementChildren(child).size() != 0) ||
                     (this.elementFieldName.length() != 0 && hasElementVal(child)) ||
                     (this.useAttr && child.hasAttributes()));
        }
        
        /**
         * Gathers text the same way getText does, reduced to whether the trimmed text is
         * non-empty.
         */
        private boolean hasElementVal(Node node) {
            String val  = "";
            NodeList childNodes = node.getChildNodes();
            for(int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if(child.getNodeType() == Node.TEXT_NODE) {
                    val += child.getNodeValue();
                }
            }
            return !Util.isEmpty(val.trim());
        }

        /**
         * In anonymous mode each schema is re-created with a null name as it is added.
         */
        private void addWithoutDups(List<Schema> from, List<Schema> to) {
            for(Schema s : from) {
                if(!to.contains(s)) {
                    if(anon)
                    	to.add(new Schema(null, s));
                    else
                    	to.add(s);
                }
            }
        }
        
        /**
         * Numeric text is narrowed step by step: text that parses as a double is then tried as
         * long, then as int. So 12 gives INT, 3000000000 gives LONG because it exceeds int range,
         * and 1.5 gives DOUBLE. Non-numeric text becomes BOOL for true or false in any letter
         * case. It becomes TIMESTAMP whenever Timestamp.fromString accepts it, which overrides
         * BOOL. Everything else stays STRING.
         */
        private DataType inferDataType(String value) {
            
            DataType result = DataType.STRING;
            try {
                Double.parseDouble(value);
                result = DataType.DOUBLE;
            } catch (Exception e) {} //not a double;
            if(result == DataType.DOUBLE) {
                try {
                    Long.parseLong(value);
                    result = DataType.LONG;
                } catch (Exception e) { } //not a long;
                if(result == DataType.LONG) {
                    try {
                        Integer.parseInt(value);
                        result = DataType.INT;
                    } catch (Exception e) { } // not an int
                } 
            }
            else
            {
                String lowerCase = value.toLowerCase();
                if (lowerCase.equals("true") || lowerCase.equals("false")) result = DataType.BOOL;
                try
                {
                    Timestamp.fromString(value);
                    result = DataType.TIMESTAMP;
                }
                catch (Exception e) { }
            }
            
            return result;
        }
        
    } 
    
    /**
     * The anonymous variants pass a null top-level name, so nested names are built from
     * TOP_LEVEL_SCHEMA_NAME, and they return only the top-level schema at index 0.
     */
    public Schema generateAnonymousSchema(File input) throws StreamBaseException {
    	return this.generateSchemas(FILE_PARSER, input, null, "", false, "", true).get(0);
    }
    
    public Schema generateAnonymousSchema(InputStream input) throws StreamBaseException {
        return this.generateSchemas(input, null, "", false, "", true).get(0);
    }
    
    public Schema generateAnonymousSchema(InputStream input, String elementFieldName, boolean useAttr, String attrFieldName) throws StreamBaseException {
        return this.generateSchemas(input, null, elementFieldName, useAttr, attrFieldName, true).get(0);
    }
    
    /** a list of Schemas
     * 
     * @param input InputStream holding the XML document
     * @param topLevelName Name of the top-level Schema (may be null)
     * @return A list with the top-level Schema corresponding to index 0.
     * @throws StreamBaseException 
     */
    public List<Schema> generateSchemas(InputStream input, String topLevelName) throws StreamBaseException {
        // This variant ignores attributes (useAttr false) and requests no element text field.
        return generateSchemas(input, topLevelName, "", false, "", false);
    }
    
    /**
     * 
     * @param input InputStream holding the XML document
     * @param topLevelName Name of the top-level Schema (may be null)
     * @param elementFieldName The name of the field for the text value of an element (empty for none)
     * @param useAttr boolean: Whether or not to use attributes of element nodes 
     * @param attrFieldName  The name of the list field for attributes; if empty, each attribute becomes its own field
     * @return a list of Schemas with the top-level first. The top level Schema will have nested 
     * Schemas corresponding to nested nodes that need their own tuple fields
     * @throws StreamBaseException
     */
    public List<Schema> generateSchemas(InputStream input, String topLevelName, String elementFieldName, boolean useAttr, String attrFieldName) throws StreamBaseException {
        return this.generateSchemas(input, topLevelName, elementFieldName, useAttr, attrFieldName, false);
    }
     
    private List<Schema> generateSchemas(InputStream input, String topLevelName, String elementFieldName, boolean useAttr, String attrFieldName, boolean anon) throws StreamBaseException {
        return generateSchemas(INPUT_STREAM_PARSER, input, topLevelName, elementFieldName, useAttr, attrFieldName, anon);
    }
        
    /**
     * Shared body for every public entry point.
     */
    private <XmlSourceType> List<Schema> generateSchemas(ParseDelegate<XmlSourceType> parser, XmlSourceType input, String topLevelName, String elementFieldName, boolean useAttr, String attrFieldName, boolean anon) throws StreamBaseException {
            if(topLevelName == null) { topLevelName = TOP_LEVEL_SCHEMA_NAME; }
            List<Schema> result = null;
            Document xml;
            try {
                xml = parser.parse(input);
            } catch (IOException e) {
                throw new StreamBaseException(
                                "There was an error reading the InputStream",
                                e);
            }
            // normalizeDocument merges adjacent text nodes, so getText and hasElementVal see each
            // element's text as whole nodes.
            xml.normalizeDocument();
            SchemaGenerator gen = new SchemaGenerator(elementFieldName, useAttr, attrFieldName, anon);
            // The Document itself is the root, so the top-level schema holds one field, for the
            // document element.
            result = gen.createSchemas(topLevelName, xml);
            return result;
    }

}
