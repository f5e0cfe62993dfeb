/*
 * Writes and reads tuple captures that carry their own schema, reads functions stored as
 * length-prefixed JSON, builds JSON objects describing named functions with an optional
 * environment tuple, and builds default-value expressions and schemas from data types.
 * putCaptureToBuffer and getCaptureFromBuffer share one layout: a 4-byte schema length, the schema
 * XML, padding to a word boundary, then the tuple bytes.
 */
package com.melnodor.sb.util.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SerializationUtil {

	public static void putCaptureToBuffer(ByteOrderedDataOutput data, Tuple javaRep) {
		String schemaStr = Xml.serialize(javaRep.getSchema().as_xml());
		// The length counts encoded bytes, not characters, so it matches the span that
		// getCaptureFromBuffer decodes with the same default charset.
		data.writeInt(schemaStr.getBytes().length);
		data.writeBytes(schemaStr);
		// The padding lets the reader find the tuple by rounding the schema length up to a word,
		// with no padding length stored.
		data.advanceToWordBoundary();
		javaRep.serialize(data);
	}

	/**
	 * Reads one capture starting at offset, stores the tuple in out[0] (out needs length of at
	 * least 1), and returns the bytes consumed, the schema's padding included. For example,
	 * schemaLen 100 and tuple length 40 return 144, and schemaLen 99 returns the same.
	 */
	public static int getCaptureFromBuffer(byte[] buf, ByteArrayUtils bau, int offset, Tuple out[])
			throws StreamBaseException {
		int curLen = 0;
		int schemaLen = bau.getInt(buf, offset + curLen);
		curLen += 4;
		// Decodes with the platform default charset, the same one getBytes used when the capture
		// was written.
		String schemaXml = new String(buf, offset + curLen, schemaLen);
		curLen += BitOps.roundToWord(schemaLen);
		Schema s = new Schema(schemaXml);
		// The tuple is read in bau's byte order, the order the buffer was written in.
		out[0] = new ReadOnlyTupleRep(s, buf, offset + curLen, bau.getByteOrder());
		curLen += out[0].getTupleLength();
		return curLen;
	}

	/**
	 * Builds the same object as makeFunctionJSONObject except that the text goes under "body"
	 * instead of "function_definition"; the ordered JSONObject keeps name, environment and body in
	 * insertion order.
	 */
	public static JSONObject makeFunctionJSONObjectFromBody(String name, Tuple environment, String body, EnumSet<TupleJSONUtil.Options> options) {
		JSONObject obj = new JSONObject(true);
		if (name != null) {
			obj.put("name", name);
		}
		// A null environment or one with zero fields writes neither environment key, so readers
		// must treat both as optional.
		if (environment != null && environment.getSchema().getFieldCount() > 0) {
			obj.put("environmentSchema", SchemaJSONUtil.toJSON(environment.getSchema()));
			obj.put("environment", TupleJSONUtil.toJSONObject(environment, options));
		}
		obj.put("body", body);
		return obj;
	}

	public static JSONObject makeFunctionJSONObject(String name, Tuple environment, String funcRep, EnumSet<TupleJSONUtil.Options> options) {
		JSONObject obj = new JSONObject(true);
		if (name != null) {
			obj.put("name", name);
		}
		if (environment != null && environment.getSchema().getFieldCount() > 0) {
			obj.put("environmentSchema", SchemaJSONUtil.toJSON(environment.getSchema()));
			obj.put("environment", TupleJSONUtil.toJSONObject(environment, options));
		}
		obj.put("function_definition", funcRep);
		return obj;
	}

	public static String makeFunctionJSONString(String name, Tuple environment, String stringRep, EnumSet<TupleJSONUtil.Options> options)
			throws TupleException {
		JSONObject obj = makeFunctionJSONObject(name, environment, stringRep, options);
		return JSON.toJSONString(obj);
	}

	/**
	 * Reads a 4-byte length in bau's byte order, then that many bytes of JSON; the returned count
	 * includes the prefix, so a length of 30 returns 34, with no word padding skipped.
	 */
	public static Pair<Function, Integer> read(CompleteDataType.FunctionType type, byte[] bytes, int offset, ByteArrayUtils bau)
			throws StreamBaseException {
		int lengthOfMetadata = bau.getInt(bytes, offset);
		String jsonString = new String(bytes, offset + 4, lengthOfMetadata);
		Function func = TupleJSONUtil.readFunctionFromJSON(type, JSON.parse(jsonString), true);
		return Pair.create(func, 4 + lengthOfMetadata);
	}
	
	public static String buildDefaultStringExpr(CompleteDataType type) {
		StringBuilder buf = new StringBuilder();
		doBuildDefaultExpr(buf, type);
		// The expression is printed to standard output on every call before it is returned.
		System.out.println(buf.toString());
		return buf.toString();
	}

	/**
	 * Recurses into nested tuple types; for fields a and b of plain types X and Y it yields
	 * "tuple(X() AS a,Y() AS b)".
	 */
	private static void doBuildDefaultExpr(StringBuilder buffer, CompleteDataType type) {
		if (type instanceof CompleteDataType.TupleType) {
			CompleteDataType.TupleType tupleType = (CompleteDataType.TupleType)type;
			buffer.append("tuple(");
			for (Schema.Field field : tupleType.getSchema()) {
				doBuildDefaultExpr(buffer, field.getCompleteDataType());
				buffer.append(" AS ").append(field.getName()).append(',');
			}
			// Removes only the trailing comma, so a tuple with zero fields gives "tuple()".
			if (buffer.charAt(buffer.length()-1) == ',') {
				buffer.deleteCharAt(buffer.length()-1);
			}
			buffer.append(')');
		} else {
			buffer.append(type.toHumanString()).append("()");
		}
	}
	
	public static Schema buildSchema(List<String> names, List<CompleteDataType> types) {
		if (types.size() != names.size()) {
			throw new IllegalArgumentException("list of names and list of types have to be of the same size");
		}
		// Field n pairs names[n] with types[n]; the size check above guarantees both indexes
		// exist.
		List<Schema.Field> fields = new ArrayList<Schema.Field>(names.size());
		for (int n=0; n<names.size(); n++) {
			fields.add(new Schema.Field(names.get(n), types.get(n)));
		}
		return new Schema(null, fields);
	}
}
