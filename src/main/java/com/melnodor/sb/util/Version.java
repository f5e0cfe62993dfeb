/*
 * Reads version strings once, in the static initializer, from a resource bundle, and falls back to
 * fixed defaults when the bundle or a key is missing. The initializer also takes the last
 * VersionEnum constant as the current version. Each constant pairs a base version string with a
 * network protocol number packed from four characters and a disk protocol number.
 * parseMajorMinorMaintenance cuts a raw version string down to its leading digits and at most two
 * dots.
 */
package com.melnodor.sb.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static access to properties for the StreamBase version being used.
 * 
 * @sbdocexclude
 */
public class Version {

    private static final String BUNDLE_NAME = "com.melnodor.sb.util.version";
    private static final ResourceBundle RESOURCE_BUNDLE;

    public static final String NO_VERSION_DEFINED_VERSION = "no.version.defined";

    public static final String VERSION;
    public static final String VERSION_STRING;
    public static final String BUILD_STRING;
    public static final String INFO_LINE;
    public static final String LAST_COPYRIGHT_YEAR;
    public static final VersionEnum CURRENT_VERSION;

    /**
     * Returns null rather than throwing, so class initialization still succeeds when the bundle is
     * absent and every field takes its default.
     */
    private static ResourceBundle getBundle() {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Returns def when there is no bundle or when the key is missing from it.
     */
    private static String getString(String key, String def) {
        String value = def;
        if (RESOURCE_BUNDLE != null) {
            try {
                value = RESOURCE_BUNDLE.getString(key);
            } catch (MissingResourceException e) {
                // this is ok - we'll use our default
            }
        }
        return value;
    }

    /**
     * Declaration order matters because the static initializer treats the last constant as
     * CURRENT_VERSION, so a newer version has to be appended at the end. Several constants share a
     * protocol string or disk number.
     */
    public static enum VersionEnum {
        ALEWIFE("1.0", "AUR1", 1),
        LONGFELLOW("3.1", "AUR8", 2),
        CHARLES("3.5", "AUR9", 2),
        PARK("3.7", "AURA", 2),
        BOYLSTON("5.0", "AURB", 2),
        ARLINGTON("5.1", "AURC", 2),
        COPLEY("6.0", "AURD", 2),
        NEWBURY("6.1", "AURD", 2),
        HYNES("6.2", "AURD", 2),
        KENMORE("6.3", "AURE", 2),
        FENWAY("6.4", "AURE", 2),
        LONGWOOD("6.5", "AURE", 3),
        BROOKLINE("6.6", "AURE", 3),
        ROXBURY("7.0", "AURF", 3),
        RUGGLES("7.1", "AURG", 4),
        MASSAVE("7.2", "AURH", 5),
        BACKBAY("7.3", "AURH", 5),
        SOUTHSTN("7.4", "AURH", 5),
        BROADWAY("7.5", "AURH", 6),
        SB2015("7.6", "AURH", 6),
        ANGEL("10.0", "AURH", 7),
        BIRTHDAY("10.1", "AURH", 7),
        CARROT("10.2", "AURH", 7),
        DEVIL("10.3", "AURH", 7),
        ECLAIR("10.4", "AURH", 7),
        FIG("10.5", "AURH", 7),
        GINGERBREAD("10.6", "AURH", 7);

        private final String baseVersion;
        private final int networkVersion;
        private final int diskQtVersion;

        private VersionEnum(String ver, String networkProtocol, int diskQtProtocol) {
            this.baseVersion = ver;
            this.networkVersion = makeNetworkVersion(networkProtocol);
            this.diskQtVersion = diskQtProtocol;
        }

        /**
         * Packs the four chars little-endian: char 0 goes in the low 8 bits and char 3 in the top
         * 8 bits, which assumes each char fits in a byte. The length check runs only when
         * assertions are enabled.
         */
        private static int makeNetworkVersion(String s) {
            assert s.length() == 4;
            return (s.charAt(0) + (s.charAt(1) << 8) + (s.charAt(2) << 16) + (s.charAt(3) << 24));
        }

        public String getBaseVersion() {
            return baseVersion;
        }

        public String getDiskQtVersionString() {
            return String.valueOf(diskQtVersion);
        }

        public String getNetworkVersionString() {
            return String.valueOf(networkVersion);
        }

        public int getDiskQtVersion() {
            return diskQtVersion;
        }

        public int getNetworkVersion() {
            return networkVersion;
        }
    }

    static {
        // The bundle has to be assigned before the getString calls, because getString reads
        // RESOURCE_BUNDLE. Moved later, it would still be null, and every value would fall back to
        // its default.
        RESOURCE_BUNDLE = getBundle();
        VERSION = getString("version-strict", NO_VERSION_DEFINED_VERSION);
        VERSION_STRING = getString("version", NO_VERSION_DEFINED_VERSION);
        BUILD_STRING = getString("build-string", NO_VERSION_DEFINED_VERSION);
        INFO_LINE = getString("info-line", NO_VERSION_DEFINED_VERSION);
        LAST_COPYRIGHT_YEAR = getString("last-copyright-year", "none");

        VersionEnum[] versions = VersionEnum.values();
        CURRENT_VERSION = versions[versions.length - 1];

        // Runs only with assertions on. A defined strict version must start with the current base
        // version, so "10.6.2" passes against "10.6".
        assert (VERSION.equals(NO_VERSION_DEFINED_VERSION) || VERSION.startsWith(CURRENT_VERSION.getBaseVersion())) : CURRENT_VERSION
                + ":" + VERSION;
    }

    /**
     * Extracts the major, minor, and maintenance numbers from a server version.
     * 
     * @param rawServerVersionString
     *            a server version, which may be "raw" or clean.
     * @return a String which identifies the server's major, minor, and maintenance numbers. For
     *         example, the String "6.0K-B56" gives "6.0" because 'K' is not a number.
     */
    public static String parseMajorMinorMaintenance(String rawServerVersionString) {
        StringBuffer cleanServerVersion = new StringBuffer();
        int dotsSeen = 0;
        for (int charIndex = 0; charIndex < rawServerVersionString.length(); charIndex++) {
            char currentChar = rawServerVersionString.charAt(charIndex);
            if (Character.isDigit(currentChar)) {
                cleanServerVersion.append(currentChar);
            } else if (currentChar == '.' && dotsSeen != 2) {
                dotsSeen++;
                cleanServerVersion.append(currentChar);
            } else {
                break;
            }
        }
        return cleanServerVersion.toString();
    }
}
