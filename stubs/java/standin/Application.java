/*
 * Stand-in for the event server, NOT the real one: a small test program that lets the client
 * code run against it. It runs no application logic.
 */
package standin;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.Attr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.Tag;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the stand-in knows of one application: its streams, tables, dynamic variables and
 * operators, read from an application file.
 * <p>
 * The file reader reads only these elements (names from {@link Tag}/{@link Attr}), all direct
 * children of the root {@code <application>}; it ignores any other element:
 * <ul>
 * <li>{@code <stream name="in"><schema>...</schema></stream>}: an input stream;</li>
 * <li>{@code <output-stream name="out"><schema>...</schema></output-stream>}: an output stream;</li>
 * <li>{@code <data name="t"><schema>...</schema><preload>rows</preload></data>}: a table, its
 * rows given as CSV lines;</li>
 * <li>{@code <dynamic-variables><dynamic-variable name="v" type="int" value="10"/>...}: dynamic
 * variables of simple types;</li>
 * <li>{@code <box name="op" type="java"><param name="p" value="x"/>...</box>}: an operator and its
 * properties.</li>
 * </ul>
 * A {@code <schema>} holds {@code <field name="f" type="int"/>} elements (types bool, int, long,
 * double, timestamp, string, blob, ...).
 * Schemas are read by the project's own schema code. Row and variable values are literals,
 * parsed like sbc parses CSV fields ({@code null} is a null value); no expression is evaluated.
 * A deploy document ({@code addDeploy}) is {@code <deploy>} holding {@code <application
 * container="name">} elements of the same form.
 */
final class Application {
    /** Format of table rows and variable values: the same as sbc's default CSV format. */
    static final CSV.FormatInfo CSV_FORMAT = new CSV.FormatInfo('"', ',', "null", null);

    static final class Stream {
        final String name;
        final Schema schema;
        final boolean output;

        Stream(String name, Schema schema, boolean output) {
            this.name = name;
            this.schema = schema;
            this.output = output;
        }
    }

    static final class Table {
        final String name;
        final Schema schema;
        final List<Tuple> rows = new ArrayList<>();

        Table(String name, Schema schema) {
            this.name = name;
            this.schema = schema;
        }
    }

    static final class DynamicVariable {
        final Schema.Field field;
        Object value;

        DynamicVariable(Schema.Field field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    static final class Operator {
        final String name;
        final String type;
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, String> runtimeParams = new LinkedHashMap<>();
        /** RUNNING, SUSPENDED or SHUTDOWN. */
        String state = "RUNNING";

        Operator(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    final Map<String, Stream> streams = new LinkedHashMap<>();
    final Map<String, Table> tables = new LinkedHashMap<>();
    final Map<String, DynamicVariable> dynamicVariables = new LinkedHashMap<>();
    final Map<String, Operator> operators = new LinkedHashMap<>();

    /**
     * Reads an application document.
     *
     * @throws StreamBaseException if the text is not such a document
     */
    static Application read(String text) throws StreamBaseException {
        return read(Xml.parseString(text).getDocumentElement());
    }

    /**
     * Reads an {@code <application>} element.
     *
     * @throws StreamBaseException if the element is not such an application
     */
    static Application read(Element root) throws StreamBaseException {
        Xml.expectTag(root, Tag.APPLICATION);
        Application app = new Application();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals(Tag.STREAM) || tag.equals(Tag.OUTPUT_STREAM)) {
                String name = Xml.attribute(e, Attr.NAME, Xml.NON_EMPTY);
                app.streams.put(name, new Stream(name, schema(e), tag.equals(Tag.OUTPUT_STREAM)));
            } else if (tag.equals(Tag.DATA)) {
                Table table = new Table(Xml.attribute(e, Attr.NAME, Xml.NON_EMPTY), schema(e));
                Element preload = Xml.onlyTag(e, Tag.PRELOAD, Xml.NOT_REQUIRED);
                if (preload != null) {
                    for (String line : Xml.getText(preload).split("\n")) {
                        if (!line.trim().isEmpty()) {
                            table.rows.add(parseTuple(table.schema, line.trim()));
                        }
                    }
                }
                app.tables.put(table.name, table);
            } else if (tag.equals(Tag.DYNAMIC_VARIABLES)) {
                for (Element v : Util.iter(Xml.elements(e, Tag.DYNAMIC_VARIABLE))) {
                    String name = Xml.attribute(v, Attr.NAME, Xml.NON_EMPTY);
                    String type = Xml.attribute(v, Attr.TYPE, Xml.NON_EMPTY);
                    DataType dataType = DataType.forName(type);
                    if (dataType == null) {
                        throw new StreamBaseException("Dynamic variable " + name + ": unknown type " + type);
                    }
                    Schema s = new Schema(null, new Schema.Field[] {Schema.createField(dataType, name)},
                            ByteOrder.LITTLE_ENDIAN);
                    Tuple t = s.createTuple();
                    TupleUtil.setField(t, s.getField(0), Xml.attribute(v, Attr.VALUE, 0), CSV_FORMAT);
                    app.dynamicVariables.put(name, new DynamicVariable(s.getField(0), t.getField(0)));
                }
            } else if (tag.equals(Tag.BOX)) {
                Operator op = new Operator(Xml.attribute(e, Attr.NAME, Xml.NON_EMPTY),
                        Xml.attribute(e, Attr.TYPE, Xml.NON_EMPTY));
                for (Element p : Util.iter(Xml.elements(e, Tag.PARAMETER))) {
                    op.properties.put(Xml.attribute(p, Attr.NAME, Xml.NON_EMPTY),
                            Xml.attribute(p, Attr.VALUE, Xml.NOT_REQUIRED));
                }
                app.operators.put(op.name, op);
            }
        }
        return app;
    }

    private static Schema schema(Element e) throws StreamBaseException {
        return new Schema(Xml.onlyTag(e, Tag.SCHEMA), ByteOrder.LITTLE_ENDIAN);
    }

    /** Parses one CSV line into a tuple of the schema. */
    static Tuple parseTuple(Schema schema, String csvLine) throws StreamBaseException {
        String[] fields = CSV.readCSVLine(csvLine, CSV_FORMAT);
        return schema.createTuple(fields, 0, fields.length, CSV_FORMAT);
    }

    /** All named schemas of this application's streams and tables, by name. */
    Map<String, Schema> namedSchemas() {
        Map<String, Schema> result = new LinkedHashMap<>();
        for (Stream s : streams.values()) {
            if (!Util.isEmpty(s.schema.getName())) {
                result.put(s.schema.getName(), s.schema);
            }
        }
        for (Table t : tables.values()) {
            if (!Util.isEmpty(t.schema.getName())) {
                result.put(t.schema.getName(), t.schema);
            }
        }
        return result;
    }
}
