package com.melnodor.sb.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * A utility class to support easy parsing and creation of machine readable CSV
 * (comma separated values) strings. Quoted fields follow the RFC 4180 rules,
 * where quote characters inside such fields need to be escaped by repeating them.
 * For more details see {@link #writeField(StringBuilder, CSV.FormatInfo, boolean, CharSequence, boolean)}
 * and {@link #readCSVLine(CharSequence, CSV.FormatInfo)}.
 */
public final class CSV {

	/**
	 * The constant to signify the default for the missing quote char.
	 */
	public static final char DEFAULT_QUOTE = '"';

	/**
	 * The constant to signify the default for the missing delim char.
	 */
	public static final char DEFAULT_DELIM = ',';

	/**
	 * The constant to signify the default for the default list open character.
	 */
	public static final char DEFAULT_LIST_OPEN_CHAR = '[';

	/**
	 * The constant to signify the default for the default list close character.
	 */
	public static final char DEFAULT_LIST_CLOSE_CHAR = ']';

	/**
	 * Private constructor to disable the constructor call.
	 */
	private CSV() {
	}

	/**
	 * Receives each parsed field in input order. Every implementation is handed both the trimmed
	 * text and, for unquoted fields when whitespace is preserved, the untrimmed text.
	 */
	private interface OutputTarget {
		/**
		 * @param noSpace the field text with leading and trailing whitespace
		 *        trimmed (or the unquoted contents of a quoted field)
		 * @param withSpace the field text with its surrounding whitespace kept,
		 *        or null for quoted fields or when whitespace is not preserved
		 */
		void addNextValue(CharSequence noSpace, CharSequence withSpace) throws CSVParseException;
	}

	/**
	 * The constant to return if default format information is wanted.
	 */
	public static final FormatInfo DEFAULT_FORMAT = new FormatInfo(DEFAULT_QUOTE, DEFAULT_DELIM,
			null, null);

	/**
	 * The constant for the tab separated format.
	 */
	public static final FormatInfo TAB_FORMAT_INFO = new FormatInfo(DEFAULT_QUOTE, '\t',null,null);
	
	/**
	 * The default string for encoding null.
	 */
	public static final String NULL_STRING = "null";

	/**
	 * Whether by default we quote strings that equal nullString
	 */
	public static final boolean DEFAULT_QUOTE_NULL_STRINGS = true;

	/**
	 * The FormatInfo contains all of the information needed to parse/export CSV
	 * (Comma Separated Values) data Format info sets are immutable
	 * 
	 */
	public static class FormatInfo {

		/**
		 * The quote character, used to escape delim and whitespace.
		 */
		protected final char quoteChar;
		/**
		 * The delimiter character, used to separate fields.
		 */
		protected final char delimChar;
		/**
		 * The string for encoding null.
		 */
		protected final String nullString;
		/**
		 * Never null. The full constructor substitutes a default pattern. Readers get a clone
		 * through getDateFormat, because DateFormat is not thread safe.
		 */
		protected final DateFormat dateFormat;
		protected final boolean lenientTimestampParsing;
		protected final char listCloseChar;
		protected final char listOpenChar;
		/**
		 * When set, CAPTURE-typed schema fields are skipped while matching parsed columns to tuple
		 * fields.
		 */
		protected final boolean ignoreCapture;
		/**
		 * Applies only to unquoted values written into STRING fields. Quoted content is never
		 * trimmed anyway.
		 */
		protected final boolean preserveWhitespace;
		/**
		 * Create format information.
		 * 
		 * @param quoteChar is the quote character
		 * @param delimChar is the delimiter character
		 * @param listOpenChar is the character that opens a string representing a list
		 * @param listCloseChar is the character that closes a string representing a list
		 * @param ignoreCapture - turns off parsing of Non-String Capture Fields
		 * @param lenientTimestampParsing whether parsing using the dateFormat
		 * will attempt to be lenient or strict.
		 * @param preserveWhitespace - turns on preservation of non-quoted String field whitespace 
		 */
		public FormatInfo(char quoteChar, char delimChar, String nullString, DateFormat dateFormat,
				char listOpenChar, char listCloseChar, boolean ignoreCapture,
				boolean lenientTimestampParsing, boolean preserveWhitespace) {
			this.quoteChar = quoteChar;
			this.delimChar = delimChar;
			this.nullString = (null == nullString ? NULL_STRING : nullString);
			this.dateFormat = (null == dateFormat ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ") : dateFormat);
			this.listOpenChar = listOpenChar;
			this.listCloseChar = listCloseChar;
			this.ignoreCapture = ignoreCapture;
			this.lenientTimestampParsing=lenientTimestampParsing;
			this.preserveWhitespace=preserveWhitespace;
			// These checks run after assignment, so they also cover the default "null" string. If
			// delim equals quote, every delimiter would open a quoted field, because the parser
			// tests for the quote first.
			if (delimChar == quoteChar) {
				throw new IllegalArgumentException("The delimiter and quote characters must be different");
			}
			// A null string containing the delimiter would be split into two fields on read.
			if (this.nullString.indexOf(delimChar) != -1) {
				throw new IllegalArgumentException("The null string cannot contain the delimiter character");
			}
			if (this.nullString.indexOf(quoteChar) != -1) {
				throw new IllegalArgumentException("The null string cannot contain the quote character");
			}
		}
		
		/**
		 * Create format information.
		 * 
		 * @param quoteChar is the quote character
		 * @param delimChar is the delimiter character
		 * @param listOpenChar is the character that opens a string representing a list
		 * @param listCloseChar is the character that closes a string representing a list
		 * @param ignoreCapture - turns off parsing of Non-String Capture Fields
		 */
		public FormatInfo(char quoteChar, char delimChar, String nullString, DateFormat dateFormat,
			char listOpenChar, char listCloseChar, boolean ignoreCapture){
			// Defaults are lenient timestamp parsing and trimmed string values.
			this(quoteChar,delimChar,nullString,dateFormat,listOpenChar,listCloseChar,ignoreCapture,
				true,/*lenientTimestampParsing(default)*/
				false/*preserveWhitespace(default)*/
			);
		}

		/**
		 * Create format information.
		 * 
		 * @param quoteChar is the quote character
		 * @param delimChar is the delimiter character
		 * @param nullString the string representing null.
		 * @param dateFormat for parsing timestamps.
		 */
		public FormatInfo(char quoteChar, char delimChar, String nullString, DateFormat dateFormat) {
			this(quoteChar, delimChar, nullString, dateFormat, DEFAULT_LIST_OPEN_CHAR,
					DEFAULT_LIST_CLOSE_CHAR,false);
		}
		
		/**
		 * Create format information.
		 * 
		 * @param quoteChar is the quote character
		 * @param delimChar is the delimiter character
		 * @param nullString the string representing null.
		 * @param dateFormat for parsing timestamps.
		 * @param lenientTimestampParsing whether parsing using the dateFormat
		 * will attempt to be lenient or strict.
		 */
		public FormatInfo(char quoteChar, char delimChar, String nullString, DateFormat dateFormat, boolean lenientTimestampParsing) {
			this(quoteChar, delimChar, nullString, dateFormat, DEFAULT_LIST_OPEN_CHAR,
					DEFAULT_LIST_CLOSE_CHAR,false,lenientTimestampParsing,false/*preserveWhitespace(default)*/);
		}
		
		/**
		 * Create format information.
		 * 
		 * @param quoteChar is the quote character
		 * @param delimChar is the delimiter character
		 * @param nullString the string representing null.
		 * @param dateFormat for parsing timestamps.
		 * @param lenientTimestampParsing whether parsing using the dateFormat
		 * will attempt to be lenient or strict.
		 * @param preserveWhitespace leading and trailing whitespace around non-quoted string values will be preserved
		 */
		public FormatInfo(char quoteChar, char delimChar, String nullString, DateFormat dateFormat, boolean lenientTimestampParsing, 
							boolean preserveWhitespace) {
			this(	quoteChar, delimChar, nullString, dateFormat, DEFAULT_LIST_OPEN_CHAR,
					DEFAULT_LIST_CLOSE_CHAR, false, lenientTimestampParsing, preserveWhitespace);
		}
		/**
		 * Create format information with no quote character, using default
		 * "[" and "]" as list open and close characters.
		 * @param delimChar is delimiter character
		 * @param nullString the string representing null.
		 * @param dateFormat for parsing timestamps.
		 */
		public FormatInfo(char delimChar, String nullString, DateFormat dateFormat) {
			// "No quote" is the NUL character. A NUL in the input is still read as an opening
			// quote, and delimChar must not be NUL or the constructor throws.
			this('\0', delimChar, nullString, dateFormat);
		}

		/**
		 * Copy constructor
		 * 
		 * @param csvFormat the instance to be copied
		 */
		protected FormatInfo(FormatInfo csvFormat) {
			// No validation here, because the source was validated when built. The DateFormat
			// instance is shared, not copied.
			this.quoteChar = csvFormat.quoteChar;
			this.delimChar = csvFormat.delimChar;
			this.nullString = csvFormat.nullString;
			this.dateFormat = csvFormat.dateFormat;
			this.listOpenChar = csvFormat.listOpenChar;
			this.listCloseChar = csvFormat.listCloseChar;
			this.ignoreCapture = csvFormat.ignoreCapture;
			this.lenientTimestampParsing = csvFormat.lenientTimestampParsing;
			this.preserveWhitespace = csvFormat.preserveWhitespace;
		}

		/**
		 * @return the quote (escape) character
		 */
		public char getQuoteChar() {
			return quoteChar;
		}

		/**
		 * @return the delimiter character
		 */
		public char getDelimChar() {
			return delimChar;
		}

		/**
		 * @return the null encoding
		 */
		public String getNullString() {
			return nullString;
		}

		/**
		 * The DateFormat describes how to parse timestamps and is not null.
		 * DateFormat is not thread safe, therefore, this method returns a clone
		 * of the stored dateFormat.
		 * 
		 * @return The DateFormat to use for parsing timestamps.
		 */
		public DateFormat getDateFormat() {
			return (DateFormat) dateFormat.clone();
		}

		/**
		 * Indicates whether a format will attempt to parse timestamps
		 * in a lenient way.
		 * @return True, if parsing is to be done in a lenient way, false otherwise.
		 */
		public boolean getLenientTimestampParsing() {
			return lenientTimestampParsing;
		}
		
		/**
		 * @return the open list character
		 */
		public char getListOpenChar() {
			return listOpenChar;
		}

		/**
		 * @return the close list character
		 */
		public char getListCloseChar() {
			return listCloseChar;
		}

		/**
		 * @return whether or not to ignore Capture fields
		 */
		public boolean ignoreCapture() {
			return ignoreCapture;
		}
	}

	/**
	 * Null nullString and dateFormat take the defaults. Throws IllegalArgumentException when
	 * quoteChar equals delimChar.
	 */
	public static String[] readCSVLine(CharSequence input, char quoteChar, char delimChar)
			throws CSVParseException {
		return readCSVLine(input, new FormatInfo(quoteChar, delimChar, null, null));
	}

	/**
	 * Convert an input String representing a line of CSV into an array of the fields that it represents.
	 * The input may use the RFC 4180 quote rules.
	 * @param input   the input string
	 * @param csvFormat the format rules to use in parsing
	 * @return an array of fields parsed from the input
	 * @throws CSVParseException
	 *                if the input is a not well formed
	 */
	public static String[] readCSVLine(CharSequence input, FormatInfo csvFormat)
			throws CSVParseException {
		List<String> fields = new ArrayList<String>();
		CSV.readCSVLine(input, csvFormat, fields);
		return fields.toArray(new String[fields.size()]);
	}
	
	/**
	 * Convert an input String representing a line of CSV into an array of the fields that it represents.
	 * The input may use the RFC 4180 quote rules.
	 * @param input   the input string
	 * @param csvFormat the format rules to use in parsing
	 * @param fields modified to be a list of the fields parsed from the input
	 * @throws CSVParseException
	 *                if the input is a not well formed
	 */
	public static void readCSVLine(CharSequence input, final FormatInfo csvFormat, List<String> fields)
			throws CSVParseException {
	    // Cleared first, so a reused list holds only this line's values. Only the trimmed text is
	    // kept, so preserveWhitespace has no effect here.
	    fields.clear();
		readCSVLine(input, csvFormat, new OutputTarget() {
			@Override
			public void addNextValue(CharSequence noSpace, CharSequence withSpace) {
				fields.add(noSpace.toString());
			}
		});
	}

	/**
	 * Convert an input String representing a line of CSV into a Tuple.
	 * The input may use the RFC 4180 quote rules.
	 * @param input    the input string
	 * @param csvFormat the format rules to use in parsing
	 * @param outTuple
	 *                 the tuple to be completed
	 * @throws CSVParseException
	 *                 if the input is a not well formed
	 */
	public static void readCSVLine(CharSequence input, FormatInfo csvFormat, Tuple outTuple)
			throws CSVParseException, TupleException {
		CSV.readCSVLine(input, csvFormat, outTuple, outTuple.getSchema().getFields());
	}

	/**
	 * Convert an input String representing a line of CSV into a Tuple.
	 * The input may use the RFC 4180 quote rules.
	 * @param input     the input string
	 * @param csvFormat the format rules to use in parsing
	 * @param tupOut    the tuple to be completed
	 * @param fields    the fields definitions
	 * @throws CSVParseException
	 * @throws TupleException
	 */
	public static void readCSVLine(CharSequence input, FormatInfo csvFormat, Tuple tupOut,
			Schema.Field[] fields) throws CSVParseException, TupleException {
		readCSVLine(input,csvFormat,tupOut,fields,false/*ignoreErrors*/,null/*logger*/);
	}

	/**
	 * Convert an input String representing a line of CSV into a Tuple. The
	 * input may use the RFC 4180 quote rules.
	 * 
	 * @param input
	 *            the input string
	 * @param csvFormat
	 *            the format rules to use in parsing
	 * @param tupOut
	 *            the tuple to be completed
	 * @param fields
	 *            the fields definitions
	 * @throws CSVParseException
	 * @throws TupleException
	 * @return count of the number of columns read from the input
	 */
	public static int readCSVLine(CharSequence input, FormatInfo csvFormat, final Tuple tupOut,
			final Schema.Field[] fields, final boolean ignoreErrors, 
			final Logger logger) throws CSVParseException, TupleException {
	    // One anonymous target per line, so fieldIndex and the log-once flag start fresh for each
	    // line. The returned count is the number of columns in the input, including extra columns
	    // that were ignored.
	    return readCSVLine(input, csvFormat, new OutputTarget() {
	        int fieldIndex = 0;
	        boolean extraFieldsLogged = false;
	        @Override
	        public void addNextValue(CharSequence noSpace, CharSequence withSpace) throws CSVParseException {
				try {
					// Skip capture fields when the format asks for it
					while (csvFormat.ignoreCapture && fieldIndex < fields.length
							&& fields[fieldIndex].getDataType() == DataType.CAPTURE) {
						fieldIndex++;
					}
					// More columns than fields. For example, with 3 fields a fourth column reports
					// "expected 3 got 4". Skipped capture fields are included in that count.
					if (fieldIndex >= fields.length) {
						if (!ignoreErrors)
						    throw new CSVParseException(Msg.format("Wrong number of fields, expected {0} got {1}",
		                            fields.length, fieldIndex + 1));
						if (!extraFieldsLogged) {
							String msg = Msg
									.format(
											"Found field number {0} with value {1}, which is more than the specified number of fields {2}. Extra fields will be ignored",
											fieldIndex + 1, noSpace, fields.length);
							if (null != logger)
								logger.debug(msg);
							else
								Msg.debug(msg);
							extraFieldsLogged = true;
						}
					}
					else if (null != fields[fieldIndex]) {
						try {
							DataType fieldType = fields[fieldIndex].getDataType();
							// The untrimmed text is used only for STRING fields, with
							// preserveWhitespace set, when the column was unquoted (withSpace
							// non-null).
							TupleUtil.setField(tupOut, fields[fieldIndex], (csvFormat.preserveWhitespace && fieldType == DataType.STRING && withSpace != null) ? withSpace : noSpace, csvFormat);
						} catch (TupleException e) {
							// With ignoreErrors, a failed conversion is logged and parsing
							// continues with the next column.
							if (!ignoreErrors)
								throw e;
							String msg = MessageFormat.format("Unable to translate data field \"{0}\" containing \"{1}\" to a \"{2}\": {3}", fields[fieldIndex].getName(), noSpace,fields[fieldIndex].getDataType(),ErrorFormatter.format(e));
							if (null != logger) {
								logger.warn(msg);
								// The exception is passed as the throwable only when debug is on,
								// so its stack trace is logged only then.
								logger.debug(e.toString(),logger.isDebugEnabled() ? e : null);
							} else{ 
								Msg.warn(msg);
								Msg.debug(e.toString());
							}
						}
					}
					// Advances for null field entries and failed conversions too, so later columns
					// stay aligned with their fields.
					fieldIndex++;
				} catch (TupleException e) {
		            // Reached only when ignoreErrors is false. fieldIndex has not been advanced
		            // yet, so the message names the failing field.
		            throw new CSVParseException(Msg.format("Field {0}", getFieldName(tupOut, fields[fieldIndex])), e);
		        }
			}
	    });
	}
	/**
	 * Gives "schema.field", or just the field name when the schema has no name.
	 */
	private static String getFieldName(Tuple tuple, Schema.Field field) {
		String schemaName = getSchemaName(tuple);
		if (Util.isEmpty(schemaName)) {
			return field.getName();
		}
		return schemaName + "." + field.getName();
	}

	private static String getSchemaName(Tuple t) {
		if (t.getSchema().getName() == null) {
			return "";
		}
		return t.getSchema().getName();
	}
	
	/**
	 * Parses one line and returns the number of columns. Leading whitespace of the line and of
	 * each field is dropped. A trailing delimiter adds an empty last field, so "a,b," yields "a",
	 * "b", "". An empty or all-whitespace line yields no fields and returns 0.
	 */
	private static int readCSVLine(CharSequence input, FormatInfo csvFormat, OutputTarget output)
	throws CSVParseException {
	    StringBuilder out = new StringBuilder();
	    int position = 0;
	    // Start of the current unquoted field including its leading whitespace. It is set just
	    // past the delimiter that ended the previous unquoted field.
	    int positionPreservingWhitespace = 0;
	    int length = input.length();
	    int numColumns = 0;
	    // leading whitespace is always removed
	    while(position != length && Character.isWhitespace(input.charAt(position)))
	        ++position;
	    if(position == length)
	        // empty line - but is it well formed?
	        return 0;
	    
	    // With a whitespace delimiter such as tab, skipping whitespace after a delimiter must stop
	    // at the next delimiter. Otherwise "a\t\tb" would lose its empty middle field.
	    boolean delimIsWhite = Character.isWhitespace(csvFormat.delimChar);
	    
	    lineloop : for(;;) {
	        // The position check comes first because a trailing delimiter leaves position at the
	        // end of the input.
	        if(position != length && input.charAt(position) == csvFormat.quoteChar) {
	            // this is a quoted string, so examine the contents as is
	            ++position;
	            out.setLength(0);
	            // A doubled quote inside quotes is one literal quote, so "a""b" yields a"b.
	            // Delimiters inside quotes are ordinary characters.
	            for(;;) {
	                // End of input inside quotes raises MultiLineExpectedException, which is kept
	                // separate from other parse errors because the value may continue on the next
	                // line.
	                if(position == length)
	                    throw new MultiLineExpectedException("Unterminated quoted literal. Possibly missing next lines");
	                if(input.charAt(position) != csvFormat.quoteChar) {
	                    // this character is in the string (could be a delim)
	                    out.append(input.charAt(position++));
	                    continue;
	                }
	                // we found a closing or escaped quote
	                if(++position == length || input.charAt(position) != csvFormat.quoteChar)
	                    break;
	                // it was an escaped quote
	                out.append(csvFormat.quoteChar);
	                ++position;
	            }
	            // create a column with what we found
	            ++numColumns;
	            // withSpace is null, so quoted content is passed exactly as written and
	            // preserveWhitespace never applies to it.
	            output.addNextValue(out.toString(), null);
	            // the close quote has been found but make sure nothing is on the line before the delim
	            while(position != length && input.charAt(position) != csvFormat.delimChar && Character.isWhitespace(input.charAt(position)))
	                ++position;
	            if(position == length)
	                // that was the last field with just whitespace beyond
	                return numColumns;
	            if(input.charAt(position) != csvFormat.delimChar)
	                // a delim isn't next to the closing quote - this is a problem
	                throw new CSVParseException("Quoted literal not followed by delimiter");
	            // a quoted segment followed by a delim is all we can ask
	            ++position;
	            positionPreservingWhitespace = position;
	            // look for the next field if there is anymore left (avoid EOL)
	            while(position != length && Character.isWhitespace(input.charAt(position))
	            		&&(!delimIsWhite || input.charAt(position) != csvFormat.delimChar))
	                ++position;
	            // If only whitespace followed the delimiter, the next iteration produces an empty
	            // final field.
	            continue lineloop;
	        }
	        // we must be looking at the next string unterminated
	        int start = position;
	        int altStart = positionPreservingWhitespace;
	        // Starting at the field start makes an empty or all-whitespace field come out as "".
	        int lastNonspace = position;
	        int lastChar = position;
	        for(;position != length; ++position) {
	            char charAtP = input.charAt(position);
	            if(charAtP == csvFormat.delimChar)
	                break;
	            // A quote may only open a field. For example, a"b unquoted is rejected.
	            if(charAtP == csvFormat.quoteChar)
	                throw new CSVParseException("Quotation mark in unquoted field");
		        if(!Character.isWhitespace(charAtP))
		            lastNonspace = position + 1;
		        lastChar = position + 1;
	        }
	        // create a column
	        ++numColumns;
	        // noSpace stops at the last non-whitespace character. withSpace is built only when
	        // preserveWhitespace is set.
	        output.addNextValue(input.subSequence(start, lastNonspace), (csvFormat.preserveWhitespace) ? input.subSequence(altStart, lastChar) : null);
 	        // No delimiter was found, so this was the last field.
 	        if(position == length)
	            return numColumns;
 	       	positionPreservingWhitespace = position+1;
	        ++position;
            // look for the next field if there is anymore left (avoid EOL)
	        while(position != length && Character.isWhitespace(input.charAt(position))
	        		&&(!delimIsWhite || input.charAt(position) != csvFormat.delimChar)
	        )
	           
	            ++position;
	    }
	}
	
	/**
	 * Write formatted csv string.
	 * Note that when needquote is false and the value is an empty string, 
	 * it isn't clear at read time whether it represents an empty string or null.
	 * 
	 * @param buf output buffer
	 * @param format
	 *            format information for escape and delimiter characters
	 * @param needQuote
	 *            true if the string should be quoted
	 * @param value
	 *            the string
	 * @return buf
	 */
	public static StringBuilder writeField(StringBuilder buf, FormatInfo format,
			boolean needQuote, CharSequence value, boolean hexEncodeBlobs) {
		int len = value.length();
		// Unquoted fields are trimmed on read, so a value with leading or trailing whitespace must
		// be quoted to survive a round trip.
		boolean addspace = len > 0 && (Character.isWhitespace(value.charAt(0)) || Character.isWhitespace(value.charAt(len-1)));
		if (addspace) {
			needQuote=true;
		}
		// When not quoting up front, the field start is remembered so an opening quote can be
		// inserted if a delimiter or quote turns up.
		int beginquotepos = -1;
		if(needQuote)
			buf.append(format.quoteChar);
		else
			beginquotepos=buf.length();
		for(int i=0; i<len; ++i) {
			char c=value.charAt(i);
			if(c==format.delimChar || c=='\n' || c=='\r') {
				needQuote=true;
			} else if(c==format.quoteChar) {
				needQuote=true;
				// Quote characters are doubled. With the default format, a"b is written as "a""b"
				// and a,b is written as "a,b".
				buf.append(c);
			}
			buf.append(c);
		}
		if(needQuote) {
			if(beginquotepos != -1)
				buf.insert(beginquotepos,format.quoteChar);
			buf.append(format.quoteChar);
		}
		return buf;
	}

	/**
	 * Writes one tuple in the default CSV format. trim removes any line terminator the writer
	 * appended, along with other surrounding whitespace.
	 */
	public static String tupleToCSV(Tuple t, Charset charset) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TupleCSVOutputWriter csvWriter = new TupleCSVOutputWriter(
					out,
					new com.melnodor.sb.TupleCSVOutputWriter.FormatInfo(
							CSV.DEFAULT_FORMAT, false,
							null,true,charset.name()));
			csvWriter.write(t);
			Util.close(csvWriter);
		} catch (IOException e) {
			// Writing to an in-memory stream is not expected to fail. With assertions disabled,
			// whatever was written is returned.
			assert false;
		}
		try {
			return out.toString(charset.name()).trim();
		} catch (UnsupportedEncodingException e) {
			// The name comes from a Charset instance, so the encoding is supported by the running
			// JVM.
			throw new RuntimeException(e);
		}
	}

}
