package com.melnodor.sb.util.license;

public class LicenseHolder {

	private static final SBLicense permissiveLicense = new PermissiveLicense();
	private static SBLicense license = permissiveLicense;

	public static SBLicense getLicense() {
		return LicenseHolder.license;
	}

	public static void setLicense(SBLicense newLicense) {
		LicenseHolder.license = newLicense;
	}
	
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

}
