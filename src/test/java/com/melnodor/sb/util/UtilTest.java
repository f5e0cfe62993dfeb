/*
 * Tests small utilities in this package: Path for dotted names with quoted components, CLI option
 * parsing on Apache Commons CLI, Util helpers (file rolling, hex, command lines, version
 * comparison, property-to-environment names) and the build-time Version constants. NoExitCLI turns
 * CLI's exit into an ExitCalled exception, so help and error paths can be asserted. Tests that
 * change System.out, System.err, a system property or the default locale restore them in finally
 * blocks. File rolling is checked against date stamps taken before and after the call, so a run
 * that crosses midnight still passes.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnodor.sb.StreamBaseException;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pathNavigatesDottedNames() throws Exception {
        Path p = new Path("a.b.c");
        // Components are split on dots: the parent drops the last one and child appends one.
        assertEquals("a.b", p.getParent().toString());
        assertEquals("c", p.getLastComponent());
        assertEquals("a.b.c.d", p.child("d").toString());
        assertEquals(3, p.getNumComponents());
        assertTrue(p.startsWith(new Path("a.b")));
        // subPath takes component indexes with an exclusive end: on a.b.c, (0, 2) is a.b and (1,
        // 2) is just b.
        assertEquals("b.c", p.subPath(1).toString());
        assertEquals("a.b", p.subPath(0, 2).toString());
        assertEquals("b", p.subPath(1, 2).toString());
        // validate returns the same Path when it is valid, so it can be chained.
        assertSame(p, p.validate());
    }

    @Test
    public void pathExoticComponentsAndErrors() throws Exception {
        // A component written as #"..." may hold a dot, so #"x.y".z has the two components x.y and
        // z.
        Path exotic = new Path("#\"x.y\".z");
        assertEquals(Arrays.asList("x.y", "z"), exotic.getComponents());
        assertEquals("x.y", exotic.getFirstComponent());
        // The parent keeps the #"..." form for the component that holds a dot.
        assertEquals("#\"x.y\"", exotic.getParent().toString());
        // child writes a name with a space in the quoted form, while the two-argument constructor
        // takes raw components.
        assertEquals("a.#\"my field\"", new Path("a").child("my field").toString());
        assertEquals(Arrays.asList("a", "my field"), new Path("a", "my field").getComponents());

        // startsWith compares whole components, so ab.c does not start with a.
        assertFalse(new Path("ab.c").startsWith(new Path("a")));
        assertFalse(new Path("a").startsWith(new Path("a.b")));
        // The parent of a one-component path is the shared EMPTY_PATH instance.
        assertSame(Path.EMPTY_PATH, new Path("a").getParent());
        try {
            // The empty component between two dots is accepted by the constructor but fails
            // validate.
            new Path("a..b").validate();
            fail();
        } catch (StreamBaseException expected) {
        }
        try {
            // a.b has two components, so start index 3 is out of range.
            new Path("a.b").subPath(3);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /** Turns the exit into an exception so that the help and error branches can be seen. */
    static class NoExitCLI extends CLI {
        NoExitCLI(String name, Object... opts) {
            super(name, opts);
        }

        @Override
        protected void onHandleExit(int exitCode) {
            // Throwing leaves the parse call at the point of exit and carries the code to
            // exitCode.
            throw new ExitCalled(exitCode);
        }
    }

    static class ExitCalled extends RuntimeException {
        final int code;

        ExitCalled(int code) {
            this.code = code;
        }
    }

    /**
     * A flag -v/--verbose, an -o/--output option taking a value, and the JVM -J option.
     */
    private static CLI newCLI() {
        return new NoExitCLI("cmd",
                CLI.newOption('v', "verbose", "be loud"),
                CLI.newArgOption("o", "output", "output file"),
                CLI.newJVMJOption("JVM argument", "arg"));
    }

    @Test
    public void cliParsesOptionsAndStripsJ() {
        // -J with a joined value and -J followed by a separate value are both consumed, neither
        // leaves a J option in the result, and pos is the only positional argument left.
        CommandLine line = newCLI().parseOptions(new String[] { "-v", "-o", "x.txt", "-J-Xmx1g", "-J", "-Dy=z", "pos" });
        assertTrue(line.hasOption('v'));
        assertEquals("x.txt", line.getOptionValue('o'));
        assertFalse(line.hasOption('J'));
        assertArrayEquals(new String[] { "pos" }, line.getArgs());

        // parseForSomeNamedOptionsOnly returns the options given, found here by long name, and
        // needs at least one, since an empty array exits with -1 below; parseForNamedOptionsOnly
        // accepts an empty list.
        Option[] some = newCLI().parseForSomeNamedOptionsOnly(new String[] { "--verbose" });
        assertEquals(1, some.length);
        assertEquals("v", some[0].getOpt());
        assertEquals(0, newCLI().parseForNamedOptionsOnly(new String[0]).length);
    }

    /**
     * Returns the code carried by ExitCalled; if r returns normally, fail throws, so the final
     * return 0 is never reached.
     */
    private static int exitCode(Runnable r) {
        try {
            r.run();
        } catch (ExitCalled e) {
            return e.code;
        }
        fail("no exit");
        return 0;
    }

    @Test
    public void cliHelpAndBadInputExit() {
        // Saves both streams and the column property so that finally can restore them.
        PrintStream out = System.out;
        PrintStream err = System.err;
        String columns = System.getProperty("tepl.terminal.columns");
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            // Forty copies of word make a description long enough to wrap.
            String longDesc = String.join(" ", java.util.Collections.nCopies(40, "word"));
            CLI cli = new NoExitCLI("cmd", CLI.newOption('v', "verbose", longDesc));
            System.setProperty("tepl.terminal.columns", "40");

            // -h prints help to System.out and exits 0, and --help is listed though the CLI was
            // built with only -v.
            assertEquals(0, exitCode(() -> cli.parseOptions(new String[] { "-h" })));
            String help = outBytes.toString();
            assertTrue(help, help.contains("cmd") && help.contains("--verbose") && help.contains("--help"));
            int widest = 0;
            // Splitting on \n with an optional \r keeps the width check valid for either line
            // ending.
            for (String l : help.split("\r?\n")) {
                widest = Math.max(widest, l.length());
            }
            // 40 is raised to the minimum of 60
            assertTrue(help, widest > 40 && widest <= 60);
            assertEquals("", errBytes.toString());

            // An unknown option exits -1 and prints usage, which names --verbose, to System.err.
            assertEquals(-1, exitCode(() -> cli.parseOptions(new String[] { "-q" })));
            assertTrue(errBytes.toString().contains("--verbose"));
            assertEquals(-1, exitCode(() -> cli.parseForSomeNamedOptionsOnly(new String[0])));
            // A stray positional argument makes both named-only parsers exit -1.
            assertEquals(-1, exitCode(() -> cli.parseForSomeNamedOptionsOnly(new String[] { "-v", "extra" })));
            assertEquals(-1, exitCode(() -> cli.parseForNamedOptionsOnly(new String[] { "extra" })));
        } finally {
            System.setOut(out);
            System.setErr(err);
            // clearProperty is needed when the property was unset, because System.setProperty
            // rejects a null value.
            if (columns == null) {
                System.clearProperty("tepl.terminal.columns");
            } else {
                System.setProperty("tepl.terminal.columns", columns);
            }
        }
    }

    /**
     * Formats the current time shifted by amount units of the given Calendar field, in the default
     * zone and locale.
     */
    private static String stamp(String pattern, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    @Test
    public void rollFileDailyRenamesToYesterday() throws Exception {
        File f = tmp.newFile("out.csv");
        // Daily names the rolled file after the previous day in yyyyMMdd form, and stamps taken
        // before and after the call cover a run that crosses midnight.
        String before = stamp("yyyyMMdd", Calendar.DATE, -1);
        Util.rollFile(f.getPath(), false, "Daily");
        String after = stamp("yyyyMMdd", Calendar.DATE, -1);
        assertFalse(f.exists());
        // The stamp goes between the base name and the extension, so out.csv becomes
        // out_<day>.csv.
        File rolled = new File(tmp.getRoot(), "out_" + before + ".csv");
        if (!rolled.exists()) {
            rolled = new File(tmp.getRoot(), "out_" + after + ".csv");
        }
        assertTrue(rolled.exists());

        // the name is taken, so _0 is appended
        Files.write(f.toPath(), "second".getBytes());
        Util.rollFile(f.getPath(), false, "Daily");
        // Rolling again on the same day finds that name taken, so the new file is named with _0
        // before the extension.
        String taken = rolled.getName().replace(".csv", "_0.csv");
        assertEquals("second", new String(Files.readAllBytes(new File(tmp.getRoot(), taken).toPath())));
    }

    @Test
    public void rollFileStampsByType() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ROOT); // plain digits and calendar in the stamps
        try {
            File dir = tmp.getRoot();
            // Three empty files, one per roll type.
            for (String n : new String[] { "h.txt", "n.txt", "w.txt" }) {
                Files.write(new File(dir, n).toPath(), new byte[0]);
            }
            String weekBefore = stamp("yyyyMMdd", Calendar.DATE, -7);
            Util.rollFile(new File(dir, "h.txt").getPath(), false, "Hourly");
            // Even None renames the file, with the longest stamp of the three.
            Util.rollFile(new File(dir, "n.txt").getPath(), false, "None");
            Util.rollFile(new File(dir, "w.txt").getPath(), false, "Weekly");
            String weekAfter = stamp("yyyyMMdd", Calendar.DATE, -7);
            String[] names = dir.list();
            Arrays.sort(names);
            assertEquals(3, names.length);
            // Sorted, the names are h, n, w: Hourly gives a 12-digit stamp, None a 14-digit one,
            // and Weekly the day seven days back in yyyyMMdd form.
            assertTrue(names[0], names[0].matches("h_\\d{12}\\.txt"));
            assertTrue(names[1], names[1].matches("n_\\d{14}\\.txt"));
            assertTrue(names[2], names[2].equals("w_" + weekBefore + ".txt") || names[2].equals("w_" + weekAfter + ".txt"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void hexCommandLineVersionsAndEnvNames() throws Exception {
        // Two hex digits per byte in either case, with ff becoming -1 because Java bytes are
        // signed; toHexString writes upper case.
        byte[] b = Util.fromHexString("00ff7F");
        assertArrayEquals(new byte[] { 0, -1, 127 }, b);
        assertEquals("00FF7F", Util.toHexString(b));
        // Double and single quotes both group words and are removed from the result.
        assertEquals(Arrays.asList("a", "b c", "d"), Util.parseCommandLine("a \"b c\" 'd'"));
        // Versions compare numerically per component: 10 > 9 makes 1.10 newer than 1.9, a missing
        // component counts as 0 so 1.2 equals 1.2.0, and 2 < 10 decides the last case.
        assertTrue(Util.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, Util.compareVersions("1.2", "1.2.0"));
        assertTrue(Util.compareVersions("2.0.5", "10.0") < 0);
        // Dots and hyphens become underscores and the result is upper-cased.
        assertEquals("STREAMBASE_FOO_BAR", Util.propNameToEnvName("streambase.foo-bar"));
    }

    @Test
    public void utilErrorPaths() throws Exception {
        try {
            // Odd length and a non-hex digit both throw IllegalArgumentException.
            Util.fromHexString("abc");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Util.fromHexString("0g");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A non-numeric component makes compareVersions throw StreamBaseException.
            Util.compareVersions("x.1", "1.0");
            fail();
        } catch (StreamBaseException expected) {
        }
        // java.home gets no environment name, and null is returned.
        assertNull(Util.propNameToEnvName("java.home"));
    }

    @Test
    public void versionComesFromBuild() {
        // Build placeholders of the form ${...} must have been replaced in both strings.
        assertFalse(Version.VERSION, Version.VERSION.contains("${"));
        assertTrue(Version.VERSION, Version.VERSION.startsWith(Version.CURRENT_VERSION.getBaseVersion()));
        Version.VersionEnum[] all = Version.VersionEnum.values();
        // CURRENT_VERSION is the last VersionEnum constant.
        assertSame(all[all.length - 1], Version.CURRENT_VERSION);
        assertFalse(Version.INFO_LINE, Version.INFO_LINE.contains("${"));
        assertTrue(Version.INFO_LINE, Version.INFO_LINE.contains(Version.VERSION));
        assertEquals("6.0", Version.parseMajorMinorMaintenance("6.0K-B56"));
        assertEquals("10.6.1", Version.parseMajorMinorMaintenance("10.6.1.2"));
        assertEquals(827479361, Version.VersionEnum.ALEWIFE.getNetworkVersion());
    }
}
