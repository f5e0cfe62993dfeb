package com.melnodor.sb.apps;

import static com.melnodor.sb.apps.Programs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseAdminClient.ListConnectionArgument;
import com.melnodor.sb.client.StreamBaseClient;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EventServer;

public class FlatProfileTest {

    /**
     * Each test gets its own folder for stats input and profile output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One row per cycle, with the columns listed below; the expected rows take operator and thread
     * counters as differences from the previous cycle, while queue and gc values appear as given.
     */
    private static final String[][] CYCLES = {
            // sec, Map1 ienq oenq bprh btph, Filter2 ienq oenq bprh btph, worker1 tutm, queue max cur, gc count ms
            { "0", "100", "100", "1000000", "4000000", "10", "5", "0", "4000000", "1000000", "10", "2", "3", "30" },
            { "1", "250", "240", "3000000", "8000000", "10", "5", "0", "8000000", "3000000", "12", "0", "4", "45" },
            { "2", "400", "300", "4000000", "12000000", "40", "25", "2000000", "12000000", "103000000", "7", "1", "4", "45" } };

    /** Cycles 1..3 of CYCLES in the statv2 text format. */
    private File stats() throws Exception {
        // Cycles are numbered from 1 in the first CSV column, and v[0] supplies the seconds of
        // each timestamp; "begn" carries 10 + c, so cycle 2 prints 12 in its S row.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= CYCLES.length; c++) {
            String[] v = CYCLES[c - 1];
            String ts = ",,2024-01-01 00:00:0" + v[0] + ".000+0000\n";
            sb.append(c + ",begn,,0," + (10 + c) + ts);
            // Memory comes in KB: 2097152 KB max prints as 2147483648 bytes, (4096 - 1024) KB used
            // as 3145728, and 1024 KB free as 1048576.
            sb.append(c + ",mxkb,,0,2097152" + ts).append(c + ",mtkb,,0,4096" + ts).append(c + ",mfkb,,0,1024" + ts);
            sb.append(c + ",gctm,G1," + v[12] + "," + v[13] + ts);
            String[] what = { "ienq", "oenq", "bprh", "btph" };
            for (int i = 0; i < 4; i++) {
                // Map1 reads columns 1-4 of the cycle and Filter2 columns 5-8; for example Map1
                // ienq 250 - 100 gives the 150 in its cycle-2 row.
                sb.append(c + "," + what[i] + ",default.Map1,0," + v[1 + i] + ts);
                sb.append(c + "," + what[i] + ",default.Filter2,0," + v[5 + i] + ts);
            }
            // Filter2's size 3 shows as the last column of its rows, while default.Idle stays all
            // zero and is left out of the default output.
            sb.append(c + ",size,default.Filter2,0,3" + ts);
            sb.append(c + ",ienq,default.Idle,0,0" + ts);
            // Thread time is printed divided by 1000: 3000000 - 1000000 gives 2000, and 103000000
            // - 3000000 gives 100000.
            sb.append(c + ",tutm,worker1,0," + v[9] + ts);
            sb.append(c + ",mimq,default.mod1.Q1,0," + v[10] + ts).append(c + ",micq,default.mod1.Q1,0," + v[11] + ts);
            // A line with only the cycle number ends each cycle's block.
            sb.append(c + ",\n");
        }
        File f = tmp.newFile("stats.csv");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * The expected timestamps carry no offset, which holds only because the child runs with UTC.
     */
    private static final String T1 = ", 2024-01-01 00:00:01.000";
    private static final String T2 = ", 2024-01-01 00:00:02.000";

