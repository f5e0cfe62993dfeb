/*
 * Checks that schema and stream XML parse, print back and compare equal, that bad XML fails with
 * an exact exception type and message, that XMLSchemaGenerator guesses schemas from a sample
 * document, and that FileDependencyUtil collects the files an application refers to. Each test
 * builds its input inline, as a string or as a file in the per-test temporary folder, so no state
 * is shared between tests. The helper in() feeds strings to the stream-taking APIs, describe()
 * turns a schema into one comparable line, and assertSchemaError drives the Schema constructor for
 * the rejection cases.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.ir.util.FileDependencyUtil;
import com.melnodor.sb.util.XMLSchemaGenerator;
import com.melnodor.sb.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Library jobs F1-F4: schemas and streams to and from XML, schema guessing, file dependencies. */
public class XmlSchemaTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the files written
     * here never outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Encodes as UTF-8 so the bytes match the encoding the sample documents would declare by
     * default.
     */
    private static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * toHumanString gives only the field list, as in "(a int)", so the name is put in front; an
     * unnamed schema prints as "null (...)".
     */
    private static String describe(Schema s) {
        return s.getName() + " " + s.toHumanString();
    }

    /** Asserts that parsing the schema XML fails with the given message. */
    private static void assertSchemaError(Class<? extends Exception> type, String message, String xml) {
        // fail() throws an AssertionError, which is not an Exception, so it escapes this catch and
        // reports a schema that parsed when it should not have.
        try {
            new Schema(xml);
            fail("no error for " + xml);
        } catch (Exception e) {
            // The XML is the assertion message, so a failure shows which case broke.
            assertEquals(xml, type, e.getClass());
            assertEquals(xml, message, e.getMessage());
        }
    }

    @Test
    public void schemaRoundTripsThroughXml() throws Exception {
        // Covers the three field shapes: a scalar, a list whose element type is a child element,
        // and a tuple whose schema is nested inline.
        Schema s = new Schema("<schema name=\"s\"><field name=\"a\" type=\"int\"/>"
                + "<field name=\"l\" type=\"list\"><element-type type=\"string\"/></field>"
                + "<field name=\"t\" type=\"tuple\"><schema><field name=\"x\" type=\"double\"/></schema></field>"
                + "</schema>");
        assertEquals("s (a int, l list(string), t (x double))", describe(s));

        // Parsing the XML that as_xml produces must give an equal schema and keep the name.
        Schema back = new Schema(Xml.serialize(s.as_xml()));
        assertEquals(s, back);
        assertEquals("s", back.getName());
        // The second path goes through SchemaUtil with the null provider and is compared by
        // printed form rather than by equals.
        Schema viaUtil = SchemaUtil.createSchema(Xml.serialize(s.toElement(Xml.newDocument())),
                ByteOrder.BIG_ENDIAN, SchemaUtil.NULL_SCHEMA_PROVIDER);
        assertEquals(describe(s), describe(viaUtil));
    }

    /** A tuple field may name its schema; the provider resolves the name both ways. */
    @Test
    public void namedTupleSchemasGoThroughTheProvider() throws Exception {
        final Schema p = new Schema("p", Schema.createField(DataType.LONG, "x"));
        // Only the name "p" resolves; hash lookup always answers null, so nothing here may depend
        // on it.
        SchemaUtil.SchemaProvider provider = new SchemaUtil.SchemaProvider() {
            @Override
            public Schema getNamedSchema(String name) {
                return "p".equals(name) ? p : null;
            }

            @Override
            public Schema getSchemaByHash(byte[] hash) {
                return null;
            }
        };
        // The value attribute names a schema instead of nesting one, and the provider supplies it,
        // giving "t (x long)".
        Schema s = SchemaUtil.createSchema("<schema name=\"s\"><field name=\"t\" type=\"tuple\" value=\"p\"/></schema>",
                ByteOrder.BIG_ENDIAN, provider);
        assertEquals("s (t (x long))", describe(s));

        // With the provider, writing the schema out uses the name again (value="p") instead of
        // inlining <schema><field ...>.
        String xml = Xml.serialize(SchemaUtil.createXmlElement(s, provider, null));
        assertTrue(xml, xml.contains("value=\"p\""));
        assertFalse(xml, xml.contains("<schema><field"));

        // An unresolvable name must fail with an interpretation error naming the missing schema.
        try {
            SchemaUtil.createSchema("<schema><field name=\"t\" type=\"tuple\" value=\"q\"/></schema>",
                    ByteOrder.BIG_ENDIAN, provider);
            fail();
        } catch (XmlInterpretationException e) {
            assertEquals("Cannot find named schema: q", e.getMessage());
        }
    }

    @Test
    public void badSchemaXmlIsRejected() {
        // One broken rule per case: unknown type, missing name, non-numeric size, a size other
        // than 4 for int, any size for a blob, a list with no <element-type>, and a wrong root
        // element; only the last case, unclosed XML, is a parsing error carrying the parser's own
        // message.
        assertSchemaError(XmlInterpretationException.class, "Unknown field type \"x\"",
                "<schema><field name=\"a\" type=\"x\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "No field name",
                "<schema><field type=\"int\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "No field type",
                "<schema><field name=\"a\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "Bad format for field size",
                "<schema><field name=\"a\" type=\"int\" size=\"z\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "Field type int should have size 4 but 8 was specified",
                "<schema><field name=\"a\" type=\"int\" size=\"8\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "Field size must be omitted for blobs",
                "<schema><field name=\"a\" type=\"blob\" size=\"8\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "Missing element <element-type> in <field>",
                "<schema><field name=\"l\" type=\"list\"/></schema>");
        assertSchemaError(XmlInterpretationException.class, "Expected element <schema> but found <table>",
                "<table/>");
        assertSchemaError(XmlParsingException.class, "XML document structures must start and end within the same entity.",
                "<schema>");
    }

    @Test
    public void streamPropertiesRoundTripThroughXml() throws Exception {
        // The qualified name "c.s" is split at the dot into container "c" and name "s".
        StreamProperties sp = new StreamProperties("<stream name=\"c.s\" input=\"true\">"
                + "<schema name=\"s\"><field name=\"a\" type=\"int\"/></schema></stream>");
        assertEquals("c.s", sp.getQualifiedName());
        assertEquals("c", sp.getContainerName());
        assertEquals("s", sp.getName());
        assertTrue(sp.isInputStream());
        assertFalse(sp.isOutputStream());
        assertEquals("s (a int)", describe(sp.getSchema()));

        // Without the uuid the reader computes the identity again from the name and the schema.
        StreamProperties back = new StreamProperties(Xml.serialize(sp.as_xml(false)));
        assertEquals(sp, back);
        assertEquals("c.s", back.getQualifiedName());
        assertTrue(back.isInputStream());
        assertEquals(describe(sp.getSchema()), describe(back.getSchema()));
    }

    @Test
    public void badStreamXmlIsRejected() throws Exception {
        // Each pair is the input and its exact message; "1c" is rejected as a container name
        // because it starts with a digit.
        String[][] cases = {
            {"<stream name=\"c.s\"><schema/><schema/></stream>", "Expected exactly one <schema> tag within <stream>"},
            {"<stream name=\"1c.s\"><schema/></stream>", "StreamProperties container name \"1c\" generated from \"1c.s\" is invalid"},
            {"<schema/>", "Expected element <stream> but found <schema>"},
        };
        // Both kinds of failure are caught as StreamBaseException and told apart only by message.
        for (String[] c : cases) {
            try {
                new StreamProperties(c[0]);
                fail(c[0]);
            } catch (StreamBaseException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void schemasAreGuessedFromAnXmlDocument() throws Exception {
        // Types are guessed from text: 42 fits an int, 3000000000 exceeds the int range so becomes
        // long, 1.5 double, the date-time text timestamp, "true" boolean, and the repeated <item>
        // a list of tuples.
        List<Schema> schemas = new XMLSchemaGenerator().generateSchemas(in(
                "<order><id>42</id><big>3000000000</big><price>1.5</price><when>2024-03-05 10:30:00</when>"
                + "<ok>true</ok><name>x</name><item><sku>a</sku></item><item><sku>b</sku></item></order>"), "Top");
        String order = "(id int, big long, price double, when timestamp, ok boolean, name string, item list((sku string)))";
        // Three schemas come back: the top level holding the order field, the order's own schema
        // "Top_order", and the item's "Top_order1_item".
        assertEquals(3, schemas.size());
        assertEquals("Top (order " + order + ")", describe(schemas.get(0)));
        assertEquals("Top_order " + order, describe(schemas.get(1)));
        assertEquals("Top_order1_item (sku string)", describe(schemas.get(2)));
    }

    /** Element text and attributes as fields, the default top-level name, and the anonymous form. */
    @Test
    public void schemaGuessingOptions() throws Exception {
        String doc = "<r a=\"1\"><v b=\"2.5\">x</v></r>";
        XMLSchemaGenerator gen = new XMLSchemaGenerator();

        // With empty names for the text field and the attribute list, attributes become typed
        // fields of their own (a int, b double) and the text of v is not kept.
        List<Schema> own = gen.generateSchemas(in(doc), "Top", "", true, "");
        assertEquals("Top (r (a int, v (b double)))", describe(own.get(0)));

        // Naming both turns text into a string field "text" and attributes into a list of
        // Name/Value string pairs, whose schema is the last one returned.
        List<Schema> listed = gen.generateSchemas(in(doc), "Top", "text", true, "attrs");
        String attrs = "attrs list((Name string, Value string))";
        assertEquals("Top (r (" + attrs + ", v (text string, " + attrs + ")))", describe(listed.get(0)));
        assertEquals(XMLSchemaGenerator.ATTRIBUTE_NAME_VALUE_SCHEMA, listed.get(listed.size() - 1).getName());

        // A null name falls back to "TopLevelXmlSchema"; in this form attributes are dropped and v
        // becomes a plain string.
        List<Schema> plain = gen.generateSchemas(in(doc), null);
        assertEquals("TopLevelXmlSchema (r (v string))", describe(plain.get(0)));

        File f = tmp.newFile("doc.xml");
        Files.write(f.toPath(), doc.getBytes(StandardCharsets.UTF_8));
        // The anonymous schema read from the file has a null name, hence "null" in front.
        assertEquals("null (r (v string))", describe(gen.generateAnonymousSchema(f)));

        try {
            gen.generateSchemas(in("<r>"), "Top");
            fail();
        } catch (XmlParsingException e) {
            // expected
        }
    }

    @Test
    public void dependenciesOfAnApplicationFile() throws Exception {
        // Five reference forms, each naming a different file: import from, implements
        // module-reference, an interface multiplicity instance, and file params inside
        // extension-point and module-reference.
        File app = tmp.newFile("app.sbapp");
        Files.write(app.toPath(), ("<modify version=\"10.6\"><add>"
                + "<import from=\"a.sbint\"/>"
                + "<implements module-reference=\"b.sbint\"/>"
                + "<extension-point><multiplicity type=\"interface\"><instance file=\"c.sbapp\"/></multiplicity>"
                + "<param name=\"file\" value=\"d.sbapp\"/></extension-point>"
                + "<module-reference><param name=\"file\" value=\"e.sbapp\"/></module-reference>"
                + "</add></modify>").getBytes(StandardCharsets.UTF_8));
        // Copying through a TreeSet sorts and de-duplicates the result, so the check does not
        // depend on the order of discovery.
        assertEquals(Arrays.asList("a.sbint", "b.sbint", "c.sbapp", "d.sbapp", "e.sbapp"),
                List.copyOf(new TreeSet<>(FileDependencyUtil.getAllDependenciesViaSAXParser(app))));
    }

    /** File params and instances count only inside their enclosing elements. */
    @Test
    public void dependenciesOnlyInTheirContext() throws Exception {
        // Only "yes" counts: file params outside module-reference or extension-point, an instance
        // outside a multiplicity, a param not named "file", and an instance under a "single"
        // multiplicity are all ignored.
        String xml = "<modify><add>"
                + "<param name=\"file\" value=\"no1\"/>"
                + "<instance file=\"no2\"/>"
                + "<extension-point><param name=\"other\" value=\"no3\"/>"
                + "<multiplicity type=\"single\"><instance file=\"no4\"/></multiplicity></extension-point>"
                + "<param name=\"file\" value=\"no5\"/>"
                + "<module-reference><param name=\"file\" value=\"yes\"/></module-reference>"
                + "<param name=\"file\" value=\"no6\"/>"
                + "</add></modify>";
        assertEquals(Arrays.asList("yes"),
                List.copyOf(FileDependencyUtil.getAllDependenciesViaSAXParser(in(xml))));
    }
}
