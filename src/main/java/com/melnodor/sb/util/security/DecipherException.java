/*
 * Error type for decipher failures, from bad Base64 or RSA setup through unreadable key files.
 * Each constructor passes its LocatedItem, message and cause arguments unchanged to
 * StreamBaseException.
 */
package com.melnodor.sb.util.security;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;

public class DecipherException extends StreamBaseException {

	public DecipherException(String message) {
		super(message);
	}

	public DecipherException(String message, Throwable cause) {
		super(message, cause);
	}

	public DecipherException(Throwable cause) {
		super(cause);
	}

	public DecipherException(LocatedItem loc, String msg) {
		super(loc, msg);
	}

	public DecipherException(LocatedItem loc, String msg, Throwable cause) {
		super(loc, msg, cause);
	}

	public DecipherException(LocatedItem loc, Throwable cause) {
		super(loc, cause);
	}

}
