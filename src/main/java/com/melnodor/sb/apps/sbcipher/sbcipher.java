/*
 * A command-line program that parses its arguments, calls SBCipherImpl to generate and write an
 * RSA key pair or to encipher text, and turns every failure into a one-line message and exit
 * status 1.
 */
package com.melnodor.sb.apps.sbcipher;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;

import java.security.Key;
import java.util.List;

/**
 * Application wrapper around {@link SBCipherImpl}: generates an RSA key pair into two files, or
 * enciphers a text with a private key file and prints the result.
 */
public class sbcipher
{
    private static final String USAGE = "usage: sbcipher -g <key-size> <public-key-file> <private-key-file>\n"
            + "       sbcipher -e <private-key-file> <text>";

    public static void main(String[] args)
    {
        final String command = "sbcipher";
        int exitstatus;

        try {
            SBCipherImpl cipher = new SBCipherImpl();
            // The first key returned is written to the first file named and the second to the
            // second, so this relies on generateKeyPairs returning the keys in the order the usage
            // text names the files.
            if (args.length == 4 && args[0].equals("-g")) {
                // A key size that is not a number makes parseInt throw, which ends up in the catch
                // below.
                List<Key> keys = cipher.generateKeyPairs(Integer.parseInt(args[1]));
                cipher.writeKey(args[2], keys.get(0));
                cipher.writeKey(args[3], keys.get(1));
            } else if (args.length == 3 && args[0].equals("-e")) {
                // The key file is the second argument and the text the third, though getCipherText
                // takes the text first.
                System.out.println(cipher.getCipherText(args[2], cipher.getPrivateKeyPKCS8(args[1])));
            } else {
                // A wrong argument count or flag reuses the error path, so the usage text is
                // printed with exit status 1.
                throw new StreamBaseException(USAGE);
            }
            exitstatus = 0;
        } catch (Throwable t) {
            System.out.println(command + ": " + ErrorFormatter.format(t));
            Msg.debug(t);
            exitstatus = 1;
        }
        // The program always ends through System.exit, 0 on success and 1 on any error.
        System.exit(exitstatus);
    }
}
