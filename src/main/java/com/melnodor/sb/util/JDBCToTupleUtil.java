/*
 * Converts rows of a JDBC result set into tuples of a given schema. canMapToSchema pairs each
 * schema field with a result set column by label and checks that the types fit. createDataFillers
 * then builds one Filler per field, in schema order, choosing the Filler subclass from the field's
 * data type. processOneRow creates a new tuple for the row the cursor is on and runs every filler
 * on it. The filler array is built once from the metadata and reused for each row, so it belongs
 * to that column layout; StringFiller also caches what it learns about its column.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public final class JDBCToTupleUtil {
    /**
     * Binds one schema field to one 1-based result set column; subclasses read that column from
     * the current row and write it into the field, while NullFiller holds -1 and never reads.
     */
    public static abstract class Filler {
        protected final Field f;

        protected final int resultSetIndex;

        public Filler(final Field f, final int resultSetIndex) {
            this.f = f;
            this.resultSetIndex = resultSetIndex;
        }

        /**
         * Reads only the row the cursor is already on and does not move the cursor; the caller
         * moves it between rows.
         */
        public abstract void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException ;

        public Field getField() {
            return this.f;
        }
        
        public int getResultSetIndex() {
            return this.resultSetIndex;
        }
    }

    public static class UniqueIDFiller extends Filler {
        /**
         * One counter shared by every UniqueIDFiller, seeded from the clock in milliseconds when
         * the class loads.
         */
        private static long unique = System.currentTimeMillis();

        public UniqueIDFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // Ignores the row; the post-increment writes the current value and then moves on, so a
            // seed of 1000 yields 1000, then 1001 on the next fill.
            t.setLong(this.f, unique++);
        }
    }

    public static class NullFiller extends Filler {
        public NullFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            t.setNull(this.f);
        }
    }

    public static class TimestampFiller extends Filler {
        public TimestampFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // getTimestamp returns a java.sql.Timestamp, which is a Date, so the tuple Timestamp
            // is built from its Date form; SQL NULL comes back as null.
            final Date ts_as_date = rs.getTimestamp(this.resultSetIndex);
            if (ts_as_date == null) {
                t.setNull(this.f);
            } else {
                t.setTimestamp(this.f, new Timestamp(ts_as_date));
            }
        }
    }

    public static class DateFiller extends Filler {
        public DateFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // A SQL DATE column is read with getDate and stored in the tuple as a timestamp.
            final Date tsAsDate = rs.getDate(this.resultSetIndex);
            if (tsAsDate == null) {
                t.setNull(this.f);
            } else {
                // NOTE: there is no GMT conversion happening here, for what
                // that's worth.
                t.setTimestamp(this.f, new Timestamp(tsAsDate));
            }
        }
    }

    public static class TimeFiller extends Filler {
        public TimeFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // A SQL TIME column is read with getTime and stored in the tuple as a timestamp.
            final Date tsAsDate = rs.getTime(this.resultSetIndex);
            if (tsAsDate == null) {
                t.setNull(this.f);
            } else {
                // NOTE: there is no GMT conversion happening here, for what
                // that's worth.
                t.setTimestamp(this.f, new Timestamp(tsAsDate));
            }
        }
    }

    public static class StringFiller extends Filler {
        /** Whether result set column is CLOB **/
        private Boolean isClob = null;

        public StringFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // CLOB columns are read through the Clob API; every other type goes through getString.
            if (isClob(rs)) {
                final Clob clob = rs.getClob(this.resultSetIndex);
                if (clob == null) {
                    t.setNull(this.f);
                } else {
                    /*
                     * getSubString(long position, int length) wants position
                     * as a 1-indexed long and length as an int, so longer
                     * CLOBs are truncated to Integer.MAX_VALUE characters.
                     */
                    if (clob.length() > Integer.MAX_VALUE) {
                        t.setString(f, clob.getSubString(1, Integer.MAX_VALUE));
                    } else if (clob.length() == 0) {
                        t.setString(f, "");
                    } else {
                        // A CLOB of length 5 becomes getSubString(1, 5), the whole text; an empty
                        // CLOB is handled above without calling getSubString.
                        t.setString(f, clob.getSubString(1, (int)clob.length()));
                    }
                }
            } else {
                // getString returns null for SQL NULL, which becomes a null field.
                final String str = rs.getString(this.resultSetIndex);
                if (str == null) {
                    t.setNull(this.f);
                } else {
                    t.setString(this.f, str);
                }
            }
        }

        /**
         * Returns true if the result set column being filled in by this filler
         * is a CLOB. Returns false otherwise. Caches the result for subsequent
         * calls to this method.
         *
         * @param rs
         *        ResultSet to iterate through
         * @return True, if result set column is a CLOB. False, otherwise.
         * @throws SQLException
         *         if this error occurs while iterating through rs
         */
        private Boolean isClob(final ResultSet rs) throws SQLException {
            // The metadata is read only on the first call, and the answer is kept in the field.
            if (this.isClob == null) {
                final ResultSetMetaData rsmd = rs.getMetaData();
                if (rsmd.getColumnType(this.resultSetIndex) == Types.CLOB) {
                    this.isClob = true;
                } else {
                    this.isClob = false;
                }
            }
            return this.isClob;
        }
    }

    public static class BlobFiller extends Filler {
        public BlobFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            final Blob blob = rs.getBlob(this.resultSetIndex);
            if (blob == null) {
                t.setNull(this.f);
            } else {
                // Blob positions start at 1, so getBytes(1, length) copies the whole value into an
                // array, which is then wrapped as a view for the tuple.
                t.setBlobBuffer(this.f, ByteArrayView.makeView(blob.getBytes(1, (int)blob.length())));
            }
        }
    }

    public static class IntFiller extends Filler {
        public IntFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell
            // NULL apart from a real 0.
            final int v = rs.getInt(this.resultSetIndex);
            if (rs.wasNull()) {
                t.setNull(this.f);
            } else {
                t.setInt(this.f, v);
            }
        }
    }

    public static class LongFiller extends Filler {
        public LongFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // wasNull reports only on the most recent get, so it has to follow getLong directly.
            final long v = rs.getLong(this.resultSetIndex);
            if (rs.wasNull()) {
                t.setNull(this.f);
            } else {
                t.setLong(this.f, v);
            }
        }
    }

    public static class DoubleFiller extends Filler {
        public DoubleFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // A NULL double reads as 0.0, so wasNull decides whether the field is set or made
            // null.
            final double v = rs.getDouble(this.resultSetIndex);
            if (rs.wasNull()) {
                t.setNull(this.f);
            } else {
                t.setDouble(this.f, v);
            }
        }
    }

    public static class BooleanFiller extends Filler {
        public BooleanFiller(final Field f, final int resultSetIndex) {
            super(f, resultSetIndex);
        }

        @Override
        public void fill(final Tuple t, final ResultSet rs) throws TupleException, SQLException {
            // A NULL boolean reads as false, so wasNull decides whether the field is set or made
            // null.
            final boolean b = rs.getBoolean(this.resultSetIndex);
            if (rs.wasNull()) {
                t.setNull(this.f);
            } else {
                t.setBoolean(this.f, b);
            }
        }
    }

    /**
     * Reads the JDBC type of column col and says whether the field's data type may receive it;
     * small integer types may widen to INT, LONG or DOUBLE, but BIGINT goes only to LONG.
     */
    public static boolean isSQLTypeCompatibleWith(final ResultSetMetaData rsmd, final int col, final Field f)
            throws SQLException {
        final int sqlType = rsmd.getColumnType(col);

        final DataType dataType = f.getDataType();
        switch (sqlType) {
        case Types.BOOLEAN:
        case Types.BIT:
            if (dataType == DataType.BOOL) {
                return true;
            }
            return false;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            if (dataType == DataType.INT || dataType == DataType.LONG || dataType == DataType.DOUBLE) {
                return true;
            }
            return false;
        case Types.BIGINT:
            if (dataType == DataType.LONG) {
                return true;
            }
            return false;
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            if (dataType == DataType.DOUBLE) {
                return true;
            }
            return false;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // DECIMAL and NUMERIC are judged by scale first and then by precision, so
            // NUMERIC(10,2) has scale 2 and fits only DOUBLE.
            if (rsmd.getScale(col) > 0) {
                if (dataType == DataType.DOUBLE) {
                    return true;
                }
                return false;
            } else if (rsmd.getPrecision(col) > 18) {
                if (dataType == DataType.DOUBLE || dataType == DataType.LONG) {
                    return true;
                }
                // booooo! we've got a number that's longer than 18 digits.
                return false;
            } else if (rsmd.getPrecision(col) > 9) {
                // 10 to 18 digits, such as NUMERIC(12,0), is accepted for LONG or DOUBLE.
                if (dataType == DataType.LONG || dataType == DataType.DOUBLE) {
                    return true;
                }
                // booooo! we've got a number that's longer than 9 digits.
                return false;
            } else {
                // Nine digits or fewer with no fraction is accepted for INT, LONG or DOUBLE.
                if (dataType == DataType.INT || dataType == DataType.LONG || dataType == DataType.DOUBLE) {
                    return true;
                }
                return false;
            }
        case Types.BLOB:
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
            if (dataType == DataType.BLOB) {
                return true;
            }
            return false;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
            if (dataType == DataType.STRING) {
                return true;
            }
            return false;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            if (dataType == DataType.TIMESTAMP) {
                return true;
            }
            return false;
        default:
            // Any other SQL type is passed to Msg.warn with its name and code, a stack trace of
            // the call is printed, and false is returned, so canMapToSchema rejects the field.
            Msg.warn("java.sql.Type "+rsmd.getColumnTypeName(col) + " ("+sqlType + ") not mapped to any StreamBase type");
            (new Throwable()).printStackTrace();
            // this type isn't supported.
            return false;
        }
    }

    public static HashMap<Field, Integer> canMapToSchema(final ResultSetMetaData rsmd, final Schema out_schema) throws StreamBaseException {
        // The public form passes false, so every schema field must have a matching column.
        return canMapToSchema(rsmd, out_schema, false);
    }

    /*
     * When tolerateUnavailableFields is set, schema fields that have no
     * matching result set column are mapped to -1 instead of causing a failure.
     */
    private static HashMap<Field, Integer> canMapToSchema(final ResultSetMetaData rsmd, final Schema out_schema,
            final boolean tolerateUnavailableFields) throws StreamBaseException {
        // Maps each field to its 1-based column index, or to -1 for a tolerated missing column.
        final HashMap<Field, Integer> out = new HashMap<Field, Integer>();
        try {
            final HashMap<String, Integer> colNametoIndex = new HashMap<String, Integer>();
            // Columns are numbered from 1. The label is preferred so that SQL aliases match, with
            // the name used when the label is empty. If two columns share a key, the later one
            // overwrites the earlier.
            for (int i = 1, numCols = rsmd.getColumnCount(); i <= numCols; i++) {
                String cName = rsmd.getColumnLabel(i);
                if (Util.isEmpty(cName)) {
                    cName = rsmd.getColumnName(i);
                }
                colNametoIndex.put(cName, i);
            }

            Integer i;
            for (final Iterator<Field> iter = out_schema.fields().iterator(); iter.hasNext();) {
                final Field f = iter.next();
                // The lookup uses the exact field name, so matching is case-sensitive.
                i = colNametoIndex.get(f.getName());
                if (i == null) {
                    if (tolerateUnavailableFields) {
                        // record a positive match without mapping a result column
                        out.put(f, -1);
                    } else {
                        throw new StreamBaseException("Field " + f.getName() + " not found in columns from JDBC result set");
                    }
                } else if (!isSQLTypeCompatibleWith(rsmd, i.intValue(), f)) {
                    throw new StreamBaseException("Field " + f + "'s type is not compatible with column "
                            + rsmd.getColumnLabel(i.intValue()) + "(" + rsmd.getColumnTypeName(i.intValue())
                            + ") from result set");
                } else {
                    // positive match, add to map
                    out.put(f, i);
                }
            }
        } catch (final SQLException e) {
            // Any metadata failure while scanning is reported as a StreamBaseException that
            // carries the SQLException.
            throw new StreamBaseException("SQLException while examining metadata from result set", e);
        }
        return out;
    }

	/**
	 * Joins the column names, not labels, with ", ", giving for example "id, name". On
	 * SQLException it prints the trace and returns whatever was built so far.
	 */
	public static String getResultSetFieldNames(ResultSetMetaData rsmd) {
		final StringBuilder sb = new StringBuilder();
		try {
			int columnCount = rsmd.getColumnCount();
			String delim = "";
			// The loop counts from 0 and reads column i+1; delim is empty before the first name,
			// so no leading separator appears.
			for (int i=0; i<columnCount; i++) {
				sb.append(delim + rsmd.getColumnName(i+1));
				delim = ", ";
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

    public static Filler[] createDataFillers(final Schema fSchema, final ResultSetMetaData rsmd) throws StreamBaseException {
        // Passes false, so a field without a column makes canMapToSchema throw.
        return createDataFillers(fSchema, rsmd, false);
    }

    public static Filler[] createDataFillers(final Schema fSchema, final ResultSetMetaData rsmd,
            final boolean missingFieldIsNull) throws StreamBaseException {
        // One slot per schema field, filled in schema iteration order, so slot k serves field k.
        final Filler[] fieldIndexToDataFiller = new Filler[fSchema.getFieldCount()];
        // missingFieldIsNull becomes tolerateUnavailableFields, so an absent column maps to -1
        // instead of failing.
        final HashMap<Field, Integer> fieldToColumn = canMapToSchema(rsmd, fSchema, missingFieldIsNull);
        // we have a one-1 mapping of fields to columns
        int fieldIndex = 0;
        for (final Field field : fSchema.fields()) {
            Filler filler = null;
            // Never null here, because canMapToSchema either put every field into the map or
            // threw.
            final int fieldPosition = fieldToColumn.get(field).intValue();
            if (fieldPosition == -1) {
                // The -1 index is kept, but NullFiller never reads the result set.
                filler = new NullFiller(field, fieldPosition);
            } else {
                final DataType d = field.getDataType();
                switch (d) {
                case BOOL:
                    filler = new BooleanFiller(field, fieldPosition);
                    break;
                case BLOB:
                    filler = new BlobFiller(field, fieldPosition);
                    break;
                case DOUBLE:
                    filler = new DoubleFiller(field, fieldPosition);
                    break;
                case INT:
                    filler = new IntFiller(field, fieldPosition);
                    break;
                case LONG:
                    filler = new LongFiller(field, fieldPosition);
                    break;
                case STRING:
                    filler = new StringFiller(field, fieldPosition);
                    break;
                case TIMESTAMP:
                    // take note: if the driver doesn't implement datatypes
                    // particularly well we may not get the right
                    // one from rs.getDate, etc. If there's no instance of the
                    // SQL type Date stored in the database table column it
                    // can't be returned, after all.
                    try {
                        // A TIMESTAMP field takes its reader from the column's actual SQL type,
                        // because DATE, TIME and TIMESTAMP each need a different ResultSet getter.
                        final int sqlType = rsmd.getColumnType(fieldPosition);
                        switch (sqlType) {
                        case Types.DATE:
                            filler = new DateFiller(field, fieldPosition);
                            break;
                        case Types.TIME:
                            filler = new TimeFiller(field, fieldPosition);
                            break;
                        case Types.TIMESTAMP:
                            filler = new TimestampFiller(field, fieldPosition);
                            break;
                        default:
                            // canMapToSchema only accepts DATE, TIME and
                            // TIMESTAMP columns for timestamp fields
                            break;
                        } // end switch
                    } catch (final SQLException e) {
                        // The metadata failure becomes a StreamBaseException naming the data type;
                        // the SQLException is not attached.
                        throw new StreamBaseException("Unexpected DataType" + d);
                    }
                    break;
                default:
                    // Field data types not listed above throw.
                    throw new IllegalStateException("Unexpected DataType "+d);
                } // end switch
            } // end if/else
            // Incremented after the store, so it follows the position of the for-each loop.
            fieldIndexToDataFiller[fieldIndex++] = filler;
        } // end for

        return fieldIndexToDataFiller;
    }

    /**
     * Builds one new tuple from the current row by running the fillers in array order. fixVhayuBug
     * lets some SQLExceptions thrown by fill be turned into a null field.
     */
    public static Tuple processOneRow(final ResultSet rs, final Schema fSchema, final Filler[] fieldIndexToDataFiller, final boolean fixVhayuBug)
            throws TupleException, SQLException {
        final Tuple t = fSchema.createTuple();
        for (final Filler filler: fieldIndexToDataFiller) {
            try {
                filler.fill(t, rs);
            } catch (final SQLException e) {
                if (!fixVhayuBug) {
                    // Without the flag, a failing fill aborts the whole row.
                    throw e;
                }
                // Driver workaround: if filling fails and the column reads
                // back as a null or empty string, treat the value as null.
                final String str = rs.getString(filler.getResultSetIndex());
                // Any non-empty text rethrows the original exception; the getString call itself
                // may also throw, and that exception propagates.
                if (str != null && !str.equals("")) {
                    throw e;
                }
                t.setNull(filler.getField());
            }
        }
        // Fields whose filler succeeded keep their values, and a recovered field is left null.
        return t;
    }
}
