package com.melnodor.sb.apps.sbcipher;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implementation of sbcipher
 *
 */
public class SBCipherImpl {
    /**
     * Shared by every call, and getCipherText re-inits it each time, so one instance must not
     * encipher on two threads at once.
     */
    private Cipher cipher = null;

    /**
     * Construct a SBCipherImpl.
     * 
     * @throws StreamBaseException if the cipher setup fails.
     */
    public SBCipherImpl() throws StreamBaseException {
        try {
            // Only the algorithm is named, so mode and padding are the provider defaults; whoever
            // deciphers must use the same ones.
            cipher = Cipher.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new StreamBaseException("Error getting RSA", e);
        }
        catch (NoSuchPaddingException e) {
            throw new StreamBaseException("Error getting RSA", e);
        }
    }
    
    /**
     * Enciphers text.
     *
     * @param clearText the text to cipher.
     * @param privKey the private key to use for ciphering.
     * @return the ciphered text.
     * @throws StreamBaseException if the ciphering fails.
     */
    public String getCipherText(String clearText, PrivateKey privKey) throws StreamBaseException {
        // Encrypt plaintext using private key
        byte[] cipherBytes = null;
        try {
            // Re-initialising on each call resets any state left from the previous call. Text
            // enciphered with the private key deciphers with the matching public key.
            cipher.init(Cipher.ENCRYPT_MODE, privKey);
        }
        catch (InvalidKeyException e) {
            throw new StreamBaseException("Error initializing cipher", e);
        }
        try {
            // getBytes() uses the platform default charset, so the reader must decode with the
            // same one. RSA enciphers a single block here, so text longer than the key allows
            // fails with IllegalBlockSizeException.
            cipherBytes = cipher.doFinal(clearText.getBytes());
        }
        catch (IllegalBlockSizeException e) {
            throw new StreamBaseException("Error enciphering text", e);
        }
        catch (BadPaddingException e) {
            throw new StreamBaseException("Error enciphering text", e);
        }
        return Base64.encodeBytes(cipherBytes, 0, cipherBytes.length, Base64.DONT_BREAK_LINES);
    }

    /**
     * Loads a keyfile from the specified file.
     *
     * @param filename the name of a file containing a private key in PKCS8 format.
     * @return a java.security PrivateKey object
     * @throws StreamBaseException if key file can not be loaded.
     */
    public PrivateKey getPrivateKeyPKCS8(String filename) throws StreamBaseException {
    	// read the key file into a buffer
        BufferOutputStream privKeyBaos = new BufferOutputStream();
        FileInputStream privKeyFis = null;
    	try {
			// The file holds the Base64 text that writeKey produces, not raw DER. Only the first
			// getPosition() bytes of the buffer, the count written in this loop, are decoded.
			privKeyFis = new FileInputStream(new File(filename));
			int curByte = 0;
			while ((curByte = privKeyFis.read()) != -1) {
				privKeyBaos.write(curByte);
			}

			// create a keyspec and decode the key in the file
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privKeyBaos.getBuffer(), 0, privKeyBaos.getPosition()));
            privKeyBaos.close();
		    
		    // create a keyfactory and generate the key
	        KeyFactory keyFactoryEngine = KeyFactory.getInstance("RSA");
	        // Fails with InvalidKeySpecException when the decoded bytes are not a PKCS8 RSA
	        // private key.
	        return keyFactoryEngine.generatePrivate(keySpec);
        }
    	catch (IOException e) {
    		throw new StreamBaseException("IO Exception reading key file " + filename, e);
    	}
    	catch (NoSuchAlgorithmException e) {
    		throw new StreamBaseException("No such Algorithm for key file " + filename, e);
    	}
    	catch (InvalidKeySpecException e) {
    		throw new StreamBaseException("No key spec for key file " + filename, e);
    	} 
        finally {
            // Runs on every path, failures included; privKeyFis is still null here if the file
            // could not be opened.
            Util.close(privKeyFis);
        }
    }
    
    /**
     * Generates a RSA keypair of the specified size.
     * @param keySize the size of the key to generate
     * @return a List of Keys where the 2 elements are public key = 0, priv key = 1.
     * @throws StreamBaseException if key generation fails.
     */
    public List<Key> generateKeyPairs(int keySize) throws StreamBaseException {
        List<Key> keyPairs = new ArrayList<>();
        
        KeyPairGenerator generator = null;
        try {
            generator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new StreamBaseException("Error generating keys", e);
        }
        // An unsupported size throws the unchecked InvalidParameterException, which is not wrapped
        // in StreamBaseException.
        generator.initialize(keySize);
        KeyPair keyPair = generator.generateKeyPair();
        
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        // The order is part of the contract: index 0 is the public key and index 1 the private
        // key.
        keyPairs.add(publicKey);
        keyPairs.add(privateKey);
        return keyPairs;
    }

    /**
     * Write a key to a file
     *
     * @param filename the name of the file where the object is saved.
     * @param key the key.
     * @return true
     * @throws StreamBaseException when fails to write key.
     */
    public boolean writeKey(String filename, Key key) throws StreamBaseException {
        try {
            Msg.debug(Msg.format("Writing key file {0}, format {1}",
                                filename, key.getFormat()));
            // For an RSA private key this is the PKCS8 encoding that getPrivateKeyPKCS8 reads
            // back; a public key is written in X.509 form.
            byte[] keyBytes = key.getEncoded();
            // An existing file of this name is overwritten.
            FileOutputStream keyFOS = new FileOutputStream(new File(filename));
            keyFOS.write(Base64.encodeBytes(keyBytes).getBytes());
            keyFOS.close();
        } catch (IOException e) {
            throw new StreamBaseException("Error writing key file", e);
        }
        // Never returns false; every failure is thrown instead.
        return true;
    }
}
