/*
 * Starts one EventServer in-process on a free port, then runs sbc as child JVMs through Programs,
 * each given -p with that port and a 4000 ms dequeue-timeout. run feeds stdin, merges stderr into
 * stdout and returns the exit code and output with \n line ends. dequeuers starts several dequeues
 * at once and waits until each announces its subscription, and output collects a dequeue's text
 * after its timeout ends it. Tuples are enqueued only after dequeuers returns, so every dequeue
 * sees them.
 */
package com.melnodor.sb.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EventServer;

/**
 * Each sbc command run as a user runs it, in its own JVM, against one stand-in event server
 * (stubs/example.sbapp: streams in and out, table prices, dynamic variable threshold, operator
 * PriceCheck).
 */
public class SBClientTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static EventServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new EventServer(0, new File("stubs/example.sbapp"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts sbc against the stand-in; a dequeue ends after 4 s without tuples. */
    private static Process start(boolean mergeStderr, String... args) throws Exception {
        // The -D option comes before the main class so the JVM takes it; the port follows the
        // class as sbc's first argument.
        List<String> cmd = new ArrayList<String>(Arrays.asList("-Dstreambase.sbc.dequeue-timeout=4000",
                sbc.class.getName(), "-p" + server.getPort()));
        cmd.addAll(Arrays.asList(args));
        // Dequeues pass false so their --info lines stay on stderr, apart from the tuples read
        // from stdout.
        return Programs.java(cmd.toArray(new String[0])).redirectErrorStream(mergeStderr).start();
    }

    /** @return the exit code, then stdout and stderr together, with \n line ends */
    private static String[] run(String stdin, String... args) throws Exception {
        Process p = start(true, args);
        // Closing stdin after writing gives enqueue its end of input; with an empty string it only
        // closes it.
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out.replace("\r\n", "\n") };
    }

    private static String[] sbc(String... args) throws Exception {
        return run("", args);
    }

    /**
     * Starts dequeues, one for each list of arguments, all at once, and waits until each has
     * subscribed (--info tells so on stderr).
     */
    private static Process[] dequeuers(String[]... argLists) throws Exception {
        // All dequeues are started before any is waited on, so they start up side by side rather
        // than one after another.
        Process[] ps = new Process[argLists.length];
        for (int i = 0; i < ps.length; i++) {
            String[] all = new String[argLists[i].length + 2];
            all[0] = "dequeue";
            all[1] = "--info";
            // The caller's arguments follow dequeue --info, so an empty list is a dequeue with no
            // stream named.
            System.arraycopy(argLists[i], 0, all, 2, argLists[i].length);
            ps[i] = start(false, all);
        }
        for (Process p : ps) {
            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8));
            // Reads stderr until the line announcing the subscription, leaving the rest of stderr
            // unread.
            for (String line = err.readLine(); !line.contains("Subscribed to all streams"); line = err.readLine()) {
                // other log lines
            }
        }
        return ps;
    }

    /** @return what the dequeue printed once it ended, with \n line ends */
    private static String output(Process dequeuer) throws Exception {
        // Blocks until the dequeue exits, 4000 ms after its last tuple, and requires exit code 0.
        String out = new String(dequeuer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, dequeuer.waitFor());
        return out.replace("\r\n", "\n");
    }

    @Test
    public void status() throws Exception {
        String[] plain = sbc("status");
        assertEquals("0", plain[0]);
        // The byte order the server sends first is not printed.
        assertEquals(plain[1], 1, plain[1].split("\n").length);
        assertTrue(plain[1], plain[1].startsWith("stand-in event server at 127.0.0.1:" + server.getPort()));

        String[] verbose = sbc("status", "--verbose");
        assertEquals("0", verbose[0]);
        // With --verbose each container gets a line with its state and counts; default has two
        // streams and one table.
        assertTrue(verbose[1], verbose[1].contains("\ncontainer default: RUNNING; streams=2; tables=1;"));

        assertEquals("default.PriceCheck (java): RUNNING\n", sbc("status", "--operators")[1]);
        assertEquals("default.PriceCheck (java): RUNNING\n", sbc("status", "--operators", "default")[1]);
    }

    @Test
    public void list() throws Exception {
        String[] all = sbc("list");
        assertEquals("0", all[0]);
        // Containers come first, system then default, followed by default's streams, operators and
        // tables under unqualified names.
        assertEquals("container\tsystem\ncontainer\tdefault\nstream\tin\nstream\tout\noperator\tPriceCheck\n"
                + "table\tprices\n", all[1]);
        assertEquals("stream\tin\nstream\tout\n", sbc("list", "stream")[1]);
        // -c qualifies each name with its container.
        assertEquals("stream\tdefault.in\nstream\tdefault.out\n", sbc("list", "-c", "streams")[1]);
        // -a qualifies names as well, and several kinds can be listed at once.
        assertEquals("stream\tdefault.in\nstream\tdefault.out\ntable\tdefault.prices\n",
                sbc("list", "-a", "stream", "table")[1]);
        // -C lists the system container's streams instead of default's.
        assertEquals("stream\tcontrol\nstream\tstatv2\n", sbc("list", "-Csystem", "stream")[1]);
    }

    @Test
    public void describe() throws Exception {
        String[] r = sbc("describe", "in", "default.prices");
        assertEquals("0", r[0]);
        String[] lines = r[1].split("\n");
        assertEquals(r[1], 2, lines.length);
        assertTrue(lines[0], lines[0].matches("<stream input=\"true\" name=\"default.in\".*"));
        assertTrue(lines[1], lines[1].startsWith("<table name=\"default.prices\" rows=\"2\">"));
    }

    @Test
    public void enqueueFromStdin() throws Exception {
        Process d = dequeuers(new String[] { "in" })[0];
        // The empty line between the two tuples adds no tuple, and a successful enqueue prints
        // nothing.
        String[] named = run("IBM,1.5\n\nMSFT,2\n", "enqueue", "in");
        assertEquals(named[1], "0", named[0]);
        assertEquals("", named[1]);
        // Without a stream name the first field of each line names the stream.
        run("in,A,3\n", "enqueue");
        // -d sets the field delimiter and -n the text read as null, which the dequeue prints as
        // null.
        run("B;NIL\n", "enqueue", "-d;", "-nNIL", "in");
        // -q sets the quote character, so 'c,d' is one field; the dequeue prints it back in double
        // quotes.
        run("'c,d',4\n", "enq", "-q'", "in");
        // -f gives the order of the input's fields, here price before symbol.
        run("5,E\n", "enqueue", "-fprice,symbol", "in");
        run("{\"symbol\":\"F\",\"price\":6}\n", "enqueue", "--json", "in");
        run("G,7\n", "enqueue", "-c", "in");
        // A bad line is reported with its number and skipped, the next line is still enqueued, and
        // the exit code stays 0.
        String[] bad = run("H,x\nI,8\n", "enqueue", "in");
        assertEquals("0", bad[0]);
        assertTrue(bad[1], bad[1].contains("Skipping Line #1: Tuple error: Field price: Invalid double value: \"x\""));

        // price is a double, so whole numbers come back as 2.0, 3.0 and so on, and the tuples
        // arrive in the order the enqueues ran.
        assertEquals("IBM,1.5\nMSFT,2.0\nA,3.0\nB,null\n\"c,d\",4.0\nE,5.0\nF,6.0\nG,7.0\nI,8.0\n", output(d));
    }

    @Test
    public void dequeue() throws Exception {
        // Indexes used below: 0 in, 1 in and out, 2 no stream, 3 --all, 4 -v, 5 --header, 6
        // --json, 7 --timestamp, 8 in and out with -wtrue and -aLOG.
        Process[] d = dequeuers(new String[] { "in" }, new String[] { "in", "out" }, new String[0],
                new String[] { "--all" }, new String[] { "-v", "in" }, new String[] { "--header", "in" },
                new String[] { "--json", "in" }, new String[] { "--timestamp", "in" },
                new String[] { "in", "-wtrue", "-aLOG", "out" });

        // Enqueued by another sbc process.
        assertEquals("0", run("in,IBM,1.5\nout,X,2,true\n", "enqueue")[0]);

        // A dequeue on one named stream prints its tuples without a stream name.
        assertEquals("IBM,1.5\n", output(d[0]));
        String both = output(d[1]);
        // With two streams each line starts with its stream name.
        assertTrue(both, both.contains("in,IBM,1.5\n") && both.contains("out,X,2.0,true\n"));
        // With no stream named only out's tuple arrives, and it carries its stream name.
        assertEquals("out,X,2.0,true\n", output(d[2]));
        String every = output(d[3]);
        assertTrue(every, every.contains("in,IBM,1.5\n") && every.contains("out,X,2.0,true\n"));
        String v = output(d[4]);
        // -v prints the subscribed streams first, then each tuple with its fields named.
        assertTrue(v, v.startsWith("Streams: {in}\nin: (tupleid="));
        assertTrue(v, v.endsWith(",symbol=IBM,price=1.5)\n"));
        assertEquals("symbol,price\nIBM,1.5\n", output(d[5]));
        assertEquals("{\"symbol\":\"IBM\",\"price\":1.5}\n", output(d[6]));
        String ts = output(d[7]);
        // --timestamp puts a date and time with fractional seconds and a numeric zone offset
        // before the tuple.
        assertTrue(ts, ts.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+[+-]\\d{4}, IBM,1.5\n"));
        String renamed = output(d[8]);
        // in's tuple is printed under the name LOG, while out's keeps its own name.
        assertTrue(renamed, renamed.contains("LOG,IBM,1.5\n") && renamed.contains("out,X,2.0,true\n"));
    }

    @Test
    public void dynamicVariables() throws Exception {
        // getDynamicVariable takes the unqualified name and setDynamicVariable the qualified one;
        // the value read back shows both reach the same variable.
        assertEquals("100.0\n", sbc("getDynamicVariable", "threshold")[1]);
        String[] set = sbc("setDynamicVariable", "default.threshold", "42.5");
        assertEquals("0", set[0]);
        assertEquals("", set[1]);
        assertEquals("42.5\n", sbc("getDynamicVariable", "threshold")[1]);
    }

    @Test
    public void readTable() throws Exception {
        String[] rows = sbc("readTable", "prices");
        assertEquals("0", rows[0]);
        assertEquals("IBM,120.5\nMSFT,410.25\n", rows[1]);
        // -l 1 stops after one row, and -v prints fields by name plus a footer with the row count
        // and the limit; -a lifts the limit.
        assertEquals("(tupleid=0,symbol=IBM,price=120.5)\n<Found 1 rows, limit 1, --all for no limit>\n",
                sbc("readTable", "-l", "1", "-v", "prices")[1]);
        assertEquals("(tupleid=0,symbol=IBM,price=120.5)\n(tupleid=0,symbol=MSFT,price=410.25)\n<Found 2 rows>\n",
                sbc("readTable", "-a", "-v", "prices")[1]);
        // -h adds a header line, and -d changes the delimiter of both header and rows.
        assertEquals("symbol;price\nIBM;120.5\nMSFT;410.25\n", sbc("readTable", "-h", "-d", ";", "prices")[1]);
        assertEquals("{\"symbol\":\"IBM\",\"price\":120.5}\n{\"symbol\":\"MSFT\",\"price\":410.25}\n",
                sbc("readTable", "-j", "prices")[1]);
    }

    @Test
    public void typecheck() throws Exception {
        File app = tmp.newFile("app.sbapp");
        Files.write(app.toPath(), ("<application>"
                + "<stream name=\"quotes\"><schema><field name=\"sym\" type=\"string\"/></schema></stream>"
                + "<output-stream name=\"alerts\"><schema><field name=\"n\" type=\"int\"/></schema></output-stream>"
                + "</application>").getBytes(StandardCharsets.UTF_8));
        // typecheck prints one line per stream, input or output, with its fields and types.
        String[] r = sbc("typecheck", app.getPath());
        assertEquals("0", r[0]);
        String[] lines = r[1].split("\n");
        assertEquals(r[1], 2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("stream quotes: ") && lines[0].contains("sym string"));
        assertTrue(lines[1], lines[1].startsWith("stream alerts: ") && lines[1].contains("n int"));

        // A missing application file makes sbc exit with 1 and a message saying it cannot open the
        // file.
        String[] missing = sbc("typecheck", new File(tmp.getRoot(), "none.sbapp").getPath());
        assertEquals("1", missing[0]);
        assertTrue(missing[1], missing[1].startsWith("jsbc: Error: Unable to open file: "));
    }

    @Test
    public void checkLicense() throws Exception {
        String[] r = sbc("checkLicense", "f1", "f2");
        assertEquals("0", r[0]);
        assertEquals("License for f1 is disabled\nLicense for f2 is disabled\n", r[1]);
    }

    @Test
    public void version() throws Exception {
        String[] command = sbc("version");
        String[] option = sbc("--version");
        assertEquals("0", command[0]);
        assertEquals("0", option[0]);
        assertTrue(command[1], command[1].startsWith("sbclient "));
        // The version command and the --version option print the same text.
        assertEquals(command[1], option[1]);
    }

    @Test
    public void usage() throws Exception {
        String[] help = sbc("-h");
        assertEquals("0", help[0]);
        assertTrue(help[1], help[1].startsWith("Usage:\n     jsbc [OPTIONS] command [command-arguments]\n"));
        assertTrue(help[1], help[1].contains("\n     readTable [-l/--limit <limit>|-a/--all]"));
        // No command at all also prints it.
        assertEquals(help[1], sbc()[1]);
    }

    @Test
    public void mistakesExitWithOneAndTheirMessage() throws Exception {
        String[] command = sbc("nosuch");
        assertEquals("1", command[0]);
        // Any mistake exits with 1 and prints one line prefixed by the program name jsbc.
        assertEquals("jsbc: Error: Illegal Argument: unknown command: nosuch\n", command[1]);

        // A fault from the server carries the server's URI.
        String[] stream = sbc("dequeue", "nosuch");
        assertEquals("1", stream[0]);
        // The fault names the stream qualified with the default container.
        assertTrue(stream[1], stream[1].startsWith("jsbc: sb://localhost:" + server.getPort() + "/: Error: "));
        assertTrue(stream[1], stream[1].contains("default.nosuch"));

        String[] uri = sbc("-ubad", "status");
        assertEquals("1", uri[0]);
        // A URI or port that cannot be parsed is echoed before its message.
        assertEquals("jsbc: bad: Invalid URI: Malformed URI\n", uri[1]);
        String[] port = sbc("-pabc", "status");
        assertEquals("1", port[0]);
        assertEquals("jsbc: abc: Invalid URI: invalid port number\n", port[1]);
    }
}
