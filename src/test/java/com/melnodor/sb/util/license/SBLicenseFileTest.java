/*
 * Checks that licence files which cannot be valid are refused, and that the time-stamp argument
 * check accepts only values near the current time. Each licence test writes an XML licence into a
 * temporary file and loads it through SBLicenseFile with a product version. It then reads isValid
 * and getErrorMessage, or expects a LicenseFileException when the XML is broken or incomplete. One
 * test swaps a licence into the static LicenseHolder and restores the one found there afterwards,
 * so later tests still see the starting licence.
 */
package com.melnodor.sb.util.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Licence files that must be refused: none of them can be valid without the maker's key.
 */
public class SBLicenseFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the XML as UTF-8 into a new file in the per-test temporary folder, which the rule
     * deletes after the test.
     */
    private File write(String xml) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
        return f;
    }

    /**
     * Builds a licence document in which only the version and signature vary; name, expiration,
     * licensee and feature are always the same.
     */
    private static String license(String version, String signature) {
        return "<streambase-license><name>Acme</name><version>" + version + "</version>"
                + "<expiration>never</expiration><licensee>Acme Inc</licensee>"
                + "<feature>disk query tables</feature><signature>" + signature + "</signature></streambase-license>";
    }

    @Test
    public void aForgedSignatureIsRefused() throws Exception {
        // A fixed seed gives the same 128 random bytes on every run, so a failure can be repeated.
        byte[] sig = new byte[128];
        new Random(1).nextBytes(sig);
        SBLicenseFile lic = new SBLicenseFile(write(license("10.6", Base64.getEncoder().encodeToString(sig))), "10.6");
        assertFalse(lic.isValid());
        assertEquals("License file contains an invalid license signature.", lic.getErrorMessage());
    }

    @Test
    public void badFilesAreRefused() throws Exception {
        // Licence version 10.5 against product 10.6 is refused, and the message names both
        // versions.
        SBLicenseFile older = new SBLicenseFile(write(license("10.5", "AAAA")), "10.6");
        assertFalse(older.isValid());
        assertEquals("Product version: 10.6 is incompatible with license version 10.5", older.getErrorMessage());

        try {
            // An unterminated document makes the constructor throw, rather than give an invalid
            // licence.
            new SBLicenseFile(write("<streambase-license><name>x"), null);
            throw new AssertionError("malformed XML accepted");
        } catch (SBLicenseFile.LicenseFileException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not parse license file"));
        }
        try {
            // Well-formed XML that lacks version, signature and the other elements also throws,
            // with a shorter message.
            new SBLicenseFile(write("<streambase-license><name>x</name></streambase-license>"), null);
            throw new AssertionError("license without its elements accepted");
        } catch (SBLicenseFile.LicenseFileException e) {
            assertEquals("Invalid license file", e.getMessage());
        }
    }

    @Test
    public void theLicenseHolderAsksTheLicenseSetInIt() throws Exception {
        // LicenseHolder holds one static licence, so it is saved here and put back in the finally
        // block.
        SBLicense before = LicenseHolder.getLicense();
        assertTrue(LicenseHolder.allowFeature("high availability"));
        SBLicenseFile refused = new SBLicenseFile(write(license("10.5", "AAAA")), "10.6");
        try {
            LicenseHolder.setLicense(refused);
            assertTrue(LicenseHolder.getLicense() == refused);
            // Once the refused licence is set, allowFeature answers from it and denies the
            // feature.
            assertFalse(LicenseHolder.allowFeature("high availability"));
        } finally {
            LicenseHolder.setLicense(before);
        }
        assertTrue(LicenseHolder.allowFeature("high availability"));
    }

    @Test
    public void aStudioArgOfNowIsValid() throws Exception {
        assertTrue(StudioArg.validArg(StudioArg.getArg()));
    }

    @Test
    public void aStudioArgMoreThanTwoMinutesOffOrNotANumberIsRefused() throws Exception {
        // Sixty seconds off passes and 150 seconds either way fails, so the accepted window lies
        // between these bounds.
        long now = System.currentTimeMillis();
        assertTrue(StudioArg.validArg(Long.toString(now - 60000)));
        assertFalse(StudioArg.validArg(Long.toString(now - 150000)));
        assertFalse(StudioArg.validArg(Long.toString(now + 150000)));
        // A non-number makes validArg throw a StreamBaseException that wraps the
        // NumberFormatException, instead of returning false.
        try {
            StudioArg.validArg("soon");
            throw new AssertionError("a non-number accepted");
        } catch (com.melnodor.sb.StreamBaseException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }
}
