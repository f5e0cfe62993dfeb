/*
 * Checks how StreamBaseURI parses server URI strings into host, port, container and parameters. It
 * checks that URIs are formatted back with parameters in a fixed order and the password masked,
 * and that malformed input is rejected with exact messages. It also checks that comma-separated
 * lists are read from a string or from a system property. The @After hook clears that property so
 * one test's setting never reaches another test's environment lookup. The two assert helpers turn
 * an expected URIException into a message comparison and fail when nothing is thrown.
 */
package com.melnodor.sb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Library jobs H1-H3: server URIs. */
public class StreamBaseURITest {

    @After
    public void clearProperty() {
        // Without this, the property set in listsAndEnvironmentLookup would stay set in the JVM,
        // and a later fromEnvironment call would return it instead of the default.
        System.clearProperty(StreamBaseURI.URI_PROPERTY_NAME);
    }

    private static void assertRejected(String uri, String message) {
        try {
            new StreamBaseURI(uri);
            fail("no error for " + uri);
        } catch (URIException e) {
            // The input URI is the assertion message, so a mismatch reports which input produced
            // the wrong text.
            assertEquals(uri, message, e.getMessage());
        }
    }

    private static void assertListRejected(String uris, String message) {
        try {
            StreamBaseURI.listFromString(uris);
            fail("no error for " + uris);
        } catch (URIException e) {
            assertEquals(uris, message, e.getMessage());
        }
    }

    @Test
    public void parseAndFormat() throws Exception {
        // The text after the dot in the path becomes the sb_stream parameter and is not part of
        // the container name.
        StreamBaseURI u = new StreamBaseURI("sb://h:12345/c.s;user=u;password=p");
        assertEquals("h", u.getHost());
        assertEquals(12345, u.getPort());
        assertEquals("c", u.getContainer());
        assertEquals("s", u.getParam(StreamBaseURI.STREAM_PARAM));
        assertEquals("u", u.getUser());
        assertEquals("p", u.getPassword());
        assertFalse(u.isSSL());

        // The output writes the stream as sb_stream and sorts the parameters by name, so the dot
        // form is lost; parsing the output again must still give an equal object.
        assertEquals("sb://h:12345/c;password=p;sb_stream=s;user=u", u.toString());
        assertEquals(u, new StreamBaseURI(u.toString()));
        // Only the password value is replaced by ***; the user and stream names stay visible.
        assertEquals("sb://h:12345/c;password=***;sb_stream=s;user=u", u.safeString());
        // As the expected text shows, this overload writes the given stream back in dot form and,
        // with both flags false, leaves out user and password.
        assertEquals("sb://h:12345/c.x", u.toString("x", false, false));
    }

    /** Defaults, the secure scheme, parameter aliases and the caller's extra parameters. */
    @Test
    public void parsingRules() throws Exception {
        // With no port the default port is used and the container is empty, which formats as a
        // trailing slash.
        StreamBaseURI noPort = new StreamBaseURI("sb://h");
        assertEquals(StreamBaseURI.DEFAULT_PORT, noPort.getPort());
        assertEquals("", noPort.getContainer());
        assertEquals("sb://h/", noPort.toString());

        // A bare ":port" parses with localhost as the host, while "h:9000", which has a host but
        // no scheme, is rejected below.
        StreamBaseURI noHost = new StreamBaseURI(":9000");
        assertEquals("localhost", noHost.getHost());
        assertEquals(9000, noHost.getPort());

        // The extra slashes before the container are dropped, and username is read as user. The
        // keystorepass value is returned by getKeystorePassphrase and masked like a password.
        StreamBaseURI secure = new StreamBaseURI("sbs://h:1///c;keystore=k.jks;keystorepass=x;username=v;sb_stream=t");
        assertTrue(secure.isSSL());
        assertEquals("c", secure.getContainer());
        assertEquals("v", secure.getUser());
        assertEquals("x", secure.getKeystorePassphrase());
        assertEquals("sbs://h:1/c;keystore=k.jks;keystorepass=***;sb_stream=t;user=v", secure.safeString());

        // An explicit sb_stream parameter wins over the name after the dot, giving q rather than
        // s.
        assertEquals("q", new StreamBaseURI("sb://h/c.s;sb_stream=q").getParam(StreamBaseURI.STREAM_PARAM));
        // sb_qt is not in the valid-parameter list shown in badUrisAreRejected, so this parses
        // only because the caller passes it as an extra allowed name.
        assertEquals("x", new StreamBaseURI("sb://h/c;sb_qt=x", Collections.singleton(StreamBaseURI.QT_PARAM))
                .getParam(StreamBaseURI.QT_PARAM));
    }

