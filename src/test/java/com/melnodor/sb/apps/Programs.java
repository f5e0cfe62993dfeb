/*
 * Launches a main class in a child JVM that uses this JVM's own java executable and class path, so
 * the child loads the same classes as the test. java only builds the command; run also starts it,
 * closes its input, collects the merged output and waits for the exit code.
 */
package com.melnodor.sb.apps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program's main class in a new JVM on the test class path, as a user runs it.
 */
public class Programs {

    /**
     * @param args JVM options (starting with -D), then the main class and its arguments
     * @return the command that runs them in a new JVM on the test class path
     */
    public static ProcessBuilder java(String... args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String a : args) {
            cmd.add(a);
        }
        return new ProcessBuilder(cmd);
    }

    /**
     * @param args JVM options (starting with -D), then the main class and its arguments
     * @return the exit code, then stdout and stderr together
     */
    public static String[] run(String... args) throws Exception {
        Process p = java(args).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input at once, and draining its output before
        // waitFor keeps a full pipe from blocking it.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out };
    }
}
