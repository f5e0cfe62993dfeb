/*
 * Checks the SBGetVersion program as a command line. It builds jars in a temporary folder whose
 * manifests carry or lack an implementation version, runs the program on one jar and, with -d, on
 * the whole folder, and compares the exit status and printed text. Element 0 of what run returns
 * is read as the exit status and element 1 as the output.
 */
package com.melnodor.sb.apps;

import static com.melnodor.sb.apps.Programs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SBGetVersionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes an empty jar holding only a manifest. A null version leaves the
     * Implementation-Version attribute out, and the -d listing then reports the jar as having no
     * version info.
     */
    private File jar(String name, String version) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null) {
            m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        File f = new File(tmp.getRoot(), name);
        new JarOutputStream(new FileOutputStream(f), m).close();
        return f;
    }

    @Test
    public void printsTheVersionOfEachJar() throws Exception {
        File versioned = jar("a.jar", "10.6.0");
        String[] one = run(SBGetVersion.class.getName(), versioned.getPath());
        assertEquals("0", one[0]);
        // Trimming and then putting four spaces in front compares the line while ignoring the
        // whitespace around it.
        assertEquals("    a.jar: 10.6.0", one[1].trim().replaceFirst("^", "    "));

        jar("b.jar", null);
        // A four-byte file that is not a jar, so the listing shows size=4 for it.
        Files.write(new File(tmp.getRoot(), "c.txt").toPath(), "text".getBytes());
        String[] dir = run(SBGetVersion.class.getName(), "-d", tmp.getRoot().getPath());
        assertTrue(dir[1], dir[1].contains("a.jar: 10.6.0\n"));
        assertTrue(dir[1], dir[1].contains("b.jar: No version info: size="));
        assertTrue(dir[1], dir[1].contains("c.txt: size=4, last modified="));
    }

    @Test
    public void usageErrorsExitWithTheirMessage() throws Exception {
        String[][] cases = {
                { "You must supply a jar file, or directory path." },
                { "File not found: nojar", "nojar" },
                { "Expected a file but got a directory: " + tmp.getRoot(), tmp.getRoot().getPath() },
                { "You must supply a directory path.", "-d" },
                { "Directory not found: nodir", "-d", "nodir" } };
        for (String[] c : cases) {
            // Element 0 of each case is the expected message and the rest are program arguments.
            // The class name takes element 0's place, so the first case runs with no arguments at
            // all.
            String[] args = new String[c.length];
            args[0] = SBGetVersion.class.getName();
            System.arraycopy(c, 1, args, 1, c.length - 1);
            String[] r = run(args);
            assertEquals("255", r[0]);
            assertTrue(r[1], r[1].startsWith(c[0] + "\n"));
        }
    }
}
