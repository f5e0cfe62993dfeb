/*
 * Generates a key pair with the sbcipher program and enciphers a password with the private key
 * file. The printed cipher text is then deciphered by the library's default cipher, pointed at the
 * public key file through a system property. Bad cipher text, the null cipher and wrong command
 * lines are checked as well.
 */
package com.melnodor.sb.apps.sbcipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.melnodor.sb.apps.Programs.run;

import com.melnodor.sb.util.security.DecipherException;
import com.melnodor.sb.util.security.SBDecipherFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cipher tool run as a program, and what it enciphers deciphered by the library.
 */
public class sbcipherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Deciphers in a fresh class loader, so the key-file property is read anew. */
    private static String decipherWithKeyFile(File keyFile, String cipherText) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        // The new loader gets the test's own class path but the platform loader as parent, so the
        // library's classes are loaded again rather than shared with this test's.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(e).toURI().toURL());
        }
        System.setProperty("streambase.security.key-file", keyFile.getPath());
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Reflection is needed because classes from the other loader are not the ones this
            // file was compiled against, so a cast to them would fail.
            Object decipher = loader.loadClass(SBDecipherFactory.class.getName()).getMethod("makeDefaultCipher").invoke(null);
            return (String) decipher.getClass().getMethod("getClearText", String.class).invoke(decipher, cipherText);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective failure so callers see the library's own exception and
            // message.
            throw (Exception) e.getCause();
        } finally {
            // Cleared in finally so no later test inherits the key file, even when deciphering
            // failed.
            System.clearProperty("streambase.security.key-file");
        }
    }

    @Test
    public void generatedKeysEncipherWhatTheLibraryDeciphers() throws Exception {
        File pub = new File(tmp.getRoot(), "pub");
        File priv = new File(tmp.getRoot(), "priv");
        String[] gen = run(sbcipher.class.getName(), "-g", "1024", pub.getPath(), priv.getPath());
        assertEquals(gen[1], "0", gen[0]);
        String[] enc = run(sbcipher.class.getName(), "-e", priv.getPath(), "s3cret pass");
        assertEquals(enc[1], "0", enc[0]);
        String cipherText = enc[1].trim();
        assertEquals("s3cret pass", decipherWithKeyFile(pub, cipherText));

        try {
            decipherWithKeyFile(pub, "QUJD");
            throw new AssertionError("garbage deciphered");
        } catch (Exception e) {
            // Compared by name, since the thrown exception's class comes from the other loader and
            // is not the DecipherException imported here.
            assertEquals(DecipherException.class.getName(), e.getClass().getName());
            assertEquals("Could not decipher \"QUJD\"", e.getMessage());
        }
        // The null cipher hands back its input unchanged.
        assertEquals(cipherText, SBDecipherFactory.makeNullCipher().getClearText(cipherText));
    }

    @Test
    public void mistakesExitOneWithAMessage() throws Exception {
        String[] usage = run(sbcipher.class.getName(), "-x");
        assertEquals("1", usage[0]);
        assertTrue(usage[1], usage[1].contains("usage: sbcipher -g"));
        // A key file path that does not exist.
        String[] noKey = run(sbcipher.class.getName(), "-e", new File(tmp.getRoot(), "none").getPath(), "x");
        assertEquals("1", noKey[0]);
        assertTrue(noKey[1], noKey[1].contains("File not found"));
    }
}
