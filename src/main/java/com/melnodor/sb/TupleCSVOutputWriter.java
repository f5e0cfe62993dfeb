package com.melnodor.sb;

import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.TypeRegistries;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.List;

/**
 * This object handles conversion from {@link Tuple} objects to comma-separated
 * string values.
 * 
 */
public class TupleCSVOutputWriter extends Writer {
	
	/**
	 * The default format used for writing tuples in CSV format.
	 */
	public static final FormatInfo DEFAULT_FORMAT = new FormatInfo(CSV.DEFAULT_FORMAT, false, null, true, null);

	static final char OPEN_PAREN = '(';
	static final char CLOSE_PAREN = ')';
	static final char EQ = '=';
	static final String TUPLE_ID_EQ = "tupleid=";
	
	/**
	 * Header string for the timestamp column.
	 */
	public static final String TIMESTAMP_HEADER_STRING = "Timestamp";
	
	/**
	 * The style for handling string values. Setting
	 * <code>QUOTE_IF_NECESSARY</code> will use quoting if the string contains
	 * the delimiter, the quote character or the line separator. (This is
	 * default.) <code>FORCE_QUOTES</code> will always wrap serialized strings
	 * with quotes. <code>DO_NOT_QUOTE</code> will not add any quotes around
	 * strings. When a string is quoted, embedded quote characters are doubled.
	 */
	public enum StringQuoteStyle {
		QUOTE_IF_NECESSARY, FORCE_QUOTES, DO_NOT_QUOTE
	};
	
	/**
	 * Option for adding timestamps to the output of each row. 
	 * 
	 */
	public static enum TimestampStyle { APPEND, PREPEND, NONE };
	
	/**
	 * Once the character buffer holds more than this many characters (15360), the next
	 * character-mode write drains it to the encoding writer.
	 */
	private static final int MAX_CHAR_SIZE = 1024*15;
	private final OutputStream out;
	private final OutputStreamWriter writer;
	private final TupleCSVCharWriter charWriter;
	private final boolean ascii;
	private final FormatInfo csvFormat;
	private final Tuple.TupleFormatter tupleFormatter;
	private final byte[] openParenBytes;
	private final byte[] closeParenBytes;
	private final byte[] eqBytes;
	private final byte[] tupleidEQBytes;
	private final byte[] delimCharBytes;
	private final byte[] quoteCharBytes;
	private final byte[] nullStringBytes;
	private final byte[] lineSeparatorBytes;
	private final byte[] openListBytes;
	private final byte[] closeListBytes;

	/**
	 * Byte-mode buffer. It grows only when a single string or char array is longer than it.
	 */
	private byte[] bufferB = new byte[16 * 1024]; // 16K bytes
	private int byteCount = 0;
	
	/**
	 * Object class for holding format information used beyond the basic CSV
	 * format.
	 * 
	 */
	public static class FormatInfo extends CSV.FormatInfo {

		private final boolean verbose;
		private final String lineSeparator;
		private final boolean appendLineSeparator;
		private final String charsetName;
		private final boolean quotePrimitives;

		/**
		 * Constructor.
		 * 
		 * @param csvFormat Basic CSV format.
		 * @param verbose If true we include field names with the output.
		 * @param lineSeparator The line separator string. If null, the system
		 *            line separator is used.
		 * @param appendLineSeparator If true we add a line separator at the end.
		 * @param charsetName The string identifying the character set. If null,
		 *            the default character set is used.
		 */
		public FormatInfo(CSV.FormatInfo csvFormat, boolean verbose, String lineSeparator, boolean appendLineSeparator, String charsetName) {
			super(csvFormat);
			this.verbose = verbose;
			this.lineSeparator = lineSeparator == null ? System.getProperty("line.separator") : lineSeparator;
			this.appendLineSeparator = appendLineSeparator;
			// Charset.forName throws for unknown or illegal names. name() returns the canonical
			// name that the writer compares against "US-ASCII".
			this.charsetName = charsetName == null ? I18nProperties.CHARSET.name() : Charset.forName(
					charsetName).name();
			// These checks run after the null default is applied, so the system line separator is
			// checked too. The quote character may not occur in the line separator, and the null
			// string may not contain it.
			if (this.lineSeparator.indexOf(csvFormat.getQuoteChar()) != -1)
				throw new IllegalArgumentException("The line separator string cannot contain the quote character");
			if (nullString.indexOf(this.lineSeparator) != -1)
				throw new IllegalArgumentException("The null string cannot contain the line separator string");
			// Computed last because it reads the delimiter, the quote character and the resolved
			// line separator.
			quotePrimitives = doPrimitivesRequireQuoting();
		}