    /** Cycle 1 is the baseline; cycles 2 and 3 in order; the all-zero default.Idle is left out. */
    private static final List<String> ROWS = Arrays.asList(
            "O, default.Map1, 150, 140, 50, 2000, 0" + T1,
            "O, default.Filter2, 0, 0, 0, 0, 3" + T1,
            "Q, default.mod1.Q1, 12, 0" + T1,
            "T, worker1, 2000, 0" + T1,
            "S, 2147483648, 3145728, 1048576, 0, 0, 12" + T1,
            "G, G1, 4, 45" + T1,
            "O, default.Filter2, 30, 20, 37.5, 2000, 3" + T2,
            "O, default.Map1, 150, 60, 31.25, 1000, 0" + T2,
            "Q, default.mod1.Q1, 7, 1" + T2,
            "T, worker1, 100000, 0" + T2,
            "S, 2147483648, 3145728, 1048576, 0, 0, 13" + T2,
            "G, G1, 4, 45" + T2);

    /**
     * Runs FlatProfile in a child JVM; r[0] is the exit code and r[1] the output, which doubles as
     * the failure message.
     */
    private static String profile(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("-Duser.timezone=UTC", "-Duser.language=en", "-Duser.country=US", FlatProfile.class.getName()));
        cmd.addAll(Arrays.asList(args));
        String[] r = run(cmd.toArray(new String[0]));
        assertEquals(r[1], "0", r[0]);
        return r[1];
    }

    /** The first rows of a profile, without "#" lines; the exit reprint that follows is left out. */
    private static List<String> rows(InputStream in, int n) throws Exception {
        List<String> ret = new ArrayList<String>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                if (!line.startsWith("#") && ret.size() < n) {
                    ret.add(line);
                }
            }
        }
        return ret;
    }

    @Test
    public void profilesEveryCycleOfAStatsFile() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        // a roll time without a unit counts hours, so nothing rolls here
        profile("-s", stats().getPath(), "-o", out.getPath(), "--roll-time", "2");
        List<String> lines = Files.readAllLines(out.toPath());
        // The first line is a header comment and is skipped by rows().
        assertTrue(lines.get(0), lines.get(0).startsWith("# Created by sbprofile "));
        assertEquals(ROWS, rows(new FileInputStream(out), ROWS.size()));
    }

    /** Waits until a connection the server lists shows the text. */
    private static void awaitConnection(StreamBaseAdminClient admin, String text) throws Exception {
        // Polls the server's connection list every 50 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!Arrays.toString(admin.listConnections(ListConnectionArgument.current)).contains(text)) {
            assertTrue("no connection shows " + text, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void profilesAServerLive() throws Exception {
        // Port 0 is passed, and the port actually used is read back through getPort().
        EventServer server = new EventServer(0, new File("stubs/example.sbapp"));
        server.start();
        try {
            String uri = "sb://localhost:" + server.getPort() + "/";
            File out = new File(tmp.getRoot(), "live.txt");
            Process p = Programs.java("-Duser.timezone=UTC", FlatProfile.class.getName(), "-u", uri, "-o", out.getPath())
                    .redirectErrorStream(true).start();
            StreamBaseAdminClient admin = new StreamBaseAdminClient(uri);
            // Waits until the profiler has subscribed to system.statv2, so the tuples enqueued
            // below cannot arrive before it listens.
            awaitConnection(admin, "system.statv2");

            StreamBaseClient client = new StreamBaseClient(uri);
            StreamProperties stats = client.getStreamProperties("system.statv2");
            List<String> lines = Files.readAllLines(stats().toPath());
            for (String line : lines) {
                // split with -1 keeps trailing empty fields, and copyOf pads to the schema's 7
                // fields, so "1," becomes "1", "" and five nulls.
                client.enqueue(stats, stats.getSchema().createTuple(Arrays.copyOf(line.split(",", -1), 7)));
            }
            client.close();
            // Once every line is dequeued, stopping the server lets the child profiler finish so
            // its file can be read.
            awaitConnection(admin, "dequeued=" + lines.size());
            server.stop();
            p.waitFor();

            List<String> profile = Files.readAllLines(out.toPath());
            assertTrue(profile.get(0), profile.get(0).startsWith("# Target information: [stand-in event server"));
            assertEquals(ROWS, rows(new FileInputStream(out), ROWS.size()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void gzipAndBzip2OutputsHoldTheSameRows() throws Exception {
        File stats = stats();
        File out = new File(tmp.getRoot(), "out");
        // The -c output gets ".gz" appended and the -b output ".bz2".
        profile("-s", stats.getPath(), "-c", out.getPath());
        assertEquals(ROWS, rows(new GZIPInputStream(new FileInputStream(out + ".gz")), ROWS.size()));

        profile("-s", stats.getPath(), "-b", out.getPath());
        InputStream bz = new FileInputStream(out + ".bz2");
        // The two magic bytes are consumed by hand because CBZip2InputStream expects the stream to
        // start after them.
        assertEquals('B', bz.read());
        assertEquals('Z', bz.read());
        assertEquals(ROWS, rows(new CBZip2InputStream(bz), ROWS.size()));
    }

    @Test
    public void optionsLeaveOutAndFilterRows() throws Exception {
        File stats = stats();
        File out = new File(tmp.getRoot(), "out.txt");
        // With these flags only Map1's O rows remain, both with ienq 150 and no timestamp;
        // Filter2's rows, with ienq 0 and 30, are gone.
        profile("-s", stats.getPath(), "-o", out.getPath(), "-T", "-t", "-Y", "-Q", "-I", "100");
        assertEquals(Arrays.asList("O, default.Map1, 150, 140, 50, 2000, 0", "O, default.Map1, 150, 60, 31.25, 1000, 0"),
                rows(new FileInputStream(out), 2));

        // The regex selects default.Idle, and -z keeps its all-zero rows, which are otherwise
        // dropped.
        profile("-s", stats.getPath(), "-o", out.getPath(), "-T", "-t", "-Y", "-Q", "-f", "default\\.Idle", "-z");
        assertEquals(Arrays.asList("O, default.Idle, 0, 0, 0, 0, 0", "O, default.Idle, 0, 0, 0, 0, 0"), rows(new FileInputStream(out), 2));

        // With no -o the HTML goes to standard output; only Filter2 matches the regex, so Map1 and
        // the queue must be absent.
        String html = profile("-s", stats.getPath(), "-F", "html", "-f", "default\\.F.*", "-S", "3");
        assertTrue(html, html.contains("<td>O</td><td>default.Filter2</td><td>30</td><td>20</td><td>37.5</td>"));
        assertTrue(html, !html.contains("default.Map1") && !html.contains("default.mod1.Q1"));
    }

    @Test
    public void rollsTheOutputFileBySize() throws Exception {
        // 3000 operators over 12 cycles: 33000 rows of about 36 characters pass 1 MB after the 10th snapshot
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 12; c++) {
            String ts = String.format(",,2024-01-01 00:00:%02d.000+0000%n", c);
            sb.append(c + ",begn,,0," + c + ts);
            for (int o = 0; o < 3000; o++) {
                sb.append(c + ",ienq,default.Op" + (1000 + o) + ",0," + (c * 100) + ts);
                sb.append(c + ",oenq,default.Op" + (1000 + o) + ",0," + (c * 90) + ts);
            }
            sb.append(c + ",\n");
        }
        File stats = tmp.newFile("big.csv");
        Files.write(stats.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        File dir = tmp.newFolder("out");
        // A roll size of 1 moves the first ten snapshots, 10 × 3000 rows, into one file, and the
        // later rows stay in r.txt, which restarts with a header.
        profile("-s", stats.getPath(), "-o", new File(dir, "r.txt").getPath(), "--roll-size", "1", "-T", "-Y");

        File[] files = dir.listFiles();
        assertEquals(Arrays.toString(files), 2, files.length);
        // listFiles gives no order, so the rolled file is picked by name.
        File rolled = files[0].getName().equals("r.txt") ? files[1] : files[0];
        assertTrue(rolled.getName(), rolled.getName().matches("r_\\d{14}\\.txt"));
        List<String> rolledRows = rows(new FileInputStream(rolled), Integer.MAX_VALUE);
        assertEquals(30000, rolledRows.size());
        // The first rolled row is cycle 2 against the cycle-1 baseline: ienq 200 - 100 = 100 and
        // oenq 180 - 90 = 90.
        assertEquals("O, default.Op1000, 100, 90, 0, 0, 0", rolledRows.get(0));
        assertTrue(Files.readAllLines(new File(dir, "r.txt").toPath()).get(0).startsWith("# Created by sbprofile "));
    }

    @Test
    public void usageMistakesExit255() throws Exception {
        String stats = stats().getPath();
        // The first entry is the expected message, or null to skip that check; the rest are the
        // arguments, so { null } runs with no arguments at all.
        String[][] cases = {
                { null },
                { "Unrecognized option: -X", "-s", stats, "-X" },
                { "Multiple uri or file options specified.  Only 1 is valid", "-s", stats, "-s", stats },
                { "Bad port number: x", "-p", "x" },
                { "Unknown format xml, only csv and html are valid formats", "-s", stats, "-F", "xml" } };
        for (String[] c : cases) {
            List<String> cmd = new ArrayList<String>(Arrays.asList(FlatProfile.class.getName()));
            cmd.addAll(Arrays.asList(c).subList(1, c.length));
            String[] r = run(cmd.toArray(new String[0]));
            // Every usage mistake must exit with 255 and print the usage text.
            assertEquals(r[1], "255", r[0]);
            assertTrue(r[1], r[1].contains("usage: sbprofile"));
            if (c[0] != null) {
                assertTrue(r[1], r[1].contains(c[0]));
            }
        }
    }

    @Test
    public void studioProfilerPushesTheLatestOperatorRows() throws Exception {
        // The in-process profiler formats with the default locale, so it is forced to US for
        // "37.5" and restored in finally.
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.US);
        EventServer server = new EventServer(0, new File("stubs/example.sbapp"));
        server.start();
        final StreamBaseClient client = new StreamBaseClient("sb://localhost:" + server.getPort() + "/");
        try {
            final List<String> rows = new ArrayList<String>();
            // The callback gets each row as an array of fields, which is joined here with ", " to
            // match the expected strings.
            final FlatProfile.StudioFlatProfile prof = FlatProfile.newStudioProfiler(new FlatProfile.StudioOutputFormat() {
                @Override
                public void profilerData(String[] s) {
                    rows.add(String.join(", ", s));
                }
            });
            StreamProperties stats = client.getStreamProperties("system.statv2");
            // subscribed here, so the tuples below cannot come before the profiler listens
            client.subscribe(stats);
            // startCollecting blocks, so it runs on a daemon thread that cannot keep the JVM
            // alive; its exception is expected when the server stops.
            Thread collector = new Thread() {
                @Override
                public void run() {
                    try {
                        prof.startCollecting(client);
                    } catch (Exception e) {
                        // the server stops under it
                    }
                }
            };
            collector.setDaemon(true);
            collector.start();
            // A second client does the enqueueing while the first is held by the collector.
            StreamBaseClient enqueuer = new StreamBaseClient("sb://localhost:" + server.getPort() + "/");
            for (String line : Files.readAllLines(stats().toPath())) {
                enqueuer.enqueue(stats, stats.getSchema().createTuple(Arrays.copyOf(line.split(",", -1), 7)));
            }
            enqueuer.close();

            // the rows of cycle 3, without the tag and timestamp, highest percentage first, zero rows kept
            List<String> cycle3 = Arrays.asList("default.Filter2, 30, 20, 37.5, 2000, 3", "default.Map1, 150, 60, 31.25, 1000, 0",
                    "default.Idle, 0, 0, 0, 0, 0");
            // Each pass clears the list and pushes again, so rows holds only the latest push; it
            // retries until cycle 3 shows up or 20 seconds pass.
            long end = System.currentTimeMillis() + 20000;
            do {
                Thread.sleep(50);
                rows.clear();
                prof.pushLatestData();
            } while (!rows.equals(cycle3) && System.currentTimeMillis() < end);
            assertEquals(cycle3, rows);
        } finally {
            client.close();
            server.stop();
            java.util.Locale.setDefault(locale);
        }
    }
}
