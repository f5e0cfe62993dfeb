/*
 * Hands out SBDecipher objects in one of two ways: built by reflection from a class name held in
 * internal properties, or as the pass-through SBNullDecipher. Callers get a new instance on each
 * call.
 */
package com.melnodor.sb.util.security;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

public class SBDecipherFactory {

	/**
	 * Make the default implementation of {@link SBDecipher}.
	 * @return default {@link SBDecipher} implementation
	 * @throws StreamBaseException
	 */
	public static SBDecipher makeDefaultCipher() throws StreamBaseException {
		// The implementation class comes from InternalProperties, so which decipher is the default
		// is chosen there rather than in this method.
		final String clazzName = InternalProperties.StreamBase.STREAMBASE_SECURITY_DECIPHER_CLAZZ;
		Msg.debug2(Msg.format("Decipher class: {0}", clazzName));
		// The cast throws ClassCastException if the named class does not implement SBDecipher.
		return (SBDecipher) Util.newInstanceForClass(clazzName);
	}

	/**
	 * Make a Decipher that does nothing except return the value passed in.
	 * 
	 * @return the no-op reference Decipher
	 */
	public static SBDecipher makeNullCipher() throws StreamBaseException {
		return new SBNullDecipher();
	}
}
