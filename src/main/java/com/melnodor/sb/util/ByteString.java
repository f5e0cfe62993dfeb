package com.melnodor.sb.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A sequence of bytes, ordered by unsigned lexicographic comparison and
 * shown as a hex string.
 */
public final class ByteString implements Serializable,
    Comparable<ByteString>
{
    /**
     * Construct this key with a certain encoding of bytes value
     */
    public ByteString(byte[] srcBytes)
    {
        // The array is copied, so later changes to the caller's array cannot alter this string's
        // equality or hash.
        bytes = srcBytes.clone();
    }
    
    public ByteString(byte[] srcBytes, int off, int len)
    {
        bytes = new byte[len];
        System.arraycopy(srcBytes, off, bytes, 0, len);
    }
    
    public ByteString(ByteBuffer srcBytes, int off, int len)
    {
        bytes = new byte[len];
        // A duplicate is used so the source buffer's own position is left unchanged. off is an
        // absolute index into the source.
        ByteBuffer b = srcBytes.duplicate();
        b.position(off);
        b.get(bytes);
    }

    /**
     * Construct this key with a certain encoding of the bytes in the string
     */
    public ByteString(String hexString)
    {
        bytes = Util.fromHexString(hexString);
    }

    /**
     * Get the bytes represented by this string.
     */
    public byte[] getBytes()
    {
        // This returns the internal array, not a copy. Changing it would make the cached hash and
        // hex string stale.
        return bytes;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof ByteString)
                && Arrays.equals(bytes, ((ByteString) other).bytes);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hash = this.hash;
        // Zero marks "not computed". A string whose real hash is zero is simply recomputed on each
        // call, which gives the same result.
        if (hash == 0)
            return this.hash = hashCode(bytes, 0, bytes.length);
        return hash;
    }

    private static int hashCode(byte[] bytes, int offset, int length)
    {
        assert bytes.length >= length : bytes.length + ":" + length;

        // The hash is seeded with the length and walks from the last byte to the first, using
        // signed byte values.
        int hash = length;

        for (int i = length - 1; i >= 0; i--)
        {
            hash = 31 * hash + bytes[offset + i];
        }

        return hash;
    }

    /**
     * Get the length in bytes of this string.
     * 
     */
    public int length()
    {
        return bytes.length;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        if (string == null)
            string = Util.toHexString(bytes);
        return string;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ByteString otherByteString)
    {
        final int length = Math.min(bytes.length, otherByteString.bytes.length);
        for (int i = 0; i < length; i++)
        {
            // Masking with 0xff compares bytes as unsigned, so 0x80 sorts after 0x7f rather than
            // before 0.
            final int diff = ((int) bytes[i] & 0xff)
                    - ((int) otherByteString.bytes[i] & 0xff);
            if (diff != 0)
            {
                return diff;
            }
        }

        // When one string is a prefix of the other, the shorter one sorts first. Equal length with
        // equal bytes gives 0.
        return (bytes.length - otherByteString.bytes.length);
    }
    
    public static ByteString random(int size)
    {
        return new ByteString(randomBytes(size));
    }

    private static byte[] randomBytes(int size)
    {
        final byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
        {
            // Math.random() is in [0,1), so this yields 0..255. The cast stores 128..255 as
            // negative bytes.
            bytes[i] = (byte) (256 * Math.random());
        }
        return bytes;
    }

    boolean sameBytes(byte[] other, int otherOffset, int otherLength)
    {
        return sameBytes(bytes, 0, bytes.length, other, otherOffset, otherLength);
    }

    private static boolean sameBytes(byte[] bytes1, int offset1, int length1, byte[] bytes2,
                                     int offset2, int length2)
    {
        // Comparing the same array range with itself skips the byte loop.
        if (bytes1 == bytes2 && offset1 == offset2 && length1 == length2)
        {
            return true;
        }

        if (length1 != length2)
        {
            return false;
        }

        for (int i = 0; i < length1; i++)
        {
            if (bytes1[i + offset1] != bytes2[i + offset2])
                return false;
        }

        return true;
    }

    // Data Members

    /** Cached hex string. */
    private String string;

    /** Cached hash; zero means not yet computed. */
    private int hash;

    /** The bytes of this string. */
    private final byte[] bytes;
}
