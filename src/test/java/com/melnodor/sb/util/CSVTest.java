/*
 * Exercises CSV reading and writing: CSV.readCSVLine splits a line into strings or fills a Tuple
 * field by field, TupleCSVOutputWriter and related helpers render tuples back to text, and
 * TupleUtil splits tuple strings and list literals. The shared two-field schema AB (int a, string
 * b) and the helpers ab and write keep most cases to one assertion. ab builds a filled tuple, and
 * write runs one tuple through a fresh writer over an in-memory stream and returns the text. Error
 * cases check the exception type and, where the text is fixed, its exact message.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVCharWriter;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class CSVTest {

    /**
     * Schema named s with int field a and string field b; the name s appears in error messages, as
     * in the "Field s.a" prefix checked in rejectsBadColumnsForTuple.
     */
    private static final Schema AB = new Schema("s",
            Schema.createField(DataType.INT, "a"), Schema.createField(DataType.STRING, "b"));

    /**
     * Builds a fresh AB tuple; fields are set by name, so a name not in AB would end in a
     * TupleException.
     */
    private static Tuple ab(int a, String b) throws TupleException {
        Tuple t = AB.createTuple();
        t.setInt("a", a);
        t.setString("b", b);
        return t;
    }

    /**
     * The buffer is read only after close, so the returned text is everything the writer emitted
     * for t. It is decoded as UTF-8 whatever charset fmt names, which gives the same text for the
     * ASCII-only output expected here.
     */
    private static String write(TupleCSVOutputWriter.FormatInfo fmt, Tuple t,
            TupleCSVOutputWriter.StringQuoteStyle style) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TupleCSVOutputWriter w = new TupleCSVOutputWriter(out, fmt);
        w.write(t, style);
        w.close();
        return out.toString("UTF-8");
    }

    @Test
    public void readsOneLine() throws Exception {
        // Whitespace around a quoted field is dropped, a comma inside quotes does not split, and a
        // doubled quote inside quotes stands for one quote character, giving d"e.
        assertArrayEquals(new String[] { "a", "b,c", "d\"e" },
                CSV.readCSVLine("a, \"b,c\" ,\"d\"\"e\"", CSV.DEFAULT_FORMAT));
        // A trailing delimiter produces a final empty field, so three fields come back rather than
        // two.
        assertArrayEquals(new String[] { "a", "b", "" }, CSV.readCSVLine("a,b,", CSV.DEFAULT_FORMAT));
        // With the tab format two adjacent tabs give an empty middle field; the next assertion
        // shows the same after a quoted first field.
        assertArrayEquals(new String[] { "a", "", "b" }, CSV.readCSVLine("a\t\tb", CSV.TAB_FORMAT_INFO));
        assertArrayEquals(new String[] { "a", "", "b" }, CSV.readCSVLine("\"a\"\t\tb", CSV.TAB_FORMAT_INFO));
        // The overload taking the quote and separator characters directly: here the single quote
        // quotes and the semicolon separates.
        assertArrayEquals(new String[] { "x", "y;z" }, CSV.readCSVLine("x;'y;z'", '\'', ';'));
        // A line of only whitespace yields no fields at all, not one empty field as the
        // trailing-comma case does.
        assertArrayEquals(new String[0], CSV.readCSVLine("   ", CSV.DEFAULT_FORMAT));
    }

    @Test
    public void readsLineIntoTuple() throws Exception {
        Schema nested = new Schema(null, Schema.createField(DataType.INT, "x"),
                Schema.createField(DataType.STRING, "s"));
        // Each CSV column fills the field at the same position: an int, a bracketed list, a nested
        // tuple given as its own CSV text, a timestamp with a zone offset, and a string.
        Schema schema = new Schema("r",
                Schema.createField(DataType.INT, "i"),
                Schema.createListField("l", CompleteDataType.forInt()),
                Schema.createTupleField("t", nested),
                Schema.createField(DataType.TIMESTAMP, "ts"),
                Schema.createField(DataType.STRING, "s"));
        Tuple t = schema.createTuple();
        // The list column is quoted so its inner comma stays in one column, the nested tuple's
        // text 3,q is split again into x=3 and s=q, and the bare word null makes s a null value
        // rather than the string "null".
        CSV.readCSVLine("1,\"[1, 2]\",\"3,q\",2024-03-05 10:30:00.500+0200,null", CSV.DEFAULT_FORMAT, t);
        assertEquals(1, t.getInt("i"));
        assertEquals(Arrays.asList(1, 2), t.getList("l"));
        assertEquals(3, t.getTuple("t").getInt("x"));
        assertEquals("q", t.getTuple("t").getString("s"));
        // The +0200 offset turns 10:30:00.500 local into 08:30:00.500 UTC, compared as epoch
        // milliseconds.
        assertEquals(Instant.parse("2024-03-05T08:30:00.500Z").toEpochMilli(), t.getTimestamp("ts").toMsecs());
        assertTrue(t.isNull("s"));

        // with ignoreErrors: a bad value and extra columns are skipped, and all columns are counted
        Tuple u = ab(7, "old");
        // AB's field list is passed explicitly and true turns on ignoreErrors. Column z cannot
        // become int a, so a keeps the 7 set by ab while b becomes new. The return value is 4, the
        // count of columns on the line, not the two fields of AB.
        assertEquals(4, CSV.readCSVLine("z,new,extra,more", CSV.DEFAULT_FORMAT, u, AB.getFields(), true, null));
        assertEquals(7, u.getInt("a"));
        assertEquals("new", u.getString("b"));
    }

    @Test
    public void writesTupleAsCsv() throws Exception {
        // The three formats differ only in the second argument, the verbose flag, and in the
        // charset name.
        TupleCSVOutputWriter.FormatInfo utf8 =
                new TupleCSVOutputWriter.FormatInfo(CSV.DEFAULT_FORMAT, false, "\n", true, "UTF-8");
        TupleCSVOutputWriter.FormatInfo ascii =
                new TupleCSVOutputWriter.FormatInfo(CSV.DEFAULT_FORMAT, false, "\n", true, "US-ASCII");
        TupleCSVOutputWriter.FormatInfo verbose =
                new TupleCSVOutputWriter.FormatInfo(CSV.DEFAULT_FORMAT, true, "\n", true, "UTF-8");
        TupleCSVOutputWriter.StringQuoteStyle ifNeeded = TupleCSVOutputWriter.StringQuoteStyle.QUOTE_IF_NECESSARY;

        assertEquals("1,x\n", write(utf8, ab(1, "x"), ifNeeded));
        // The comma in x"y,z forces quoting, and the inner quote is doubled, giving "x""y,z".
        assertEquals("1,\"x\"\"y,z\"\n", write(utf8, ab(1, "x\"y,z"), ifNeeded));
        // US-ASCII gives the same output as UTF-8 for this ASCII-only text.
        assertEquals("1,\"x\"\"y,z\"\n", write(ascii, ab(1, "x\"y,z"), ifNeeded));
        // FORCE_QUOTES quotes b even though x needs no quoting, while the int field a stays bare.
        assertEquals("1,\"x\"\n", write(utf8, ab(1, "x"), TupleCSVOutputWriter.StringQuoteStyle.FORCE_QUOTES));
        Tuple t = ab(1, "x");
        // Verbose output is the parenthesised name=value form with the tuple id first, so the id
        // is read from the same tuple that is written.
        assertEquals("(tupleid=" + t.getTupleId() + ",a=1,b=x)\n", write(verbose, t, ifNeeded));
        Tuple n = AB.createTuple();
        n.setInt("a", 2);
        n.setNull("b");
        // A null string field is written as the bare word null.
        assertEquals("2,null\n", write(utf8, n, ifNeeded));

        Schema withList = new Schema(null, Schema.createListField("l", CompleteDataType.forString()));
        Tuple lt = withList.createTuple();
        lt.setList("l", Arrays.asList("p", "q"));
        // A list renders as [p,q] with no space after the comma, and that comma forces quotes
        // around the whole column under QUOTE_IF_NECESSARY.
        assertEquals("\"[p,q]\"\n", write(utf8, lt, ifNeeded));

        TupleCSVCharWriter cw = new TupleCSVCharWriter();
        cw.write(ab(1, "x"));
        // The char writer ends each tuple with the platform line separator rather than a fixed \n,
        // so the expectation is built from the system property.
        assertEquals("1,x" + System.getProperty("line.separator"), cw.toString());

        // tupleToCSV returns the line with no terminator, and still quotes the field that contains
        // a comma.
        assertEquals("1,\"a,b\"", CSV.tupleToCSV(ab(1, "a,b"), StandardCharsets.UTF_8));

        // a tuple's timestamps take the format's date format; intervals stay in seconds
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // UTC fixes the rendered day, so the result does not depend on the machine's zone.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Schema times = new Schema(null, Schema.createField(DataType.TIMESTAMP, "at"),
                Schema.createField(DataType.TIMESTAMP, "took"));
        Tuple tt = times.createTuple();
        tt.setTimestamp("at", Timestamp.msecs(Timestamp.TIMESTAMP, Instant.parse("2024-03-05T08:30:00Z").toEpochMilli()));
        // An INTERVAL of 1500 ms is written as seconds with three decimals, 1.500, and is not
        // passed through the date format.
        tt.setTimestamp("took", Timestamp.msecs(Timestamp.INTERVAL, 1500));
        // The four-argument CSV.FormatInfo takes the quote, the separator, the null text (null
        // here) and the date format; only the TIMESTAMP-kind value is rendered with that date
        // format.
        assertEquals("2024-03-05,1.500\n", write(new TupleCSVOutputWriter.FormatInfo(new CSV.FormatInfo('"', ',', null, day),
                false, "\n", true, "US-ASCII"), tt, ifNeeded));
    }

    // the 8-argument FormatInfo must keep separator and quote apart
    @Test
    public void separatorAndQuoteConstructorKeepsRoles() throws Exception {
        // The separator ';' comes first and the quote '\'' second; the output shows each kept its
        // role, with ; splitting columns and ' wrapping x;y.
        TupleCSVOutputWriter.FormatInfo fmt =
                new TupleCSVOutputWriter.FormatInfo(';', '\'', false, null, "\n", true, "UTF-8", false);
        assertEquals("1;'x;y'\n",
                write(fmt, ab(1, "x;y"), TupleCSVOutputWriter.StringQuoteStyle.QUOTE_IF_NECESSARY));
    }

    @Test
    public void splitsStrings() throws Exception {
        // splitTupleString splits tuples on ';' and fields on ',', with single quotes protecting
        // the comma in 'a,b'; each tuple becomes its own string array.
        String[][] tuples = TupleUtil.splitTupleString("1,'a,b';2,c");
        assertEquals(2, tuples.length);
        assertArrayEquals(new String[] { "1", "a,b" }, tuples[0]);
        assertArrayEquals(new String[] { "2", "c" }, tuples[1]);
        // Double quotes also group text, and inside them a backslash escapes the quote, so the
        // input "a\"b" yields a"b.
        assertArrayEquals(new String[] { "a\"b" }, TupleUtil.splitTupleString("\"a\\\"b\"")[0]);

        // TupleUtil.split keeps empty fields between and after delimiters, but an empty input
        // gives zero fields.
        assertArrayEquals(new String[] { "a", "", "b" }, TupleUtil.split(',', "a,,b"));
        assertArrayEquals(new String[] { "a", "" }, TupleUtil.split(',', "a,"));
        assertArrayEquals(new String[0], TupleUtil.split(',', ""));

        // parseListString trims the surrounding spaces and the items and requires brackets;
        // without the opening bracket it throws CSVParseException naming field l.
        assertArrayEquals(new String[] { "1", "2" }, TupleUtil.parseListString("l", " [1, 2] ", CSV.DEFAULT_FORMAT));
        try {
            TupleUtil.parseListString("l", "1, 2]", CSV.DEFAULT_FORMAT);
            fail();
        } catch (CSVParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Field l: Invalid list value"));
        }
        try {
            // An opening quote with no closing one throws TupleException, whereas readCSVLine asks
            // for more lines in that case.
            TupleUtil.splitTupleString("1,'a");
            fail();
        } catch (TupleException e) {
            assertEquals("Unterminated quoted string", e.getMessage());
        }
    }

    @Test
    public void preservesWhitespaceOfUnquotedStrings() throws Exception {
        Schema three = new Schema("w", Schema.createField(DataType.STRING, "a"),
                Schema.createField(DataType.STRING, "b"), Schema.createField(DataType.STRING, "c"));
        // Six-argument FormatInfo: quote, separator, null text, no date format, then two flags;
        // with these values the leading and trailing spaces of unquoted strings stay part of the
        // value.
        CSV.FormatInfo fmt = new CSV.FormatInfo('"', ',', "null", null, false, true);
        Tuple t = three.createTuple();
        // Spaces at both ends and inside the unquoted values are all kept.
        CSV.readCSVLine("  lead,mid dle,tail  ", fmt, t);
        assertEquals("  lead", t.getString("a"));
        assertEquals("mid dle", t.getString("b"));
        assertEquals("tail  ", t.getString("c"));
        // The same tuple is reused; the unquoted middle field keeps its surrounding spaces even
        // after a quoted first field.
        CSV.readCSVLine("\"q\", mid ,c", fmt, t);
        assertEquals(" mid ", t.getString("b"));
    }

    @Test
    public void rejectsQuotesInWrongPlaces() throws Exception {
        try {
            // A quote inside an unquoted field is an error, not a literal character.
            CSV.readCSVLine("a\"b,c", CSV.DEFAULT_FORMAT);
            fail();
        } catch (CSVParseException e) {
            assertEquals("Quotation mark in unquoted field", e.getMessage());
        }
        try {
            // After a closing quote only whitespace and the delimiter may follow, so the text b is
            // rejected.
            CSV.readCSVLine("\"a\" b,c", CSV.DEFAULT_FORMAT);
            fail();
        } catch (CSVParseException e) {
            assertEquals("Quoted literal not followed by delimiter", e.getMessage());
        }
    }

    /**
     * An open quote at the end of input throws MultiLineExpectedException, signalling that the
     * quoted field may continue on a following line.
     */
    @Test(expected = MultiLineExpectedException.class)
    public void unclosedQuoteAsksForMoreLines() throws Exception {
        CSV.readCSVLine("a,\"b,c", CSV.DEFAULT_FORMAT);
    }

    @Test
    public void rejectsBadColumnsForTuple() throws Exception {
        try {
            // With a tuple target the column count must equal the field count: here three columns
            // meet AB's two fields.
            CSV.readCSVLine("1,x,y", CSV.DEFAULT_FORMAT, AB.createTuple());
            fail();
        } catch (CSVParseException e) {
            assertEquals("Wrong number of fields, expected 2 got 3", e.getMessage());
        }
        try {
            // z cannot be read as int a, and without ignoreErrors the message begins with the
            // schema-qualified field name s.a.
            CSV.readCSVLine("z,x", CSV.DEFAULT_FORMAT, AB.createTuple());
            fail();
        } catch (CSVParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Field s.a"));
        }
    }

    @Test
    public void rejectsClashingFormatCharacters() throws Exception {
        try {
            // Using the same character for quote and separator is refused before any parsing.
            CSV.readCSVLine("a", ',', ',');
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A null text containing the separator is refused when the format is built.
            new CSV.FormatInfo('"', ',', "n,a", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