    @Test
    public void badUrisAreRejected() {
        assertRejected("", "Empty URI");
        assertRejected("h:9000", "Malformed URI");
        // The port is larger than an int can hold.
        assertRejected("sb://h:99999999999", "invalid port number");
        assertRejected("sb://h;user", "Malformed parameter: user, expected = got none");
        assertRejected("sb://h;foo=1", "Unknown StreamBaseURI parameter foo, valid params "
                + "[host2, keypass, keystore, keystorepass, password, port2, sb_stream, user]");
        // The keystore rules: keystore needs keystorepass, keystorepass and keypass each need
        // keystore, and keystore needs the sbs scheme.
        assertRejected("sbs://h;keystore=k", "Malformed URI. Keystores without passwords are not supported");
        assertRejected("sbs://h;keystorepass=x",
                "Malformed URI. Can not use keystorepass or keypass parameter without keystore parameter");
        assertRejected("sbs://h;keypass=x",
                "Malformed URI. Can not use keystorepass or keypass parameter without keystore parameter");
        assertRejected("sb://h;keystore=k;keystorepass=x",
                "Malformed URI: Can only use keystore parameter with secure sb protocol (sbs://)");
    }

    @Test
    public void listsAndEnvironmentLookup() throws Exception {
        // The string is split on commas and each element is parsed on its own.
        List<StreamBaseURI> list = StreamBaseURI.listFromString("sb://a/c;password=p,sb://b:2/c");
        assertEquals(Arrays.asList(new StreamBaseURI("sb://a/c;password=p"), new StreamBaseURI("sb://b:2/c")), list);
        assertEquals("sb://a/c;password=p,sb://b:2/c", StreamBaseURI.toString(list));
        assertEquals("sb://a/c;password=***,sb://b:2/c", StreamBaseURI.toSafeString(list));

        System.setProperty(StreamBaseURI.URI_PROPERTY_NAME, "sb://a:1/c,sb://b:2/c");
        assertEquals(Arrays.asList(new StreamBaseURI("sb://a:1/c"), new StreamBaseURI("sb://b:2/c")),
                StreamBaseURI.listFromEnvironment());
        System.setProperty(StreamBaseURI.URI_PROPERTY_NAME, "sb://a:1/c");
        assertEquals(new StreamBaseURI("sb://a:1/c"), StreamBaseURI.fromEnvironment());

        System.clearProperty(StreamBaseURI.URI_PROPERTY_NAME);
        // The default is asserted only when neither environment variable is set, so the result
        // does not depend on the machine running the test.
        if (System.getenv(StreamBaseURI.URI_ENVIRONMENT_VARIABLE) == null && System.getenv("STREAMBASE_URI") == null) {
            assertEquals(StreamBaseURI.DEFAULT_URI, StreamBaseURI.fromEnvironment());
            assertEquals("sb://localhost/", StreamBaseURI.fromEnvironment().toString());
        }
    }

    @Test
    public void badListsAreRejected() {
        assertListRejected("sb://a/c,sb://b/d", "Must use the same container names, \"c\" differs from \"d\"");
        assertListRejected("sb://a/c,sb://a:10000/c", "Can not connect multiple times to the same host/port, \"sb://a/c\"");
    }

    @Test
    public void basicAuthenticationString() throws Exception {
        assertEquals("dTpw", new StreamBaseURI("sb://h;user=u;password=p").getBasicAuthenticationString());
        // A user without a password yields no basic-authentication string.
        assertNull(new StreamBaseURI("sb://h;user=u").getBasicAuthenticationString());
    }
}