		/**
		 * Constructor.
		 * 
		 * @param fieldSeparator The separator between fields.
		 * @param fieldQuote The character used to delimit strings in the output.
		 * @param verbose If true we include field names with the output.
		 * @param nullString The string to represent NULL values.
		 * @param lineSeparator The line separator string. If null, the system
		 *            line separator is used.
		 * @param appendLineSeparator If true we add a line separator at the end.
		 * @param charsetName The string identifying the character set. If null,
		 *            the default character set is used.
		 * @param ignoreCapture If true, Capture fields are not included in the
		 *            output.
		 */
		public FormatInfo(char fieldSeparator, char fieldQuote, boolean verbose, String nullString, String lineSeparator,
				boolean appendLineSeparator, String charsetName, boolean ignoreCapture) {
			this(new CSV.FormatInfo(fieldQuote, fieldSeparator, nullString, null, CSV.DEFAULT_LIST_OPEN_CHAR, CSV.DEFAULT_LIST_CLOSE_CHAR, ignoreCapture), verbose, lineSeparator,
					appendLineSeparator, charsetName);
		}

		// returns true if any primitive value has a character that is the
		// same as either the delimiter or the quote, or any character of the
		// line separator.
		private boolean doPrimitivesRequireQuoting() {
			// Sample of characters that formatted numbers, booleans and timestamps can contain. A
			// delimiter such as '-', ':', '.' or ' ' occurs in it, so primitives are then quoted.
			StringBuilder strb = new StringBuilder("0.0123456789+-eE Infinity NaN 2006-05-16 02:05:43.563-0400 true false TRUE FALSE");
			strb.append(Double.MAX_VALUE);
			strb.append(Double.MIN_VALUE);
			strb.append(Double.NaN);
			strb.append(Double.NEGATIVE_INFINITY);
			strb.append(Double.POSITIVE_INFINITY);
			strb.append(Timestamp.now().toString(true));			
			String str = strb.toString();
			if (str.indexOf(delimChar) != -1 || str.indexOf(quoteChar) != -1)
				return true;
		  for (int i = 0; i < lineSeparator.length(); i++) {
		    if (str.indexOf(lineSeparator.charAt(i)) != -1)
		    	return true;
			}
		  return false;
	  }
		
		/**
		 * Returns flag indicating if the tuple id and field names are included.
		 * 
		 * @return true if the output will be in verbose mode
		 */
		public boolean beVerbose() {
			return verbose;
		}

		/**
		 * Gets the line separator string.
		 * 
		 * @return The line separator string.
		 */
		public String getLineSeparator() {
			return lineSeparator;
		}

		/**
		 * Returns flag indicating if a line separator is appended after each
		 * written tuple or list.
		 * 
		 * @return true if a line separator is appended.
		 */
		public boolean appendLineSeparator() {
			return appendLineSeparator;
		}

		/**
		 * Gets the name of the character set to use when generating strings in the
		 * output.
		 * 
		 * @return The name of the character set.
		 */
		public String getCharsetName() {
			return charsetName;
		}
		
