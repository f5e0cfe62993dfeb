/*
 * Maps each tuple data type to an accessor object and routes the public static calls to the
 * accessor found for a field or complete type. The accessors are built and registered once, in the
 * static initializer. Each accessor sets a tuple field from a loosely typed value, reads a
 * non-null field, renders a value as text for CSV-style output or through a Tuple.TupleFormatter,
 * and converts raw input into the type's native Java value. Conversion is the hub: setField
 * implementations call swizzleToType, and both the list accessor and the static swizzleToType call
 * back into the registry for element types. The registry is shared static state, filled by class
 * initialization before any static method can run.
 */
package com.melnodor.sb.util;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class implements a Registry that contains instances of FieldAccessor for the different datatypes.
 * It also has functions to set a tuple field, format the field into a String and perform type conversions
 * in various forms across the different data types.
 */
public class TypeRegistries {

    /**
     * One shared string/byte converter, used by the STRING, BLOB and FUNCTION accessors whenever a
     * byte[] or ByteArrayView must become text or text must become bytes.
     */
    private static final StringManipulator sms = StringManipulator.getManipulator();

    /**
     * Only static members are used, so no instance is ever created.
     */
    private TypeRegistries() { /* non-instantiable */}

    /**
     * Per-type accessor that sets, reads, formats and converts the values of tuple fields.
     */
    private abstract static class FieldAccessor<Type> implements DataType.Registry.Functor {
        /**
         * Sets the field from an arbitrary value by converting it with this accessor's
         * swizzleToType. Every implementation in this class returns 0. The scalar types pass a
         * null format to the four-argument overload, while TUPLE, CAPTURE, LIST and FUNCTION pass
         * CSV.DEFAULT_FORMAT, because their conversions parse text with it.
         */
        public abstract int setField(Tuple t, Schema.Field field, Object value) throws NullValueException,
                TupleException;

        /**
         * Format-aware variant; the format only matters when the value must be parsed from text,
         * for example timestamps, nested tuples and lists.
         */
        public abstract int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                throws NullValueException, TupleException;

        /**
         * Return the value of the specified field, which must not be null (see Tuple.isNull()).
         * 
         * @param t the Tuple to inspect
         * @param f the field to retrieve
         */
        public abstract Type getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException;

        /**
         * Return the value of the specified field in string form, with optional CSV formatting. If the
         * field is null, return the given nullString instead.
         * 
         * @param t
         * @param f
         * @param format
         * @param verbose true for verbose output
         * @param showTupleId true to show TupleId, if any
         * @param nullString string to use for null values
         * @param hexEncodeBlobs true to hex-encode blob values
         */
        public String toString(Tuple t, Schema.Field f, CSV.FormatInfo format, boolean verbose, boolean showTupleId,
                String nullString, boolean hexEncodeBlobs) throws TupleException {
            // Reads the field as a generic object and hands it to the value overload with the
            // field's own complete type. LIST overrides this method so that it reads with getList
            // and passes the element type instead.
            return toString(t.getField(f), f.getCompleteDataType(), format, verbose, showTupleId, nullString,
                    hexEncodeBlobs);
        }

        public String toString(Object value, CompleteDataType completeType, CSV.FormatInfo format, boolean verbose,
                boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
            // Default rendering, used by BOOL, DOUBLE, INT, LONG, STRING and TIMESTAMP, which do
            // not override it. The format, verbose, showTupleId and hexEncodeBlobs arguments are
            // ignored here, and only null is mapped to nullString.
            return value == null ? nullString : value.toString();
        }

        /**
         * Format the value of the specified field with the given formatter. A null field is passed to the formatter as null.
         */
        public final CharSequence formatField(Tuple t, Schema.Field f, Tuple.TupleFormatter formatter)
                throws TupleException {
            // The null test must come first because getNonNullField requires a non-null field. A
            // null field therefore reaches formatValue as a null value, and each formatter method
            // must accept null.
            Type value = t.isNull(f) ? null : getNonNullField(t, f);
            // Passes the field's complete type so that container accessors (LIST) can find their
            // element type.
            return formatValue(value, f.getCompleteDataType(), formatter);
        }

