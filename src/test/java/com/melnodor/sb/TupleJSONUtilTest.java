/*
 * Tests the fastjson-based conversions between tuples, schemas and JSON text. That covers writing
 * a tuple as a JSON object, reading objects or positional arrays back into a tuple, encoding
 * special double values, and serializing schemas and data types. It also checks the messages for
 * unknown fields, wrong value types and malformed input. SCHEMA and NESTED are shared constants,
 * and each test builds fresh tuples from them through sample().
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.internal.SchemaJSONUtil;

import java.time.Instant;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

public class TupleJSONUtilTest {

    private static final Schema NESTED = new Schema(null, Schema.createField(DataType.DOUBLE, "x"));
    private static final Schema SCHEMA = new Schema("s",
            Schema.createField(DataType.INT, "a"),
            Schema.createField(DataType.STRING, "b"),
            Schema.createListField("c", CompleteDataType.forInt()),
            Schema.createTupleField("t", NESTED),
            Schema.createField(DataType.TIMESTAMP, "ts"),
            Schema.createField(DataType.BLOB, "bl"),
            Schema.createField(DataType.LONG, "n"));

    /**
     * Leaves ts, bl and n null, so default output omits them. The round-trip test later fills them
     * to cover timestamp, blob and long values.
     */
    private static Tuple sample() throws Exception {
        Tuple t = SCHEMA.createTuple();
        t.setInt("a", 1);
        t.setString("b", "x");
        t.setList("c", Arrays.asList(1, 2));
        Tuple nested = NESTED.createTuple();
        nested.setDouble("x", 1.5);
        t.setTuple("t", nested);
        t.setNull("ts");
        t.setNull("bl");
        t.setNull("n");
        return t;
    }

    @Test
    public void tupleToAndFromJson() throws Exception {
        Tuple t = sample();
        // Null fields are left out by default, and the nested tuple t is written as an object.
        assertEquals("{\"a\":1,\"b\":\"x\",\"c\":[1,2],\"t\":{\"x\":1.5}}", TupleJSONUtil.toJSONMapString(t));
        // INCLUDE_NULL_FIELDS adds the null key n, and PREFER_LIST writes the nested tuple t as an
        // array of its field values, [1.5].
        JSONObject withNulls = TupleJSONUtil.toJSONObject(t,
                EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS, TupleJSONUtil.Options.PREFER_LIST));
        assertTrue(withNulls.containsKey("n"));
        assertEquals(Arrays.asList(1.5), withNulls.get("t"));

        t.setTimestamp("ts", Timestamp.fromString("2024-03-05 10:30:00.500+0200"));
        t.setBlobBuffer("bl", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        // 1L << 40 lies outside the int range, so this checks that a long keeps its full value
        // through JSON.
        t.setLong("n", 1L << 40);
        Tuple back = SCHEMA.createTuple();
        TupleJSONUtil.setTupleFromJSON(back, TupleJSONUtil.toJSONMapString(t));
        // tupleEquals returns null when the tuples match field by field by name, and a message
        // otherwise.
        assertEquals(null, TupleUtil.tupleEquals(t, back, EnumSet.of(TupleCopier.Options.CopyByName)));
        // The timestamp comes back as the same instant: 10:30:00.500 at +0200 is 08:30:00.500 UTC.
        assertEquals(Instant.parse("2024-03-05T08:30:00.500Z").toEpochMilli(), back.getTimestamp("ts").toMsecs());

        // array form by position; fields not mentioned keep their values
        TupleJSONUtil.setTupleFromJSON(back, "[5,\"y\"]");
        assertEquals(5, back.getInt("a"));
        assertEquals("y", back.getString("b"));
        assertEquals(Arrays.asList(1, 2), back.getList("c"));

        // In a JSONObject an explicit null sets the field null, and a nested tuple may be given
        // positionally as [2.5].
        TupleUtil.setTuple(back, JSON.parseObject("{\"b\":null,\"t\":[2.5]}"));
        assertTrue(back.isNull("b"));
        assertEquals(2.5, back.getTuple("t").getDouble("x"), 0.0);

        Schema.Field d = Schema.createField(DataType.DOUBLE, "d");
        // JSON has no NaN number, so NaN is written as the string "NaN" and read back as
        // Double.NaN.
        assertEquals("\"NaN\"", TupleJSONUtil.fieldObjectToJsonString(d, Double.NaN, EnumSet.noneOf(TupleJSONUtil.Options.class)));
        assertTrue(Double.isNaN((Double) TupleJSONUtil.jsonToFieldObject(d, "\"NaN\"")));
        // A null list element is kept as null instead of being rejected.
        assertEquals(Arrays.asList(1, null),
                TupleJSONUtil.jsonToFieldObject(Schema.createListField("l", CompleteDataType.forInt()), "[1,null]"));
    }

    @Test
    public void schemaToAndFromJson() throws Exception {
        Schema simple = new Schema("s", Schema.createField(DataType.INT, "a"));
        // Types are written in object form {"type":"int"}, but the string shorthand "int" is
        // accepted when reading. Both sides are compared as parsed JSON, so key order does not
        // matter.
        assertEquals(JSON.parse("{\"name\":\"s\",\"fields\":[{\"name\":\"a\",\"type\":{\"type\":\"int\"}}]}"),
                JSON.parse(SchemaJSONUtil.toJSONString(simple)));
        assertEquals(simple, SchemaJSONUtil.schemaFromJSONString(
                "{\"name\":\"s\",\"fields\":[{\"name\":\"a\",\"type\":\"int\"}]}"));

        // Covers a list of tuples, a nested tuple, a function type, a capture type and a
        // timestamp. The round trip must give an equal schema and keep the capture name.
        Schema rich = new Schema("r",
                Schema.createListField("l", CompleteDataType.forList(CompleteDataType.forTuple(NESTED))),
                Schema.createTupleField("t", NESTED),
                new Schema.Field("f", CompleteDataType.forFunction(NESTED, CompleteDataType.forString())),
                new Schema.Field("c", CompleteDataType.forCapture("cap")),
                Schema.createField(DataType.TIMESTAMP, "ts"));
        Schema back = SchemaJSONUtil.schemaFromJSONString(SchemaJSONUtil.toJSONString(rich));
        assertEquals(rich, back);
        assertEquals("cap", ((CompleteDataType.CaptureType) back.getField("c").getCompleteDataType()).getCaptureName());

        CompleteDataType list = CompleteDataType.forList(CompleteDataType.forLong());
        assertEquals(list, SchemaJSONUtil.typeFromJSON(JSON.parse(SchemaJSONUtil.toJSONString(list))));
        // typeFromJSON takes a bare type-name string as well as parsed JSON.
        assertEquals(CompleteDataType.forBool(), SchemaJSONUtil.typeFromJSON("bool"));
    }

    @Test
    public void rejectsUnknownFieldsAndWrongValueTypes() throws Exception {
        Tuple t = sample();
        // Each row pairs input JSON with the expected message prefix. No implicit conversion is
        // accepted: "1" is not an int, 1.5 is not truncated, and 3000000000 exceeds the int
        // maximum 2147483647. A nested error names only the inner field x, and an 8-value array
        // overflows the 7-field schema.
        String[][] cases = {
            { "{\"zz\":1}", "Unknown field \"zz\"" },
            { "{\"a\":\"1\"}", "Field a: invalid int value: \"1\"" },
            { "{\"a\":1.5}", "Field a: invalid int value: 1.5" },
            { "{\"a\":3000000000}", "Field a: invalid int value: 3000000000" },
            { "{\"b\":5}", "Field b: invalid string value: 5" },
            { "{\"c\":[1,\"x\"]}", "Field c: invalid int value: \"x\"" },
            { "{\"t\":{\"x\":true}}", "Field x: invalid double value: true" },
            { "{\"ts\":\"noon\"}", "Field ts: invalid timestamp value: \"noon\"" },
            { "[1,\"x\",[],[1.0],null,null,null,9]", "Too many values: 8" },
            { "5", "A tuple must be a JSON object or array" },
        };
        for (String[] c : cases) {
            try {
                TupleJSONUtil.setTupleFromJSON(t, c[0]);
                fail("accepted " + c[0]);
            } catch (TupleException e) {
                // Only the prefix is checked, so messages may carry further detail after it.
                assertTrue(c[0] + " -> " + e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
        try {
            // Truncated JSON fails before any field is set, with a StreamBaseException whose
            // message starts "Invalid JSON".
            TupleJSONUtil.setTupleFromJSON(t, "{\"a\":");
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid JSON"));
        }
        try {
            // TupleUtil.setTuple is strict and rejects the unknown name zz.
            TupleUtil.setTuple(t, JSON.parseObject("{\"a\":2,\"zz\":1}"));
            fail();
        } catch (TupleException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown field \"zz\""));
        }
        // not strict: unknown names are skipped
        TupleJSONUtil.setTuple(t, JSON.parseObject("{\"a\":2,\"zz\":1}"), false);
        assertEquals(2, t.getInt("a"));
    }

    @Test
    public void rejectsSchemaTypesThatAreNumbersOrArrays() throws Exception {
        // A field type given as a number or an array is rejected with one fixed message, and
        // typeFromJSON rejects an empty array too.
        for (String type : new String[] { "5", "[\"int\"]" }) {
            try {
                SchemaJSONUtil.schemaFromJSONString("{\"fields\":[{\"name\":\"a\",\"type\":" + type + "}]}");
                fail("accepted " + type);
            } catch (StreamBaseException e) {
                assertEquals("Can only convert JSON objects and strings to data types.", e.getMessage());
            }
        }
        try {
            SchemaJSONUtil.typeFromJSON(new JSONArray());
            fail();
        } catch (StreamBaseException expected) {
        }
    }
}
