/*
 * Turns Base64 RSA ciphertext into clear text by trying a list of RSA ciphers in order until one
 * succeeds. Keys come either from the comma-separated files named in
 * ClientProperties.STREAMBASE_KEY_FILE or, when that is empty, from two built-in encoded keys.
 * getClearText calls isValid, which builds the keys and ciphers once on first use and loads each
 * file key through getPublicKeyX509. The key and cipher arrays are parallel by index and shared by
 * the instance. All three methods synchronize on the instance, so no two threads drive the same
 * stateful Cipher at once.
 */
package com.melnodor.sb.util.security;

import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SBDecipherImpl implements SBDecipher {
	/*
	 * This is a 512 bit Public Key.
	 */
	private static final String base64PublicKey512 = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMGsagVlXI/BWqCy3Tl5L3RXLNC9zShInu4cw0uZyWyaJ7DPvHtenNljJeNB0RPS42V9UV/qqU5GEr9ytT1UC6UCAwEAAQ==";

	/*
	 * This is a 4096 bit Public Key.
	 */
	private static final String base64PublicKey4096 = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA03a0WiFbBUA/URN/YYNVxK950zkarGhCMeljikedYdPJcN1fY3RUwUYH4IBQ3TwG9rbB39dC0hFZAfRSNenU6ah0vL+hlHY+ckxmfQVXScaDnmmfs+FJfEwgYVxSSsNZyuGvsgdX7PtePRxkt+73EprVf45t7/WCY6+kbinuj+FCopMLBAZmlp/t2MHb+ta2OSmZAv0oAkw/zemEc3455cVddKnqHw3frB4f8HjOyhEQTburd4LNAAc/9hl2Nu6gDgPXfeeP1thpuW0oO7KMaYGjxxlewP1B+vuX5mFJNEANp38h2n0Er0Ms5CMniR5TDRn/fMHuJeV3BPeK2dzIRrStue96Pk+RmDqBJan5UEDYGymDc5uD0EUUtzCTItAJr2OB7rti2qnBwjT2IjqnsSQT019reBDMLFsiJSz0NTfbRTeWTTH1KYq7amZf2Gu9YHHdFO1m3Spp7aFQZTdpebYJtgktzkWSHskCCSaL3fcYD1JQD+4JHAbWfCPVnMA+NLksERs1dbX5XeBa8sfUOtpWDjI3W/Uh82DBmv6UkJF7y4Ok7yy/jMk2Ts9wHii/m5jKAnoPuXV6AmIGSnZmJ76xFJN8MjXZef3LD7Bgd+qMj89NgDb8pLJi4n3XqeyK9VnRysW5hhmKqIb+MjRuoh9rNpxdwaSsuE9JGp28tU0CAwEAAQ==";

	/**
	 * Both stay null until isValid fills them, and index i of cipher is always initialized with
	 * index i of publicKey.
	 */
	private PublicKey[] publicKey = null;
	private Cipher[] cipher = null;

	/**
	 * It will check if this is valid and return the cleartext as a String.
	 * Only one thread can execute this at a time.
	 * 
	 * @param cipherb64Text Base64 encoded encrypted password
	 * @return clear text password
	 * @throws DecipherException
	 */
	@Override
	public synchronized String getClearText(String cipherb64Text)
			throws DecipherException {
		// A null input returns null before any key setup happens.
		if (null == cipherb64Text) {
			return null;
		}
		// The result is ignored because isValid throws rather than returning false.
		this.isValid();
		byte[] decryptedBytes = null;
		// Holds the failure from the most recently tried key, so a total failure reports the last
		// key's error.
		DecipherException streamBaseExceptionLast = null;
		for (int i = 0; i < this.publicKey.length; i++) {
			try {
				// A DecipherException thrown here is not caught by the handlers below, so an
				// undecodable string aborts at the first key instead of trying the others.
				byte [] cipherBytes = Base64.decode(cipherb64Text);
				if (null == cipherBytes) {
					throw new DecipherException("Could not Base64 decode. Illegal character in: " + cipherb64Text);
				}

				decryptedBytes = cipher[i].doFinal(cipherBytes);
			} catch (IllegalBlockSizeException e) {
				//
				// Re-init the cipher right after the exception so it
				// can be used again.
				//
				try {
					cipher[i].init(Cipher.DECRYPT_MODE, this.publicKey[i]);
				} catch (InvalidKeyException e1) {
					// A failed re-init is only logged, and the loop still moves on to the next
					// key.
					Msg.debug(Msg.format("Failed to reinit cipher {0}", i), e1);
				}
				streamBaseExceptionLast = new DecipherException(Msg.format(
						"Could not decipher \"{0}\"", cipherb64Text), e);
			} catch (BadPaddingException e) {
				//
				// Re-init the cipher right after the exception so it
				// can be used again.
				//
				try {
					cipher[i].init(Cipher.DECRYPT_MODE, this.publicKey[i]);
				} catch (InvalidKeyException e1) {
					Msg.debug(Msg.format("Failed to reinit cipher {0}", i), e1);
				}
				streamBaseExceptionLast = new DecipherException(Msg.format(
						"Could not decipher \"{0}\"", cipherb64Text), e);
			}
			// The first key that yields bytes wins. Example with built-in keys: if cipher 0
			// rejects text made for the 4096 key, it is re-initialized, cipher 1 returns bytes,
			// and the loop stops.
			if (null != decryptedBytes) {
				break;
			}
		}
		if (null == decryptedBytes) {
			// This is reached only when no key was tried at all, for example when
			// STREAMBASE_KEY_FILE is "," and split returns an empty array.
			if (null == streamBaseExceptionLast) {
				throw new DecipherException(
						"Unexpected error deciphering text: " + cipherb64Text);
			}
			else {
				throw streamBaseExceptionLast;
			}
		}
		// The bytes are turned into a String with the platform default charset.
		return new String(decryptedBytes);
	}

	/**
	 * Check to see if we are initialized, and initialize the keys and
	 * ciphers if not.
	 * 
	 * @return true once initialized
	 * @throws DecipherException
	 */
	public synchronized boolean isValid() throws DecipherException {
		// A null publicKey marks the uninitialized state. Setup runs in a fixed order: ciphers,
		// then key factory, then keys, then cipher init.
		if (null == publicKey) {
			// Two matches the built-in keys, which sit at index 0 (512 bit) and index 1 (4096
			// bit).
			int numKeys = 2;   // If no STREAMBASE_KEY_FILE, use builtin key and cipher
			String[] keyFiles = null;
			if ( ! Util.isEmpty(ClientProperties.STREAMBASE_KEY_FILE)) {
				//
				// Each entry in the cipher list will correspond to an item.
				//
				keyFiles = ClientProperties.STREAMBASE_KEY_FILE.split(",");
				// One cipher per entry, in listed order, so the file order is also the order keys
				// are tried in getClearText. Entries are used as paths exactly as given.
				numKeys = keyFiles.length;
			}
			cipher =  new Cipher[numKeys];
			for (int i = 0; i < numKeys; i++) {
				try {
					cipher[i] = Cipher.getInstance("RSA");
				} catch (NoSuchAlgorithmException e) {
					throw new DecipherException(
							"Could not get RSA instance", e);
				} catch (NoSuchPaddingException e) {
					throw new DecipherException(
							"Could not get RSA instance", e);
				}
			}

			//
			// We'll use a key factory instance for all the keys we're
			// going to generate.
			//
			KeyFactory keyFactoryEngine;
			try {
				keyFactoryEngine = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e) {
				throw new DecipherException(
						"Could not get RSA Key instance", e);
			}

			this.publicKey = new PublicKey [numKeys];
			if (Util.isEmpty(ClientProperties.STREAMBASE_KEY_FILE)) {
				//
				// We setup both keys, 512 and 4096, and try them
				// in turn when deciphering.
				//
				try {
					X509EncodedKeySpec keySpec =
							new X509EncodedKeySpec(Base64.decode(base64PublicKey512));
					this.publicKey[0] = keyFactoryEngine.generatePublic(keySpec);
					keySpec =
							new X509EncodedKeySpec(Base64.decode(base64PublicKey4096));
					this.publicKey[1] = keyFactoryEngine.generatePublic(keySpec);
				} catch (InvalidKeySpecException e) {
					throw new DecipherException("Invalid internal key", e);
				}
			} else {
				//
				// Each key file corresponds to a cipher instance.
				//
				for (int i = 0; i < numKeys; i++) {
					try {
						// The file error is rewrapped with the original kept as the cause.
						this.publicKey[i] = getPublicKeyX509 (keyFiles[i]);
					} catch (DecipherException e) {
						throw new DecipherException("Problem with external key", e);
					}
				}
			}

			for (int i = 0; i < numKeys; i++) {
				try {
					// Each cipher is put in DECRYPT_MODE with its matching public key. The same
					// call restores a cipher after a failed doFinal in getClearText.
					cipher[i].init(Cipher.DECRYPT_MODE, this.publicKey[i]);
				} catch (InvalidKeyException e) {
					throw new DecipherException(
							"Could not initialize cipher", e);
				}
			}
		}
		return true;
	}

	/**
	 * Read a Base64 encoded X.509 public key from the given file.
	 * 
	 * @throws DecipherException
	 */
	public synchronized PublicKey getPublicKeyX509 (String filename) throws DecipherException {
		// The whole file is read one byte at a time into this in-memory buffer.
		BufferOutputStream pubKeyBAos = new BufferOutputStream ();
		FileInputStream pubKeyFis = null;
		try {
			pubKeyFis = new FileInputStream (new File (filename));
			int curByte = 0;
			while (-1 != (curByte = pubKeyFis.read())) {
				pubKeyBAos.write(curByte);
			}
			X509EncodedKeySpec keySpec =
					new X509EncodedKeySpec(Base64.decode(pubKeyBAos.getBuffer(),0,pubKeyBAos.getPosition()));
			pubKeyBAos.close ();
			// Unlike isValid, this method gets its own KeyFactory, so it also works when called on
			// its own.
			KeyFactory keyFactoryEngine = KeyFactory.getInstance ("RSA");
			PublicKey publicKey = keyFactoryEngine.generatePublic(keySpec);
			return publicKey;
		} catch (IOException ex) {
			throw new DecipherException ("IO Exception reading private key file " + filename, ex); 
		} catch (NoSuchAlgorithmException e) {
			throw new DecipherException ("No such Algorithm with private key file " + filename, e); 
		} catch (InvalidKeySpecException e) {
			throw new DecipherException ("No key spec with private key file " + filename, e);
		} finally {
			// The stream is passed to Util.close on every path, including when opening failed and
			// it is still null.
			Util.close (pubKeyFis); 
		}
	}

}