        /**
         * Type-specific dispatch to the matching Tuple.TupleFormatter method. Nulls are passed
         * through unless an accessor handles them itself, as CAPTURE does.
         */
        public abstract CharSequence formatValue(Type value, CompleteDataType completeType,
                Tuple.TupleFormatter formatter) throws TupleException;

        /**
         * Convert the specified raw data into this field's native type. This is to be used for tasks like converting between CSV
         * and native types, and parsing text into native types.
         * 
         * Throw a TupleException if the field conversion fails for any reason.
         */
        public abstract Object swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                CSV.FormatInfo csvFormat) throws TupleException;

    }

    /**
     * The registry itself.
     */
    private static DataType.Registry<FieldAccessor<?>> accessorRegistry;

    static {
        // Created and filled entirely within this static block, so the registry is complete before
        // any lookup made by the static methods.
        accessorRegistry = new DataType.Registry<FieldAccessor<?>>();

        accessorRegistry.register(DataType.BOOL, new FieldAccessor<Boolean>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                setField(t, field, value, null);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // Scalar conversions ignore completeType, so null is passed. The result is unboxed
                // for the primitive setter.
                t.setBoolean(field, swizzleToType(field.getName(), null, value, format).booleanValue());
                return 0;
            }

            @Override
            public Boolean getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getBoolean(f);
            }

            @Override
            public CharSequence formatValue(Boolean v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws NullValueException, TupleException {
                return formatter.formatBool(v);
            }

            @Override
            public Boolean swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // A Boolean passes through unchanged; anything else is matched on its lower-cased
                // string form. For example, "TRUE" and "true" both reach Util.isTrueString as
                // "true", and a string matching neither helper produces a TupleException naming
                // the field and the raw value.
                if (value instanceof Boolean) {
                    return (Boolean) value;
                } else {
                    String lowerCased = value.toString().toLowerCase();
                    if (Util.isTrueString(lowerCased))
                        return true;
                    else if (Util.isFalseString(lowerCased))
                        return false;
                    else {
                        throw new TupleException(Msg.format("Field {0}: Invalid boolean value: \"{1}\"", fieldName, value));
                    }
                }
            }

        });

        accessorRegistry.register(DataType.DOUBLE, new FieldAccessor<Double>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                setField(t, field, value, null);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // Converts first and then unboxes, so a failed conversion throws before the tuple
                // is touched.
                t.setDouble(field, swizzleToType(field.getName(), null, value, format).doubleValue());
                return 0;
            }

            @Override
            public Double getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getDouble(f);
            }

            @Override
            public CharSequence formatValue(Double v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws NullValueException, TupleException {
                return formatter.formatDouble(v);
            }

            @Override
            public Double swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // Any Number is widened or narrowed through doubleValue, so an Integer 7 becomes
                // 7.0. A string goes to Double.parseDouble, which tolerates surrounding
                // whitespace, so " 2.5 " becomes 2.5, while "abc" becomes a TupleException that
                // wraps the NumberFormatException.
                if (value instanceof Number) {
                    return new Double(((Number) value).doubleValue());
                } else {
                    try {
                        return Double.parseDouble(value.toString());
                    } catch (NumberFormatException e) {
                        throw new TupleException(Msg.format("Field {0}: Invalid double value: \"{1}\"", fieldName, value), e);
                    }
                }
            }

        });

        accessorRegistry.register(DataType.INT, new FieldAccessor<Integer>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                setField(t, field, value, null);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // The converted Integer is unboxed into the primitive int setter.
                t.setInt(field, swizzleToType(field.getName(), null, value, format).intValue());
                return 0;
            }

            @Override
            public Integer getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getInt(f);
            }

            @Override
            public CharSequence formatValue(Integer v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws NullValueException, TupleException {
                return formatter.formatInt(v);
            }

            @Override
            public Integer swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // A Number is narrowed by intValue, so a Double 3.9 becomes 3. A string must parse
                // with Integer.parseInt, which accepts neither surrounding whitespace nor a
                // decimal point, so "3.9" or " 3" fails with a TupleException.
                if (value instanceof Number) {
                    return ((Number) value).intValue(); //may truncate a long or float!
                } else {
                    try {
                        return Integer.parseInt(value.toString());
                    } catch (NumberFormatException e) {
                        throw new TupleException(Msg.format("Field {0}: Invalid int value: \"{1}\"", fieldName, value), e);
                    }
                }
            }

        });

        accessorRegistry.register(DataType.LONG, new FieldAccessor<Long>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                setField(t, field, value, null);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // The converted Long is unboxed into the primitive long setter.
                t.setLong(field, swizzleToType(field.getName(), null, value, format).longValue());
                return 0;
            }

            @Override
            public Long getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getLong(f);
            }

            @Override
            public CharSequence formatValue(Long v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws NullValueException, TupleException {
                return formatter.formatLong(v);
            }

            @Override
            public Long swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // Numbers go through longValue, so a Double 2.7 becomes 2. Strings are first
                // passed through Util.stripTrailingL and then parsed. The error message still
                // quotes the original value, not the stripped string.
                if (value instanceof Number) {
                    return new Long(((Number) value).longValue());
                } else {
                    String str = Util.stripTrailingL(value.toString());
                    try {
                        return Long.parseLong(str); //allow trailing 'l' or 'L'
                    } catch (NumberFormatException e) {
                        throw new TupleException(Msg.format("Field {0}: Invalid long value: \"{1}\"", fieldName, value), e);
                    }
                }
            }

        });

        accessorRegistry.register(DataType.STRING, new FieldAccessor<String>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                setField(t, field, value, null);
                return 0;
            }
            
            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // A String needs no unboxing; the converted value is stored as it is.
                t.setString(field, swizzleToType(field.getName(), null, value, format));
                return 0;
            }

            @Override
            public String getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getString(f);
            }

            @Override
            public CharSequence formatValue(String v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws NullValueException, TupleException {
                return formatter.formatString(v);
            }

            @Override
            public String swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // Binary input is decoded to text through the shared StringManipulator. Every
                // other object is stored as its toString form, so an Integer 5 becomes "5".
                if (value instanceof ByteArrayView) {
                    return sms.bytesToString((ByteArrayView) value);
                } else if (value instanceof byte[]) {
                    return sms.bytesToString((byte[]) value);
                } else {
                    return value.toString();
                }
            }

        });

        accessorRegistry.register(DataType.TIMESTAMP, new FieldAccessor<Timestamp>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws TupleException {
                setField(t, field, value, null);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws TupleException {
                // Timestamps are stored as objects; the format reaches swizzleToType, where it
                // selects the parsing rule for string input.
                t.setTimestamp(field, swizzleToType(field.getName(), null, value, format));
                return 0;
            }

            @Override
            public Timestamp getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getTimestamp(f);
            }

            @Override
            public CharSequence formatValue(Timestamp v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws NullValueException, TupleException {
                return formatter.formatTimestamp(v);
            }

            @Override
            public Timestamp swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo format) throws TupleException {
                // Checked in order: Timestamp passes through, java.util.Date is wrapped, and a
                // Number is taken as a count of seconds. For example, an Integer 90 is read as the
                // double 90.0 and passed to Timestamp.secs together with Timestamp.INTERVAL.
                if (value instanceof Timestamp) {
                    return (Timestamp) value;
                } else if (value instanceof Date) {
                    return new Timestamp((Date) value);
                } else if (value instanceof Number) {
                    //Accept a numeric object as seconds
                    return Timestamp.secs(Timestamp.INTERVAL, ((Number) value).doubleValue());
                } else {
                    try {
                        // Identity comparison: only the CSV.DEFAULT_FORMAT instance selects loose
                        // parsing, and any other format object, even one with equal settings, goes
                        // to Timestamp.fromString with that format. Parse failures arrive as
                        // StreamBaseException and are rewrapped with the field name and value.
                        if (format == CSV.DEFAULT_FORMAT) {
                            return TupleUtil.parseTimestampLoosely(value.toString());
                        } else {
                            return Timestamp.fromString(value.toString(), format);
                        }
                    } catch (StreamBaseException e) {
                        throw new TupleException(Msg.format("Field {0}: Invalid timestamp value: \"{1}\"", fieldName, value),
                                e);
                    }
                }
            }

        });

        accessorRegistry.register(DataType.BLOB, new FieldAccessor<ByteArrayView>() {

            @Override
            public String toString(Object value, CompleteDataType completeType, CSV.FormatInfo format, boolean verbose,
                    boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
                // Overrides the default so that a blob is printed either as hex or through
                // ByteArrayView.toString.
                if (value == null) {
                    return nullString;
                }
                ByteArrayView bav = (ByteArrayView) value;
                if (hexEncodeBlobs) {
                    // Hex-encodes only the view's window of the backing array, from offset for
                    // length bytes, not the whole array. For example, a view with offset 4 and
                    // length 2 yields exactly 4 hex characters.
                    return Util.toHexString(bav.array(), bav.offset(), bav.length());
                } else {
                    return bav.toString();
                }
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws TupleException {
                setField(t, field, value, null);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws TupleException {
                // The ByteArrayView returned by swizzleToType is handed to setBlobBuffer as is.
                t.setBlobBuffer(field, swizzleToType(field.getName(), null, value, format));
                return 0;
            }

            @Override
            public ByteArrayView getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getBlobBuffer(f);
            }

            @Override
            public CharSequence formatValue(ByteArrayView v, CompleteDataType completeType,
                    Tuple.TupleFormatter formatter) throws NullValueException, TupleException {
                return formatter.formatBlob(v);
            }

            @Override
            public ByteArrayView swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // A byte[] is wrapped as a view, text is encoded to bytes first, and an existing
                // ByteArrayView is reused. Any other class is rejected, and the message names the
                // class rather than the value.
                if (value instanceof byte[]) {
                    return ByteArrayView.makeView((byte[]) value);
                } else if (value instanceof CharSequence) {
                    return ByteArrayView.makeView(sms.stringToBytes((CharSequence) value));
                } else if (value instanceof ByteArrayView) {
                    return (ByteArrayView) value;
                } else {
                    throw new TupleException(Msg.format("Field {0}: Invalid blob type: {1}", fieldName, value.getClass()
                            .getName()));
                }
            }

        });

        accessorRegistry.register(DataType.TUPLE, new FieldAccessor<Tuple>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws TupleException {
                // Uses the default CSV format rather than null, because string input is parsed as
                // a CSV line.
                setField(t, field, value, CSV.DEFAULT_FORMAT);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws TupleException {
                // Unlike the scalar types, this passes the field's complete type, because parsing
                // a string needs the nested schema from completeType.getSchema().
                t.setTuple(field, swizzleToType(field.getName(), field.getCompleteDataType(), value, format));
                return 0;
            }

            @Override
            public Tuple getNonNullField(Tuple t, Schema.Field f) throws TupleException {
                return t.getTuple(f);
            }

            @Override
            public CharSequence formatValue(Tuple v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws TupleException {
                return formatter.formatTuple(v);
            }

            @Override
            public String toString(Object value, CompleteDataType completeType, CSV.FormatInfo format, boolean verbose,
                    boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
                if (value == null) {
                    return nullString;
                }
                StringBuilder out = new StringBuilder();
                // Delegates the whole nested tuple, with all the same options, to
                // TupleUtil.appendString, so nested blobs and null fields follow the outer call's
                // settings.
                TupleUtil.appendString((Tuple) value, out, format, verbose, showTupleId, nullString, hexEncodeBlobs);
                return out.toString();
            }

            @Override
            public Tuple swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // A Tuple is returned as is, with no check against the field's schema. A string is
                // split by CSV.readCSVLine using csvFormat, and every resulting field string
                // (index 0 to length) goes to createTuple with the same format. CSV syntax errors
                // become a TupleException that quotes the input.
                if (value instanceof Tuple) {
                    return (Tuple) value;
                } else if (value instanceof CharSequence) {
                    try {
                        String[] stringFields = CSV.readCSVLine((CharSequence) value, csvFormat);
                        return completeType.getSchema().createTuple(stringFields, 0, stringFields.length, csvFormat);
                    } catch (CSVParseException e) {
                        throw new TupleException(Msg.format("Field {0}: Invalid tuple value: \"{1}\"", fieldName, value), e);
                    }
                } else {
                    throw new TupleException(Msg.format("Field {0}: Invalid tuple type: {1}", fieldName, value.getClass()
                            .getName()));
                }
            }

        });

        accessorRegistry.register(DataType.CAPTURE, new FieldAccessor<Object>() {

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                // Captures also use the default CSV format when none is given.
                setField(t, field, value, CSV.DEFAULT_FORMAT);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                t.setCapture(field, swizzleToType(field.getName(), field.getCompleteDataType(), value, format));
                return 0;
            }

            @Override
            public Object getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getCapture(f);
            }

            @Override
            public String toString(Object value, CompleteDataType completeType, CSV.FormatInfo format, boolean verbose,
                    boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
                // Checked before the null test, so a format that ignores captures yields an empty
                // string even for a null capture, instead of nullString.
                if (format.ignoreCapture())
                    return "";
                if (value == null) {
                    return nullString;
                }
                return value.toString();
            }

            @Override
            public CharSequence formatValue(Object value, CompleteDataType completeType,
                    Tuple.TupleFormatter formatter) throws TupleException {
                // Does not use the formatter at all: null becomes the literal "null" and anything
                // else uses its own toString.
                if (value == null) {
                    return "null";
                }
                return value.toString();
            }

            @Override
            public Tuple swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // Only an existing Tuple is accepted; text cannot be parsed into a capture, so a
                // string value always fails here.
                if (value instanceof Tuple) {
                    return (Tuple) value;
                } else {
                    throw new TupleException(Msg.format("Field {0}: Invalid capture type: {1}", fieldName, value.getClass()
                            .getName()));
                }
            }
        });

        accessorRegistry.register(DataType.LIST, new FieldAccessor<List<?>>() {

            @Override
            public String toString(Tuple t, Schema.Field f, CSV.FormatInfo format, boolean verbose,
                    boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
                // Passes the list's element type, not the list type, to the value overload; that
                // overload relies on receiving the element type.
                return toString(t.getList(f), f.getElementType(), format, verbose, showTupleId, nullString,
                        hexEncodeBlobs);
            }

            @SuppressWarnings("unchecked")
            @Override
            public String toString(Object value, CompleteDataType completeType, CSV.FormatInfo format, boolean verbose,
                    boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
                // An empty list produces "[]". Otherwise elements are written inside brackets with
                // the format's delimiter between them but not after the last one, so three
                // elements give three fields and two delimiters.
                if (value == null) {
                    return nullString;
                }
                List<?> list = (List) value;
                Iterator<?> i = list.iterator();
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                if (i.hasNext()) {
                    // Here completeType is already the element type, so fs is the element accessor
                    // and et is the element's own element type. This is the argument that
                    // accessor's value toString expects, so nested lists keep the same convention
                    // one level down.
                    FieldAccessor fs = accessorRegistry.get(completeType);
                    CompleteDataType et = completeType.getElementType();
                    for (;;) {
                        // A null element is replaced by nullString before CSV.writeField;
                        // otherwise the element is rendered by its own accessor with the same
                        // options, and writeField applies the format's CSV field writing to it.
                        Object element = i.next();
                        //write data to sb
                        CSV.writeField(sb, format, false, (element == null) ? nullString : fs.toString(element, et,
                                format, verbose, showTupleId, nullString, hexEncodeBlobs), hexEncodeBlobs);
                        if (!i.hasNext())
                            break;
                        sb.append(format.getDelimChar());
                    }
                }
                sb.append(']');
                return sb.toString();
            }

            @Override
            public CharSequence formatValue(List<?> v, CompleteDataType completeType, Tuple.TupleFormatter formatter)
                    throws TupleException {
                // Unlike toString, formatValue receives the list type itself, so it takes the
                // element type here for the formatter.
                return formatter.formatList(completeType.getElementType(), v);
            }

            @Override
            public List<?> getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getList(f);
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value) throws NullValueException, TupleException {
                // Falls back to CSV.DEFAULT_FORMAT, because string input must be parsed as a list.
                setField(t, field, value, CSV.DEFAULT_FORMAT);
                return 0;
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // Goes through the static swizzleToType instead of this accessor's own method, so
                // null input and text equal to the format's null string become null before list
                // parsing is attempted.
                t.setList(field, (List<?>) TypeRegistries.swizzleToType(field.getName(), field.getCompleteDataType(),
                        value, format));
                return 0;
            }

            @SuppressWarnings("unchecked")
            @Override
            public List<?> swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // An existing List is returned without checking its elements. A string is split
                // into element strings by TupleUtil.parseListString, and each one is converted
                // with the element type through the static swizzleToType. Element strings that
                // equal the null string therefore become null elements, and nested list types
                // recurse.
                if (value instanceof List) {
                    return (List) value;
                } else if (value instanceof CharSequence) {
                    try {
                        String[] strings = TupleUtil.parseListString(fieldName, (CharSequence) value, csvFormat);
                        //Convert each string into an element of the list and put them all into the 'list' of the correct size.
                        List list = new ArrayList(strings.length);
                        CompleteDataType elementType = completeType.getElementType();
                        for (String s : strings) {
                            list.add(TypeRegistries.swizzleToType(fieldName, elementType, s, csvFormat));
                        }
                        return list;
                    } catch (CSVParseException e) {
                        throw new TupleException(Msg.format("Field {0}: Invalid list value: \"{1}\"", fieldName, value), e);
                    }
                } else {
                    throw new TupleException(Msg.format("Field {0}: Invalid list type: {1}", fieldName, value.getClass()
                            .getName()));
                }
            }

        });

        accessorRegistry.register(DataType.FUNCTION, new FieldAccessor<Function>() {

            @Override
            public int setField(Tuple t, Schema.Field f, Object o) throws NullValueException, TupleException {
                // Returns whatever the four-argument overload returns, which here is always 0.
                return setField(t, f, o, CSV.DEFAULT_FORMAT);
            }

            @Override
            public int setField(Tuple t, Schema.Field field, Object value, CSV.FormatInfo format)
                    throws NullValueException, TupleException {
                // Passes the field's complete type because JSON reading needs the FunctionType.
                t.setFunction(field, swizzleToType(field.getName(), field.getCompleteDataType(), value, format));
                return 0;
            }

            @Override
            public Function getNonNullField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
                return t.getFunction(f);
            }

            @Override
            public CharSequence formatValue(Function value, CompleteDataType completeType,
                    Tuple.TupleFormatter formatter) {
                return formatter.formatFunction(value);
            }

            @Override
            public String toString(Object value, CompleteDataType completeType, CSV.FormatInfo format, boolean verbose,
                    boolean showTupleId, String nullString, boolean hexEncodeBlobs) throws TupleException {
                if (value == null) {
                    return nullString;
                }
                // Rendered as JSON text; INCLUDE_NULL_FIELDS makes null fields appear in that text
                // instead of being left out.
                return TupleJSONUtil.functionToJSONString((Function) value,
                        EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS));
            }

            @Override
            public Function swizzleToType(String fieldName, CompleteDataType completeType, Object value,
                    CSV.FormatInfo csvFormat) throws TupleException {
                // Non-Function input is first turned into JSON text: bytes are decoded through the
                // shared StringManipulator, and anything else uses toString.
                if (value instanceof Function) {
                    return (Function) value;
                } else {
                    String json = null;
                    if (value instanceof ByteArrayView) {
                        json = sms.bytesToString((ByteArrayView) value);
                    } else if (value instanceof byte[]) {
                        json = sms.bytesToString((byte[]) value);
                    } else {
                        json = value.toString();
                    }
                    try {
                        // The JSON literal null, even with surrounding whitespace such as " null
                        // ", yields a null Function instead of a parse attempt.
                        if (json.trim().equals("null")) {
                            return null;
                        } else {
                            // completeType must be a CompleteDataType.FunctionType here; the cast
                            // fails for any other type. The text is parsed by fastjson's
                            // JSON.parse into a generic structure, which TupleJSONUtil then maps
                            // onto the function type.
                            return TupleJSONUtil.readFunctionFromJSON((CompleteDataType.FunctionType) completeType,
                                    JSON.parse(json), true);
                        }
                    } catch (RuntimeException ex) {
                        // A RuntimeException is unwrapped only when its cause is a
                        // StreamBaseException, which becomes a TupleException. Any other runtime
                        // failure, including fastjson parse errors without such a cause,
                        // propagates unchanged.
                        if (ex.getCause() instanceof StreamBaseException) {
                            throw new TupleException(ex.getCause());
                        } else {
                            throw ex;
                        }
                    } catch (StreamBaseException ex) {
                        throw new TupleException(ex);
                    }
                }
            }

        });
        // Called after all eleven registrations, at the end of class initialization.
        accessorRegistry.finishedRegistering();
    }

    public static int setTupleField(Tuple t, Schema.Field f, Object o) throws NullValueException, TupleException {
        // Looks up by field. The raw FieldAccessor type lets the Object value pass into setField
        // without a generic cast.
        FieldAccessor fs = accessorRegistry.get(f);
        return fs.setField(t, f, o);
    }

    public static int setTupleField(Tuple t, Schema.Field f, Object o, CSV.FormatInfo format) throws NullValueException,
            TupleException {
        // Same dispatch, with an explicit format that controls how string input is parsed.
        FieldAccessor fs = accessorRegistry.get(f);
        return fs.setField(t, f, o, format);
    }

    /**
     * Return the value of the specified field, which must not be null, using the accessor for the field's type.
     * 
     * @throws NullValueException
     * @throws TupleException
     */
    public static Object getNonNullTupleField(Tuple t, Schema.Field f) throws NullValueException, TupleException {
        // The field must not be null; check Tuple.isNull first, because this method does not.
        FieldAccessor fs = accessorRegistry.get(f);
        return fs.getNonNullField(t, f);
    }

    /**
     * Format the value of the specified field with the given formatter. A null field is passed to the formatter as null.
     */
    public static CharSequence formatTupleField(Tuple t, Schema.Field f, Tuple.TupleFormatter formatter) {
        // TupleException is checked, so it is wrapped in a RuntimeException to keep this method
        // free of checked exceptions for formatter callers.
        try {
            FieldAccessor fs = accessorRegistry.get(f);
            return fs.formatField(t, f, formatter);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static CharSequence formatValue(Object value, CompleteDataType completeType, Tuple.TupleFormatter formatter) {
        try {
            // The unchecked cast lets an untyped value reach the typed formatValue. If the value's
            // class does not match the accessor's type, the failure only appears inside that
            // accessor.
            FieldAccessor<Object> fs = (FieldAccessor<Object>) accessorRegistry.get(completeType);
            return fs.formatValue(value, completeType, formatter);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert the specified raw data into this field's native type. This is to be used for tasks like converting between CSV and
     * native types, and parsing text into native types.
     * 
     * Throw a TupleException if the field conversion fails for any reason.
     */
    public static Object swizzleToType(String fieldName, CompleteDataType completeType, Object value,
            CSV.FormatInfo csvFormat) throws TupleException {
        // Null handling is central: null input, and any CharSequence whose text equals the
        // format's null string, return null for every type before any accessor runs. For example,
        // with a null string "N/A", the input "N/A" becomes null even for a STRING type. When the
        // value is a CharSequence, csvFormat must be non-null, because getNullString is called on
        // it.
        if (value == null) {
            return null;
        } else if (value instanceof CharSequence && csvFormat.getNullString().equals(value.toString())) {
            return null;
        } else {
            // Everything else is dispatched by complete type; list and tuple accessors use that
            // type to reach their element type or schema.
            FieldAccessor fs = accessorRegistry.get(completeType);
            return fs.swizzleToType(fieldName, completeType, value, csvFormat);
        }
    }
    
    public static Object swizzleToType(String fieldName, CompleteDataType completeType, Object value)
            throws TupleException {
        // Same conversion using CSV.DEFAULT_FORMAT, so its null string and its parsing rules
        // apply.
        return swizzleToType(fieldName, completeType, value, CSV.DEFAULT_FORMAT);
    }


    public static Object swizzleToType(Schema.Field f, Object value) throws TupleException {
        // Takes the name and complete type from the field and uses the default CSV format.
        return swizzleToType(f.getName(), f.getCompleteDataType(), value, CSV.DEFAULT_FORMAT);
    }

    public static String toString(Tuple t, Schema.Field f, CSV.FormatInfo format, boolean verbose, boolean showTupleId,
            String nullString, boolean hexEncodeBlobs) throws TupleException {
        // Dispatches to the field-based toString, so LIST can substitute getList and the element
        // type. A null field yields nullString through each accessor's value overload.
        FieldAccessor fs = accessorRegistry.get(f);
        return fs.toString(t, f, format, verbose, showTupleId, nullString, hexEncodeBlobs);
    }

}
