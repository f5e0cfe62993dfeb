/*
 * Abstract description of a product license: which named features it enables, whether it is valid,
 * when it expires, and its error and warning text. Subclasses supply the data. The two concrete
 * methods, expires and isDeveloperEdition, are derived only from getExpiration and allowFeature,
 * so they follow whatever those overrides return.
 */
package com.melnodor.sb.util.license;

/**
 * A SBLicense contains details on the StreamBase Server license including when it expires
 * and what features it enables.
 *
 */
public abstract class SBLicense {
    /**
     * Feature names passed to allowFeature; a file-backed license matches them by exact,
     * case-sensitive string against its feature entries.
     */
    public static final String DQT_FEATURE = "disk query tables";
    /**
     * Not a feature by itself: in SBLicenseFile it grants every feature except WARN_EXPIRE and
     * TERMINATE_EXPIRE.
     */
    public static final String ALL_FEATURES = "all-features";
    public static final String COMMAND_SBD = "command line sbd";
    /**
     * These two decide what happens once a file license's date has passed: TERMINATE_EXPIRE makes
     * it invalid, while WARN_EXPIRE keeps it valid with a warning.
     */
    public static final String WARN_EXPIRE = "warn on expire";
    public static final String TERMINATE_EXPIRE = "terminate on expire";
    public static final String JDBC_DATASOURCE = "jdbc data source";
    public static final String CHRONICLE = "chronicle";
    public static final String SECURITY = "security";
	public static final String JMS_SUBSCRIBE = "JMS subscribe";
	public static final String JMS_PUBLISH = "JMS publish";
	public static final String JDBC_EXTERNAL_ADAPTER = "JDBC external adapter";
	public static final String FLUME = "Flume adapter";
	public static final String VERTICA_LOAD = "Vertica Load";
	public static final String DSE_DB2 = "DB2 DSE";
	public static final String VHAYU_QUERY = "Vhayu Query";
	public static final String VHAYU_SUBSCRIBE = "Vhayu Subscription";
	public static final String SYBASE_RAP = "Sybase RAP";
	public static final String CHRON_VERTICA = "Chronicle for Vertica";
	public static final String CHRON_DB2 = "Chronicle for DB2";
	public static final String CHRON_VHAYU = "Chronicle for Vhayu";
	public static final String CHRON_SUBSCRIBE_VHAYU = "Chronicle for Vhayu Subscription";
	public static final String CHRON_SYBASE = "Chronicle for Sybase";

    /** 
     * checks whether a feature is enabled by this license.
     * 
     * @param feature string representing a feature to check, e.g. "command line sbd".
     * @return true if the license allows the named feature.
     */
    public abstract boolean allowFeature(String feature);

    public abstract boolean isValid();

    public abstract boolean hasWarnings();

    /**
     * Returns a string representing when this license expires, in the default locale format.
     * @return the expiration date
     */
    public abstract String getExpiration();

    /**
     * True unless getExpiration returns exactly "never"; any other value, null included, counts as
     * expiring. Putting the literal first means a null result does not throw.
     */
    public boolean expires() {
        return false == "never".equals(getExpiration());
    }

    /**
     * @return The number of days until this license will expire.  A negative number means
     * this license has expired.
     */
    public abstract int getDaysRemaining();

    /**
     * Returns a string representation of this license's version.
     * @return the version of the licensed product
     */
    public abstract String getVersion();

    /**
     * Returns the licensee of the license file.
     */
    public abstract String getLicensee();

    public abstract String getErrorMessage();
    public abstract String getWarningMessage();

    /**
     * Returns true for developer edition licenses, which do not allow for sbd command-line usage.
     */
    public final boolean isDeveloperEdition() {
    		// A license granting ALL_FEATURES, or the permissive default, allows COMMAND_SBD and
    		// so is never a developer edition.
    		return false == allowFeature(COMMAND_SBD);
    }
    
}
