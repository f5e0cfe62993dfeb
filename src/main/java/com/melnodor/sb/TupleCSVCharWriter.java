package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple.TupleFormatter;
import com.melnodor.sb.TupleCSVOutputWriter.StringQuoteStyle;
import com.melnodor.sb.TupleCSVOutputWriter.TimestampStyle;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.TypeRegistries;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import java.util.List;

/**
 * A <code>TupleCSVCharWriter</code> transforms tuples and {@link
 * java.util.List lists} into character data in CSV format.
 * 
 * <p>A <code>TupleCSVCharWriter</code> incorporates a <code>char</code> buffer,
 * which acts as a temporary storage buffer for writing, similar to <code>
 * StringBuilder</code>. The buffer grows as needed.
 * 
 * @see TupleCSVOutputWriter
 */
public class TupleCSVCharWriter extends Writer 
{
	/**
	 * Starting capacity in chars. The buffer grows past it as output is written.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024;  
	
	private static final char OPEN_PAREN = '(';
	private static final char CLOSE_PAREN = ')';
	private static final char EQ = '=';
	private static final String TUPLE_ID_EQ = "tupleid=";
	private static final String TIMESTAMP_HEADER_STRING = "Timestamp";

	private final TupleCSVOutputWriter.FormatInfo csvFormat;
	private final TupleFormatter tupleFormatter;
	/**
	 * Only the first charCount chars hold output. The rest is spare space that is reused after
	 * reset.
	 */
	private char[] bufferC; 
	private int charCount;

	/**
	 * Construct a CSV char writer on a buffer of {@link
	 * #DEFAULT_BUFFER_SIZE DEFAULT_BUFFER_SIZE}.
	 */
	public TupleCSVCharWriter() {
		this(DEFAULT_BUFFER_SIZE, TupleCSVOutputWriter.DEFAULT_FORMAT);
	}

	/**
	 * Construct a CSV char writer
	 * 
	 * @param size  Starting size of the internal character buffer.
	 * @param fieldSeparator
	 * @param fieldQuote
	 * @param verbose
	 * @param nullString
	 * @param lineSeparator
	 * @param appendLineSeparator Whether to append a line separator to output
	 * 		elements.
	 */
	public TupleCSVCharWriter(int size, char fieldSeparator, char fieldQuote, 
			boolean verbose, String nullString, String lineSeparator,
			boolean appendLineSeparator) {
		this(
				size,
				new TupleCSVOutputWriter.FormatInfo(
						new CSV.FormatInfo(fieldQuote, fieldSeparator, nullString, null),
						verbose, lineSeparator, appendLineSeparator, null));
	}
	
	/**
	 * Construct a CSV char writer
	 * 
	 * @param size  Starting size of the internal character buffer.
	 * @param csvFormat the format used for the output
	 */
	public TupleCSVCharWriter(int size, TupleCSVOutputWriter.FormatInfo csvFormat) {
		this.csvFormat = csvFormat;
		this.bufferC = new char[size];
		this.tupleFormatter = TupleCSVOutputWriter.makeTupleFormatter(csvFormat);
	}

	/**
	 * No-op: output stays in bufferC until writeTo, toString or toCharArray reads it.
	 */
	public void flush() throws IOException {
		
	}
	
	public void close() {
		
	}

	public int size() { return charCount; }

	/**
	 * @return a string of the buffer. This is a filtered list of characters,
	 * depending on the value of <code>charCount</code>, which tracks how many 
	 * elements in the <code>bufferC char[]</code> is filled. Consequently,
	 * the internal buffer may be larger. This is okay, because any characters
	 * outside of this maximum-size will be overwritten when next written to.
	 */
	public String toString() { return new String(bufferC, 0, charCount); }

	/**
	 * @return a character array containing the the elements in {@link #bufferC
	 * bufferC} which has data.
	 */
	public char[] toCharArray() {
		char[] temp = new char[charCount];
		System.arraycopy(bufferC, 0, temp, 0, charCount);
		return temp;
	}
	
	/**
	 * Note that the buffer of data isn't released. It will remain at
	 * the same size. Hoewver, zeroing-out the charCount text, allows
	 * overwritting of the values.
	 */
	public void reset() { charCount = 0; }

