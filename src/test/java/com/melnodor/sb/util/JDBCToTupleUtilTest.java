/*
 * Checks how JDBCToTupleUtil maps rows of a JDBC result set onto tuples, against an in-memory H2
 * database made fresh for each test. The calls must come in order: run a query, then build one
 * filler per schema field from the result set metadata with createDataFillers, then call
 * processOneRow once per row. createDataFillers also validates the mapping and throws
 * StreamBaseException on a mismatch. The helpers map and mappingError wrap this sequence for
 * success and failure, and the tests cover matching by column label, type widening, SQL NULLs, and
 * the errors for missing or incompatible fields.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/** Library job G1: rows of a JDBC result set (H2 in memory) mapped onto tuples. */
public class JDBCToTupleUtilTest {

    /**
     * Gives the running test's method name, which becomes the database name, so each test gets its
     * own in-memory database.
     */
    @Rule
    public TestName name = new TestName();

    private Connection conn;
    private Statement st;

    @Before
    public void open() throws SQLException {
        // An H2 mem: database lives only while a connection to it is open, so closing it after
        // each test discards table T and the next test can create it again.
        conn = DriverManager.getConnection("jdbc:h2:mem:" + name.getMethodName());
        st = conn.createStatement();
    }

    @After
    public void close() throws SQLException {
        // Closing the connection also releases st, which is never closed on its own.
        conn.close();
    }