		/**
		 * Returns whether primitive values must be passed through quoting
		 * because they may contain the delimiter, the quote character or a
		 * line separator character.
		 * 
		 * @return true if primitive values need quoting.
		 */
		public boolean quotePrimitives() {
			return quotePrimitives;
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @param blobFormatter Ignored.
	 */
	public void setBlobFormatter(Tuple.TupleFormatter blobFormatter) {
	  // no-op
	}
	
	/**
	 * Constructor using the default format.
	 * 
	 * @param out The output stream to which tuples will be written.
	 */
	public TupleCSVOutputWriter(OutputStream out) {
		this(out, DEFAULT_FORMAT);
	}
	
	/**
	 * Convenience constructor.
	 * 
	 * @param out The output stream to which tuples will be written.
	 * @param fieldSeparator The separator between fields.
	 * @param fieldQuote The character used to delimit strings in the output.
	 * @param verbose If true we include field names with the output.
	 * @param nullString The string to represent NULL values.
	 * @param lineSeparator The line separator string.
	 * @param appendLineSeparator If true we add a line separator at the end.
	 * @param charsetName The name of the character set to use when generating
	 *            strings in the output.
	 */
	public TupleCSVOutputWriter(OutputStream out, char fieldSeparator,
                            	char fieldQuote, boolean verbose, String nullString,
                            	String lineSeparator, boolean appendLineSeparator, String charsetName) {
		this(out, fieldSeparator, fieldQuote, verbose, nullString, lineSeparator, appendLineSeparator, charsetName, null);
	}

  /**
   * Convenience constructor.
   * 
   * @param out The output stream to which tuples will be written.
   * @param fieldSeparator The separator between fields.
   * @param fieldQuote The character used to delimit strings in the output.
   * @param verbose If true we include field names with the output.
   * @param nullString The string to represent NULL values.
   * @param lineSeparator The line separator string.
   * @param appendLineSeparator If true we add a line separator at the end.
   * @param charsetName The name of the character set to use when generating
   *            strings in the output.
   * @param dateFormat Format for {@link Timestamp} values in the output.
   */
  public TupleCSVOutputWriter(OutputStream out, char fieldSeparator,
                              char fieldQuote, boolean verbose, String nullString,
                              String lineSeparator, boolean appendLineSeparator, String charsetName,
                              SimpleDateFormat dateFormat) {
    this (out, new FormatInfo(new CSV.FormatInfo(fieldQuote, fieldSeparator, nullString, dateFormat), verbose, lineSeparator, appendLineSeparator, charsetName));
  }

  /**
   * Constructor based the CSV format.
   * 
   * @param out The output stream to which tuples will be written.
   * @param csvFormat The format to use.
   */
  public TupleCSVOutputWriter(OutputStream out, FormatInfo csvFormat) {
    this.out = out;
    this.csvFormat = csvFormat;
    // Byte mode is chosen only for US-ASCII. The check works because FormatInfo stores the
    // canonical name returned by Charset.forName, so an alias such as "ascii" also selects byte
    // mode.
    ascii = csvFormat.charsetName.equals("US-ASCII");
    charWriter = new TupleCSVCharWriter(TupleCSVCharWriter.DEFAULT_BUFFER_SIZE, csvFormat);
    try {
      writer = new OutputStreamWriter(out, csvFormat.charsetName);
      delimCharBytes = charToBytes(csvFormat.getDelimChar(), csvFormat.charsetName);
      quoteCharBytes = charToBytes(csvFormat.getQuoteChar(), csvFormat.charsetName);
      nullStringBytes = csvFormat.getNullString().getBytes(csvFormat.charsetName);
      lineSeparatorBytes = csvFormat.lineSeparator.getBytes(csvFormat.charsetName);
      openParenBytes = charToBytes(OPEN_PAREN, csvFormat.charsetName);
      closeParenBytes = charToBytes(CLOSE_PAREN, csvFormat.charsetName);
      eqBytes = charToBytes(EQ, csvFormat.charsetName);
      tupleidEQBytes = TUPLE_ID_EQ.getBytes(csvFormat.charsetName);
      openListBytes = charToBytes(csvFormat.getListOpenChar(), csvFormat.charsetName);
      closeListBytes = charToBytes(csvFormat.getListCloseChar(), csvFormat.charsetName);
    }
    catch (UnsupportedEncodingException uee) {
      // Charset names arriving here were already resolved by Charset.forName in FormatInfo.
      throw new RuntimeException(uee); // this should never happen...
    }
    tupleFormatter = makeTupleFormatter(csvFormat);
  }

  // factory for default TupleFormatter obj that uses the format params
  static Tuple.TupleFormatter makeTupleFormatter(final FormatInfo csvFormat) {
    // Derived format that never appends a line separator.
    final FormatInfo tfCsvFormat = new FormatInfo(csvFormat, csvFormat.beVerbose(), null, false, csvFormat.getCharsetName());
    final String delimChar = ""+tfCsvFormat.getDelimChar();
    // Nested tuples and lists are rendered with the derived format, so they never end in a line
    // separator. With ',' as delimiter and verbose set, a tuple with id 7 and fields a=1, b=x
    // becomes (tupleid=7,a=1,b=x); without verbose it becomes 1,x.
    return new Tuple.DefaultTupleFormatter(tfCsvFormat) {
      @Override
      public CharSequence formatTuple(Tuple t) {
        // A null tuple is rendered as the null string, unquoted.
        if (t == null)
          return getNullString();
        StringBuilder sb = new StringBuilder();
        try {
          Schema schema = t.getSchema();
          if (tfCsvFormat.beVerbose()) {
            sb.append(OPEN_PAREN);
            sb.append(TUPLE_ID_EQ);
            sb.append(Integer.toString(t.getTupleId()));
            sb.append(delimChar);
          }
          for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field field = schema.getField(i);
            if (i > 0)
              sb.append(delimChar);
            if (tfCsvFormat.beVerbose()) {
              sb.append(field.getName());
              sb.append(EQ);
            }
            if (t.isNull(field))
              sb.append(tfCsvFormat.getNullString());
            else {
              String tupleStr = TypeRegistries.formatTupleField(t, field, this).toString();
              sb.append(getQuotedValue(tupleStr));
            }
          }
          if (tfCsvFormat.beVerbose())
            sb.append(CLOSE_PAREN);
          if (tfCsvFormat.appendLineSeparator())
            sb.append(tfCsvFormat.getLineSeparator());
          return sb.toString();
        } catch (TupleException e) {
          throw new RuntimeException("tuple CSV conversion error", e);
        }
      }
      @Override
      public CharSequence formatList(CompleteDataType elementType, List<?> l) {
        if (l == null)
          return getNullString();
        StringBuilder sb = new StringBuilder();
        try {
          sb.append(tfCsvFormat.getListOpenChar());
          for (int i = 0; i < l.size(); i++) {
            if (i > 0)
              sb.append(tfCsvFormat.getDelimChar());
            if (l.get(i) == null)
              sb.append(tfCsvFormat.getNullString());
            else {
              String listElement  = TypeRegistries.formatValue(l.get(i), elementType, this).toString();
              sb.append(getQuotedValue(listElement));
            }
          }
          sb.append(tfCsvFormat.getListCloseChar());
          return sb.toString();
        } catch (Exception e) {
          throw new RuntimeException("tuple CSV conversion error", e);
        }
      }
      // escapes embedded quotes in the string
      private String getQuotedValue(String str) {
        StringBuffer sb = new StringBuffer();
        char quoteChar = tfCsvFormat.getQuoteChar();
        int pos = 0;
        int length = str.length();
        int pos2 = str.indexOf(quoteChar);
        if (pos2 == -1) {
          // No quote found, so just use the parameter
          // But check to see if the field must be quoted
          if (str.indexOf(tfCsvFormat.getDelimChar()) != -1 ||
              str.indexOf(tfCsvFormat.getLineSeparator()) != -1) {
            sb.append(quoteChar).append(str).append(quoteChar);
            return sb.toString();
          }
          return str;
        }
        // Found a quote -- escape it
        sb.append(quoteChar);
        // Same doubling as outputQuotedValue, so ab"c becomes "ab""c". Strings without a quote are
        // wrapped only if they contain the delimiter or the whole line separator; there is no
        // forced quoting here.
        do {
          sb.append(str, pos, ++pos2);
          sb.append(quoteChar);
          pos = pos2;
        } while ((pos2=str.indexOf(quoteChar, pos)) != -1);
        sb.append(str, pos, length);
        sb.append(quoteChar);
        return sb.toString();
      }
    };
  }
	
