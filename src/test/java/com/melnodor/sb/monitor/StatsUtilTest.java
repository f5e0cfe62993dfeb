/*
 * Exercises the monitor's stat-tuple helpers. It fills a StatTuplev3 for one kind of stat,
 * marshals it into the v3 stats schema, and reads it back from a serialized read-only tuple. It
 * also checks that container and item ids pack into one long. It checks IdentityManager's
 * per-container numbering of names and its purging of containers not used since the previous
 * purge.
 */
package com.melnodor.sb.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.monitor.StatsUtil.IdentityManager;
import com.melnodor.sb.monitor.StatsUtil.What;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import org.junit.Test;

public class StatsUtilTest {

    @Test
    public void anOperatorStatRoundTripsThroughAV3Tuple() throws Exception {
        // The arguments are the cycle, the time and the compound id.
        StatTuplev3 st = What.OPERATOR.newStatTuple(7, 1700000000123L, StatsUtil.toCompoundId(2, 5));
        st.put("size", 42L);
        st.put("bprh", 3000000L);
        // The int array, including a negative entry, and the string with a non-ASCII character
        // check that variable-length values round-trip.
        st.put("ienq", new int[] { 150, -1 });
        st.put("oenq", new int[] { 140 });
        st.put("bsta", "blocked\u00e9");
        Schema schema = StreamBaseMonitor.STAT_SCHEMA_V3;
        Tuple wire = st.marshalTo(schema.createTuple());

        // read back as the client reads a dequeued tuple: a read-only view into a larger buffer
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(64, schema.getByteOrder());
        // Writing a long first places the tuple at offset 8, the offset later passed to
        // createReadOnlyTuple.
        out.writeLong(-1L);
        wire.serialize(out);
        StatTuplev3 got = StatsUtil.toStatTuple(schema.createReadOnlyTuple(out.getBuffer(), 8, schema.getByteOrder()));

        assertEquals(What.OPERATOR, got.what());
        assertEquals(7, got.cycle());
        assertEquals(1700000000123L, got.time());
        // 8589934597 is 2 * 2^32 + 5, the value that toCompoundId(2, 5) returns.
        assertEquals(8589934597L, got.getLong("id"));
        assertEquals(42L, got.getLong("size"));
        assertEquals(3000000L, got.getLong("bprh"));
        // btph was never put, so it reads back as 0.
        assertEquals(0L, got.getLong("btph"));
        assertArrayEquals(new int[] { 150, -1 }, got.getIntArray("ienq"));
        assertArrayEquals(new int[] { 140 }, got.getIntArray("oenq"));
        assertEquals("blocked\u00e9", got.getString("bsta"));
    }

    @Test
    public void namesAreGivenCompoundIdsPerContainer() {
        assertEquals(8589934597L, StatsUtil.toCompoundId(2, 5));
        assertEquals(2, StatsUtil.extractContainerId(8589934597L));
        assertEquals(5, StatsUtil.extractItemId(8589934597L));
        assertEquals("a", StatsUtil.getContainerName("a.b.c"));

        IdentityManager ids = new IdentityManager();
        // Containers are numbered from 0 in order of first use, and items are numbered from 0
        // within each container.
        long map = ids.putIfAbsent("default", "default.Map1");
        long filter = ids.putIfAbsent("default", "default.Filter2");
        long other = ids.putIfAbsent("other", "other.Map1");
        assertEquals(StatsUtil.toCompoundId(0, 0), map);
        assertEquals(StatsUtil.toCompoundId(0, 1), filter);
        assertEquals(StatsUtil.toCompoundId(1, 0), other);
        // Asking again for a known name returns its existing id rather than a new one.
        assertEquals(map, ids.putIfAbsent("default", "default.Map1"));
        assertEquals("default.Filter2", ids.getName(filter));
        assertEquals("other.Map1", ids.getName(other));

        // a container survives a purge when used since the one before
        ids.purgeRemoved();
        // Between the two purges only the default container is touched, so the second purge drops
        // the other container.
        ids.getName(map);
        ids.purgeRemoved();
        assertEquals("default.Map1", ids.getName(map));
        try {
            ids.getName(other);
            fail("a purged container still names its items");
        } catch (StreamBaseIllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not found"));
        }
        // purged ids are not handed out again
        assertEquals(StatsUtil.toCompoundId(2, 0), ids.putIfAbsent("other", "other.Map1"));
    }

    @Test
    public void unknownKeysAndIdsAreRefused() {
        StatTuplev3 st = What.OPERATOR.newStatTuple(1, 0L, 0L);
        try {
            // tmru is looked up by key and type, and an OPERATOR stat has no index for it.
            st.put("tmru", 1L);
            fail("a SYSTEM key accepted on an OPERATOR stat");
        } catch (StreamBaseRuntimeException e) {
            assertEquals("Unable to find the index for key tmru with type LONG", e.getMessage());
        }
        try {
            // A fresh manager knows no container 3.
            new IdentityManager().getName(StatsUtil.toCompoundId(3, 0));
            fail("an unknown container named");
        } catch (StreamBaseIllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Name for ID "));
        }
    }
}
