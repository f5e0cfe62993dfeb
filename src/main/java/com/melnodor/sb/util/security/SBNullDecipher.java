/*
 * Pass-through SBDecipher that returns its input unchanged, null included; makeNullCipher returns
 * it.
 */
package com.melnodor.sb.util.security;

public class SBNullDecipher implements SBDecipher {

	/**
	 * Return the value entered. This class does no processing to it.
	 */
	@Override
	public String getClearText(String cipherText) throws DecipherException {
		return cipherText;
	}

}