    /** Runs the query and maps every row the way a caller does: check, fillers, one tuple a row. */
    private List<Tuple> map(String query, Schema schema, boolean missingFieldIsNull) throws Exception {
        // try-with-resources closes the result set. The fillers are built once from its metadata
        // and reused for every row, in the order the rows come from rs.next().
        try (ResultSet rs = st.executeQuery(query)) {
            JDBCToTupleUtil.Filler[] fillers = JDBCToTupleUtil.createDataFillers(schema, rs.getMetaData(), missingFieldIsNull);
            List<Tuple> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(JDBCToTupleUtil.processOneRow(rs, schema, fillers, false));
            }
            return rows;
        }
    }

    /**
     * Returns the message of the StreamBaseException thrown by createDataFillers. fail() throws
     * AssertionError, which this catch does not take, so a mapping that wrongly succeeds still
     * fails the test.
     */
    private String mappingError(String query, Schema schema, boolean missingFieldIsNull) throws Exception {
        try (ResultSet rs = st.executeQuery(query)) {
            JDBCToTupleUtil.createDataFillers(schema, rs.getMetaData(), missingFieldIsNull);
            fail("no error for " + schema);
            return null;
        } catch (StreamBaseException e) {
            return e.getMessage();
        }
    }

    @Test
    public void resultRowsBecomeTuples() throws Exception {
        st.execute("CREATE TABLE T (ID INT, NAME VARCHAR(20), AMOUNT DOUBLE, BIG BIGINT, FLAG BOOLEAN, TS TIMESTAMP)");
        st.execute("INSERT INTO T VALUES (1, 'x', 2.5, 3000000000, TRUE, TIMESTAMP '2024-03-05 10:30:00.5')");
        // A second row of all NULLs checks that every field becomes null, not a zero or empty
        // default.
        st.execute("INSERT INTO T VALUES (NULL, NULL, NULL, NULL, NULL, NULL)");
        // NULLS LAST puts the row with ID 1 first, so the row order is fixed.
        String query = "SELECT ID, NAME AS \"label\", AMOUNT, BIG, FLAG, TS FROM T ORDER BY ID NULLS LAST";
        // Field order differs from column order: fields are matched by label.
        Schema schema = new Schema("s",
                Schema.createField(DataType.TIMESTAMP, "TS"),
                Schema.createField(DataType.STRING, "label"),
                Schema.createField(DataType.INT, "ID"),
                Schema.createField(DataType.DOUBLE, "AMOUNT"),
                Schema.createField(DataType.LONG, "BIG"),
                Schema.createField(DataType.BOOL, "FLAG"));

        try (ResultSet rs = st.executeQuery(query)) {
            // canMapToSchema maps each field to a 1-based JDBC column index: ID is the first
            // selected column, so 1, though it is the third field of the schema.
            assertEquals(Integer.valueOf(1), JDBCToTupleUtil.canMapToSchema(rs.getMetaData(), schema).get(schema.getField("ID")));
            // The names listed are column names, so NAME appears rather than its label.
            assertEquals("ID, NAME, AMOUNT, BIG, FLAG, TS", JDBCToTupleUtil.getResultSetFieldNames(rs.getMetaData()));
        }
        List<Tuple> rows = map(query, schema, false);
        assertEquals(2, rows.size());
        Tuple t = rows.get(0);
        // The expected milliseconds come from java.sql.Timestamp.valueOf, which reads the text in
        // the JVM's default zone, as the stored value is read back.
        assertEquals(java.sql.Timestamp.valueOf("2024-03-05 10:30:00.5").getTime(), t.getTimestamp("TS").toMsecs());
        assertEquals("x", t.getString("label"));
        assertEquals(1, t.getInt("ID"));
        assertEquals(2.5, t.getDouble("AMOUNT"), 0);
        // 3000000000 is beyond int range, so BIGINT needs the LONG field.
        assertEquals(3000000000L, t.getLong("BIG"));
        assertTrue(t.getBoolean("FLAG"));
        for (int i = 0; i < schema.getFieldCount(); i++) {
            assertTrue("field " + i, rows.get(1).isNull(i));
        }
    }

    /** DATE, TIME, CLOB, BLOB, widened integers and scaled decimals, and their SQL NULLs. */
    @Test
    public void otherColumnKindsAndNulls() throws Exception {
        st.execute("CREATE TABLE T (K INT, D DATE, TM TIME, NOTE CLOB, BL BLOB, SM SMALLINT, DEC DECIMAL(6,2))");
        st.execute("INSERT INTO T VALUES (1, DATE '2024-03-05', TIME '10:30:00', 'long text', X'0102', 7, 12.25)");
        st.execute("INSERT INTO T VALUES (2, NULL, NULL, '', NULL, NULL, NULL)");
        st.execute("INSERT INTO T VALUES (3, NULL, NULL, NULL, NULL, NULL, NULL)");
        // Fields are wider than some columns: DATE and TIME both land in TIMESTAMP fields,
        // SMALLINT in LONG and DECIMAL(6,2) in DOUBLE.
        Schema schema = new Schema("s",
                Schema.createField(DataType.TIMESTAMP, "D"),
                Schema.createField(DataType.TIMESTAMP, "TM"),
                Schema.createField(DataType.STRING, "NOTE"),
                Schema.createField(DataType.BLOB, "BL"),
                Schema.createField(DataType.LONG, "SM"),
                Schema.createField(DataType.DOUBLE, "DEC"));
        List<Tuple> rows = map("SELECT * FROM T ORDER BY K", schema, false);

        Tuple t = rows.get(0);
        assertEquals(java.sql.Date.valueOf("2024-03-05").getTime(), t.getTimestamp("D").toMsecs());
        // The TIME value is compared with java.sql.Time.valueOf, which puts the time on the epoch
        // day.
        assertEquals(java.sql.Time.valueOf("10:30:00").getTime(), t.getTimestamp("TM").toMsecs());
        assertEquals("long text", t.getString("NOTE"));
        // The blob is copied out of its buffer to compare the two bytes.
        assertArrayEquals(new byte[] {1, 2}, t.getBlobBuffer("BL").copyBytes());
        assertEquals(7L, t.getLong("SM"));
        assertEquals(12.25, t.getDouble("DEC"), 0);

        // An empty CLOB comes back as the empty string, not null, while the third row shows that a
        // NULL CLOB does become null.
        assertEquals("", rows.get(1).getString("NOTE"));
        for (int i = 0; i < schema.getFieldCount(); i++) {
            assertTrue("field " + i, rows.get(2).isNull(i));
        }
    }

    @Test
    public void fieldsThatDoNotFitTheColumns() throws Exception {
        st.execute("CREATE TABLE T (ID INT, BIG BIGINT, NAME VARCHAR(5), DEC DECIMAL(6,2))");
        st.execute("INSERT INTO T VALUES (1, 2, 'x', 1.5)");
        String query = "SELECT ID, BIG, NAME AS \"label\", DEC FROM T";

        // Matching is case-sensitive, and a column with a label is not found by its name.
        assertEquals("Field id not found in columns from JDBC result set",
                mappingError(query, new Schema("s", Schema.createField(DataType.INT, "id")), false));
        // NAME is aliased to label in the query, so looking it up as NAME fails.
        assertEquals("Field NAME not found in columns from JDBC result set",
                mappingError(query, new Schema("s", Schema.createField(DataType.STRING, "NAME")), false));

        // With missingFieldIsNull the field is left null.
        Schema withMissing = new Schema("s", Schema.createField(DataType.INT, "ID"), Schema.createField(DataType.STRING, "gone"));
        // gone has no column; with missingFieldIsNull true the mapping succeeds, ID is filled and
        // gone stays null.
        Tuple t = map(query, withMissing, true).get(0);
        assertEquals(1, t.getInt("ID"));
        assertTrue(t.isNull("gone"));

        // Each pair is a column and the SQL type name H2 reports for it. An INT field is refused
        // for all three, so BIGINT is not narrowed and the VARCHAR and DECIMAL columns are not
        // converted.
        String[][] clashes = {
            {"BIG", "BIGINT"},
            {"label", "CHARACTER VARYING"},
            {"DEC", "DECIMAL"},
        };
        for (String[] c : clashes) {
            Schema s = new Schema("s", Schema.createField(DataType.INT, c[0]));
            // missingFieldIsNull is true here, so the failure can only come from the type check
            // and not from a missing column.
            String message = mappingError(query, s, true);
            assertTrue(message, message.endsWith("'s type is not compatible with column " + c[0] + "(" + c[1] + ") from result set"));
            // The message starts with the field's own toString and ends with the column name, the
            // reported type in parentheses and "from result set".
            assertTrue(message, message.startsWith("Field " + s.getField(0)));
        }
    }
}