	/**
	 * Copies the filled part without clearing it, so call reset to start over.
	 */
	public void writeTo(Writer out) throws IOException {
		out.write(bufferC, 0, charCount);
	}
	
	/**
	 * Write the line separator of the format.
	 * @throws IOException 
	 */
	public void println() throws IOException {
		write(csvFormat.getLineSeparator());
	}

	public void write(String str) throws IOException {
		write(str, 0, str.length());
	}
	
	/**
	 * This method increases the capacity of <code>bufferC</code> if necessary. 
	 */
	@Override
	public void write(String str, int off, int len) throws IOException 
	{
		// The required number of elements, which is the occupied plus the new.
		if (charCount + len > bufferC.length) {
			/* Set the capacity of the array to twice the larger of the
			 *  insertion capacity (len) or the current capacity.
			 */
			char[] buf = new char[(2 * Math.max(len, bufferC.length))];
			// The new capacity 2 * max(len, capacity) always fits, because charCount never exceeds
			// capacity. With capacity 1024, charCount 1000 and len 100 it becomes 2048; with len
			// 5000 it becomes 10000.
			System.arraycopy(bufferC, 0, buf, 0, charCount);
			bufferC = buf;
		}
		
		str.getChars(off, off + len, bufferC, charCount);
		charCount += len;
	}
	
	/**
	 * Put the char[] elements into <code>bufferC</code>.
	 */
	public void write(char[] chars) throws IOException 
	{
		write(chars, 0, chars.length);
	}
	
	@Override
	public void write(char chars[], int off, int len) throws IOException {		
		char[] source = bufferC;
		int initialCharCount = charCount;
		int initialCapacity = bufferC.length;
		
		// The required number of elements, which is the occupied plus new.
		if (initialCharCount + len > initialCapacity) {
			/* Set the capacity of the array to twice the larger of the
			 *  insertion capacity (len) or the current capacity.
			 */
			char[] newBuffer = new char[2 * Math.max(len, initialCapacity)];
			System.arraycopy(source, 0, newBuffer, 0, initialCharCount);
			
			bufferC = newBuffer;
			// source must point at the new buffer, or the copy below would land in the discarded
			// array.
			source = bufferC;
		}

		System.arraycopy(chars, off, source, initialCharCount, len);
		charCount += len;
	}
	
	public void write(char ch) throws IOException {		
		// Single chars grow the buffer by plain doubling, for example from 1024 to 2048.
		if (charCount >= bufferC.length) {
			char[] newBuffer = new char[2 * bufferC.length];
			System.arraycopy(bufferC, 0, newBuffer, 0, charCount);
			bufferC = newBuffer;
	
		}
		bufferC[charCount++] = ch;
	}
	
	public void write(Tuple tuple) throws IOException 
	{
		write(tuple, 
				StringQuoteStyle.QUOTE_IF_NECESSARY, 
				TupleCSVOutputWriter.TimestampStyle.NONE);
	}

	/**
	 * Default writer for BOOL, INT, LONG, DOUBLE and BLOB. It ignores the quote style; when the
	 * format quotes primitives, the value goes through writeQuotedValue without forcing quotes.
	 */
	private static class FieldWriter implements DataType.Registry.Functor {
		
		// Writes the formatted field, quoting it if the format quotes primitives.
		void fieldWriter(TupleCSVCharWriter out, Tuple tuple, 
				Schema.Field field, StringQuoteStyle stringQuoteStyle)
			throws IOException, NullValueException, TupleException 
		{
			final String formattedField =
				TypeRegistries.formatTupleField(tuple, field, out.tupleFormatter).toString();
		
			if (out.csvFormat.quotePrimitives()) {
				out.writeQuotedValue(formattedField, false);
			} else {
				out.write(formattedField);
			}
		}
	
		void fieldWriter(TupleCSVCharWriter out, Object obj, 
				CompleteDataType cdt, StringQuoteStyle stringQuoteStyle)
			throws IOException, NullValueException, TupleException 
		{
			final String formattedField = 
				TypeRegistries.formatValue(obj, cdt, out.tupleFormatter).toString();
	
			if (out.csvFormat.quotePrimitives()) {
				out.writeQuotedValue(formattedField, false);
			} else {
				out.write(formattedField);
			}			
		}
	}

