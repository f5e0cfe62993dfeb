/*
 * Converts schemas and complete data types to and from fastjson objects. A registry keyed by data
 * type holds one converter per kind: simple types are written as just a type name, while list,
 * tuple, function and capture types nest further JSON built by recursive calls to toJSON,
 * typeFromJSON and schemaFromJSON. A schema becomes an object with an optional name and a fields
 * array of name and type pairs. Parsing reverses this and accepts each field type either as an
 * object with a "type" key or as a bare type-name string.
 */
package com.melnodor.sb.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchemaJSONUtil {

    /**
     * Paired encoder and decoder for one kind of data type; both directions must agree on the keys
     * they use.
     */
    private static abstract class FieldToJSON implements DataType.Registry.Functor {
        public abstract JSONObject toJSON(CompleteDataType t);
        public abstract CompleteDataType fromJSON(JSONObject obj) throws StreamBaseException;
    }

    /**
     * Populated in the static block; finishedRegistering ends registration after the last entry.
     */
    private static DataType.Registry<FieldToJSON> registry = new DataType.Registry<FieldToJSON>();
    static {
        // One shared converter serves all seven simple types, because only the type name has to be
        // stored.
        registry.register(Arrays.asList(DataType.INT, DataType.LONG, DataType.BOOL, DataType.DOUBLE,
                                        DataType.BLOB, DataType.STRING, DataType.TIMESTAMP),
                          new FieldToJSON() {
            @Override
            public JSONObject toJSON(CompleteDataType t) {
                // The ordered JSONObject keeps keys in insertion order, so "type" is written
                // first.
                JSONObject ret = new JSONObject(true);
                ret.put("type", t.getDataType().getName());
                return ret;
            }

            @Override
            public CompleteDataType fromJSON(JSONObject obj) {
                assert obj.containsKey("type");
                String typeString = obj.getString("type");
                return CompleteDataType.forSimpleType(DataType.forName(typeString));
            }
        });
        registry.register(DataType.LIST, new FieldToJSON() {
            @Override
            public JSONObject toJSON(CompleteDataType t) {
                JSONObject ret = new JSONObject(true);
                ret.put("type", "list");
                // Recurses on the element type, so a list of lists nests one elementType object
                // inside another.
                ret.put("elementType", SchemaJSONUtil.toJSON(t.getElementType()));
                return ret;
            }

            @Override
            public CompleteDataType fromJSON(JSONObject obj) throws StreamBaseException {
                assert obj.containsKey("elementType");
                // The cast accepts only the object form that toJSON writes; the bare-string form
                // that typeFromJSON also allows would raise ClassCastException here.
                JSONObject elementTypeJSON = (JSONObject) obj.get("elementType");
                return CompleteDataType.forList(SchemaJSONUtil.typeFromJSON(elementTypeJSON));
            }
        });
        registry.register(DataType.TUPLE, new FieldToJSON() {
            @Override
            public JSONObject toJSON(CompleteDataType t) {
                JSONObject ret = new JSONObject(true);
                ret.put("type", "tuple");
                ret.put("schema", SchemaJSONUtil.toJSON(t.getSchema()));
                return ret;
            }

            @Override
            public CompleteDataType fromJSON(JSONObject obj)
                    throws StreamBaseException {
                assert obj.containsKey("schema");
                JSONObject schemaJSON = (JSONObject) obj.get("schema");
                return CompleteDataType.forTuple(SchemaJSONUtil.schemaFromJSON(schemaJSON));
            }
        });
        registry.register(DataType.FUNCTION, new FieldToJSON() {
            @Override
            public JSONObject toJSON(CompleteDataType t) {
                JSONObject ret = new JSONObject(true);
                ret.put("type", "function");
                // A function type stores both its argument schema and its return type, and
                // fromJSON rebuilds the type from those two keys.
                ret.put("argumentSchema", SchemaJSONUtil.toJSON(t.getArgumentSchema()));
                ret.put("returnType", SchemaJSONUtil.toJSON(t.getReturnType()));
                return ret;
            }

            @Override
            public CompleteDataType fromJSON(JSONObject obj) throws StreamBaseException {
                JSONObject argSchemaJSON = (JSONObject) obj.get("argumentSchema");
                Schema argSchema = SchemaJSONUtil.schemaFromJSON(argSchemaJSON);
                JSONObject returnTypeJSON = (JSONObject) obj.get("returnType");
                CompleteDataType retType = SchemaJSONUtil.typeFromJSON(returnTypeJSON);
                return CompleteDataType.forFunction(argSchema, retType);
            }
        });
        registry.register(DataType.CAPTURE, new FieldToJSON() {
            @Override
            public JSONObject toJSON(CompleteDataType t) {
                JSONObject ret = new JSONObject(true);
                ret.put("type", "capture");
                // The cast requires a CaptureType, and only its capture name is stored.
                ret.put("typeName", ((CompleteDataType.CaptureType)t).getCaptureName());
                return ret;
            }
            @Override
            public CompleteDataType fromJSON(JSONObject obj) {
                String typeName = obj.getString("typeName");
                return CompleteDataType.forCapture(typeName);
            }
        });

        registry.finishedRegistering();
    }

    /**
     * Dispatches on the JSON shape: an object is routed by its "type" string to the registered
     * converter, while a plain string must name a simple type. Any IllegalArgumentException raised
     * during conversion is rethrown as StreamBaseException, so callers handle a single checked
     * type.
     */
    public static CompleteDataType typeFromJSON(Object object) throws StreamBaseException {
        try {
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject) object;
                String typeString = obj.getString("type");
                DataType typ = DataType.forName(typeString);
                FieldToJSON fromJSON = registry.get(typ);
                return fromJSON.fromJSON(obj);
            } else if (object instanceof String) {
                String str = (String) object;
                DataType typ = DataType.forName(str);
                return CompleteDataType.forSimpleType(typ);
            } else {
                throw new StreamBaseException("Can only convert JSON objects and strings to data types.");
            }
        } catch (IllegalArgumentException ex) {
            throw new StreamBaseException(ex);
        }
    }

    /**
     * The name is optional and stays null when absent. The schema's fields follow the array's
     * order, and each field type may take either form that typeFromJSON accepts.
     */
    public static Schema schemaFromJSON(JSONObject obj) throws StreamBaseException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        String name = null;
        if (obj.containsKey("name")) {
            name = obj.getString("name");
        }
        JSONArray arr = (JSONArray) obj.get("fields");
        for (Object f : arr) {
            JSONObject jsonField = (JSONObject) f;
            fields.add(new Schema.Field(jsonField.getString("name"),
                                        typeFromJSON(jsonField.get("type"))));
        }
        return new Schema(name, fields);
    }

    public static Schema schemaFromJSONString(String s) throws StreamBaseException {
        return schemaFromJSON(JSON.parseObject(s));
    }

    public static JSONObject toJSON(CompleteDataType t) {
        FieldToJSON toJSON = registry.get(t);
        return toJSON.toJSON(t);
    }

    public static String toJSONString(CompleteDataType t) {
        return JSON.toJSONString(toJSON(t));
    }

    public static JSONObject toJSON(Schema s) {
        JSONObject obj = new JSONObject(true);
        // A null or empty name is left out, so parsing the result gives a schema whose name is
        // null.
        if (!Util.isEmpty(s.getName())) {
            obj.put("name", s.getName());
        }
        JSONArray arr = new JSONArray();
        for (Schema.Field f : s.fields()) {
            JSONObject field = new JSONObject();
            field.put("name", f.getName());
            // Field types go through the registry, so each one is written in object form.
            field.put("type", toJSON(f.getCompleteDataType()));
            arr.add(field);
        }
        obj.put("fields", arr);
        return obj;
    }

    public static String toJSONString(Schema s) {
        return JSON.toJSONString(toJSON(s));
    }
}
