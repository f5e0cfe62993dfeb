/*
 * Runs LockFile, ProcessReader and ProgramUse against real files and real "sh -c" child processes,
 * so these tests need a POSIX shell. LockFile is checked for exclusion between two holders of one
 * file and for the text it writes. ProcessReader is checked for captured stdout and stderr, exit
 * codes, line prefixes and timed waits. ProgramUse is checked for working directory, environment,
 * redirected input and stopping a program once a line of its output matches a pattern, with its
 * output polled for rather than read once.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lockFileExcludesSecondHolder() throws Exception {
        File f = tmp.newFile("lock");
        // Two LockFile objects on one file act as two holders, and only one can hold the lock at a
        // time.
        LockFile first = new LockFile(f);
        LockFile second = new LockFile(f);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ROOT); // the pid is written with MessageFormat
        try {
            // acquire reports the outcome as a boolean, so a lock already held shows up as false
            // instead of an exception.
            assertTrue(first.acquire(1, 10));
            assertFalse(second.acquire(2, 10));
            // The lock file holds one readUTF string with user, pid, host, time and date fields,
            // and the pid must be this JVM's.
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                String text = in.readUTF();
                assertTrue(text, text.matches("user=.*; pid=" + Util.getpid() + "; host=.*; time=\\d+; date=.+"));
            }
            // Once the first holder releases, the second can take the lock.
            first.release();
            assertTrue(second.acquire(1, 10));
        } finally {
            // Both holders are closed and the locale restored even when an assertion fails, so
            // later tests see neither a held lock nor the ROOT locale.
            second.close();
            first.close();
            Locale.setDefault(locale);
        }
    }

    private static Process sh(String script) throws Exception {
        // sh -c runs the whole script text as one shell command line.
        return new ProcessBuilder("sh", "-c", script).start();
    }

    @Test
    public void processReaderCapturesOutputAndExit() throws Exception {
        ProcessReader pr = new ProcessReader(sh("echo out; echo err >&2; exit 3"));
        pr.waitFor();
        assertEquals(3, pr.exitValue());
        // Stdout is kept as text with Util.LINE_SEPARATOR after each line, while stderr comes back
        // split into lines without terminators.
        assertEquals("out" + Util.LINE_SEPARATOR, pr.getStdOut().toString());
        assertArrayEquals(new String[] { "err" }, pr.getStdErrLines());
    }

    @Test
    public void processReaderPrefixRemoveAndTimeout() throws Exception {
        // The second argument is a prefix put before every captured stdout line.
        ProcessReader pr = new ProcessReader(sh("echo a; echo b"), "> ");
        assertTrue(pr.waitFor(5000));
        // getAndRemoveStdOutLines empties what it returns, so a second call finds zero lines.
        assertArrayEquals(new String[] { "> a", "> b" }, pr.getAndRemoveStdOutLines());
        assertEquals(0, pr.getAndRemoveStdOutLines().length);

        // exec makes sleep replace the shell, so destroy reaches the sleeping process itself
        // rather than only a parent shell.
        ProcessReader slow = new ProcessReader(sh("exec sleep 5"));
        try {
            // A 100 ms wait on a 5 s sleep returns false instead of blocking or throwing.
            assertFalse(slow.waitFor(100));
        } finally {
            slow.destroy();
        }
        // Confirms the destroyed process really ends within 2 s.
        assertTrue(slow.getProcess().waitFor(2, java.util.concurrent.TimeUnit.SECONDS));
    }

    private static String waitForText(ByteArrayOutputStream bytes, String text) throws InterruptedException {
        // the output threads of ProgramUse are not joined by run()
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s; on timeout it still returns what was captured, so the
        // caller's assertion message shows it.
        while (!bytes.toString().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return bytes.toString();
    }

    @Test
    public void programUseRunsInDirectoryWithEnvAndInput() throws Exception {
        File dir = tmp.newFolder("work");
        File input = tmp.newFile("in.txt");
        Files.write(input.toPath(), "from-file\n".getBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The script prints the variable and the physical working directory, copies stdin with
        // cat, and exits 4 so the value returned by run can be checked.
        ProgramUse pu = new ProgramUse("test", Arrays.asList("sh", "-c", "echo \"env=$N_TEST_VAR\"; echo \"dir=$(pwd -P)\"; cat; exit 4"),
                null, new PrintStream(bytes, true));
        pu.setEnvironmentVariable("N_TEST_VAR", "bar");
        pu.setWorkingDirectory(dir);
        pu.redirectInput(ProcessBuilder.Redirect.from(input));
        assertEquals(4, pu.run());
        String out = waitForText(bytes, "from-file");
        assertTrue(out, out.contains("env=bar"));
        // pwd -P resolves symbolic links, so the expected directory goes through toRealPath as
        // well.
        assertTrue(out, out.contains("dir=" + dir.toPath().toRealPath()));
        assertTrue(out, out.contains("from-file"));
    }

    @Test
    public void programUseInterruptPatternKillsProgram() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProgramUse pu = new ProgramUse("test", Arrays.asList("sh", "-c", "echo started; echo STOP now; exec sleep 10"),
                null, new PrintStream(bytes, true));
        // ST.P matches STOP, so the program is stopped at that line instead of sleeping for 10 s.
        pu.setInterruptPattern(Pattern.compile("ST.P"));
        long start = System.currentTimeMillis();
        int code = pu.run();
        // Well under the 10 s sleep shows the program was killed, and the killed program's exit
        // code is non-zero.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertNotEquals(0, code);
        String out = waitForText(bytes, "Got a line");
        assertTrue(out, out.contains("STOP now"));
        // ProgramUse writes its own notice naming the pattern into the same stream as the
        // program's output.
        assertTrue(out, out.contains("Got a line matching the pattern ST.P"));
    }
}
