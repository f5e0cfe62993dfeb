/*
 * Feeds statv2 CSV text to StreamBaseMonitor from a live subscription, a plain or gzip file, or
 * stdin, and records what a listener sees of one operator and one thread in each Snapshot. cycle
 * builds the lines of one cycle, and monitor runs the monitor synchronously to the end of a source
 * and returns the copies. The first cycle only sets a baseline, later snapshots hold deltas
 * against the cycle before, and a cycle number lower than the last starts over. The expected
 * numbers are traced from the cycle arguments.
 */
package com.melnodor.sb.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.StreamBaseClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EventServer;

public class StreamBaseMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same operator name is written into the generated lines and looked up by the listener.
     */
    private static final String OP = "default.Map1";

    /** What a listener saw of one snapshot; the monitor reuses its Snapshot, so values are copied. */
    private static class Seen {
        int cycle;
        int in, out;
        double pct;
        long userUs, sysUs;
        double pctUser, pctSys;
        long maxMemory;
        int timeRunning;
    }

    /** One statv2 cycle: begn, the operator's counters and worker1's CPU times, then the end line. */
    private static String cycle(int c, int sec, long ienq, long oenq, long bprh, long btph, long tutm, long tstm) {
        // %n is the platform line separator, which is why the live test splits on \R.
        String ts = String.format(",,2024-01-01 00:00:%02d.000+0000%n", sec);
        // Every line but the last has seven comma-separated fields. begn carries 10 + sec, and the
        // last line holds only the cycle number and an empty field.
        return c + ",begn,,0," + (10 + sec) + ts
                + c + ",mxkb,,0,2097152" + ts
                + c + ",ienq," + OP + ",0," + ienq + ts
                + c + ",oenq," + OP + ",0," + oenq + ts
                + c + ",bprh," + OP + ",0," + bprh + ts
                + c + ",btph," + OP + ",0," + btph + ts
                + c + ",tutm,worker1,0," + tutm + ts
                + c + ",tstm,worker1,0," + tstm + ts
                + c + ",\n";
    }

    /** A minimal two-cycle example (tstm added as 0). */
    private static final String EXAMPLE = cycle(1, 0, 100, 100, 1000000, 4000000, 1000000, 0)
            + cycle(2, 1, 250, 240, 3000000, 8000000, 3000000, 0);

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // A .gz name makes the file compressed, so the monitor's gzip reading path is exercised.
        try (OutputStream os = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static List<Seen> monitor(String source) throws Exception {
        List<Seen> seen = new ArrayList<Seen>();
        StreamBaseMonitor mon = new StreamBaseMonitor(source);
        listen(mon, seen);
        mon.run();
        return seen;
    }

    private static void listen(StreamBaseMonitor mon, final List<Seen> seen) {
        mon.addMonitorListener(new MonitorListener() {
            @Override
            public void snapshotReceived(Snapshot snap) {
                // The copies are added under the list's lock, and notifyAll wakes the live test
                // waiting for its first snapshot.
                Seen s = new Seen();
                s.cycle = snap.getCycle();
                OperatorInfo op = snap.getOperatorInfo(OP);
                s.in = op.getInputTuplesEnqueuedDelta();
                s.out = op.getOutputTuplesEnqueuedDelta();
                s.pct = op.getPercentUsage();
                ThreadInfo th = snap.getThreadInfo("worker1");
                s.userUs = th.getUserTimeDeltaUS();
                s.sysUs = th.getSystemTimeDeltaUS();
                s.pctUser = th.getPercentUser();
                s.pctSys = th.getPercentSystem();
                s.maxMemory = snap.getSystemInfo().getMaxMemory();
                s.timeRunning = snap.getSystemInfo().getTimeRunning();
                synchronized (seen) {
                    seen.add(s);
                    seen.notifyAll();
                }
            }
        });
    }

    private static List<Integer> cycles(List<Seen> seen) {
        List<Integer> ret = new ArrayList<Integer>();
        for (Seen s : seen) {
            ret.add(s.cycle);
        }
        return ret;
    }

    @Test
    public void followsTheStatsStreamOfAServer() throws Exception {
        EventServer server = new EventServer(0, new File("stubs/example.sbapp"));
        server.start();
        try {
            String uri = "sb://localhost:" + server.getPort() + "/";
            StreamBaseClient client = new StreamBaseClient(uri);
            StreamProperties stats = client.getStreamProperties("system.statv2");
            // subscribed here, so the tuples below cannot come before the monitor listens
            client.subscribe(stats);
            final StreamBaseMonitor mon = new StreamBaseMonitor(client);
            final List<Seen> seen = new ArrayList<Seen>();
            listen(mon, seen);
            // run blocks reading the subscription, so it runs on its own thread while the test
            // enqueues.
            Thread runner = new Thread() {
                @Override
                public void run() {
                    try {
                        mon.run();
                    } catch (Exception e) {
                        // the server stops under it
                    }
                }
            };
            runner.start();

            StreamBaseClient enqueuer = new StreamBaseClient(uri);
            for (String line : EXAMPLE.split("\\R")) {
                // split with -1 keeps trailing empty fields, and copyOf pads the two-field end
                // line with nulls to the schema's seven fields.
                enqueuer.enqueue(stats, stats.getSchema().createTuple(Arrays.copyOf(line.split(",", -1), 7)));
            }
            enqueuer.close();
            // Waits up to 10 seconds for the first snapshot, waking every 100 ms or when the
            // listener calls notifyAll.
            synchronized (seen) {
                long end = System.currentTimeMillis() + 10000;
                while (seen.isEmpty() && System.currentTimeMillis() < end) {
                    seen.wait(100);
                }
            }
            // Cycle 1 is only the baseline, so the only snapshot is cycle 2.
            assertEquals(Arrays.asList(2), cycles(seen));
            assertEquals(150, seen.get(0).in);
            // The usage is the bprh delta over the btph delta: (3000000 - 1000000) / (8000000 -
            // 4000000) = 0.5.
            assertEquals(0.5, seen.get(0).pct, 1e-9);
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsAStatsFileIntoSnapshotsAfterTheBaseline() throws Exception {
        List<Seen> seen = monitor(write("stats.csv", EXAMPLE).getPath());
        assertEquals(Arrays.asList(2), cycles(seen));
        Seen s = seen.get(0);
        // 250 - 100 = 150 and 240 - 100 = 140.
        assertEquals(150, s.in);
        assertEquals(140, s.out);
        assertEquals(0.5, s.pct, 1e-9);
        // The tutm delta 3000000 - 1000000 = 2000000 comes out divided by 1000, giving 2000 µs.
        assertEquals(2000, s.userUs);
        // maxMemory is the mxkb value times 1024: 2097152 * 1024 = 2147483648.
        assertEquals(2147483648L, s.maxMemory);
        // timeRunning is cycle 2's begn value, 10 + 1.
        assertEquals(11, s.timeRunning);
    }

    @Test
    public void deltasCpuAndUsageFollowConsecutiveCycles() throws Exception {
        // Cycle 3 is one second after cycle 2, so the CPU deltas below are shares of one second.
        String text = EXAMPLE + cycle(3, 2, 400, 300, 4000000, 12000000, 103000000, 300000000);
        List<Seen> seen = monitor(write("stats.csv", text).getPath());
        assertEquals(Arrays.asList(2, 3), cycles(seen));
        Seen s = seen.get(1);
        // measured against cycle 2, not the baseline
        assertEquals(150, s.in);
        // 300 - 240 = 60.
        assertEquals(60, s.out);
        // 100 ms user and 300 ms system over one second
        assertEquals(100000, s.userUs);
        assertEquals(300000, s.sysUs);
        assertEquals(10.0, s.pctUser, 1e-9);
        assertEquals(30.0, s.pctSys, 1e-9);
        // samples 0.5 then 1e6/4e6 = 0.25: 0.5 + 0.75 * (0.25 - 0.5)
        assertEquals(0.3125, s.pct, 1e-9);
    }

    @Test
    public void aCycleNumberThatGoesBackResetsState() throws Exception {
        String text = cycle(5, 0, 100, 100, 1000000, 4000000, 1000000, 0)
                + cycle(6, 1, 250, 240, 3000000, 8000000, 3000000, 0)
                + cycle(3, 2, 10, 10, 1000000, 4000000, 1000000, 0)
                + cycle(4, 3, 30, 25, 2000000, 8000000, 3000000, 0);
        List<Seen> seen = monitor(write("stats.csv", text).getPath());
        // Cycle 5 is the baseline. Cycle 3, lower than 6, resets the state but still yields a
        // snapshot, unlike the first baseline.
        assertEquals(Arrays.asList(6, 3, 4), cycles(seen));
        // after the reset cycle 3 has no previous values, so no deltas and no usage
        Seen reset = seen.get(1);
        assertEquals(0, reset.in);
        assertEquals(0, reset.userUs);
        assertEquals(0.0, reset.pct, 1e-9);
        Seen next = seen.get(2);
        // The deltas are 30 - 10 = 20 in, 25 - 10 = 15 out, and (3000000 - 1000000) / 1000 = 2000
        // µs.
        assertEquals(20, next.in);
        assertEquals(15, next.out);
        assertEquals(2000, next.userUs);
        // the average restarted at cycle 3 with 0: 0 + 0.75 * 0.25
        assertEquals(0.1875, next.pct, 1e-9);
    }

    @Test
    public void readsGzipAndStdinSkipsStrayEndLinesAndStopsAtABadLine() throws Exception {
        assertEquals(Arrays.asList(2), cycles(monitor(write("stats.csv.gz", EXAMPLE).getPath())));

        InputStream stdin = System.in;
        try {
            // "-" selects stdin, and the leading "0," end line, which has no cycle before it, is
            // skipped. The original System.in is restored afterwards.
            System.setIn(new ByteArrayInputStream(("0,\n" + EXAMPLE).getBytes(StandardCharsets.UTF_8)));
            assertEquals(Arrays.asList(2), cycles(monitor("-")));
        } finally {
            System.setIn(stdin);
        }

        // a line with an extra field is a parse error: logged, then treated as the end of the data
        String bad = "3,begn,,0,12,,2024-01-01 00:00:02.000+0000,extra\n";
        // Reading stops at the bad line, so cycle 4 after it is never reported.
        List<Seen> seen = monitor(write("bad.csv", EXAMPLE + bad + cycle(4, 3, 400, 300, 4000000, 12000000, 5000000, 0)).getPath());
        assertFalse(cycles(seen).contains(4));
        // so is an empty number
        String empty = "3,begn,,0,,,2024-01-01 00:00:02.000+0000\n";
        seen = monitor(write("empty.csv", EXAMPLE + empty + cycle(4, 3, 400, 300, 4000000, 12000000, 5000000, 0)).getPath());
        assertFalse(cycles(seen).contains(4));
    }
}
