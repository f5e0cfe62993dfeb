package com.melnodor.sb;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.DataType.Registry.Functor;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleCopier.Options;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Static tuple utility methods.
 */
public final class TupleUtil {

    private TupleUtil() { }

    /**
     * No flags.
     */
    public static final int NO_FLAGS = 0 ;

    /**
     * Allow for null's to occur when populating tuples randomly.
     * @see #randomTuple(Tuple, int, int)
     */
    public static final int ALLOW_NULLS = 1 ;

    private static final StringManipulator sms = StringManipulator.getManipulator();

    // Stuff used to support random tuple generation.

    private static final DataType[] ALL_TYPES = DataType.values();

    /**
     * These are per-type test hooks. They build a random type, fill in a random value, and report
     * the first difference between two values. A comparison returns null when the values are
     * equal, otherwise a message.
     */
    private abstract static class TestHelper implements Functor {
        final Object generateRandomValue(Random random, CompleteDataType type, int maxCount, int flags)
                throws TupleException {
            // The null check sits here, ahead of the type-specific code. Because nested tuple
            // fields and list elements also go through generateRandomValue, every level gets the
            // same chance of null. A percent of 0 never yields null and 100 always does.
            if (BitOps.isSet(flags, ALLOW_NULLS)
                    && random.nextInt(100) < InternalProperties.Test.RANDOM_TUPLE_NULL_PERCENT) {
                return null;
            }
            return generateRandomValueImpl(random, type, maxCount, flags);
        }

        final CompleteDataType buildCompleteDataType(DataType type, Random random, int maxCount) {
            return buildCompleteDataTypeImpl(type, random, maxCount);
        }

        abstract Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags)
                throws TupleException;

        CompleteDataType buildCompleteDataTypeImpl(DataType type, Random random, int maxCount) {
            return CompleteDataType.forSimpleType(type);
        }