	private final static DataType.Registry<FieldWriter>typeWriter = new DataType.Registry<FieldWriter>(
			new FieldWriter(), 	
			DataType.BOOL,
			DataType.INT,
			DataType.LONG,
			DataType.DOUBLE,
			DataType.BLOB);

	static {
		// Strings obey the requested quote style. DO_NOT_QUOTE writes the value raw, with no
		// escaping of quotes or delimiters.
		typeWriter.register(
				DataType.STRING, 
				new FieldWriter() {
					@Override
					void fieldWriter(TupleCSVCharWriter out, Tuple tuple, Field field,
							StringQuoteStyle stringQuoteStyle)
							throws IOException, NullValueException,
							TupleException
					{
						fieldWriter(out, tuple.getString(field), stringQuoteStyle);
					}

					@Override
					void fieldWriter(TupleCSVCharWriter out, Object obj,
							CompleteDataType cdt,
							StringQuoteStyle stringQuoteStyle)
							throws IOException, NullValueException,
							TupleException
					{
						fieldWriter(out, (String) obj, stringQuoteStyle);
					}

					private void fieldWriter(TupleCSVCharWriter out, String s,
							StringQuoteStyle stringQuoteStyle)
							throws IOException, NullValueException,
							TupleException
					{
						switch (stringQuoteStyle) {
						case QUOTE_IF_NECESSARY:
							out.writeQuotedValue(s, false);
							break;
						case FORCE_QUOTES:
							out.writeQuotedValue(s, true);
							break;
						case DO_NOT_QUOTE:
							out.write(s);
							break;
						default:
							// Reached only if StringQuoteStyle has a constant not handled above.
							throw new Error(
									"Internal error: unhandled quote style: "
											+ stringQuoteStyle);
						}
					}
				});
		typeWriter.register(
				DataType.TIMESTAMP, 
				new FieldWriter() {
					
					@Override
					void fieldWriter(TupleCSVCharWriter out, Tuple tuple,
							Field field, StringQuoteStyle stringQuoteStyle)
							throws IOException, NullValueException,
							TupleException
					{
						// This overload formats with the format's date format, while the Object
						// overload below uses the tuple formatter, so the same instant need not
						// render alike. write(Tuple...) and the timestamp column both go through
						// the Object overload.
						fieldWriter(out, out.csvFormat.getDateFormat().format(tuple.getTimestamp(field).toDate()),
								stringQuoteStyle);
					}

					@Override
					void fieldWriter(TupleCSVCharWriter out, Object obj,
							CompleteDataType cdt,
							StringQuoteStyle stringQuoteStyle)
							throws IOException, NullValueException,
							TupleException
					{
						fieldWriter(out, TypeRegistries.formatValue(obj, cdt, out.tupleFormatter).toString(),
								stringQuoteStyle);
					}

					private void fieldWriter(TupleCSVCharWriter out, String s,
							StringQuoteStyle stringQuoteStyle)
							throws IOException, NullValueException,
							TupleException
					{
						switch (stringQuoteStyle) {
						case QUOTE_IF_NECESSARY:
							out.writeQuotedValue(s, false);
							break;
						case FORCE_QUOTES:
							out.writeQuotedValue(s, true);
							break;
						case DO_NOT_QUOTE:
							out.write(s);
							break;
						default:
							throw new Error(
									"Internal error: unhandled quote style: "
											+ stringQuoteStyle);
						}
					}
				});
		// Nested tuples and lists ignore the quote style and are never force-quoted. Their text is
		// quoted only when it holds the quote char, the delimiter or the line separator.
		typeWriter.register(
				EnumSet.of(
						DataType.TUPLE, 
						DataType.LIST), 
				new FieldWriter() {
					
					@Override
					void fieldWriter(TupleCSVCharWriter out, Tuple tuple,
							Field field, StringQuoteStyle stringQuoteStyle)
							throws IOException
					{
						out.writeQuotedValue(TypeRegistries.formatTupleField(
								tuple, field, out.tupleFormatter).toString(),
								false);				
					}

					@Override
					void fieldWriter(TupleCSVCharWriter out, Object obj,
							CompleteDataType cdt,
							StringQuoteStyle stringQuoteStyle)
							throws IOException
					{
						out.writeQuotedValue(TypeRegistries.formatValue(obj,
								cdt, out.tupleFormatter).toString(), false);
					}
				});
		typeWriter.register(
				EnumSet.of(
						DataType.CAPTURE), 
				new FieldWriter() {
					
					@Override
					void fieldWriter(TupleCSVCharWriter out, Tuple tuple,
							Field field, StringQuoteStyle stringQuoteStyle)
							throws IOException
					{
						// Capture values are not written; a fixed, unquoted placeholder stands in.
						out.write("<capture-field>");				
					}

					@Override
					void fieldWriter(TupleCSVCharWriter out, Object obj,
							CompleteDataType cdt,
							StringQuoteStyle stringQuoteStyle)
							throws IOException
					{
						out.write("<capture-field>");				
					}
				});
		typeWriter.register(
				DataType.FUNCTION, 
				new FieldWriter() {
					
					@Override
					void fieldWriter(TupleCSVCharWriter out, Tuple tuple,
							Field field, StringQuoteStyle stringQuoteStyle)
							throws IOException
					{
						try {
							out.writeQuotedValue(
									TupleJSONUtil.fieldObjectToJsonString(
											field, 
											tuple.getFunction(field), 
											EnumSet.of(TupleJSONUtil.Options.PREFER_LIST)),
											false);
						} catch (TupleException e) {
							// Only the message is carried over, so callers need to handle
							// IOException alone.
							throw new IOException(e.getMessage());
						} catch (StreamBaseException e) {
							throw new IOException(e.getMessage());
						}				
					}

					@Override
					void fieldWriter(TupleCSVCharWriter out, Object obj,
							CompleteDataType cdt,
							StringQuoteStyle stringQuoteStyle)
							throws IOException
					{
						try {
							// The field name is a placeholder; only cdt drives the JSON
							// conversion.
							out.writeQuotedValue(
									TupleJSONUtil.fieldObjectToJsonString(
											new Schema.Field("dummy", cdt), 
											obj, 
											EnumSet.of(TupleJSONUtil.Options.PREFER_LIST)),
											false);
						} catch (StreamBaseException e) {
							throw new IOException(e.getMessage());
						}				
					}
				});
		// Keep every register call above this one.
		typeWriter.finishedRegistering();		
	};