  private byte[] charToBytes(char ch, String charset) throws UnsupportedEncodingException {
    return (new StringBuilder().append(ch)).toString().getBytes(charset);
  }

  /**
   * Leaving byte mode writes the pending bytes straight to the stream, so they land ahead of the
   * characters that follow. Otherwise the character buffer is drained once it holds more than
   * MAX_CHAR_SIZE characters. The encoding writer is not flushed here.
   */
  private void switchToChars() throws IOException {
    if (byteCount > 0) {
      assert(charWriter.size() == 0);
      out.write(bufferB, 0, byteCount);
      byteCount = 0;      
    }
    else if (charWriter.size() > MAX_CHAR_SIZE) {
      charWriter.writeTo(writer);
      charWriter.reset();
    }
  }
  
  /**
   * Drains pending characters through the encoding writer and flushes it before any raw bytes go
   * to the stream, so text written in character mode always lands ahead of later byte-mode output.
   * Only one of the two buffers holds data at any time.
   */
  private void switchToBytes() throws IOException {
    if (charWriter.size() > 0) {
      assert(byteCount == 0);
      charWriter.writeTo(writer);
      charWriter.reset();
      writer.flush();
    }
  }

  @Override
  public void flush() throws IOException {
    // Either buffer may hold data, so both steps run. Since only one buffer is non-empty at a
    // time, the step for the empty one does nothing.
    switchToBytes();
    switchToChars();
    out.flush();
  }

  @Override
  public void close() throws IOException {
    // Flush first so buffered bytes and characters reach the stream before it is closed.
    flush();
    writer.close();
    out.close();
  }
  
  /**
   * Writes a line separator.
   * @throws IOException
   */
  public void println() throws IOException {
    // The separator goes to whichever buffer currently holds data. In byte mode with an empty byte
    // buffer it lands in the character buffer, and the next byte-mode write drains that buffer
    // first, so order is kept.
    if (byteCount > 0)
      outputBytes(lineSeparatorBytes);
    else
      charWriter.println();
  }
  
  /**
   * Writes the string as is.
   * @param s the string to write
   * @throws IOException
   */
  @Override
  public void write(String s) throws IOException {
    write(s, 0, s.length());
  }

