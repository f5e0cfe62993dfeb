/*
 * Converts between tuples and fastjson values in both directions, dispatching on the field's data
 * type and recursing through lists, nested tuples, captures and function environments. Writing
 * goes through valueToJSON, which relies on Java casts to check each value's class, so a wrong
 * class shows up as a ClassCastException. Reading parses text once, then setTupleFromValue and
 * jsonToValue walk the parsed structure and fill tuples field by field. A strict flag, passed down
 * every level, decides whether unknown names and extra array values fail or are skipped. The class
 * holds no state, so its methods can be called from any thread on separate tuples.
 */
package com.melnodor.sb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melnodor.sb.internal.CoercedFunction;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Converts tuples and field values to and from JSON. A tuple is written as a JSON object keyed by
 * field name, or as a JSON array of its values in field order; both forms are read back.
 * <ul>
 * <li>int, long, double, bool and string values are JSON numbers, booleans and strings. A NaN or
 * infinite double, which JSON cannot hold as a number, is written as the string "NaN",
 * "Infinity" or "-Infinity".
 * <li>A timestamp is its {@link Timestamp#toString()} text, read back with
 * {@link Timestamp#fromString(String)}.
 * <li>A blob is Base64 text.
 * <li>A list is a JSON array; a nested tuple is a nested object or array.
 * <li>A function is the object built by {@link SerializationUtil} ("name", "environmentSchema",
 * "environment", and "function_definition" or "body"). A coerced function is wrapped as
 * {"inner", "innerType", "inTransformer", "outTransformer"}, as in CoercedFunction.getJSON.
 * <li>A capture is {"schema": the schema JSON of {@link SchemaJSONUtil}, "value": the tuple},
 * since a capture type does not name the schema of its value.
 * </ul>
 * Reading checks every value against the field's type, and a mismatch is a TupleException naming
 * the field.
 */
public class TupleJSONUtil {

    /**
     * Choices for writing JSON.
     */
    public enum Options {
        /** Write tuples as JSON arrays of their values in field order. */
        PREFER_LIST,
        /** Write tuples as JSON objects keyed by field name. This is also the default. */
        PREFER_MAP,
        /**
         * Write null fields of tuples in object form as JSON null instead of leaving them out. In
         * array form null fields are always written, to keep the positions.
         */
        INCLUDE_NULL_FIELDS
    }

    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private TupleJSONUtil() { }

    /**
     * The two keys of a capture object; the writer and the reader both use them, so a change here
     * changes the format on both sides.
     */
    private static final String CAPTURE_SCHEMA = "schema";
    private static final String CAPTURE_VALUE = "value";

    //
    // Writing
    //

    /**
     * Returns the tuple as a JSON object keyed by field name. PREFER_LIST applies to the nested
     * tuples only, since the result is always an object.
     */
    public static JSONObject toJSONObject(Tuple tuple, EnumSet<Options> options) {
        // An ordered fastjson object keeps the schema's field order in the output text.
        JSONObject obj = new JSONObject(true);
        boolean includeNulls = options.contains(Options.INCLUDE_NULL_FIELDS);
        for (Schema.Field field : tuple.getSchema().getFields()) {
            Object value = tuple.getField(field);
            // Null fields are left out unless asked for, so a reader treats a missing field as
            // untouched rather than nulled.
            if (value != null || includeNulls) {
                obj.put(field.getName(), valueToJSON(field.getCompleteDataType(), value, options));
            }
        }
        return obj;
    }

    /**
     * Returns the tuple as JSON text in object form, leaving out null fields. For example
     * {"a":1,"b":"x","c":[1,2],"t":{"x":1.5},"ts":"2024-01-02 03:04:05.000+0000"}.
     */
    public static String toJSONMapString(Tuple tuple) {
        // PREFER_MAP also makes every nested tuple an object, not an array.
        EnumSet<Options> options = EnumSet.of(Options.PREFER_MAP);
        return toJSONString(toJSONObject(tuple, options), options);
    }

    /**
     * Returns the JSON text of one field value of the field's type; a null value gives "null".
     * Only the field's type is used, so a placeholder field may carry it.
     *
     * @throws StreamBaseException if the value is not of the field's type
     */
    public static String fieldObjectToJsonString(Schema.Field field, Object value, EnumSet<Options> options)
            throws StreamBaseException {
        // Only a ClassCastException from the casts in valueToJSON is turned into a
        // StreamBaseException here; an unsupported type still escapes as IllegalArgumentException.
        try {
            return toJSONString(valueToJSON(field.getCompleteDataType(), value, options), options);
        } catch (ClassCastException e) {
            throw new StreamBaseException("Field " + field.getName() + ": a value of class "
                    + value.getClass().getName() + " is not of type " + field.getCompleteDataType().toHumanString(), e);
        }
    }

    /**
     * Returns the JSON text of a function; a null function gives "null". The same function and
     * options always give the same text.
     */
    public static String functionToJSONString(Function f, EnumSet<Options> options) {
        return toJSONString(f == null ? null : functionToJSON(f, options), options);
    }

    private static String toJSONString(Object json, EnumSet<Options> options) {
        // fastjson drops null map values by default, so without this feature the nulls
        // toJSONObject kept would vanish from the text.
        if (options.contains(Options.INCLUDE_NULL_FIELDS)) {
            return JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
        }
        return JSON.toJSONString(json);
    }

    /**
     * The tuple in array form with PREFER_LIST (and no PREFER_MAP), otherwise in object form.
     */
    private static Object tupleToJSON(Tuple tuple, EnumSet<Options> options) {
        // When both PREFER_LIST and PREFER_MAP are given, object form wins.
        if (options.contains(Options.PREFER_LIST) && !options.contains(Options.PREFER_MAP)) {
            JSONArray arr = new JSONArray();
            for (Schema.Field field : tuple.getSchema().getFields()) {
                // Null fields are added as JSON null so later values keep their positions.
                arr.add(valueToJSON(field.getCompleteDataType(), tuple.getField(field), options));
            }
            return arr;
        }
        return toJSONObject(tuple, options);
    }

    /**
     * Converts a value as held in a tuple to its JSON value. A value of the wrong class gives a
     * ClassCastException.
     */
    private static Object valueToJSON(CompleteDataType type, Object value, EnumSet<Options> options) {
        if (value == null) {
            return null;
        }
        switch (type.getDataType()) {
        case INT:
            // Each cast checks the value's class; a wrong class throws ClassCastException for the
            // caller to report.
            return (Integer) value;
        case LONG:
            return (Long) value;
        case BOOL:
            return (Boolean) value;
        case STRING:
            // Any CharSequence is accepted and written as its String form.
            return ((CharSequence) value).toString();
        case DOUBLE:
            // Unboxing a non-Double throws ClassCastException, like the other cases.
            double d = (Double) value;
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                // Gives "NaN", "Infinity" or "-Infinity".
                return Double.toString(d);
            }
            // Finite values are returned as the original boxed Double.
            return value;
        case TIMESTAMP:
            return ((Timestamp) value).toString();
        case BLOB:
            // The bytes are copied out of the view and encoded without line breaks, so the JSON
            // string stays on one line.
            return Base64.encodeBytes(((ByteArrayView) value).copyBytes(), Base64.DONT_BREAK_LINES);
        case LIST:
            JSONArray arr = new JSONArray();
            CompleteDataType elementType = type.getElementType();
            // Each element is converted with the element type, recursing for lists of lists; a
            // null element becomes JSON null.
            for (Object element : (List<?>) value) {
                arr.add(valueToJSON(elementType, element, options));
            }
            return arr;
        case TUPLE:
            return tupleToJSON((Tuple) value, options);
        case CAPTURE:
            Tuple capture = (Tuple) value;
            JSONObject obj = new JSONObject(true);
            // The schema is stored with the value because the capture type does not name it, and
            // the reader needs it to build the tuple.
            obj.put(CAPTURE_SCHEMA, SchemaJSONUtil.toJSON(capture.getSchema()));
            obj.put(CAPTURE_VALUE, tupleToJSON(capture, options));
            return obj;
        case FUNCTION:
            return functionToJSON((Function) value, options);
        default:
            // Thrown for data types no case handles.
            throw new IllegalArgumentException("Unsupported type " + type.toHumanString());
        }
    }

    /**
     * The function JSON of BasicFunction.getJSON, with the given options for the environment. A
     * coerced function wraps its inner function's JSON with the inner type and both coercions.
     */
    private static JSONObject functionToJSON(Function f, EnumSet<Options> options) {
        // Only AbstractFunction exposes environment bindings, so other functions are written with
        // a null environment.
        Tuple environment = null;
        if (f instanceof AbstractFunction) {
            AbstractFunction af = (AbstractFunction) f;
            environment = af.getEnvironmentBindings();
            if (af.isCoerced()) {
                JSONObject obj = new JSONObject(true);
                // The inner JSON is built from af itself, so its name, environment and text are
                // those of the coerced function.
                obj.put("inner", plainFunctionToJSON(af, environment, options));
                obj.put("innerType", SchemaJSONUtil.toJSON(af.getInnerType()));
                obj.put("inTransformer", af.getInputCoercion());
                obj.put("outTransformer", af.getOutputCoercion());
                return obj;
            }
        }
        return plainFunctionToJSON(f, environment, options);
    }

    private static JSONObject plainFunctionToJSON(Function f, Tuple environment, EnumSet<Options> options) {
        // As in BasicFunction.getJSON, the string rep takes priority over the body.
        if (f.getStringRep() == null) {
            // With no string rep, the body is written instead.
            return SerializationUtil.makeFunctionJSONObjectFromBody(f.getName(), environment, f.getBody(), options);
        }
        return SerializationUtil.makeFunctionJSONObject(f.getName(), environment, f.getStringRep(), options);
    }

    //
    // Reading
    //

    /**
     * Sets the tuple's fields from JSON text: an object keyed by field name, or an array of values
     * in field order. Fields the JSON does not mention are left as they are; unknown field names
     * are an error.
     *
     * @throws StreamBaseException if the text is not valid JSON, names an unknown field or holds
     *         a value of the wrong type
     */
    public static void setTupleFromJSON(Tuple tuple, String json) throws StreamBaseException {
        // Parsing from text is always strict, so unknown fields and too many array values fail.
        setTupleFromValue(tuple, parse(json), true);
    }

    /**
     * Sets the tuple's fields from a JSON object keyed by field name. Fields the object does not
     * mention are left as they are.
     *
     * @param strict if true, a name that is not a field of the tuple's schema is an error; if
     *        false, such names are skipped. It applies to nested tuples as well.
     * @throws StreamBaseException if a value is of the wrong type, or (when strict) for an unknown
     *         field name
     */
    public static void setTuple(Tuple tuple, JSONObject object, boolean strict) throws StreamBaseException {
        setTupleFromValue(tuple, object, strict);
    }

    /**
     * Parses one value of the field's type from JSON text; "null" gives null. For example a list
     * of ints from "[1,2,null]", a tuple from an object or array, a function from its JSON object.
     *
     * @throws StreamBaseException if the text is not valid JSON or does not hold a value of the
     *         field's type
     */
    public static Object jsonToFieldObject(Schema.Field field, String json) throws StreamBaseException {
        // The field name is used only in error messages.
        return jsonToValue(field.getName(), field.getCompleteDataType(), parse(json), true);
    }

    /**
     * Builds a function of the given type from its parsed JSON (see functionToJSONString); a JSON
     * null gives null.
     *
     * @param strict passed on to setTuple for the function's environment
     * @throws StreamBaseException if the JSON is not a function's JSON
     */
    public static Function readFunctionFromJSON(CompleteDataType.FunctionType type, Object json, boolean strict)
            throws StreamBaseException {
        if (json == null) {
            return null;
        }
        // Checked before asJSONObject so the message says a function was expected.
        if (!(json instanceof Map)) {
            throw new StreamBaseException("A function must be a JSON object, not " + JSON.toJSONString(json));
        }
        JSONObject obj = asJSONObject(json);
        // The presence of the key marks a coerced function even if its value is null; a null value
        // then fails just below as a null inner function.
        if (obj.containsKey("inner")) {
            CompleteDataType innerType = SchemaJSONUtil.typeFromJSON(obj.get("innerType"));
            if (!(innerType instanceof CompleteDataType.FunctionType)) {
                throw new StreamBaseException("The innerType of a coerced function must be a function type, not "
                        + innerType.toHumanString());
            }
            // The inner function is read with the innerType from the JSON, while the result gets
            // the requested type.
            Function inner = readFunctionFromJSON((CompleteDataType.FunctionType) innerType, obj.get("inner"), strict);
            if (inner == null) {
                throw new StreamBaseException("A coerced function has a null inner function");
            }
            return new CoercedFunction(type, (AbstractFunction) inner, obj.get("inTransformer"), obj.get("outTransformer"));
        }
        Tuple environment = null;
        // An environment is built only when its schema is given; environment values without a
        // schema are ignored.
        if (obj.get("environmentSchema") != null) {
            Schema environmentSchema = SchemaJSONUtil.schemaFromJSON(asJSONObject(obj.get("environmentSchema")));
            environment = environmentSchema.createTuple();
            // With a schema but no values, the environment is an empty tuple from createTuple.
            if (obj.get("environment") != null) {
                setTupleFromValue(environment, obj.get("environment"), strict);
            }
        }
        String stringRep = obj.getString("function_definition");
        String body = obj.getString("body");
        // One of the two is required; if both are present both are kept, and the writer gives the
        // string rep priority.
        if (stringRep == null && body == null) {
            throw new StreamBaseException("A function needs a \"function_definition\" or a \"body\": "
                    + JSON.toJSONString(json));
        }
        return new BasicFunction(type, environment, stringRep, body, obj.getString("name"));
    }

    private static Object parse(String json) throws StreamBaseException {
        try {
            // fastjson gives a JSONObject, a JSONArray, or a boxed number, string or boolean,
            // which the reading methods below dispatch on.
            return JSON.parse(json);
        } catch (JSONException e) {
            throw new StreamBaseException("Invalid JSON: " + json, e);
        }
    }

    private static JSONObject asJSONObject(Object json) throws StreamBaseException {
        // Other Map classes are copied into an ordered JSONObject with keys made strings through
        // String.valueOf.
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        if (json instanceof Map) {
            JSONObject obj = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                obj.put(String.valueOf(e.getKey()), e.getValue());
            }
            return obj;
        }
        throw new StreamBaseException("Expected a JSON object, not " + JSON.toJSONString(json));
    }

    /**
     * Sets the tuple's fields from a JSON object (by name) or array (by position).
     */
    private static void setTupleFromValue(Tuple tuple, Object json, boolean strict) throws StreamBaseException {
        Schema schema = tuple.getSchema();
        if (json instanceof Map) {
            // Keys are unique within a map, so each field is set at most once per object.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                String name = String.valueOf(e.getKey());
                int index = schema.getFieldIndex(name);
                if (index == Schema.NO_SUCH_FIELD) {
                    // Non-strict reading skips unknown names silently.
                    if (strict) {
                        throw new TupleException("Unknown field \"" + name + "\"; the fields are "
                                + schema.toHumanString());
                    }
                    continue;
                }
                setFieldFromJSON(tuple, schema.getField(index), e.getValue(), strict);
            }
        } else if (json instanceof List) {
            List<?> values = (List<?>) json;
            int fieldCount = schema.getFieldCount();
            // Extra values are an error only when strict; otherwise they are dropped. Fewer values
            // than fields set only the leading ones, e.g. [1,2] for three fields leaves the third
            // as it was.
            if (values.size() > fieldCount && strict) {
                throw new TupleException("Too many values: " + values.size() + " given for the "
                        + fieldCount + " fields of " + schema.toHumanString());
            }
            for (int i = 0; i < Math.min(values.size(), fieldCount); i++) {
                setFieldFromJSON(tuple, schema.getField(i), values.get(i), strict);
            }
        } else {
            throw new TupleException("A tuple must be a JSON object or array, not " + JSON.toJSONString(json));
        }
    }

    private static void setFieldFromJSON(Tuple tuple, Schema.Field field, Object json, boolean strict)
            throws StreamBaseException {
        Object value = jsonToValue(field.getName(), field.getCompleteDataType(), json, strict);
        if (value == null) {
            // JSON null clears the field, whereas a missing name leaves its old value in place.
            tuple.setNull(field);
        } else {
            tuple.setField(field, value);
        }
    }

    /**
     * Converts a parsed JSON value to the value a tuple holds for the type; JSON null gives null.
     */
    private static Object jsonToValue(String name, CompleteDataType type, Object json, boolean strict)
            throws StreamBaseException {
        if (json == null) {
            return null;
        }
        switch (type.getDataType()) {
        case INT:
            try {
                // intValueExact rejects a fraction or an out-of-range number, e.g. 1.0 gives 1,
                // but 1.5 or 3000000000 fail with a message naming the field.
                return Integer.valueOf(toBigDecimal(name, type, json).intValueExact());
            } catch (ArithmeticException e) {
                throw wrongValue(name, type, json);
            }
        case LONG:
            try {
                return Long.valueOf(toBigDecimal(name, type, json).longValueExact());
            } catch (ArithmeticException e) {
                throw wrongValue(name, type, json);
            }
        case DOUBLE:
            if (json instanceof Number) {
                // Any JSON number is accepted and widened or rounded to a double; a BigDecimal may
                // lose digits.
                return Double.valueOf(((Number) json).doubleValue());
            }
            // Only the three exact strings the writer produces are accepted; any other string is
            // an error.
            if ("NaN".equals(json) || "Infinity".equals(json) || "-Infinity".equals(json)) {
                return Double.valueOf((String) json);
            }
            throw wrongValue(name, type, json);
        case BOOL:
            if (json instanceof Boolean) {
                // Only a JSON boolean is accepted; the string "true" is not converted.
                return json;
            }
            throw wrongValue(name, type, json);
        case STRING:
            // Numbers are not converted to strings; only a JSON string is accepted.
            if (json instanceof String) {
                return json;
            }
            throw wrongValue(name, type, json);
        case TIMESTAMP:
            if (json instanceof String) {
                try {
                    return Timestamp.fromString((String) json);
                } catch (StreamBaseException e) {
                    // The parse error is kept as the cause and the field name is added.
                    throw new TupleException("Field " + name + ": invalid timestamp value: \"" + json + "\"", e);
                }
            }
            throw wrongValue(name, type, json);
        case BLOB:
            if (json instanceof String) {
                byte[] bytes = Base64.decode((String) json);
                // A null result from the decoder is taken as invalid Base64.
                if (bytes == null) {
                    throw new TupleException("Field " + name + ": invalid Base64 blob value: \"" + json + "\"");
                }
                return ByteArrayView.makeView(bytes);
            }
            throw wrongValue(name, type, json);
        case LIST:
            if (json instanceof List) {
                CompleteDataType elementType = type.getElementType();
                // Element errors report the list's field name; null elements stay null in the
                // result.
                List<Object> list = new ArrayList<Object>(((List<?>) json).size());
                for (Object element : (List<?>) json) {
                    list.add(jsonToValue(name, elementType, element, strict));
                }
                return list;
            }
            throw wrongValue(name, type, json);
        case TUPLE:
            if (json instanceof Map || json instanceof List) {
                // The nested tuple comes from the type's schema, so fields the JSON leaves out
                // keep createTuple's defaults.
                Tuple nested = type.getSchema().createTuple();
                setTupleFromValue(nested, json, strict);
                return nested;
            }
            throw wrongValue(name, type, json);
        case CAPTURE:
            // A capture needs a non-null schema entry because its value's schema comes from the
            // JSON, not from the type.
            if (json instanceof Map && ((Map<?, ?>) json).get(CAPTURE_SCHEMA) != null) {
                Map<?, ?> obj = (Map<?, ?>) json;
                Schema schema = SchemaJSONUtil.schemaFromJSON(asJSONObject(obj.get(CAPTURE_SCHEMA)));
                Tuple capture = schema.createTuple();
                // A missing or null value gives an empty capture tuple of that schema.
                if (obj.get(CAPTURE_VALUE) != null) {
                    setTupleFromValue(capture, obj.get(CAPTURE_VALUE), strict);
                }
                return capture;
            }
            throw wrongValue(name, type, json);
        case FUNCTION:
            // A JSON null or non-object is handled inside readFunctionFromJSON.
            return readFunctionFromJSON((CompleteDataType.FunctionType) type, json, strict);
        default:
            throw new TupleException("Field " + name + ": unsupported type " + type.toHumanString());
        }
    }

    private static BigDecimal toBigDecimal(String name, CompleteDataType type, Object json) throws TupleException {
        if (json instanceof BigDecimal) {
            return (BigDecimal) json;
        } else if (json instanceof BigInteger) {
            return new BigDecimal((BigInteger) json);
        } else if (json instanceof Integer || json instanceof Long || json instanceof Short || json instanceof Byte) {
            // Boxed integer kinds convert through long, which is exact for all of them.
            return BigDecimal.valueOf(((Number) json).longValue());
        } else if (json instanceof Number) {
            try {
                // Other numbers go through their text, e.g. a Double 1.5 becomes 1.5; NaN or
                // infinity text fails to parse and becomes a field error.
                return new BigDecimal(json.toString());
            } catch (NumberFormatException e) {
                throw wrongValue(name, type, json);
            }
        }
        throw wrongValue(name, type, json);
    }

    /**
     * Returns rather than throws so callers can write throw wrongValue(...) and the compiler sees
     * the branch end.
     */
    private static TupleException wrongValue(String name, CompleteDataType type, Object json) {
        return new TupleException("Field " + name + ": invalid " + type.toHumanString() + " value: "
                + JSON.toJSONString(json));
    }
}