	/**
	 * Write a single line of CSV for each tuple, as expected for CSV.
	 */
	public void write(Tuple tuple, StringQuoteStyle stringQuoteStyle) throws IOException
	{
		write(tuple, stringQuoteStyle, TimestampStyle.NONE);
	}
	
	/**
	 * Write a single line of CSV for each tuple, as expected for CSV format.
	 * If verbose is on, the output is wrapped in parentheses and each value
	 * is preceded by its name.
	 */
	public void write(Tuple tuple, StringQuoteStyle stringQuoteStyle, 
			TimestampStyle timestampStyle) 
		throws IOException 
	{
		try {
			Schema schema = tuple.getSchema();
			
			// Add the propertes of a tuple.
			if (csvFormat.beVerbose()) {
				// With verbose on, delimiter ',' and fields a=1, b=x, the line reads
				// (tupleid=7,a=1,b=x). The delimiter after the tuple id is written even when the
				// schema has no fields.
				write(OPEN_PAREN);
				write(TUPLE_ID_EQ);
				write( Integer.toString(tuple.getTupleId() ));	
				write( csvFormat.getDelimChar() );
			}

			if (timestampStyle == TimestampStyle.PREPEND) {
				if (csvFormat.beVerbose()) {
					write(TIMESTAMP_HEADER_STRING);
					write(EQ);							
				}
				// The timestamp is the time of writing, not a value from the tuple. In verbose
				// mode only a prepended timestamp gets the Timestamp= label; an appended one does
				// not.
				typeWriter.get(CompleteDataType.forTimestamp())
				.fieldWriter(
						this, Timestamp.now(), 
						CompleteDataType.forTimestamp(), 
						stringQuoteStyle);
				write(csvFormat.getDelimChar());
			}

			for (int i = 0; i < schema.getFieldCount(); i++) {
				Field field = schema.getField(i);

				// Delimiters go between fields only, none after the last.
				if (i > 0) {
					write(csvFormat.getDelimChar());
				}

				if (csvFormat.beVerbose()) {
					write(field.getName());
					write(EQ);							
				}

				if (tuple.isNull(field)) {
					// The null string is written as is, without quoting.
					write(csvFormat.getNullString());
				} else {
					// Write field representation to our internal buffer
					typeWriter.get(field).fieldWriter(
							this, 
							tuple.getField(field), 
							field.getCompleteDataType(), 
							stringQuoteStyle);
				}
			}

			if (timestampStyle == TimestampStyle.APPEND) {
				write(csvFormat.getDelimChar());
				typeWriter.get(CompleteDataType.forTimestamp())
				.fieldWriter(
						this, Timestamp.now(), 
						CompleteDataType.forTimestamp(), 
						stringQuoteStyle);
			}

			if (csvFormat.beVerbose()) {
				write(CLOSE_PAREN);
			}
			if (csvFormat.appendLineSeparator()) {
				write(csvFormat.getLineSeparator());
			}
		} catch (TupleException e) {
			// TupleException is wrapped unchecked so the method only declares IOException.
			throw new RuntimeException("tuple CSV conversion error", e);
		}
	}