  /**
   * Writes the partial string as is.
   * @param s the string to write.
   * @param offset The position at which to start writing the string.
   * @param len The number of characters to write.
   * @throws IOException
   */
  @Override
  public void write(String s, int offset, int len) throws IOException {
    if (ascii) {
      // Pending characters are drained before any bytes are added, so output keeps call order
      // across modes.
      switchToBytes();
      outputBytes(s, offset, len);
    }
    else {
      switchToChars();
      charWriter.write(s, offset, len);
    }
  }
  
  /**
   * convenience method for writing chars.
   */
  @Override
  public void write(char[] chars) throws IOException {
    write(chars, 0, chars.length);
  }

  /**
   * convenience method for writing chars.
   */
  @Override
  public void write(char[] chars, int startPos, int len) throws IOException {
    if (ascii) {
      switchToBytes();
      outputBytes(chars, startPos, len);
    }
    else {
      switchToChars();
      charWriter.write(chars, startPos, len);
    }
  }
  
  /**
   * Writes a single character.
   * @param c The character to write.
   * @throws IOException 
   */
  public void write(char c) throws IOException {
    if (ascii) {
      switchToBytes();
      outputBytes(c);
    }
    else {
      switchToChars();
      charWriter.write(c);
    }
  }
  
  /**
   * Writes a possibly quoted string to the output. If the string includes
   * the delimiter, the quote character or the line separator, then we put
   * quotes around the string and escape any quotes inside the string.
   * @param str The string without quotes.
   * @param forceQuoting If <code>true</code>, string is output with quotes.
   * @throws IOException 
   */
  public void writeQuotedValue(String str, boolean forceQuoting) throws IOException {
    if (ascii) {
      switchToBytes();
      outputQuotedValue(str, forceQuoting);
    }
    else {
      switchToChars();
      charWriter.writeQuotedValue(str, forceQuoting);
    }
  }
  
  /**
   * Same as {@link #writeQuotedValue(String, boolean)}.
   * 
   * @param value The string value being added to the output
   * @param alwaysQuote If true, add quotes even if there is no delimiter or
   *          quote character that necessitates quotes around the value. If
   *          false, no quotes are added unless needed.
   */
  public void writeDelimitedValue(String value, boolean alwaysQuote)
      throws IOException {
    writeQuotedValue(value, alwaysQuote);
  }
  
  /**
   * Writes the tuple in CSV format.
   * @param t The {@link Tuple} object we want output.
   * @throws IOException
   */
  public void write(Tuple t) throws IOException {
    write(t, StringQuoteStyle.QUOTE_IF_NECESSARY, TimestampStyle.NONE);
  }

  /**
   * Writes the {@link List} in CSV format.
   * @param list The {@link List} object we want written in CSV format.
   * @param elementType The {@link CompleteDataType} value of the list elements.
   * @throws IOException 
   */
  public void write(List<?> list, CompleteDataType elementType) throws IOException {
    write(list, elementType, StringQuoteStyle.QUOTE_IF_NECESSARY);
  }

  
  // The type mapper maps component types to functors that write the value
  // to the output writer.
  private static class FieldWriter implements DataType.Registry.Functor {
    /**
     * Booleans, numbers and blobs ignore the string quote style. They go through quoting only when
     * quotePrimitives is set for the format.
     */
    void fieldWriter(TupleCSVOutputWriter out, Tuple tuple, Schema.Field field, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
      String str = TypeRegistries.formatTupleField(tuple, field, out.tupleFormatter).toString();
      if (out.csvFormat.quotePrimitives)
        out.outputQuotedValue(str, false);
      else
        out.outputBytes(str);
    }
    void fieldWriter(TupleCSVOutputWriter out, Object obj, CompleteDataType completeType, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
      String str = TypeRegistries.formatValue(obj, completeType, out.tupleFormatter).toString();
      if (out.csvFormat.quotePrimitives)
        out.outputQuotedValue(str, false);
      else
        out.outputBytes(str);
    }
  }

