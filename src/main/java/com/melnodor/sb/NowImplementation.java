/*
 * Enumerates three implementations, each pairing a fixed integer value with a legacy name.
 * isLegacyNameEqual ignores case, so "SYSTEM" matches IMPL_SYSTEM.
 */
package com.melnodor.sb;

public enum NowImplementation {
	IMPL_SYSTEM(0, "system"),
	IMPL_THREAD(1, "thread"),
	IMPL_TIME_SERVICE(2, "time-service");

	private int value;
	private String legacyName;

	private NowImplementation(int value, String legacyName) {
		this.value = value;
		this.legacyName = legacyName;
	}

	public int getValue() {
		return value;
	}

	public String getLegacyName() {
		return legacyName;
	}

	public boolean isLegacyNameEqual(String legacyName) {
		return this.legacyName.equalsIgnoreCase(legacyName);
	}
};
