/*
 * Tests Tuple against schemas rebuilt on every call. It covers typed setters and getters with null
 * flags and dotted paths into nested tuples, building tuples from strings, text rendering and map
 * views, and binary serialization read back as writable or read-only tuples. It also covers
 * copying and comparing across schemas by name or by index, read-only views over other tuples,
 * seeded random tuples, control and HA tuples, and the exact errors for misuse. Most tests start
 * from the fully set tuple made by filledWide() and then change it.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import com.melnodor.sb.TupleCopier.Options;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.internal.SerializationUtil;

public class TupleTest {

    private static Schema ab() {
        return new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.STRING, "b"));
    }

    /**
     * Builds a tuple of ab() with both fields set; tests compare such tuples by value.
     */
    private static Tuple ab(int a, String b) throws TupleException {
        Tuple t = ab().createTuple();
        t.setInt("a", a);
        t.setString("b", b);
        return t;
    }

    /** (a int, b string, ts timestamp, l list(int), t (x int)) */
    private static Schema wide() {
        return new Schema(null,
                Schema.createField(DataType.INT, "a"),
                Schema.createField(DataType.STRING, "b"),
                Schema.createField(DataType.TIMESTAMP, "ts"),
                Schema.createListField("l", CompleteDataType.forInt()),
                Schema.createTupleField("t", new Schema(null, Schema.createField(DataType.INT, "x"))));
    }

    /**
     * Sets every field of wide(); the inner tuple is made from the schema held by field t, so its
     * schema matches that field's, and Timestamp.msecs(INTERVAL, 1500) is the 1.5-second interval
     * that renders as "1.500".
     */
    private static Tuple filledWide() throws TupleException {
        Schema s = wide();
        Tuple t = s.createTuple();
        t.setInt("a", 1);
        t.setString("b", "x");
        t.setTimestamp("ts", Timestamp.msecs(Timestamp.INTERVAL, 1500));
        t.setList("l", Arrays.asList(1, 2));
        Tuple inner = s.getField("t").getSchema().createTuple();
        inner.setInt("x", 7);
        t.setTuple("t", inner);
        return t;
    }

    @Test
    public void setAndGetTypedFieldsWithNulls() throws Exception {
        Tuple t = filledWide();
        assertEquals(1, t.getInt("a"));
        assertEquals("x", t.getString(1));
        assertEquals(1500, t.getTimestamp("ts").toMsecs());
        assertEquals(Arrays.asList(1, 2), t.getList("l"));
        // The dotted name reads through the nested tuple, giving the same value as
        // getTuple("t").getInt("x").
        assertEquals(7, t.getInt("t.x"));
        assertEquals(7, t.getTuple("t").getInt("x"));
        // The default rendering is comma-separated values: the list is quoted because its text
        // "[1,2]" holds the separator, the interval shows as seconds with three decimals, and the
        // nested tuple is flattened to its values.
        assertEquals("1,x,1.500,\"[1,2]\",7", t.toString());

        t.setNull("b");
        // Nulling a tuple field nulls the whole nested tuple, and getField then returns null for
        // it, as it does for b.
        t.setNull("t");
        assertTrue(t.isNull("b"));
        assertTrue(t.isNull("t"));
        assertFalse(t.isNull("a"));
        assertNull(t.getField("b"));
        assertEquals("1,null,1.500,\"[1,2]\",null", t.toString());
        // A set through the dotted path still works after parent field t was nulled, and the value
        // reads back.
        t.setInt("t.x", 3);
        assertEquals(3, t.getInt("t.x"));
    }

    @Test
    public void tupleFromStrings() throws Exception {
        Schema s = ab();
        // createTuple(String...) parses one string per field in order, and the text "null" makes
        // the field null.
        Tuple t = s.createTuple("1", "x");
        assertEquals(1, t.getInt("a"));
        assertEquals("x", t.getString("b"));

        t = s.createTuple("null", "x");
        assertTrue(t.isNull("a"));

        // The ints pick array positions for the fields in order: a reads position 1 ("2") and b
        // reads position 2 ("-"), which matches the given null marker, so b is null; "skip" at
        // position 0 is never read.
        t = s.createTuple(new String[] { "skip", "2", "-" }, 1, 2, "-");
        assertEquals(2, t.getInt("a"));
        assertTrue(t.isNull("b"));

        // Each type parses from text: "1.5" seconds becomes a 1500 ms timestamp, "[1,2]" a list,
        // and "7" fills the only field of the nested tuple.
        Tuple w = wide().createTuple("1", "x", "1.5", "[1,2]", "7");
        assertEquals(1500, w.getTimestamp("ts").toMsecs());
        assertEquals(Arrays.asList(1, 2), w.getList("l"));
        assertEquals(7, w.getInt("t.x"));
    }

    @Test
    public void renderAndMap() throws Exception {
        Tuple t = ab(1, "x");
        // With true, the rendering shows the field names, quotes strings and includes the tupleid,
        // which is 0 here.
        assertEquals("(tupleid=0,a=1,b=\"x\")", t.toString(true));
        // With these flags the names are kept but the tupleid is left out.
        assertEquals("(a=1,b=\"x\")", t.toString(',', '"', true, false));
        assertEquals("1|x", t.toDelimitedString('|'));
        // A value holding the chosen separator is wrapped in the chosen quote character.
        assertEquals("1;\"x;y\"", ab(1, "x;y").toString(';', '"', false));
        t.setNull("b");
        // The last argument replaces the text shown for a null field.
        assertEquals("1,<nil>", t.toString(',', '"', false, "<nil>"));

        // The map view reads from the tuple itself, so the later setInt shows through it without
        // making a new view.
        Map<String, Object> view = t.toMapView();
        assertEquals(1, view.get("a"));
        t.setInt("a", 5);
        assertEquals(5, view.get("a"));

        // getFields keeps only non-null fields, so after b was nulled only a remains, with its
        // current value 5.
        Map<String, Object> fields = t.getFields();
        assertEquals(1, fields.size());
        assertEquals(5, fields.get("a"));

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("b", "y");
        // setFields sets the whole tuple from the map: a is absent from the map, so a becomes
        // null.
        t.setFields(values);
        assertTrue(t.isNull("a"));
        assertEquals("y", t.getString("b"));
    }

    @Test
    public void serializeAndReadBack() throws Exception {
        Tuple t = filledWide();
        t.setNull("b");
        Schema s = t.getSchema();
        // The writer uses the schema's byte order, so createTuple reading the buffer back decodes
        // with the same order.
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(16, s.getByteOrder());
        out.writeInt(0xCAFE); // leading bytes, so the tuple is read at a non-zero offset
        t.serialize(out);
        // serialize writes exactly getTupleLength bytes after the 4-byte marker.
        assertEquals(4 + t.getTupleLength(), out.getPosition());
        byte[] data = out.getBuffer();

        // Reading at offset 4 skips the marker; the result is a separate writable tuple equal to
        // the original, null b included.
        Tuple back = s.createTuple(data, 4);
        assertEquals(t, back);
        assertTrue(back.isNull("b"));
        assertEquals(7, back.getInt("t.x"));
        back.setInt("a", 9);
        assertEquals(9, back.getInt("a"));

        // The read-only tuple decodes from the same buffer and renders the same, but its setters
        // throw UnsupportedOperationException.
        Tuple ro = s.createReadOnlyTuple(data, 4);
        assertTrue(ro.isReadOnly());
        assertEquals(t.toString(), ro.toString());
        assertEquals(Arrays.asList(1, 2), ro.getList("l"));
        try {
            ro.setInt("a", 1);
            fail();
        } catch (UnsupportedOperationException e) {
            // read-only
        }

        // a capture: schema XML (length not a multiple of 4), padding, then the tuple
        out = new ByteOrderedDataOutput(16, s.getByteOrder());
        // The capture is written as the schema XML and then the tuple; the length check below
        // makes sure this run goes through the padding step.
        SerializationUtil.putCaptureToBuffer(out, ab(3, "c"));
        assertTrue(Xml.serialize(ab().as_xml()).length() % 4 != 0);
        Tuple[] captured = new Tuple[1];
        // getCaptureFromBuffer returns the offset just past the capture, which must equal the
        // writer's end position, and places the tuple in the one-element array.
        assertEquals(out.getPosition(), SerializationUtil.getCaptureFromBuffer(out.getBuffer(),
                ByteArrayUtils.get(s.getByteOrder()), 0, captured));
        assertEquals(ab(3, "c"), captured[0]);
    }

    @Test
    public void copyAndCompareAcrossSchemas() throws Exception {
        Tuple src = ab(1, "x");
        Schema dstSchema = new Schema(null, Schema.createField(DataType.STRING, "b"),
                Schema.createField(DataType.LONG, "c"), Schema.createField(DataType.INT, "a"));
        Tuple dst = dstSchema.createTuple();
        // CopyByName matches fields by name whatever their position; c has no source field and
        // stays null, so in dst's order the tuple renders "x,null,1".
        new TupleCopier(src.getSchema(), dstSchema, EnumSet.of(Options.CopyByName)).copyTuple(src, dst);
        assertEquals("x,null,1", dst.toString());
        // tupleEquals returns null on a match, otherwise a message naming the differing field with
        // both values or null states.
        assertNull(TupleUtil.tupleEquals(src, dst, EnumSet.of(Options.CopyByName)));

        dst.setInt("a", 2);
        assertEquals("Field a: expected 1 got 2", TupleUtil.tupleEquals(src, dst, EnumSet.of(Options.CopyByName)));
        dst.setNull("a");
        assertEquals("Field a: expected not null got null", TupleUtil.tupleEquals(src, dst, EnumSet.of(Options.CopyByName)));

        Schema renamed = new Schema(null, Schema.createField(DataType.INT, "p"), Schema.createField(DataType.STRING, "q"));
        Tuple byIndex = renamed.createTuple();
        // CopyByIndex ignores names and pairs fields by position, so a goes to p and b to q.
        new TupleCopier(src.getSchema(), renamed, EnumSet.of(Options.CopyByIndex)).copyTuple(src, byIndex);
        assertEquals("1,x", byIndex.toString());
        assertNull(TupleUtil.tupleEquals(src, byIndex, EnumSet.of(Options.CopyByIndex)));
        Tuple nullQ = byIndex.clone();
        nullQ.setNull("q");
        // Under CopyByIndex the message names the source field b, not the destination field q.
        assertEquals("Field b: expected not null got null", TupleUtil.tupleEquals(src, nullQ, EnumSet.of(Options.CopyByIndex)));
        // Plain equals passes despite the different field names, but equals(other, true) fails, so
        // that flag adds a check the names fail.
        assertEquals(src, byIndex);
        assertFalse(src.equals(byIndex, true));

        // The clone is independent: changing it leaves the source untouched and makes the two
        // unequal.
        Tuple clone = src.clone();
        assertEquals(src, clone);
        clone.setString("b", "y");
        assertEquals("x", src.getString("b"));
        assertFalse(src.equals(clone));
    }

    @Test
    public void tupleViews() throws Exception {
        Tuple base = ab(1, "x");
        Schema renamed = new Schema(null, Schema.createField(DataType.INT, "p"), Schema.createField(DataType.STRING, "q"));
        // The wrapper shows base under renamed's field names, matched by position, and reads live
        // values, as the setInt on base shows.
        Tuple view = new ReadOnlyTupleByIndexWrapper(renamed, base);
        assertEquals(1, view.getInt("p"));
        assertEquals("x", view.getString("q"));
        base.setInt("a", 2);
        assertEquals(2, view.getInt("p"));

        Tuple wide = filledWide();
        Schema derived = new Schema(null, Schema.createField(DataType.INT, "a2"),
                Schema.createField(DataType.STRING, "b2"), Schema.createField(DataType.TIMESTAMP, "ts2"),
                Schema.createListField("l2", CompleteDataType.forInt()),
                Schema.createTupleField("u", new Schema(null, Schema.createField(DataType.INT, "y"))));
        // Position matching reaches into the nested tuple too, so u.y reads t.x and l2 reads l;
        // the rendering equals the wrapped tuple's.
        Tuple wideView = new ReadOnlyTupleByIndexWrapper(derived, wide);
        assertEquals(7, wideView.getInt("u.y"));
        assertEquals(Arrays.asList(1, 2), wideView.getList("l2"));
        assertEquals(wide.toString(), wideView.toString());

        Tuple other = new Schema(null, Schema.createField(DataType.DOUBLE, "d")).createTuple();
        other.setDouble("d", 0.5);
        // With a null schema the composite concatenates the base schemas' fields in argument
        // order, 2 + 1 = 3 fields.
        Tuple composite = new ReadOnlyCompositeTuple(null, base, other);
        assertEquals(3, composite.getSchema().getFieldCount());
        assertEquals("2,x,0.5", composite.toString());
        assertEquals(0.5, composite.getDouble("d"), 0);

        Schema picked = new Schema(null, Schema.createField(DataType.DOUBLE, "d"), Schema.createField(DataType.STRING, "b"));
        // With a given schema, each field is found by name among the bases, so d comes from other
        // and b from base, in picked's order.
        Tuple composite2 = new ReadOnlyCompositeTuple(picked, base, other);
        assertEquals("x", composite2.getString(1));
        assertEquals(0.5, composite2.getDouble(0), 0);
    }

    @Test
    public void randomTuplesRepeatWithSeed() throws Exception {
        Schema s = new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.STRING, "b"),
                Schema.createField(DataType.DOUBLE, "d"), Schema.createListField("l", CompleteDataType.forLong()),
                Schema.createField(DataType.BLOB, "blob"));
        // The same seed and schema produce equal tuples, while another seed produces different
        // ones.
        Tuple t1 = TupleUtil.randomTuple(new Random(42), s.createTuple(), 5);
        Tuple t2 = TupleUtil.randomTuple(new Random(42), s.createTuple(), 5);
        Tuple t3 = TupleUtil.randomTuple(new Random(43), s.createTuple(), 5);
        assertNotNull(t1.getField("a"));
        assertEquals(t1, t2);
        // The seeded tuples also match field by field under a strict index comparison, not just
        // under equals.
        assertNull(TupleUtil.tupleEquals(t1, t2, EnumSet.of(Options.CopyByIndex, Options.Strict)));
        assertFalse(t1.equals(t3));

        // With ALLOW_NULLS some fields may be left null, and a fixed seed still reproduces the
        // same tuple.
        Tuple n1 = TupleUtil.randomTuple(new Random(7), s.createTuple(), 5, TupleUtil.ALLOW_NULLS);
        Tuple n2 = TupleUtil.randomTuple(new Random(7), s.createTuple(), 5, TupleUtil.ALLOW_NULLS);
        assertEquals(n1, n2);
    }

    @Test
    public void controlStreamAndHaTuples() throws Exception {
        // The subsystem renders in lower case, followed by the other arguments in order, with null
        // kept as null.
        Tuple c = ControlStream.newTuple(ControlStream.Subsystems.HEARTBEAT, 3, "p", null, "r");
        assertEquals("heartbeat,3,p,null,r", c.toString());

        Tuple ha = HATupleFields.newTuple(Constants.LeadershipStatus.LEADER);
        assertEquals("HA", ha.getString("subsystem"));
        // HATupleFields reads the leadership status back from a tuple built by newTuple, for both
        // LEADER and NON_LEADER.
        assertEquals(Constants.LeadershipStatus.LEADER, new HATupleFields(ha).getLeadershipStatus());
        assertEquals(Constants.LeadershipStatus.NON_LEADER,
                new HATupleFields(HATupleFields.newTuple(Constants.LeadershipStatus.NON_LEADER)).getLeadershipStatus());
        try {
            // HATupleFields checks the subsystem field, refuses any other value and names the one
            // it found.
            new HATupleFields(c);
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Non-HA tuple passed to HATupleFields(); subsystem=heartbeat", e.getMessage());
        }
    }

    @Test
    public void wrongFieldCountFromStrings() {
        try {
            // Building from strings requires exactly one string per field.
            ab().createTuple("1");
            fail();
        } catch (TupleException e) {
            assertEquals("Incorrect number of fields, got 1, expected 2", e.getMessage());
        }
        try {
            // Position 2 lies past the two-element array, so extraction fails.
            ab().createTuple(new String[] { "x", "1" }, 1, 2, "null");
            fail();
        } catch (TupleException e) {
            assertTrue(e.getMessage().startsWith("Unable to extract tuple for schema"));
        }
    }

    @Test
    public void nullAndWrongTypeAccess() throws Exception {
        Tuple t = filledWide();
        t.setNull("a");
        // Nulling parent field t makes the dotted read below meet a null part of the way down.
        t.setNull("t");
        try {
            t.getInt("a");
            fail();
        } catch (NullValueException e) {
            assertEquals("Encountered a null value in field \"a\"", e.getMessage());
        }
        try {
            t.getInt("t.x");
            fail();
        } catch (NullValueException e) {
            // the intermediate tuple t is null
        }
        // The type is checked before the null flag: a is null and an int, yet getString reports
        // the type mismatch; the first catch turns the opposite order into a failure.
        try {
            t.getString("a");
            fail();
        } catch (NullValueException e) {
            fail("type must be checked before null");
        } catch (TupleException e) {
            assertEquals("Field 'a' expected type 'string' but was given type 'int'", e.getMessage());
        }
        try {
            // Setters check the type the same way, and the message names the expected and the
            // given type.
            t.setInt("b", 1);
            fail();
        } catch (TupleException e) {
            assertEquals("Field 'b' expected type 'int' but was given type 'string'", e.getMessage());
        }
        try {
            t.getInt("zz");
            fail();
        } catch (TupleException e) {
            assertEquals("zz: No such field", e.getMessage());
        }
        try {
            // A Field object belongs to its schema: one taken from wide() is refused on a tuple of
            // ab(), even though both have an int field a at index 0.
            ab(1, "x").getInt(wide().getField("a"));
            fail();
        } catch (IllegalArgumentException e) {
            // a field of another schema
        }
    }

    @Test
    public void nullReadsThroughView() throws Exception {
        Schema base = new Schema(null, Schema.createField(DataType.INT, "num"), Schema.createField(DataType.BLOB, "data"));
        Schema renamed = new Schema(null, Schema.createField(DataType.INT, "p"), Schema.createField(DataType.BLOB, "q"));
        // The base tuple is fresh with no fields set, so every field reads as null, and the view
        // reports nulls under its own field names.
        Tuple view = new ReadOnlyTupleByIndexWrapper(renamed, base.createTuple());
        assertTrue(view.isNull("q"));
        try {
            view.getInt("p");
            fail();
        } catch (NullValueException e) {
            assertEquals("Encountered a null value in field \"p\"", e.getMessage());
        }
        try {
            view.getBlobBuffer("q");
            fail();
        } catch (NullValueException e) {
            assertEquals("Encountered a null value in field \"q\"", e.getMessage());
        }
    }

    @Test
    public void badCopyAndViewSetups() throws Exception {
        Tuple src = ab(1, "x");
        try {
            // tupleEquals needs CopyByIndex or CopyByName among the options; Strict alone is
            // refused.
            TupleUtil.tupleEquals(src, src, EnumSet.of(Options.Strict));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Expected option type of: CopyByIndex or CopyByName", e.getMessage());
        }
        Schema other = new Schema(null, Schema.createField(DataType.LONG, "a"));
        try {
            // With Strict the copier checks the schemas when it is built: a same-named field of
            // another type fails, and so does a source field missing from the destination.
            new TupleCopier(src.getSchema(), other, EnumSet.of(Options.CopyByName, Options.Strict));
            fail();
        } catch (TupleException e) {
            assertEquals("Field a, expected type int, got long", e.getMessage());
        }
        try {
            new TupleCopier(src.getSchema(), new Schema(null, Schema.createField(DataType.INT, "a")),
                    EnumSet.of(Options.CopyByName, Options.Strict));
            fail();
        } catch (TupleException e) {
            assertEquals("Destination schema does not contain the field b", e.getMessage());
        }
        try {
            // The view's schema must match the base's types position by position, so long over int
            // is refused.
            new ReadOnlyTupleByIndexWrapper(other, src);
            fail();
        } catch (TupleException e) {
            assertTrue(e.getMessage().startsWith("Field \"a\" expected type \"long\""));
        }
        try {
            // Concatenating two ab schemas repeats a and b, which is rejected like any duplicate
            // name.
            new ReadOnlyCompositeTuple(null, src, src);
            fail();
        } catch (StreamBaseIllegalArgumentException e) {
            // the concatenated schema has duplicate names
        }
        try {
            // Each field of a given composite schema must be found in some base schema.
            new ReadOnlyCompositeTuple(other, new Schema(null, Schema.createField(DataType.INT, "z")).createTuple());
            fail();
        } catch (TupleException e) {
            assertEquals("Unable to find composite schema field: a in any of the base schemas", e.getMessage());
        }
    }
}