  private final static DataType.Registry<FieldWriter> typeWriter;
  static {
    typeWriter = new DataType.Registry<FieldWriter>(new FieldWriter(),
                                                DataType.BOOL,
                                                DataType.INT,
                                                DataType.LONG,
                                                DataType.DOUBLE,
                                                DataType.BLOB);
    // strings
    typeWriter.register(DataType.STRING,
                        new FieldWriter() {
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Tuple tuple, Schema.Field field, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
        fieldWriter(out, tuple.getString(field), stringQuoteStyle);
      }
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Object obj, CompleteDataType completeType, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
        fieldWriter(out, (String)obj, stringQuoteStyle);
      }
      private void fieldWriter(TupleCSVOutputWriter out, String str, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
        switch (stringQuoteStyle) {
          case QUOTE_IF_NECESSARY: 
            out.outputQuotedValue(str, false);
            break;
          case FORCE_QUOTES:
            out.outputQuotedValue(str, true);
            break;
           case DO_NOT_QUOTE:
             out.outputBytes(str);
             break;
          default:
            // Reached only if a StringQuoteStyle constant is added without a case here.
            throw new Error("Internal error: unhandled quote style: " + stringQuoteStyle);
        }
      }
    });
    // timestamps are converted to strings
    typeWriter.register(DataType.TIMESTAMP,
                        new FieldWriter() {
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Tuple tuple, Schema.Field field, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
        DateFormat sdf = out.csvFormat.getDateFormat();
        Timestamp ts = tuple.getTimestamp(field);
        // Intervals keep their own form, fractional seconds, which a date format cannot show.
        fieldWriter(out, ts.isInterval() ? ts.toString() : sdf.format(ts.toDate()), stringQuoteStyle);
      }
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Object obj, CompleteDataType completeType, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
        // Values not read from a tuple field are written with toString rather than the format's
        // DateFormat. This includes the current time added by TimestampStyle.
        fieldWriter(out, obj.toString(), stringQuoteStyle);
      }
      private void fieldWriter(TupleCSVOutputWriter out, String str, StringQuoteStyle stringQuoteStyle) throws IOException, NullValueException, TupleException {
        switch (stringQuoteStyle) {
          case QUOTE_IF_NECESSARY: 
            out.outputQuotedValue(str, false);
            break;
          case FORCE_QUOTES:
            out.outputQuotedValue(str, true);
            break;
           case DO_NOT_QUOTE:
             out.outputBytes(str);
             break;
          default:
            throw new Error("Internal error: unhandled quote style: " + stringQuoteStyle);
        }
      }
    });
    // tuples and lists are converted to quoted strings
    typeWriter.register(EnumSet.of(DataType.TUPLE, DataType.LIST),
                        new FieldWriter() {
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Tuple tuple, Schema.Field field, StringQuoteStyle stringQuoteStyle) throws IOException {
        // Nested tuples and lists always use quote-if-necessary, whatever style was requested,
        // since their text can contain the delimiter. For example, a nested tuple 1,2 is written
        // as "1,2".
        out.outputQuotedValue(TypeRegistries.formatTupleField(tuple, field, out.tupleFormatter).toString(), false);
      }
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Object obj, CompleteDataType completeType, StringQuoteStyle stringQuoteStyle) throws IOException {
        out.outputQuotedValue(TypeRegistries.formatValue(obj, completeType, out.tupleFormatter).toString(), false);
      }
    });
    // captures are written as quoted JSON strings
    typeWriter.register(EnumSet.of(DataType.CAPTURE),
                        new FieldWriter() {
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Tuple tuple, Schema.Field field, StringQuoteStyle stringQuoteStyle) throws IOException {
        try {
          // Checked tuple and StreamBase exceptions are wrapped because this functor may only
          // throw IOException.
          out.outputQuotedValue(TupleJSONUtil.fieldObjectToJsonString(field, tuple.getCapture(field), EnumSet.of(TupleJSONUtil.Options.PREFER_LIST)), false);
        } catch (TupleException te) {
          throw new RuntimeException(te);
        } catch (StreamBaseException sbe) {
          throw new RuntimeException(sbe);
        }
      }
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Object obj, CompleteDataType completeType, StringQuoteStyle stringQuoteStyle) throws IOException {
        try {
          // The placeholder field only carries the type for the JSON conversion. Any quotes in the
          // JSON text are doubled by the quoting step.
          out.outputQuotedValue(TupleJSONUtil.fieldObjectToJsonString(new Schema.Field("dummy", completeType), obj, EnumSet.of(TupleJSONUtil.Options.PREFER_LIST)), false);
        } catch (TupleException te) {
          throw new RuntimeException(te);
        }
        catch (StreamBaseException sbe) {
          throw new RuntimeException(sbe);
        }
      }
    });
    // functions are written as quoted JSON strings
    typeWriter.register(EnumSet.of(DataType.FUNCTION),
                        new FieldWriter() {
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Tuple tuple, Schema.Field field, StringQuoteStyle stringQuoteStyle) throws IOException {
        try {
          out.outputQuotedValue(TupleJSONUtil.fieldObjectToJsonString(field, tuple.getFunction(field), EnumSet.of(TupleJSONUtil.Options.PREFER_LIST)), false);
        } catch (TupleException te) { 
          throw new RuntimeException(te);
        } catch (StreamBaseException sbe) {
          throw new RuntimeException(sbe);
        }
      }
      @Override
      void fieldWriter(TupleCSVOutputWriter out, Object obj, CompleteDataType completeType, StringQuoteStyle stringQuoteStyle) throws IOException {
        try {
          out.outputQuotedValue(TupleJSONUtil.fieldObjectToJsonString(new Schema.Field("dummy", completeType), obj, EnumSet.of(TupleJSONUtil.Options.PREFER_LIST)), false);
        } catch (TupleException te) { 
          throw new RuntimeException(te);
        } catch (StreamBaseException sbe) {
          throw new RuntimeException(sbe);
        }
      }
    });
    // Must follow the last register call.
    typeWriter.finishedRegistering();
  }
  
	/**
	 * Writes the tuple in CSV format to our writer.
	 * @param t The {@link Tuple} object we want written in CSV format.
	 * @param stringQuoteStyle The style to use when quoting string fields.
	 * @throws IOException
	 */
  public void write(Tuple t, StringQuoteStyle stringQuoteStyle) throws IOException {
    write(t, stringQuoteStyle, TimestampStyle.NONE);
  }
  
	/**
	 * Writes the tuple in CSV format to our writer.
	 * @param t The {@link Tuple} object we want written in CSV format.
	 * @param stringQuoteStyle The style to use when quoting string fields.
	 * @param timestampStyle Whether to prepend or append the current time
	 *          to the row.
	 * @throws IOException
	 */
  public void write(Tuple t, StringQuoteStyle stringQuoteStyle, TimestampStyle timestampStyle) throws IOException {
	  if (ascii) {
	    switchToBytes();
	    try {
	      Schema schema = t.getSchema();
	      // Output order is "(tupleid=N" plus a delimiter, the optional leading time, the fields,
	      // the optional trailing time, ")" and the line separator. With PREPEND, verbose and ','
	      // the row reads (tupleid=7,<now>,a=1,b=x).
	      if (csvFormat.verbose) {
	        outputBytes(openParenBytes);
	        outputBytes(tupleidEQBytes);
	        outputBytes(Integer.toString(t.getTupleId()));
	        outputBytes(delimCharBytes);
	      }
	      if (timestampStyle == TimestampStyle.PREPEND) {
	        typeWriter.get(CompleteDataType.forTimestamp()).fieldWriter(this, Timestamp.now(), CompleteDataType.forTimestamp(), stringQuoteStyle);
	        outputBytes(delimCharBytes);
	      }
	      boolean firstField = true;
	      for (int i = 0; i < schema.getFieldCount(); i++) {
	        Schema.Field field = schema.getField(i);
	        // Capture fields are skipped only when the format's ignoreCapture is set.
	        if (csvFormat.ignoreCapture() && field.getDataType() == DataType.CAPTURE)
	            continue;
	        if (!firstField)
	          outputBytes(delimCharBytes);
	        firstField = false;
	        if (csvFormat.verbose) {
	          outputBytes(field.getName());
	          outputBytes(eqBytes);
	        }
	        // Null fields are written as the null string without quoting. The format guarantees
	        // that the null string holds no line separator.
	        if (t.isNull(field))
	          outputBytes(nullStringBytes);
	        else
	          typeWriter.get(field).fieldWriter(this, t, field, stringQuoteStyle);
	      }
        if (timestampStyle == TimestampStyle.APPEND) {
          outputBytes(delimCharBytes);
          typeWriter.get(CompleteDataType.forTimestamp()).fieldWriter(this, Timestamp.now(), CompleteDataType.forTimestamp(), stringQuoteStyle);
        }
	      if (csvFormat.verbose)
	        outputBytes(closeParenBytes);
	      if (csvFormat.appendLineSeparator)
	        outputBytes(lineSeparatorBytes);
	    } catch (TupleException e) {
	      throw new RuntimeException("tuple CSV conversion error", e);
	    }
	  }
	  else {
	    switchToChars();
	    charWriter.write(t, stringQuoteStyle, timestampStyle);
	  }
	}
	
  /**
   * Writes the {@link List} in CSV format, enclosed in the list open and
   * close characters of the format.
   * 
   * @param list The {@link List} object we want written in CSV format.
   * @param elementType The {@link CompleteDataType} value of the list elements.
   * @param stringQuoteStyle The style to use when quoting string elements.
   * @throws IOException 
   */
  public void write(List<?> list, CompleteDataType elementType, StringQuoteStyle stringQuoteStyle) throws IOException {
    if (ascii) {
      switchToBytes();
      try {
        // The list is wrapped in the format's list characters, and a line separator follows only
        // when appendLineSeparator is set.
        outputBytes(openListBytes);
        for (int i = 0; i < list.size(); i++) {
          if (i > 0)
            outputBytes(delimCharBytes);
          // Null elements become the null string. With '[' and ']' as list characters, ',' as
          // delimiter and NULL as null string, the list 1, null, 3 is written as [1,NULL,3].
          if (list.get(i) == null)
            outputBytes(nullStringBytes);
          else
            typeWriter.get(elementType).fieldWriter(this, list.get(i), elementType, stringQuoteStyle);
        }
        outputBytes(closeListBytes);
        if (csvFormat.appendLineSeparator)
          outputBytes(lineSeparatorBytes);
      } catch (TupleException e) {
        throw new RuntimeException("tuple CSV conversion error", e);
      }
    }
    else {
      switchToChars();
      charWriter.write(list, elementType, stringQuoteStyle);
    }
  }
    
  // output string, quoting it if forced or if it contains quotes, delimiters, or the line separator.
  private void outputQuotedValue(String str, boolean forceQuoting) throws IOException {
    int pos = 0;
    int length = str.length();
    int pos2 = str.indexOf(csvFormat.getQuoteChar());
    if (pos2 == -1) {
      // no quotes so just use the string, unless quoting is forced or needed
      if (forceQuoting || str.indexOf(csvFormat.getDelimChar()) != -1 ||
          str.indexOf(csvFormat.lineSeparator) != -1) {
        outputBytes(quoteCharBytes);
        outputBytes(str);
        outputBytes(quoteCharBytes);
        return;
      }
      outputBytes(str);
      return;
    }
    // Found a quote so we need to escape it
    outputBytes(quoteCharBytes);
    // Each pass copies up to and including the next quote, then writes one more quote, which
    // doubles it. For a"b"c the passes emit a"" and b"", the tail c follows, and the result is
    // "a""b""c".
    do {
      outputBytes(str, pos, ++pos2 - pos);
      outputBytes(quoteCharBytes);
      pos = pos2;
    } while ((pos2 = str.indexOf(csvFormat.getQuoteChar(), pos)) != -1);
    outputBytes(str, pos, length-pos);
    outputBytes(quoteCharBytes);
  }
  
  private void outputBytes(String str) throws IOException { outputBytes(str, 0, str.length()); }
  private void outputBytes(String str, int offset, int lth) throws IOException {
    // When the chunk does not fit, the pending bytes are written out first. A chunk longer than
    // the whole buffer gets a new buffer of twice its length, so a 20000-char string grows the
    // 16384-byte buffer to 40000.
    if ((byteCount + lth) > bufferB.length) {
      out.write(bufferB, 0, byteCount);
      byteCount = 0;
      if (lth > bufferB.length)
        bufferB = new byte[lth * 2];
    }
    // Each char is narrowed to its low 8 bits, which equals its US-ASCII byte for chars 0 to 127.
    // These methods are reached only from the ascii branches of the writer.
    for (int i = 0; i < lth; i++)
      bufferB[byteCount++] = (byte)str.charAt(offset + i);
  }
  private void outputBytes(char[] chars, int offset, int lth) throws IOException {
    if ((byteCount + lth) > bufferB.length) {
      out.write(bufferB, 0, byteCount);
      byteCount = 0;
      if (lth > bufferB.length)
        bufferB = new byte[lth * 2];
    }
    for (int i = 0; i < lth; i++)
      bufferB[byteCount++] = (byte)chars[offset + i];
  }
  private void outputBytes(char ch) throws IOException {
    // A single byte needs room for only one, so the buffer never grows here.
    if (byteCount >= bufferB.length) {
      out.write(bufferB, 0, byteCount);
      byteCount = 0;
    }
    bufferB[byteCount++] = (byte)ch;
  }
  private void outputBytes(byte[] bytes) throws IOException { outputBytes(bytes, 0, bytes.length); }
  private void outputBytes(byte[] bytes, int offset, int lth) throws IOException {
    // An array larger than the buffer bypasses it and goes straight to the stream, after the
    // pending bytes, so order is kept.
    if ((byteCount + lth) > bufferB.length) {
      out.write(bufferB, 0, byteCount);
      byteCount = 0;
      if (lth > bufferB.length) {
        out.write(bytes, offset, lth);
        return;
      }
    }
    System.arraycopy(bytes, offset, bufferB, byteCount, lth);
    byteCount += lth;
  }
  
  public int getBufferedByteCount(){
	  if(ascii){
		  return byteCount;
	  }
	  else {
		  // estimate of the bytes held by the char buffer
		  return charWriter.size() * 2 * 8;
	  }
  }
}
