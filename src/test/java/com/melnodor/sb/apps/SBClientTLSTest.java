/*
 * Makes a key pair with keytool in a temporary JKS keystore, then starts EventServer with --tls in
 * a child JVM that uses that keystore both for its key and for trust. The port the server picks is
 * read from its first line of output. The tests run sbc as child programs, with and without the
 * keystore in the sbs URI, and check exit codes and messages.
 */
package com.melnodor.sb.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbc over TLS (sbs://), as a user runs it, against the stand-in started in its TLS mode with a
 * self-signed key for localhost that the JDK's keytool makes.
 */
public class SBClientTLSTest {
    private static final String PASS = "storepass";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String keystore;
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        keystore = new File(tmp.getRoot(), "localhost.jks").getPath();
        // The certificate is for CN localhost with a DNS subject alternative name, matching the
        // host in the URIs the tests use.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-storetype", "JKS", "-keystore", keystore, "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        // Draining keytool's merged output before waiting keeps it from blocking on a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        // Port 0 lets the server pick a free port; its stderr is discarded so nothing has to read
        // it.
        server = Programs.java("-Djavax.net.ssl.keyStore=" + keystore, "-Djavax.net.ssl.keyStorePassword=" + PASS,
                "-Djavax.net.ssl.trustStore=" + keystore, "standin.EventServer", "--tls", "0", "stubs/example.sbapp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        // The first line of stdout ends with the port after its last colon: a line ending in
        // :40123 gives 40123.
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The URI with the keystore: client authentication, and the keystore's certificate trusted. */
    private static String secure() {
        return "-usbs://localhost:" + port + "/;keystore=" + keystore + ";keystorepass=" + PASS + ";keypass=" + PASS;
    }

    @Test
    public void statusAndEnqueueDequeueOverTls() throws Exception {
        String[] status = Programs.run(sbc.class.getName(), secure(), "status");
        assertEquals(status[1], "0", status[0]);
        assertTrue(status[1], status[1].contains("stand-in event server at 127.0.0.1:" + port));

        Process dequeue = Programs.java("-Dstreambase.sbc.dequeue-timeout=4000", sbc.class.getName(), secure(),
                "dequeue", "--info", "in").start();
        BufferedReader err = new BufferedReader(new InputStreamReader(dequeue.getErrorStream(), StandardCharsets.UTF_8));
        // The enqueue starts only after the dequeue reports its subscription on stderr, so the
        // tuple cannot go out before it is subscribed.
        for (String line = err.readLine(); !line.contains("Subscribed to all streams"); line = err.readLine()) {
            // other log lines
        }
        Process enqueue = Programs.java(sbc.class.getName(), secure(), "enqueue", "in").start();
        enqueue.getOutputStream().write("IBM,121.5\n".getBytes(StandardCharsets.UTF_8));
        enqueue.getOutputStream().close();
        assertEquals(0, enqueue.waitFor());
        // readAllBytes returns once the dequeue exits, which its 4000 ms dequeue-timeout brings
        // about after the one tuple.
        assertEquals("IBM,121.5", new String(dequeue.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        assertEquals(0, dequeue.waitFor());
    }

    @Test
    public void mistakesOverTls() throws Exception {
        // a plain connection to the TLS port gets no answer it can read
        String[] plain = Programs.run(sbc.class.getName(), "-usb://localhost:" + port + "/", "status");
        assertEquals("1", plain[0]);
        assertTrue(plain[1], plain[1].contains("Unable to connect to server(s) [sb://localhost:" + port + "/]"));
        // The plain client fails as an ordinary connection failure, with nothing said about SSL.
        assertFalse(plain[1], plain[1].contains("SSL"));

        // nothing trusts the stand-in's key
        String[] untrusted = Programs.run(sbc.class.getName(), "-usbs://localhost:" + port + "/", "status");
        assertEquals("1", untrusted[0]);
        assertTrue(untrusted[1], untrusted[1].contains("SSL initialization failed to sbs://localhost:" + port + "/"));
    }
}
