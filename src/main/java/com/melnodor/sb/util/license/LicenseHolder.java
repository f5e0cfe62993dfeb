/*
 * Keeps one process-wide SBLicense in a static field and answers feature checks through it. The
 * field starts as a PermissiveLicense that allows everything until setLicense replaces it, and
 * allowFeature reads whichever license is current at call time, with no synchronization around the
 * field.
 */
package com.melnodor.sb.util.license;

import com.melnodor.sb.util.Version;

public class LicenseHolder {

	private static final SBLicense permissiveLicense = new PermissiveLicense();
	/**
	 * Compared by reference in allowFeature to tell whether the default license is still in force.
	 */
	private static SBLicense license = permissiveLicense;

	public static SBLicense getLicense() {
		return LicenseHolder.license;
	}

	public static void setLicense(SBLicense newLicense) {
		LicenseHolder.license = newLicense;
	}
	
	/**
	 * Returns false for every feature, so allowFeature always falls through to the current
	 * license's own answer.
	 */
	private static boolean isFeatureRestricted(String feature) {
		return false;
	}
	
	/**
	 * Returns whether the current license allows the given feature.
	 * Restricted features are refused while the permissive license is in use;
	 * otherwise the decision is left to the current license.
	 * @param feature the feature we're interested in
	 * @return true iff the feature should be allowed
	 */
	public static boolean allowFeature(String feature) {
		if (isFeatureRestricted(feature) && LicenseHolder.license == permissiveLicense) {
			return false;
		}
		return LicenseHolder.license.allowFeature(feature);
	}

	/**
	 * The default license, in force until another is set: it allows every feature and never
	 * expires. It reads no license file, so it makes none valid.
	 */
	static final class PermissiveLicense extends SBLicense {

		@Override
		public boolean allowFeature(String feature) {
			return true;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public boolean hasWarnings() {
			return false;
		}

		@Override
		public String getExpiration() {
			return "never";
		}

		@Override
		public int getDaysRemaining() {
			// Integer.MAX_VALUE days keeps any count of days remaining from ever reaching zero.
			return Integer.MAX_VALUE;
		}

		@Override
		public String getVersion() {
			return Version.VERSION_STRING;
		}

		@Override
		public String getLicensee() {
			return "";
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public String getWarningMessage() {
			return null;
		}
	}
}
