package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * Used to indicate an error found during application validation.
 */
public class ApplicationValidationException extends TypecheckException {

	/**
	 * Generate an {@code ApplicationValidationException} with an error message and
	 * a cause {@code ApplicationValidationException}.  The replacement exception
	 * will preserve the error location.
	 *
	 * @param msg Error message.
	 * @param cause Cause.
	 */
	public ApplicationValidationException(final String msg, final ApplicationValidationException cause) {
		// The location is copied from the cause, so the cause must not be null.
		this(cause.getLocation(), msg, cause);
	}

	/**
	 * Generate an {@code ApplicationValidationException} on a {@link LocatedItem}.
	 *
	 * @param loc LocatedItem which has the problem.
	 * @param msg Error message.
	 * @param cause Causal exception.
	 */
	public ApplicationValidationException(final LocatedItem loc, final String msg, final Throwable cause) {
		// Location, message and cause all go to TypecheckException unchanged.
		super(loc, msg, cause);
	}
	/**
	 * Generate an {@code ApplicationValidationException} on a {@link LocatedItem}.
	 *
	 * @param loc LocatedItem which has the problem.
	 * @param msg Error message.
	 */
	public ApplicationValidationException(final LocatedItem loc, final String msg) {
		super(loc, msg);
	}
	/**
	 * Generate an {@code ApplicationValidationException} on a {@link LocatedItem}.
	 *
	 * @param loc LocatedItem which has the problem.
	 * @param cause Cause.
	 */
	public ApplicationValidationException(final LocatedItem loc, final Throwable cause) {
		super(loc, cause);
	}
}
