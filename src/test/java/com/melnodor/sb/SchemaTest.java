/*
 * Tests Schema, its fields and the DataType and CompleteDataType types. Each test builds fresh
 * schemas from the static helpers, so no state is shared between tests. The tests cover field
 * lookup by index, by name and by dotted path into tuple fields, equality and subset relations,
 * and the derivations in SchemaUtil. They also cover type promotion, string coercion through
 * TypeRegistries, and the exact messages thrown for bad types, duplicate names and unknown fields.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.melnodor.sb.util.TypeRegistries;

public class SchemaTest {

    /**
     * Builds a new unnamed one-field schema (x long) on each call; sample() nests it as tuple
     * field t, which is what makes the dotted path t.x resolvable.
     */
    private static Schema inner() {
        return new Schema(null, Schema.createField(DataType.LONG, "x"));
    }

    /** (a int, b string, t (x long), l list(int), fn function) */
    private static Schema sample() {
        // The schema is named "S", so a failed lookup below the top level carries the prefix "S."
        // (see unknownFields); field order fixes the indexes, so b is 1 and fn is 4.
        return new Schema("S",
                Schema.createField(DataType.INT, "a"),
                Schema.createField(DataType.forName("string"), "b"),
                Schema.createTupleField("t", inner()),
                Schema.createListField("l", CompleteDataType.forInt()),
                Schema.createFunctionField("fn", new Schema(null, Schema.createField(DataType.INT, "p")),
                        CompleteDataType.forString()));
    }

    /**
     * Rebuilt on each call, so the equality and hash checks compare distinct but equal instances
     * rather than one object with itself.
     */
    private static Schema ab() {
        return new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.STRING, "b"));
    }

    @Test
    public void buildSchemaAndLookUpFields() throws Exception {
        Schema s = sample();
        assertEquals(5, s.getFieldCount());
        assertEquals(1, s.getFieldIndex("b"));
        assertEquals(4, s.getFieldIndex("fn"));
        assertEquals(DataType.STRING, s.getField("b").getDataType());
        assertEquals(DataType.INT, s.getField("l").getElementType().getDataType());
        assertEquals(DataType.FUNCTION, s.getField(4).getDataType());

        // A dotted name walks into tuple field t, and the returned field reports the full path
        // "t.x" as its name, not just "x".
        Schema.Field x = s.getField("t.x");
        assertEquals("t.x", x.getName());
        assertEquals(DataType.LONG, x.getDataType());
        assertTrue(s.hasField("t.x"));

        // toHumanString lists the fields as "(name type, ...)" without any schema name.
        assertEquals("(a int, b string)", ab().toHumanString());
        // The hash is stable across separately built equal schemas and changes when the fields
        // differ.
        assertArrayEquals(ab().getHash(), ab().getHash());
        assertFalse(Arrays.equals(ab().getHash(), s.getHash()));
    }

    @Test
    public void countCapturesThroughNesting() {
        Schema nested = new Schema(null, new Schema.Field("d", CompleteDataType.forCapture("cap")));
        Schema.Field t = Schema.createTupleField("t", nested);
        // A single capture field reached only through nested tuple t is not counted as multiple;
        // adding a top-level capture field c, also of "cap", makes two, which hasMultiCapture then
        // reports.
        assertFalse(SchemaUtil.hasMultiCapture(new Schema(null, t)));
        assertTrue(SchemaUtil.hasMultiCapture(new Schema(null, new Schema.Field("c", CompleteDataType.forCapture("cap")), t)));
    }

    @Test
    public void compareAndDeriveSchemas() throws Exception {
        Schema s = ab();
        Schema renamed = new Schema("Other", Schema.createField(DataType.INT, "c"),
                Schema.createField(DataType.STRING, "d"));
        Schema bOnly = new Schema(null, Schema.createField(DataType.STRING, "b"));
        Schema ba = new Schema(null, Schema.createField(DataType.STRING, "b"), Schema.createField(DataType.INT, "a"));

        // equals looks at names as well as types, so renamed differs even though only its names
        // and schema name change; sameFieldTypes compares types by position, so it holds for
        // renamed but not for ba, whose types are swapped.
        assertEquals(s, ab());
        assertFalse(s.equals(renamed));
        assertTrue(s.sameFieldTypes(renamed));
        assertFalse(s.sameFieldTypes(ba));
        // Subset and superset go by field name and type: bOnly's one field (b string) is in ab,
        // but renamed has no field named b.
        assertTrue(bOnly.isSubsetOf(s));
        assertTrue(s.isSupersetOf(bOnly));
        assertFalse(s.isSubsetOf(bOnly));
        assertFalse(renamed.isSupersetOf(bOnly));

        // Three routes to the same one-field schema: picking b by name, removing a, and (for ab)
        // addFields appending b after a.
        assertEquals(bOnly, s.subset(new String[] { "b" }));
        assertEquals(bOnly, SchemaUtil.removeFields(s, "a"));
        assertEquals(s, SchemaUtil.addFields(new Schema(null, Schema.createField(DataType.INT, "a")),
                Schema.createField(DataType.STRING, "b")));
        // sameFieldsIgnoreOrder accepts (b, a) against (a, b), while order-sensitive equals does
        // not.
        assertTrue(SchemaUtil.sameFieldsIgnoreOrder(s, ba));
        assertFalse(s.equals(ba));

        Schema nested = new Schema(null, Schema.createField(DataType.INT, "z"), Schema.createTupleField("t", s));
        // isSuperSet finds b string inside nested tuple t, so it looks below the top level;
        // renamed has no b anywhere.
        assertTrue(SchemaUtil.isSuperSet(nested, bOnly));
        assertFalse(SchemaUtil.isSuperSet(renamed, bOnly));
        // The dotted name removes a from inside tuple field t, which leaves t holding only b.
        Schema nestedRemoved = SchemaUtil.removeFields(nested, "t.a");
        assertEquals(bOnly, nestedRemoved.getField("t").getSchema());

        // Sanitizing renames fields by position (f_0, f_1) and recurses into tuple field t at
        // index 1, whose fields are renamed the same way.
        Schema sanitized = SchemaUtil.sanitizeFieldNames(nested);
        assertArrayEquals(new String[] { "f_0", "f_1" }, sanitized.getFieldNames());
        assertArrayEquals(new String[] { "f_0", "f_1" }, sanitized.getField(1).getSchema().getFieldNames());

        // header 4 + null mask 4 + int 4 + long 8
        Schema fixed = new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.LONG, "b"));
        assertEquals(20, SchemaUtil.getApproximateSize(fixed));
    }

    @Test
    public void typeCoercionAndSupertypes() throws Exception {
        CompleteDataType i = CompleteDataType.forInt();
        CompleteDataType l = CompleteDataType.forLong();
        CompleteDataType d = CompleteDataType.forDouble();
        CompleteDataType str = CompleteDataType.forString();

        // Numeric widening picks long for int with long in either argument order and double over
        // int; string with int has no common supertype, so null comes back.
        assertEquals(l, CompleteDataType.findSuperType(i, l));
        assertEquals(l, CompleteDataType.findSuperType(l, i));
        assertEquals(d, CompleteDataType.findSuperType(d, i));
        assertNull(CompleteDataType.findSuperType(str, i));

        // rateCoercion scores turning the receiver into the argument's type: int to int passes,
        // int to long gets the type-to-type score, and the narrowing long to int fails.
        assertEquals(CompleteDataType.SCORE_PASS, i.rateCoercion(i));
        assertEquals(CompleteDataType.TYPE_TO_TYPE_SCORE, i.rateCoercion(l));
        assertEquals(CompleteDataType.SCORE_FAIL, l.rateCoercion(i));

        // swizzleToType converts a string or boxed value to the target type: "5" gives Integer 5,
        // Integer 5 gives Long 5L, the text "null" gives null, and "[1,2]" gives a list for a list
        // type; the first argument only labels errors.
        assertEquals(5, TypeRegistries.swizzleToType("f", i, "5"));
        assertEquals(5L, TypeRegistries.swizzleToType("f", l, Integer.valueOf(5)));
        assertNull(TypeRegistries.swizzleToType("f", i, "null"));
        assertEquals(Arrays.asList(1, 2),
                TypeRegistries.swizzleToType("f", CompleteDataType.forIntList(), "[1,2]"));
        // Unparsable text throws a TupleException whose message names the field and quotes the
        // value.
        try {
            TypeRegistries.swizzleToType("f", i, "x");
            fail();
        } catch (TupleException e) {
            assertEquals("Field f: Invalid int value: \"x\"", e.getMessage());
        }
    }

    @Test
    public void badFieldTypes() {
        // "boolean" is not a DataType name here, and forName returns null for it rather than
        // throwing.
        assertNull(DataType.forName("boolean"));
        try {
            // A tuple field needs its schema, which createTupleField supplies; plain createField
            // refuses TUPLE.
            Schema.createField(DataType.TUPLE, "t");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Fields of type tuple can not be created without additional information", e.getMessage());
        }
        try {
            // LIST carries an element type, so forSimpleType refuses it.
            CompleteDataType.forSimpleType(DataType.LIST);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Can't make a SimpleType from type list", e.getMessage());
        }
        try {
            // Duplicate names are rejected when the schema is built, even when the two fields have
            // different types.
            new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.STRING, "a"));
            fail();
        } catch (StreamBaseIllegalArgumentException e) {
            // duplicate field name
        }
    }

    @Test
    public void unknownFields() throws Exception {
        Schema s = sample();
        // An index lookup signals absence with the NO_SUCH_FIELD constant, whereas getField
        // throws.
        assertEquals(Schema.NO_SUCH_FIELD, s.getFieldIndex("zz"));
        assertFalse(s.hasField("t.zz"));
        try {
            s.getField("zz");
            fail();
        } catch (TupleException e) {
            assertEquals("zz: No such field", e.getMessage());
        }
        // A miss below the top level is reported with the schema name and the path walked
        // ("S.t.zz"), unlike the top-level miss above, which has no prefix.
        try {
            s.getField("t.zz");
            fail();
        } catch (TupleException e) {
            assertEquals("S.t.zz: No such field", e.getMessage());
        }
        try {
            // Walking through a field that is not a tuple fails with its own message rather than
            // "No such field".
            s.getField("a.x");
            fail();
        } catch (TupleException e) {
            assertEquals("Field S.a is not a tuple", e.getMessage());
        }
        try {
            // subset fails on the unknown name even though "b" exists.
            s.subset(new String[] { "b", "zz" });
            fail();
        } catch (TupleException e) {
            assertEquals("zz: No such field", e.getMessage());
        }
    }
}
