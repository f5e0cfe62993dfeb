/*
 * Single-method contract for turning stored ciphertext, such as an encrypted password, back into
 * clear text.
 */
package com.melnodor.sb.util.security;

public interface SBDecipher {
	/**
	 * Return the clear text for the given cipher text.
	 * 
	 * @param ciphertext encrypted password
	 * @return clear text password
	 * @throws DecipherException
	 */
	public String getClearText(String ciphertext)
			throws DecipherException;

}