	/** 
	 * Convert List to CSV
	 */
	public void write(List<?> elements, CompleteDataType elementType, 
			StringQuoteStyle stringQuoteStyle) 
		throws IOException
	{
		try {
			// An empty list yields just the open and close chars. Null elements become the null
			// string.
			write(csvFormat.getListOpenChar());
			for (int i = 0; i < elements.size(); i++) {
				if (i > 0) {
					write(csvFormat.getDelimChar());
				}
				if (elements.get(i) == null) {
					write(csvFormat.getNullString());
				} else {
				// Every element is written with the writer for elementType.
				typeWriter.get(elementType).fieldWriter(this, elements.get(i), elementType, stringQuoteStyle);
				}
			}
			write(csvFormat.getListCloseChar());
			if (csvFormat.appendLineSeparator()) {
				write(csvFormat.getLineSeparator());
			}
		} catch (TupleException e) {
			throw new RuntimeException("tuple CSV conversion error", e);
		}
	}
	
	/**
	 * Write a value into <code>bufferC</code>, surrounding it with quotes if
	 * asked to or if it contains the quote character, the delimiter or the
	 * line separator. Quote characters inside the value are doubled.
	 * @throws IOException 
	 */
	public void writeQuotedValue(String value, boolean surroundWithQuotes)
		throws IOException 
	{
		int len = value.length();

		final char quoteChar = csvFormat.getQuoteChar();
		// Forced quoting skips the delimiter and line separator scan, since quotes are added
		// anyway.
		final boolean checkSpecials = !surroundWithQuotes;
		boolean useQuotes = surroundWithQuotes;
		int pivot = 0;
		int pos = value.indexOf(quoteChar, pivot);
		// With no quote char present, quotes are added only if forced or if the value holds the
		// delimiter or the whole line separator string. An empty value stays unquoted unless
		// forced.
		if (pos == -1) {
			// Look for the delim character or line separator. No need to look
			// for the quote character because we know it isn't there.
			if (checkSpecials) {
				if (-1 != value.indexOf(csvFormat.getDelimChar())
						|| -1 != value.indexOf(csvFormat.getLineSeparator())) {
					useQuotes = true;
				}
			}
			if (useQuotes) {
				write(quoteChar);
				write(value);
				write(quoteChar);					
			}
			else {
				write(value);
			}
		}
		else {
			// Any quote char in the value forces quoting, even when surroundWithQuotes is false.
			write(quoteChar);
			// Double each quote character inside the string.
			do {				
				// Writes up to and including the quote, then one more to double it. With quote
				// char ", ab"c becomes "ab""c".
				write(value, pivot, pos + 1 - pivot);
				write(quoteChar);	
				pivot = pos + 1;
				pos = value.indexOf(quoteChar, pivot);
			} while (pos != -1);
			write(value, pivot, len - pivot);
			write(quoteChar);	
		}
	}
	
	/**
	 * Write an object as a delimited value.  This will quote the
	 * string if necessary.
	 * 
	 * @param value to write
	 * @param surroundWithQuotes put quotes around value even if it doesn't
	 *                   need it
	 * @throws IOException
	 */
	public void writeDelimitedValue(String value, boolean surroundWithQuotes) throws IOException {

		writeQuotedValue(value, surroundWithQuotes);
	}
}