        abstract String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options)
                throws TupleException;

        String elementEquals(Object e1, Object e2, CompleteDataType dataType, EnumSet<Options> options)
                throws TupleException {
            if (Util.equals(e1, e2))
                return null;

            return Msg.format("Expected {0}, got {1}", Util.toString(e1), Util.toString(e2));
        }
    }

    // When true, random string and blob lengths are bounded by maxCount
    public static boolean USE_MAXCOUNT_FOR_STR_AND_BLOB_LENGTHS = false;

    private static final DataType.Registry<TestHelper> testRegistry = new DataType.Registry<TestHelper>();
    static {
        testRegistry.register(DataType.INT, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                return Integer.valueOf(random.nextInt());
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options)
                    throws TupleException {
                if (t1.getInt(f1) == t2.getInt(f2))
                    return null;

                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), Integer.valueOf(t1.getInt(f1)),
                        Integer.valueOf(t2.getInt(f2)));
            }
        });

        testRegistry.register(DataType.LONG, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                return Long.valueOf(random.nextLong());
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options) throws TupleException {
                if (t1.getLong(f1) == t2.getLong(f2))
                    return null;

                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), Long.valueOf(t1.getLong(f1)),
                        Long.valueOf(t2.getLong(f2)));
            }
        });

        testRegistry.register(DataType.DOUBLE, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                return Double.valueOf(random.nextDouble());
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options) throws TupleException {
                if (Util.compareDoubles(t1.getDouble(f1), t2.getDouble(f2)))
                    return null;

                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), Double.valueOf(t1.getDouble(f1)),
                        Double.valueOf(t2.getDouble(f2)));
            }
        });

        testRegistry.register(DataType.BOOL, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                return Boolean.valueOf(random.nextBoolean());
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options) throws TupleException {
                if (t1.getBoolean(f1) == t2.getBoolean(f2))
                    return null;

                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), Boolean.valueOf(t1.getBoolean(f1)),
                        Boolean.valueOf(t2.getBoolean(f2)));
            }
        });

        testRegistry.register(DataType.TIMESTAMP, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                // The value is relative to the current clock, so a seeded Random does not make
                // timestamp fields repeatable. The delta is below 1827387392 ms, so values fall
                // from now to about 21 days later.
                Date now = new Date();
                int randomDelta = random.nextInt(1827387392);
                return new Timestamp(new Date(now.getTime() + randomDelta));
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options) throws TupleException {
                if (t1.getTimestamp(f1).equals(t2.getTimestamp(f2)))
                    return null;

                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), t1.getTimestamp(f1),
                        t2.getTimestamp(f2));
            }
        });

        testRegistry.register(DataType.BLOB, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                // Random.nextInt needs a positive bound. With the maxCount option, lengths run
                // from 0 to maxCount - 1. Otherwise they run from 0 up to and including
                // RANDOM_TUPLE_MAX_BUFFER_SIZE.
                byte[] value = new byte[random.nextInt(USE_MAXCOUNT_FOR_STR_AND_BLOB_LENGTHS
                        ? maxCount
                        : InternalProperties.Test.RANDOM_TUPLE_MAX_BUFFER_SIZE + 1)];

                random.nextBytes(value);
                return ByteArrayView.makeView(value);
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options)
                    throws TupleException {
                if (t1.getBlobBuffer(f1).equals(t2.getBlobBuffer(f2)))
                    return null;

                ByteArrayView b1 = t1.getBlobBuffer(f1);
                ByteArrayView b2 = t2.getBlobBuffer(f2);

                if (b1.length() != b2.length()) {
                    return Msg.format("Field {0}: expected size {1} got size {2}", f1.getName(),
                            Integer.valueOf(b1.length()), Integer.valueOf(b2.length()));
                }

                for (int i = 0; i < b1.length(); i++) {
                    if (b1.array()[i] != b2.array()[i]) {
                        return Msg.format("Field {0}: At position {1} expected byte {2}, got {3}", f1.getName(),
                                Integer.valueOf(i), Byte.valueOf(b1.array()[i]), Byte.valueOf(b2.array()[i]));
                    }
                }

                throw new RuntimeException("Byte array's are supposed to be different but they apparently are not");
            }
        });

        testRegistry.register(DataType.STRING, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags) {
                return Util.randomString(
                                         random.nextInt(USE_MAXCOUNT_FOR_STR_AND_BLOB_LENGTHS
                                             ? maxCount
                                             : InternalProperties.Test.RANDOM_TUPLE_MAX_BUFFER_SIZE + 1),
                                         random);
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options)
                    throws TupleException {
                if (t1.getString(f1).equals(t2.getString(f2)))
                    return null;

                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), t1.getString(f1), t2.getString(f2));
            }
        });

        testRegistry.register(DataType.CAPTURE, new TestHelper() {
            @Override
            String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options) throws TupleException {
                Object one = t1.getCapture(f1);
                Object two = t2.getCapture(f2);

                // The identity check also covers both values being null. The next test keeps
                // equals from being called on null.
                if (one == two) {
                    return null;
                }
                if (one != null && two != null && one.equals(two)) {
                    return null;
                }
                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(), one, two);
            }

            @Override
            CompleteDataType buildCompleteDataTypeImpl(DataType type, Random random, int maxCount) {
                return CompleteDataType.forCapture(Util.randomString(12));
            }

            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags)
                    throws TupleException {
                return null; // capture values are not generated
            }
        });

        testRegistry.register(DataType.TUPLE, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType completeType, int maxCount, int flags)
                    throws TupleException {

                Schema schema = completeType.getSchema();

                // The fields are set through TupleRep, so createTuple must return one or this cast
                // fails.
                TupleRep tuple = (TupleRep)schema.createTuple();

                for (Field field : schema.getFields()) {
                    DataType type = field.getDataType();

                    TestHelper helper = testRegistry.get(type);

                    Object value = helper.generateRandomValue(random, field.getCompleteDataType(), maxCount, flags);
                    tuple.setField(field, value);
                }

                return tuple;
            }

            @Override
            CompleteDataType buildCompleteDataTypeImpl(DataType type, Random random, int maxCount) {
                // One less than the caller's maxCount is passed down, so each level of nesting
                // gets a smaller limit.
                List<Field> fields = buildRandomFields(random, maxCount - 1);

                Schema nestedSchema = new Schema(null, fields);

                return CompleteDataType.forTuple(nestedSchema);
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options)
                    throws TupleException {
                String result = tupleEquals(t1.getTuple(f1), t2.getTuple(f2), options);
                if (result == null)
                    return null;
                return Msg.format("At field {0}: {1}", f1.getName(), result);
            }

            @Override
            String elementEquals(Object e1, Object e2, CompleteDataType dataType, EnumSet<Options> options)
                    throws TupleException {
                return tupleEquals((Tuple)e1, (Tuple)e2, options);
            }
        });

        testRegistry.register(DataType.LIST, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType completeType, int maxCount, int flags)
                    throws TupleException {
                // The list size runs from 0 to maxCount - 1, and maxCount must be positive for
                // Random.nextInt.
                int listSize = random.nextInt(maxCount);

                List<Object> list = new ArrayList<Object>(listSize);

                CompleteDataType elementType = completeType.getElementType();

                for (int i = 0; i < listSize; i++) {

                    list.add(testRegistry.get(elementType).generateRandomValue(random, elementType, maxCount, flags));
                }

                return list;
            }

            @Override
            CompleteDataType buildCompleteDataTypeImpl(DataType type, Random random, int maxCount) {
                return CompleteDataType.forList(buildRandomCompleteDataType(random, maxCount - 1));
            }

            @Override
            public String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options)
                    throws TupleException {
                List<?> l1 = t1.getList(f1);
                List<?> l2 = t2.getList(f2);

                if (l1.size() != l2.size()) {
                    return Msg.format("Field {0}: expected size {1}, got {2}", f1.getName(),
                            Integer.valueOf(l1.size()), Integer.valueOf(l2.size()));
                }

                // The sizes are checked first because elementEquals walks l1's indices and reads
                // l2 at each one.
                String result = elementEquals(l1, l2, f1.getElementType(), options);
                if (result == null)
                    return null;
                return Msg.format("Field {0}: {1}", f1.getName(), result);
            }

            @Override
            String elementEquals(Object e1, Object e2, CompleteDataType dataType, EnumSet<Options> options) throws TupleException {
                List<?> l1 = (List<?>)e1;
                List<?> l2 = (List<?>)e2;
                for (int i = 0; i < l1.size(); i++) {
                    String result = null;
                    if (dataType.getDataType() != DataType.LIST) {
                        result = testRegistry.get(dataType).elementEquals(l1.get(i), l2.get(i), dataType, options);
                    } else {
                        // Nested lists are compared using the inner element type.
                        result = testRegistry.get(dataType.getElementType()).elementEquals(l1.get(i), l2.get(i),
                                                                                           dataType.getElementType(), options);
                    }

                    if (result != null) {
                        return Msg.format("Index {0}: {1}", Integer.valueOf(i), result);
                    }
                }

                return null;
            }
        });

        // Random functions are not generated; null is returned instead.
        testRegistry.register(DataType.FUNCTION, new TestHelper() {
            @Override
            Object generateRandomValueImpl(Random random, CompleteDataType type, int maxCount, int flags)
                    throws TupleException {
                return null;
            }

            @Override
            String fieldEquals(Tuple t1, Field f1, Tuple t2, Field f2, EnumSet<Options> options) throws TupleException {
                if(t1.getField(f1).equals(t2.getField(f2))) {
                    return null;
                } else {
                    return Msg.format("{0} does not equal {1}", t1.getField(f1), t2.getField(f2));
                }
            }

            @Override
            CompleteDataType buildCompleteDataTypeImpl(DataType type, Random random, int maxCount) {
                return CompleteDataType.forFunction(testRegistry.get(DataType.TUPLE).buildCompleteDataType(type,
                        random, maxCount).getSchema(), buildRandomCompleteDataType(random, maxCount - 1));
            }

        });

        testRegistry.finishedRegistering();
    }

    public static List<Field> buildRandomFields(Random random, int maxCount) {
        // Math.max keeps the bound positive for Random.nextInt. With maxCount of 1 or less, no
        // fields are built, which ends the nesting. Otherwise there are 0 to maxCount - 1 fields.
        int topLevelFields = random.nextInt(Math.max(1, maxCount));

        List<Field> fields = new ArrayList<Field>();

        for (int i = 0; i < topLevelFields; i++) {
            CompleteDataType cdt = buildRandomCompleteDataType(random, maxCount - 1);

            // The name comes from the current size, giving field_0, field_1 and so on, unique
            // within the schema.
            fields.add(new Field("field_" + fields.size(), cdt));
        }
        return fields;
    }

    /**
     * @param random
     * @param maxCount
     * @return a random complete data type
     */
    private static CompleteDataType buildRandomCompleteDataType(Random random, int maxCount) {
        // Every DataType is equally likely, including CAPTURE and FUNCTION, whose generated values
        // are always null.
        DataType type = ALL_TYPES[random.nextInt(ALL_TYPES.length)];

        return buildRandomCompleteDataType(type, random, maxCount);
    }

    /**
     * Return a {@link CompleteDataType} for a randomly generated Schema {@link Field}.
     * 
     * All tuples will have randomly generated fields.
     * 
     * @see #USE_MAXCOUNT_FOR_STR_AND_BLOB_LENGTHS
     * @param type
     * @param random
     * @param maxCount limit the members of a group or number of fields in a nested Tuple to maxCount
     * @return a random complete data type
     */
    public static CompleteDataType buildRandomCompleteDataType(DataType type, Random random, int maxCount) {
        return testRegistry.get(type).buildCompleteDataType(type, random, maxCount);
    }

    /**
     * @param random
     * @param type
     * @param maxCount
     * @param flags generation options; currently {@link TupleUtil#ALLOW_NULLS} is supported
     * @return a random value of the given type
     * @throws TupleException
     * @see #USE_MAXCOUNT_FOR_STR_AND_BLOB_LENGTHS
     */
    public static Object generateRandomValue(Random random, CompleteDataType type, int maxCount, int flags)
            throws TupleException {

        return testRegistry.get(type).generateRandomValue(random, type, maxCount, flags);
    }

    /**
     * Chops a string form of one or more tuples into the individual field components.
     * Individual field values are delimited by commas and may be quoted with single or
     * double quotes. Fields are ordered in the resulting array in the order they appear
     * in the passed string. Each array of strings represents a tuple, delimited by
     * semicolons, in the order of the original string.
     * 
     * @param source
     * @return ordered list of String arrays
     * @throws TupleException
     */
    public static String[][] splitTupleString(String source) throws TupleException {
        ArrayList<String[]> ret = new ArrayList<String[]>();
        ArrayList<String> currentTuple = new ArrayList<String>();
        StringBuilder currentField = new StringBuilder(64);

        int pos = 0;
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // A quoted run ends at the same quote character that opened it. A backslash takes the
            // next character literally, and delimiters inside the quotes are kept as text. The
            // quoted text joins any unquoted text of the same field, so a"b,c"d gives the single
            // field ab,cd.
            if (c == '"' || c == '\'') {
                pos++;
                while (pos < source.length() && source.charAt(pos) != c) {
                    if (source.charAt(pos) == '\\') {
                        pos++;
                        if (pos >= source.length())
                            throw new TupleException("Backslash character at the end of the string");
                    }
                    currentField.append(source.charAt(pos));
                    pos++;
                }
                // Running off the end without a closing quote is an error. The closing quote
                // itself is skipped by the pos++ below.
                if (pos == source.length())
                    throw new TupleException("Unterminated quoted string");
            }
            else if (c == ',') {
                currentTuple.add(currentField.toString());
                currentField.setLength(0);
            }
            else if (c == ';') {
                currentTuple.add(currentField.toString());
                currentField.setLength(0);
                ret.add(currentTuple.toArray(new String[currentTuple.size()]));
                currentTuple.clear();
            }
            else {
                currentField.append(c);
            }
            pos++;
        }

        // The last field and tuple are always added, so an empty source gives one tuple holding
        // one empty field, and a trailing ';' adds a tuple with one empty field.
        currentTuple.add(currentField.toString());
        ret.add(currentTuple.toArray(new String[currentTuple.size()]));
        return ret.toArray(new String[ret.size()][]);
    }

    /**
     * Return an array of Strings from the given one but split at the given character.
     * 
     * @param c character to split on
     * @param str the string to split
     * @return the split result
     */
    public static String[] split(char c, String str) {
        // An empty input gives an empty array, but empty pieces are otherwise kept. "a,,b" gives
        // ["a","","b"] and "a," gives ["a",""].
        if (str.length() > 0) {
            ArrayList<String> list = new ArrayList<String>();
            int index = 0;
            for (int nextIndex; (nextIndex = str.indexOf(c, index)) != -1; index = nextIndex + 1) {
                list.add(str.substring(index, nextIndex));
            }
            list.add(str.substring(index));
            return list.toArray(new String[list.size()]);
        } else {
            return new String[0];
        }
    }

    /**
     * Randomizes the given tuple. Set maximum length of any single object in the tuple
     * to maxCount.
     * 
     * @param tuple the tuple to randomize the fields of
     * @param maxCount the maximum buffer size
     * @return the resultant tuple
     * @throws StreamBaseException
     */
    public static Tuple randomTuple(Tuple tuple, int maxCount) throws StreamBaseException {
        // A fresh unseeded Random is used, so results differ on every call. Use the overload that
        // takes a Random to repeat a run.
        Random random = new Random();
        // Nulls are allowed only when the configured percent is above zero.
        int flags = (InternalProperties.Test.RANDOM_TUPLE_NULL_PERCENT > 0) ? ALLOW_NULLS : NO_FLAGS;
        return randomTuple(random, tuple, maxCount, flags);
    }

    /**
     * Randomizes the given tuple. Set maximum length of any single object in the tuple
     * to maxCount.
     * 
     * @param tuple the tuple to randomize the fields of
     * @param maxCount the maximum buffer size
     * @param flags generation options; currently {@link TupleUtil#ALLOW_NULLS} is
     * supported
     * @return the resultant tuple
     * @throws StreamBaseException
     */
    public static Tuple randomTuple(Tuple tuple, int maxCount, int flags) throws StreamBaseException {
        Random random = new Random();
        return randomTuple(random, tuple, maxCount, flags);
    }

    /**
     * Randomizes the given tuple. Set maximum length of any single object in the tuple
     * to maxCount.
     * 
     * @param random the random number generator to use
     * @param tuple the tuple to randomize the fields of
     * @param maxCount the maximum buffer size
     * @return the resultant tuple
     * @throws StreamBaseException
     */
    public static Tuple randomTuple(Random random, Tuple tuple, int maxCount) throws StreamBaseException {
        int flags = (InternalProperties.Test.RANDOM_TUPLE_NULL_PERCENT > 0) ? ALLOW_NULLS : NO_FLAGS;
        return randomTuple(random, tuple, maxCount, flags);
    }

    /**
     * Randomizes the given tuple. Set maximum length of any single object in the tuple
     * to maxCount.
     * 
     * @param random the random number generator to use
     * @param tuple the tuple to randomize the fields of
     * @param maxCount the maximum buffer size
     * @param flags generation options; currently {@link TupleUtil#ALLOW_NULLS} is
     * supported
     * @return the resultant tuple
     * @throws StreamBaseException
     */
    public static Tuple randomTuple(Random random, Tuple tuple, int maxCount, int flags)
            throws StreamBaseException {
        for (Field f : tuple.getSchema().getFields()) {
            // Fields are filled in schema order, so the same seed and schema consume random
            // numbers in the same order and give the same values, except for timestamps.
            tuple.setField(f, generateRandomValue(random, f.getCompleteDataType(), maxCount, flags));
        }

        return tuple;
    }

    /**
     * Set tuple data fields from a JSON object.
     * 
     * @param tuple
     * @param object
     * @throws StreamBaseException
     */
    public static void setTuple(Tuple tuple, JSONObject object) throws StreamBaseException {
        TupleJSONUtil.setTuple(tuple, object, true);
    }

    private static class FieldSetter implements Functor {
        void setField(Tuple tuple, Field field, CharSequence value, CSV.FormatInfo csvFormat)
                throws TupleException {
            tuple.setField(field, value);
        }
    }

    /**
     * Parses a list in the format [elem0, elem1, elem2...].
     * 
     * @param listString field string
     * @param csvFormat csv options
     * @param name name used in error message
     * @return array of strings, with each one being an element of the list
     * @throws CSVParseException if the list string is incorrectly formatted
     */
    public static String[] parseListString(String name, CharSequence listString, CSV.FormatInfo csvFormat)

    throws CSVParseException {
        char openChar = csvFormat.getListOpenChar();
        char closeChar = csvFormat.getListCloseChar();
        String listStringTrimmed = listString.toString().trim();
        int length = listStringTrimmed.length();
        // Surrounding whitespace is ignored, but the list must then begin and end with the
        // format's list characters. For example, "[1, 2]" passes "1, 2" on to the CSV reader.
        if (length == 0 || (listStringTrimmed.charAt(0) != openChar) || (listStringTrimmed.charAt(length - 1) != closeChar)) {
            throw new CSVParseException(Msg.format("Field {0}: Invalid list value: \"{1}\": "
                                                  + "must start with \"{2}\" and end with \"{3}\"",
                                                  name, listStringTrimmed, Character.valueOf(openChar),
                                                  Character.valueOf(closeChar)));
        }
        return CSV.readCSVLine(listStringTrimmed.substring(1, length - 1), csvFormat);
    }

    /**
     * Set the field in a tuple from a string representation within the given line.
     * 
     * @param tuple
     * @param field
     * @param value
     * @param csvFormat
     * @throws TupleException
     */
    public static void setField(Tuple tuple, final Field field, CharSequence value, CSV.FormatInfo csvFormat)
            throws TupleException {
        // A null value or one equal to the format's null string makes the field null, and no
        // type-specific parsing is done.
        if (value == null || value.equals(csvFormat.getNullString())) {
            tuple.setNull(field);
        } else {
            fieldSetter.get(field).setField(tuple, field, value, csvFormat);
        }
    }

    /**
     * Set the field in a tuple from a string representation using the given nullString
     * rather than the standard CSV file defaults.
     * 
     * @param tuple
     * @param field
     * @param value
     * @param nullString
     * @throws TupleException
     */
    public static void setField(Tuple tuple, final Field field, CharSequence value, String nullString)
            throws TupleException {
        // This uses a double quote for quoting and a comma as the delimiter, with the caller's
        // null string.
        setField(tuple, field, value, new CSV.FormatInfo(CSV.DEFAULT_QUOTE, CSV.DEFAULT_DELIM, nullString, null));
    }

    /**
     * Sets an element of a list.
     * 
     * @param name optional value to identify the list in the case of an error
     * @param elementType member type of list
     * @param list list to modify an element in
     * @param index index whose value should be set
     * @param value the value to coerce (if necessary) and insert into the list
     * @return new list containing modified element
     * @throws TupleException
     */
    public static List<?> setListElement(String name, CompleteDataType elementType, List<?> list, int index,
            Object value) throws TupleException {
        // The caller's list is copied and left unchanged. The index must be from 0 to size - 1,
        // and the value is coerced to the element type before it is stored.
        List<Object> newList = new ArrayList<Object>(list);
        newList.set(index, TypeRegistries.swizzleToType(name, elementType, value));
        return newList;
    }

    private static final DataType.Registry<FieldSetter> fieldSetter;
    static {
        // The simple types share one default setter that hands the text to tuple.setField to
        // convert.
        fieldSetter = new DataType.Registry<FieldSetter>(new FieldSetter(), DataType.BOOL, DataType.INT,
                DataType.LONG, DataType.DOUBLE, DataType.STRING, DataType.BLOB);

        fieldSetter.register(DataType.TIMESTAMP, new FieldSetter() {
            @Override
            void setField(Tuple tuple, Field field, CharSequence value, CSV.FormatInfo csvFormat)
                    throws TupleException {
                try {
                    tuple.setTimestamp(field, new Timestamp(csvFormat.getDateFormat().parse(value.toString())));
                } catch (ParseException e) {
                    // Only with lenient parsing is a text that fails the date format passed on to
                    // setField as raw text. Otherwise the parse error is rethrown.
                    if (!csvFormat.getLenientTimestampParsing()) {
                        throw new TupleException("Invalid Timestamp value: " + value, e);
                    }

                    // Lenient parsing: fall back to setting the field from the raw value.
                    tuple.setField(field, value);
                }
            }
        });

        fieldSetter.register(DataType.TUPLE, new FieldSetter() {
            @Override
            void setField(Tuple tuple, Field field, CharSequence value, CSV.FormatInfo csvFormat)
                    throws TupleException {
                try {
                    // The nested tuple is read from the value as one CSV line in the same format,
                    // then stored whole.
                    Tuple nestedTuple = field.getSchema().createTuple();
                    CSV.readCSVLine(value, csvFormat, nestedTuple);
                    tuple.setTuple(field, nestedTuple);
                } catch (CSVParseException e) {
                    throw new TupleException(e);
                }
            }
        });

        fieldSetter.register(DataType.CAPTURE, new FieldSetter() {
            @Override
            void setField(Tuple tuple, Field field, CharSequence value, CSV.FormatInfo csvFormat)
                    throws TupleException {
                try {

                    Tuple captureTup = (Tuple)TupleJSONUtil.jsonToFieldObject(field, value.toString());
                    tuple.setCapture(field, captureTup);
                } catch (StreamBaseException e) {
                    throw new TupleException(e);
                }
            }
        });

        fieldSetter.register(DataType.LIST, new FieldSetter() {
            @Override
            void setField(Tuple tuple, Field field, CharSequence value, CSV.FormatInfo csvFormat)
                    throws TupleException {
                CompleteDataType elementType = field.getElementType();
                try {
                    String[] strings = parseListString(field.getName(), value, csvFormat);
                    List<Object> list = new ArrayList<Object>(strings.length);
                    // Each element's text is coerced to the list's element type. The list is set
                    // only after every element has converted.
                    for (String s : strings) {
                        list.add(TypeRegistries.swizzleToType(field.getName(), elementType, s, csvFormat));
                    }
                    tuple.setList(field, list);
                } catch (CSVParseException e) {
                    throw new TupleException(e);
                }

            }
        });

        fieldSetter.register(DataType.FUNCTION,new FieldSetter() {
            @Override
            void setField(Tuple tuple, Field field, CharSequence value, CSV.FormatInfo csvFormat)
                    throws TupleException {
                try {
                    Function f = (Function)TupleJSONUtil.jsonToFieldObject(field, value.toString());
                    tuple.setFunction(field, f);
                } catch (StreamBaseException e) {
                    throw new TupleException(e);
                } catch (JSONException e) {
                    throw new TupleException(e);
                }
            }
        });

        fieldSetter.finishedRegistering();
    }

    //
    // Tuple serialization helpers
    //

    /**
     * Base class help rapidly serializing tuples by calling methods directly on TupleRep.
     */
    public abstract static class RepMethods implements Functor {
        /**
         * Each registered type writes a field straight from the TupleRep. serializeValue writes a
         * bare value, such as a list element, in the same format.
         */
        abstract void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out)
                throws TupleException;

        abstract void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out)
                throws TupleException;

        public int getFieldLength(Tuple tuple, Field field) throws NullValueException, TupleException {
            // The default applies to fixed-size types and is the type's fixed size.
            // Variable-length types override this and getValueLength, and must keep them equal to
            // what they serialize.
            return field.getDataType().getSize();
        }

        int getValueLength(CompleteDataType completeType, Object value) {
            return completeType.getSize();
        }
    }

    /**
     * The serializers are looked up by data type. Each variable-length entry must keep its length
     * methods in step with its write methods.
     */
    static final DataType.Registry<RepMethods> repMethods = new DataType.Registry<RepMethods>();
    static {

        // BOOL
        repMethods.register(EnumSet.of(DataType.BOOL), new RepMethods() {
            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                // Booleans take one byte, then padding up to the next word, so the following field
                // stays aligned.
                out.writeByte(((Boolean)value).booleanValue() ? (byte)1 : (byte)0);
                out.advanceToWordBoundary();
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                out.writeByte(tuple.getBooleanAsByte(field));
                out.advanceToWordBoundary();
            }
        });

        // INT
        repMethods.register(EnumSet.of(DataType.INT), new RepMethods() {
            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                out.writeInt(((Integer)value).intValue());
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                out.writeInt(tuple.getInt(field));
            }
        });

        // LONG
        repMethods.register(EnumSet.of(DataType.LONG), new RepMethods() {
            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                out.writeLong(((Long)value).longValue());
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                out.writeLong(tuple.getLong(field));
            }
        });

        // DOUBLE
        repMethods.register(EnumSet.of(DataType.DOUBLE), new RepMethods() {
            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                out.writeDouble(((Double)value).doubleValue());
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                out.writeDouble(tuple.getDouble(field));
            }
        });

        // TIMESTAMP
        repMethods.register(EnumSet.of(DataType.TIMESTAMP), new RepMethods() {
            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                out.writeLong(((Timestamp)value).getValue());
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                out.writeLong(tuple.getTimestampAsLong(field));
            }
        });

        // STRING
        repMethods.register(EnumSet.of(DataType.STRING), new RepMethods() {
            private void serializeString(String s, ByteOrderedDataOutput out) {
                // Four bytes are reserved for the length, then the UTF bytes are written. The
                // length is patched in from pos afterwards, because the encoded byte count is only
                // known after writing.
                int pos = out.getPosition();
                out.advance(4);
                out.writeBytes(s);
                out.writeLengthFromPosition(pos);
                out.advanceToWordBoundary();
            }

            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                serializeString((String)value, out);
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                String value = tuple.getStringImpl(field);
                serializeString(value, out);
            }

            @Override
            public int getFieldLength(Tuple tuple, Field field) throws NullValueException, TupleException {
                return getValueLength(field.getCompleteDataType(), tuple.getString(field));
            }

            @Override
            int getValueLength(CompleteDataType completeType, Object value) {
                // This must agree with serializeString. It adds the 4-byte length prefix plus the
                // encoded byte length (not the char count), rounded up to a word.
                return BitOps.roundToWord(4 + sms.byteLength((String)value));
            }
        });

        // BLOB
        repMethods.register(DataType.BLOB, new RepMethods() {
            private void serializeBlobValue(ByteArrayView bav, ByteOrderedDataOutput out) {

                int length = bav.length();

                // The blob length is known up front, so it is written directly rather than patched
                // in later. The offset is honoured because the view may start inside a larger
                // array.
                out.writeInt(length);
                out.write(bav.array(), bav.offset(), length);
                out.advanceToWordBoundary();
            }

            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                serializeBlobValue((ByteArrayView)value, out);
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                ByteArrayView bav = tuple.getBlobBuffer(field);
                serializeBlobValue(bav, out);
            }

            @Override
            public int getFieldLength(Tuple tuple, Field field) throws NullValueException, TupleException {
                return BitOps.roundToWord(4 + tuple.getBlobBuffer(field).length());
            }

            @Override
            int getValueLength(CompleteDataType completeType, Object value) {
                return BitOps.roundToWord(4 + ((ByteArrayView)value).length());
            }
        });

        // TUPLE
        repMethods.register(DataType.TUPLE, new RepMethods() {
            private void serializeTuple(Tuple t, ByteOrderedDataOutput out) throws TupleException {
                // Make sure the byte order is what we expect.

                if (t.getByteOrder() != out.getByteOrder()) {
                    Tuple rightOrder = t.getSchema().createTuple(out.getByteOrder());

                    for (int i = 0; i < rightOrder.getSchema().getFieldCount(); i++) {
                        rightOrder.setField(i, t.getField(i));
                    }
                    t = rightOrder;
                }

                int pos = out.getPosition();
                out.advance(4);
                t.serialize(out);
                out.writeLengthFromPosition(pos);
                out.advanceToWordBoundary();
            }

            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out)
                    throws TupleException {
                serializeTuple((Tuple)value, out);
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                Tuple t = tuple.getTuple(field);
                serializeTuple(t, out);
            }

            @Override
            public int getFieldLength(Tuple tuple, Field field) {
                try {
                    // The 4-byte length prefix plus the nested tuple's own length, rounded to a
                    // word, matching serializeTuple. TupleException is wrapped because this
                    // override declares no checked exceptions.
                    return BitOps.roundToWord(4 + tuple.getTuple(field).getTupleLength());
                } catch (TupleException e) {
                    throw new RuntimeException("Internal error: Unexpected exception while computing length of a nested tuple",
                            e);
                }
            }

            @Override
            int getValueLength(CompleteDataType completeType, Object value) {
                return BitOps.roundToWord(4 + ((Tuple)value).getTupleLength());
            }
        });

        // Capture
        repMethods.register(DataType.CAPTURE, new RepMethods() {
            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                Tuple c = tuple.getCapture(field);

                SerializationUtil.putCaptureToBuffer(out, c);
            }

            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                SerializationUtil.putCaptureToBuffer(out, (Tuple)value);
            }
        });

        // Function
        repMethods.register(DataType.FUNCTION, new RepMethods() {
            private void serializeFunction(Function f, ByteOrderedDataOutput out) {
                // Function values are stored as JSON text. getFieldLength and getValueLength build
                // the same string with the same options; if the options differ in one place only,
                // the computed length no longer matches the bytes written.
                String s = TupleJSONUtil.functionToJSONString(f, EnumSet.of(
                                                                            TupleJSONUtil.Options.INCLUDE_NULL_FIELDS,
                                                                            TupleJSONUtil.Options.PREFER_MAP));

                int pos = out.getPosition();
                out.advance(4);
                out.writeBytes(s);
                out.writeLengthFromPosition(pos);
                out.advanceToWordBoundary();
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                Function f = tuple.getFunction(field);
                serializeFunction(f, out);
            }

            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out) {
                serializeFunction((Function)value, out);
            }

            @Override
            public int getFieldLength(Tuple tuple, Field field) {
                try {

                    // This serializes the whole function just to measure it. The options must stay
                    // identical to serializeFunction. The checked exception is rethrown unchecked
                    // because this override declares none.
                    String s = TupleJSONUtil.functionToJSONString(tuple.getFunction(field), EnumSet.of(
                                                                                                       TupleJSONUtil.Options.INCLUDE_NULL_FIELDS,
                                                                                                       TupleJSONUtil.Options.PREFER_MAP));

                    return BitOps.roundToWord(4 + sms.byteLength(s));
                } catch (StreamBaseException e) {
                    throw new RuntimeException("Internal error: Unexpected exception while computing length of a functon",
                            e);
                }
            }

            @Override
            int getValueLength(CompleteDataType completeType, Object value) {
                String s = TupleJSONUtil.functionToJSONString((Function)value, EnumSet.of(
                                                                                         TupleJSONUtil.Options.INCLUDE_NULL_FIELDS,
                                                                                         TupleJSONUtil.Options.PREFER_MAP));

                return BitOps.roundToWord(4 + sms.byteLength(s));
            }
        });

        // List
        repMethods.register(DataType.LIST, new RepMethods() {
            private void serializeListValue(List<?> list, CompleteDataType elementType, ByteOrderedDataOutput out)
                    throws TupleException {

                int numElements = list.size();

                int startPos = out.getPosition();

                // These four bytes hold the total list length. They are filled in at the end by
                // writeLengthFromPosition(startPos), after the word padding, so the stored length
                // includes that padding.
                out.advance(4); // leave an extra room for length

                out.writeInt(numElements);

                // The null mask starts right after the element count and takes one bit per
                // element, rounded up to a word. It is zeroed explicitly so that a clear bit
                // reliably means a null element. Only non-null elements set their bit below.
                int nullMaskOffset = out.getPosition();
                int nullMaskLen = sizeOfListNullMask(list);
                out.advance(nullMaskLen);
                Arrays.fill(out.getBuffer(), nullMaskOffset, nullMaskOffset + nullMaskLen, (byte)0);

                RepMethods rm = repMethods.get(elementType);

                for (int i = 0; i < numElements; i++) {
                    Object elt = list.get(i);
                    if (elt != null) {
                        // A set bit marks element i as present. Null elements write nothing after
                        // the mask, so readers must use the mask to know which values follow.
                        BitOps.setBit(out.getBuffer(), nullMaskOffset, i);
                        rm.serializeValue(elementType, elt, out);
                    }

                }

                // Padding comes before the length is written. The list length therefore counts the
                // trailing pad bytes, unlike strings and function text, whose length is written
                // before padding.
                out.advanceToWordBoundary();
                out.writeLengthFromPosition(startPos);
            }

            @Override
            void serializeField(TupleRep tuple, Field field, ByteOrderedDataOutput out) throws TupleException {
                List<?> list = tuple.getList(field);

                serializeListValue(list, field.getElementType(), out);
            }

            @Override
            void serializeValue(CompleteDataType valueType, Object value, ByteOrderedDataOutput out)
                    throws TupleException {

                serializeListValue((List<?>)value, valueType.getElementType(), out);
            }

            @Override
            public int getFieldLength(Tuple tuple, Field field) throws NullValueException, TupleException {
                return getListLength(field.getElementType(), tuple.getList(field));
            }

            @Override
            int getValueLength(CompleteDataType completeType, Object value) {
                return getListLength(completeType.getElementType(), (List<?>)value);
            }

        });

        repMethods.finishedRegistering();
    }

    /**
     * Callback to format a field when converting to a delimited string.
     */
    public interface DebuggerFieldFormatter {
        /**
         * @param field
         * @param value
         * @param format
         * @param verbose
         * @param showTupleId
         * @param nullString
         * @param hexEncodeBlobs
         * @return null to perform default formatting
         */
        public String formatFieldValue(Field field, Object value, CSV.FormatInfo format, boolean verbose,
                                       boolean showTupleId, String nullString, boolean hexEncodeBlobs,
                                       boolean quoteNullStrings);
    }

    // Helpers

    static int getListLength(CompleteDataType elementType, List<?> list) {
        // This must match serializeListValue byte for byte. The layout is 4 bytes of length, 4
        // bytes of element count, the word-rounded null mask, then each non-null element's value
        // length; nulls add nothing. For example, a list of 10 elements needs a mask of 10 bits,
        // rounded up to whole words.
        int length = 8 + sizeOfListNullMask(list);
        RepMethods rm = repMethods.get(elementType);

        for (Object element : list) {
            if (element != null) {
                length += rm.getValueLength(elementType, element);
            }
        }

        return length;
    }

    /**
     * One bit per element, rounded to a word so the element values after it start word-aligned. An
     * empty list still goes through the same rounding.
     */
    static int sizeOfListNullMask(List<?> list) {
        return BitOps.roundToWord(BitOps.bytesRequiredForBits(list.size()));
    }

    /**
     * Determine whether two tuples are equal according to the given options
     * 
     * @param t1 first tuple
     * @param t2 second tuple
     * @param options combination of either {@link Options#CopyByIndex} or
     * {@link Options#CopyByName}
     * @return null if tuples are equal, or a String describing the first discrepancy if
     * they are not
     */
    public static String tupleEquals(Tuple t1, Tuple t2, EnumSet<Options> options) throws TupleException {
        // CopyByIndex wins if both options are present. If neither is present, an
        // IllegalArgumentException is thrown.
        if (options.contains(Options.CopyByIndex))
            return equalsByIndex(t1, t2, options);
        else if (options.contains(Options.CopyByName))
            return equalsByName(t1, t2, options);

        throw new IllegalArgumentException(Msg.format("Expected option type of: {0} or {1}", Options.CopyByIndex,
                Options.CopyByName));
    }

    // Compares the values (and nulls) by column name
    private static String equalsByName(Tuple t1, Tuple t2, EnumSet<Options> options) throws TupleException {
        if (t1 == null && t2 == null) // Both null: equal.
            return null;

        if (t1 == null || t2 == null) {
            return Msg.format("First tuple is {0} while second tuple is {1}", t1 == null ? "null" : "not null",
                    t2 == null ? "null" : "not null");
        }

        Schema s1 = t1.getSchema(), s2 = t2.getSchema();

        Field[] fields = s1.getFields();

        boolean strict = options.contains(Options.Strict);

        for (Field f1 : fields) {
            int f2Index = s2.getFieldIndex(f1.getName());

            if (f2Index != Schema.NO_SUCH_FIELD) {

                Field f2 = s2.getField(f2Index);

                String result = null;
                boolean f1Null = t1.isNull(f1), f2Null = t2.isNull(f2);

                // The types are checked before the nulls, so fields of different types differ even
                // when both are null.
                if (!f1.getDataType().equals(f2.getDataType())) {
                    return Msg.format("Field {0}: expected datatype {1} got {2}", f1.getName(), f1.getDataType(),
                            f2.getDataType());
                }

                if (f1Null && f2Null) {
                    continue;
                }

                // Only one of the values is null; the fields differ.
                if (!(f1Null == f2Null)) {
                    return Msg.format("Field {0}: expected {1} got {2}", f1.getName(),
                            f1Null ? "null" : "not null", f2Null ? "null" : "not null");
                }

                result = testRegistry.get(f1.getDataType()).fieldEquals(t1, f1, t2, f2, options);

                if (result != null) {
                    return result;
                }
            } else if (strict) {
                return Msg.format("Unable to find field: {0} in second tuple with schema: {1}", f1.getName(),
                        s2.toHumanString());
            }
        }

        // If we made it here, then the Tuple must be equal. Return null.
        return null;
    }

    // Compares the values (and nulls) by column index.
    private static String equalsByIndex(Tuple t1, Tuple t2, EnumSet<Options> options) throws TupleException {
        if (t1 == null && t2 == null) // Both null: equal.
            return null;

        if (t1 == null || t2 == null) {
            return Msg.format("First tuple is {0} while second tuple is {1}", t1 == null ? "null" : "not null",
                    t2 == null ? "null" : "not null");
        }

        Schema s1 = t1.getSchema(), s2 = t2.getSchema();

        Field[] fields1 = s1.getFields();
        Field[] fields2 = s2.getFields();

        boolean strict = options.contains(Options.Strict);

        // Without Strict, only the common leading fields are compared and extra trailing fields
        // are ignored.
        if (strict && fields1.length != fields2.length)
            return Msg.format("Expected {0} fields, got {1} fields", Integer.valueOf(fields1.length),
                    Integer.valueOf(fields2.length));

        final int minLength = Math.min(fields1.length, fields2.length);
        for (int i = 0; i < minLength; i++) {
            Field f1 = s1.getField(i);

            // Timestamp fields are skipped by position only when this option is set. By-name
            // comparison does not look at this option.
            if (options.contains(Options.IgnoreTimestampFields)
                    && f1.getDataType() == DataType.TIMESTAMP) {
                continue;
            }

            Field f2 = s2.getField(i);

            String result = null;

            boolean f1Null = t1.isNull(f1), f2Null = t2.isNull(f2);
            if (!f1.getDataType().equals(f2.getDataType())) {
                return Msg.format("Field {0}: expected datatype {1} got {2}", f1.getName(), f1.getDataType(),
                        f2.getDataType());
            }

            if (f1Null && f2Null) {
                continue;
            } else if (!(f1Null == f2Null)) {
                // Only one of the values is null; the fields differ.
                return Msg.format("Field {0}: expected {1} got {2}", f1.getName(),
                        f1Null ? "null" : "not null", f2Null ? "null" : "not null");
            }

            result = testRegistry.get(f1.getDataType()).fieldEquals(t1, f1, t2, f2, options);
            if (result != null) {
                return result;
            }
        }

        // If we made it here, then the Tuple must be equal. Return null.
        return null;
    }

    /**
     * Write a tuple's fields to a string.
     * 
     * @param t the tuple to stringize
     * @param out string builder to receive the tuple's text
     * @param format delimiter and escapement used to support CSV
     * @param verbose if true, write field names as well as values
     * @param showTupleId show tuple IDs
     * @param nullString string to use for a null value
     * @param hexEncodeBlobs if true, hex-encode blobs
     */
    public static void appendString(Tuple t, StringBuilder out, CSV.FormatInfo format, boolean verbose,
                                    boolean showTupleId, final String nullString, boolean hexEncodeBlobs) {
        appendString(t, out, format, verbose, showTupleId, nullString, hexEncodeBlobs, true);
    }

    /**
     * Write a tuple's fields to a string, with options for what should be quoted.
     * 
     * @param t the tuple to stringize
     * @param out string builder to receive the tuple's text
     * @param format delimiter and escapement used to support CSV
     * @param verbose if true, write field names as well as values
     * @param showTupleId show tuple IDs
     * @param nullString string to use for a null value
     * @param hexEncodeBlobs if true, hex-encode blobs
     */
    public static void appendString(Tuple t, StringBuilder out, CSV.FormatInfo format, boolean verbose,
                                    boolean showTupleId, final String nullString, boolean hexEncodeBlobs,
                                    boolean quoteNullStrings) {
        // If the tuple cannot be read, everything appended by this call is cut back to startLen.
        // Partial field text is replaced by a single marker instead of being left in the builder.
        final int startLen = out.length();
        try {
            Schema schema = t.getSchema();
            if (verbose)
                out.append('(');
            if (showTupleId)
                out.append("tupleid=").append(t.getTupleId());

            final Field[] fields = schema.getFields();
            int fieldCount = fields.length;
            for (int i = 0; i < fieldCount; ++i) {
                appendStringForField(t, schema, i, out, null, format, verbose, showTupleId, nullString,
                        hexEncodeBlobs, quoteNullStrings);
            }
            if (verbose)
                out.append(')');
        } catch (TupleException e) {
            out.setLength(startLen);
            out.append("(invalid tuple)");
        }
    }

    /**
     * Write a tuple field's value to a StringBuilder.
     * 
     * @param t the tuple to stringize
     * @param schema the tuple's schema
     * @param fieldIndex the index in the schema of the field to append
     * @param out string builder to receive field values
     * @param customFormatter used to custom format values
     * @param format delimiter and escapement used to support CSV
     * @param verbose if true, write field names as well as values
     * @param showTupleId show tuple IDs
     * @param nullString string to use for a null value
     * @param hexEncodeBlobs if true, hex-encode blobs
     * @throws TupleException
     */
    public static void appendStringForField(Tuple t, Schema schema, int fieldIndex, StringBuilder out,
                                            DebuggerFieldFormatter customFormatter, CSV.FormatInfo format,
                                            boolean verbose, boolean showTupleId, final String nullString,
                                            boolean hexEncodeBlobs, boolean quoteNullStrings)
            throws TupleException {
        Field field = schema.getField(fieldIndex);
        if (format.ignoreCapture() && field.getDataType() == DataType.CAPTURE)
            return;

        // A delimiter goes before every field except the first. When the tuple id is written
        // first, the first field gets one too.
        if (fieldIndex > 0 || showTupleId)
            out.append(format.getDelimChar());

        if (verbose) {
            CSV.writeField(out, format, false, field.getName(), hexEncodeBlobs);
            out.append('=');
        }

        final DataType dataType = field.getDataType();
        // When on, quoting applies to every STRING value, null or not, but only in verbose mode.
        final boolean needQuote = verbose && DataType.STRING.equals(dataType) && quoteNullStrings;

        Object obj = t.getField(field);
        String stringForField = null;
        if (obj == null) {
            stringForField = nullString;
        } else {
            // A custom formatter that returns null falls back to the standard conversion.
            if (customFormatter != null) {
                stringForField = customFormatter.formatFieldValue(field, obj, format, verbose, showTupleId,
                        nullString, hexEncodeBlobs, quoteNullStrings);
            }
            if (stringForField == null)
                stringForField = TypeRegistries.toString(t, field, format, verbose, showTupleId, nullString,
                        hexEncodeBlobs);
        }

        CSV.writeField(out, format, needQuote, stringForField, hexEncodeBlobs);
    }

    /**
     * Sets a timestamp field from its raw long representation.
     */
    public static void setTimestamp(Tuple tuple, Field field, long value) throws TupleException {
        // The long is stored as the timestamp's raw representation without conversion.
        tuple.setTimestampRep(field, value);
    }

    /**
     * Convert a string containing a timestamp into a Timestamp object.
     * 
     * @param strTimestamp the timestamp as a string
     * @return a Timestamp object representing the timestamp value
     */
    public static Timestamp parseTimestampLoosely(String strTimestamp) throws StreamBaseException {
        return TimestampExpr.fromString(strTimestamp);
    }

}
