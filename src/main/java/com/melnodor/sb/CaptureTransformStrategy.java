package com.melnodor.sb;

import java.util.EnumSet;

/**
 * An enumeration of the capture transform strategies.  The capture 
 * transform strategies are used to specify the coercion options for
 * any captured functions.
 * 
 * Given a capture function type, there are two sets of coercion options 
 * determined by the capture type: the options going into the captured
 * function and the options going out of the captured function.
 * <p>
 * {@link #RAW}: No coercions<br>
 * {@link #FLATTEN}: Coerce between flat and raw values<br> 
 * {@link #NEST}: Coerce between nested and raw values
 * 
 */
public enum CaptureTransformStrategy {
	/**
	 * No coercion in either direction.
	 */
	RAW(
			EnumSet.noneOf(SchemaUtil.CoercionOptions.class), 
			EnumSet.noneOf(SchemaUtil.CoercionOptions.class)
	),
	/**
	 * Coerces flat values to raw going in, and raw values to flat going out.
	 */
	FLATTEN(
			EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW), 
			EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT)
	),
	/**
	 * Coerces nested values to raw going in, and raw values to nested going out.
	 */
	NEST(
			EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_NEST_TO_RAW), 
			EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_NEST) 
	);
	
	/**
	 * The getters return these same EnumSet instances, which every caller shares, so callers must
	 * not modify them.
	 */
	private final EnumSet<SchemaUtil.CoercionOptions> optionsGoingIn;
	private final EnumSet<SchemaUtil.CoercionOptions> optionsGoingOut;
	
	/**
	 * The first set is applied going into the captured function and the second coming out.
	 */
	private CaptureTransformStrategy(
			final EnumSet<SchemaUtil.CoercionOptions> optionsGoingIn, 
			final EnumSet<SchemaUtil.CoercionOptions> optionsGoingOut) {
		this.optionsGoingIn = optionsGoingIn;
		this.optionsGoingOut = optionsGoingOut;
	}
	
	/**
	 * Returns options appropriate for coercing values going INTO
	 * capture as part of a function definition.
	 * 
	 * @return Coercion options going in to capture functions
	 */
	public EnumSet<SchemaUtil.CoercionOptions> getOptionsGoingIn() {
		return optionsGoingIn;
	}

	/**
	 * Returns options appropriate for coercing values coming OUT of
	 * capture as part of a function definition.
	 * 
	 * @return Coercion options coming out of capture functions
	 */
	public EnumSet<SchemaUtil.CoercionOptions> getOptionsGoingOut() {
		return optionsGoingOut;
	}
}
