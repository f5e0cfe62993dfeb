package com.melnodor.sb.util;

import java.security.MessageDigest;

/**
 * A simple wrapper around the md5 message digest, to allow easy setting of
 * booleans, ints, and Strings.
 * 
 * 
 * Not synchronized. If needed has to be synchronized externally.
 */
public class Md5Helper {

    private final MessageDigest md5;

    public Md5Helper() {
        md5 = Util.newMD5Digest();
    }

    public void update(CharSequence str) {
        if (str != null) {
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // across platforms. A null string adds nothing.
            md5.update(str.toString().getBytes());
        }
    }

    public void update(byte[] bytes) {
        md5.update(bytes);
    }

    public void update(boolean flag) {
        // A boolean adds one byte, t or f, and an int adds its decimal text, so 42 adds the bytes
        // of "42". Nothing separates values, so update(1) then update(2) digests like update(12).
        md5.update((byte) (flag ? 't' : 'f'));
    }

    public void update(int value) {
        String str = Integer.toString(value);
        md5.update(str.getBytes());
    }

    public String toHexString() {
        // digest() resets the digest, so a second call covers only updates made after the first.
        return Util.toHexString(md5.digest());
    }

}
