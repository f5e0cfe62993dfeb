package com.melnodor.sb.util;

import com.ibm.icu.text.Normalizer;
import com.melnodor.sb.I18nProperties;

import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.text.CharacterIterator;
import java.util.regex.Pattern;

/**
 * A StringManipulator that works on Unicode-normalized strings encoded with the configured
 * CHARSET.
 */
class UnicodeStringManipulator extends StringManipulator {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#bytesToStringImpl(byte[], int, int, int)
     */
    /**
     * Converts the given series of bytes of the given length to a string according to the encoding
     * indicated with CHARSET, normalizing the result if needed.
     * 
     * @param bytes
     *            The byte array that holds the string
     * @param off
     *            The offset at which the string starts in the bytes array
     * @param len
     *            The number of bytes to read from the bytes array
     * @return The converted string
     */
    @Override
    protected String bytesToStringImpl(byte[] bytes, int off, int len, int limit) {
        // Decodes first and normalizes afterwards, so the returned string can differ in length
        // from a plain decode.
        String ret = getString(bytes, off, len);
        // quickCheck lets already-normalized text skip the full normalize; both NO and MAYBE lead
        // to normalization.
        if (Normalizer.quickCheck(ret, I18nProperties.UNICODE_NORMALIZATION_MODE) != Normalizer.YES) {
            ret = Normalizer.normalize(ret, I18nProperties.UNICODE_NORMALIZATION_MODE);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.StringManipulator#stringToBytesImpl(java.lang.CharSequence)
     */
    /**
     * Converts the given s to a byte array
     * 
     * @param s
     *            A string
     * @return The converted byte array
     */
    @Override
    protected byte[] stringToBytesImpl(CharSequence s) {
        // Normalizing before encoding makes byte lengths and copies reflect the normalized form.
        // This matches what bytesToStringImpl returns.
        String ret = s.toString();
        if (Normalizer.quickCheck(ret, I18nProperties.UNICODE_NORMALIZATION_MODE) != Normalizer.YES) {
            ret = Normalizer.normalize(ret, I18nProperties.UNICODE_NORMALIZATION_MODE);
        }
        return getBytes(ret);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.StringManipulator#copyStringIntoBytes(java.lang.CharSequence,
     * byte[], int)
     */
    /**
     * Converts the given string and copies it into the given byte[] at the given offset. The string
     * must not be null.
     * 
     * @param s
     *            The string to copy
     * @param bytes
     *            The buffer to copy it into
     * @param offset
     *            The location within bytes to copy the string
     * @return The number of bytes actually copied
     */
    @Override
    public int copyStringIntoBytes(CharSequence s, byte[] bytes, int offset) {
        // The destination needs room for the normalized, encoded length from offset onward. The
        // return value equals byteLengthImpl(s).
        byte[] b = stringToBytesImpl(s);
        Util.arraycopy(b, 0, bytes, offset, b.length);
        return b.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#byteLengthImpl(java.lang.CharSequence)
     */
    /**
     * Returns the length of the given string in bytes according to the encoding indicated in
     * CHARSET.
     * 
     * @param str
     *            a String object
     * @return the length of str, in bytes
     */
    @Override
    protected int byteLengthImpl(CharSequence str) {
        // Encodes the whole string just to measure it.
        return stringToBytesImpl(str).length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#graphemeLengthImpl(byte[], int, int)
     */
    /**
     * @return The number of printable characters in this string.
     */
    @Override
    protected int graphemeLengthImpl(byte[] s, int offset, int length) {
        String str = bytesToString(s, offset, length);
        return super.graphemeLength(str);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#graphemeIndexToByteOffsetImpl(byte[], int, int, int)
     */
    /**
     * @return The byte offset at which grphIndex occurs.
     */
    @Override
    protected int graphemeIndexToByteOffsetImpl(byte[] s, int offset, int length, int grphIndex) {
        return BitOps.offsetFromOffLen(graphemeOffLenToByteOffLenImpl(s, offset, length, grphIndex, 0));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#graphemeOffLenToByteOffLenImpl(byte[], int, int, int,
     * int)
     */
    /**
     * @return A long made by BitOps.makeOffLen from the byte offset at which grphOffset occurs and
     *         the byte length containing grphLength graphemes from that offset.
     */
    @Override
    protected long graphemeOffLenToByteOffLenImpl(byte[] s, final int strOffset, final int strLength,
            final int grphOffset, final int grphLength) {
        ByteTrackingCharacterIterator iter;
        // The iterator's byte indices are relative to the decoded slice, so strOffset is added to
        // make the offset absolute. For example, with chars of 1, 2 and 1 bytes, strOffset 10,
        // grphOffset 1 and grphLength 1, begin is byte 1 and end is byte 3, which gives offset 11
        // and length 2.
        iter = getByteTrackingCharacterIteratorImpl(s, strOffset, strLength, grphOffset, grphLength,
                grphOffset);
        int offset = iter.getBeginByteIndex() + strOffset;
        int length = iter.getEndByteIndex() - iter.getBeginByteIndex();

        return BitOps.makeOffLen(offset, length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#indexOfGraphemesImpl(byte[], int, int, byte[], int,
     * int, int)
     */
    @Override
    protected int indexOfGraphemesImpl(byte[] haystack, int hoff, int hlen, byte[] needle, int noff,
            int nlen, int fromIndex) {
        // An empty needle returns fromIndex shifted by hoff, with no clamping to the haystack.
        if (nlen == 0) {
            return fromIndex + hoff;
        }
        String haystackString = bytesToString(haystack, hoff, hlen);
        String needleString = bytesToString(needle, noff, nlen);
        // The index is in chars of the decoded haystack, plus hoff. A miss yields hoff - 1, not
        // -1.
        return haystackString.indexOf(needleString, fromIndex) + hoff;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#lastIndexOfGraphemesImpl(byte[], int, int, byte[],
     * int, int, int)
     */
    @Override
    protected int lastIndexOfGraphemesImpl(byte[] haystack, int hoff, int hlen, byte[] needle,
            int noff, int nlen, int fromIndex) {
        if (nlen == 0) {
            // nlen is 0 here, so this is min(fromIndex, hlen - 1) + hoff. For example, hlen 5 and
            // fromIndex 9 give 4 + hoff.
            return Math.min(fromIndex, hlen - Math.max(nlen, 1)) + hoff;
        }
        String haystackString = bytesToString(haystack, hoff, hlen);
        String needleString = bytesToString(needle, noff, nlen);
        return haystackString.lastIndexOf(needleString, fromIndex) + hoff;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.util.StringManipulator#getCharacterIteratorImpl(byte[], int, int, int)
     */
    @Override
    protected CharacterIterator getCharacterIteratorImpl(byte[] str, int offset, int length,
            int start) {
        String s = bytesToString(str, offset, length);
        // The iterator covers the whole decoded string, with start as its initial char position.
        return new UnicodeByteTrackingCharacterIterator(s, 0, s.length(), start);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.StringManipulator#getByteTrackingCharacterIteratorImpl(byte[],
     * int, int, int, int, int)
     */
    @Override
    protected ByteTrackingCharacterIterator getByteTrackingCharacterIteratorImpl(byte[] s,
            int offset, int length, int grphOffset, int grphLength, int grphStart) {
        return new UnicodeByteTrackingCharacterIterator(bytesToString(s, offset, length), grphOffset,
                grphOffset + grphLength, grphStart);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.StringManipulator#compilePatternImpl(java.lang.String, int)
     */
    @Override
    protected Pattern compilePatternImpl(String regex, int flags) {
        // Caller flags are kept. UNICODE_CASE makes CASE_INSENSITIVE folding apply beyond ASCII.
        flags |= Pattern.UNICODE_CASE;
        return Pattern.compile(regex, flags);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.StringManipulator#toUpperCaseImpl(byte[], int, int)
     */
    @Override
    protected byte[] toUpperCaseImpl(byte[] string, int offset, int length) {
        // Case mapping depends on the configured locale and can change the char count. getBytes
        // encodes the result without normalizing it.
        return getBytes(bytesToString(string, offset, length).toUpperCase(I18nProperties.LOCALE));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.StringManipulator#toLowerCaseImpl(byte[], int, int)
     */
    @Override
    protected byte[] toLowerCaseImpl(byte[] string, int offset, int length) {
        return getBytes(bytesToString(string, offset, length).toLowerCase(I18nProperties.LOCALE));
    }

    /** Returns s encoded in the encoding defined by CHARSET. */
    protected byte[] getBytes(String s) {
        try {
            // The checked UnsupportedEncodingException from the name-based overload is rethrown
            // unchecked.
            return s.getBytes(I18nProperties.CHARSET.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns a string from string decoded with the encoding defined by CHARSET. */
    protected String getString(byte[] string, int off, int len) {
        try {
            return new String(string, off, len, I18nProperties.CHARSET.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the number of bytes necessary to encode the given character
     */
    @Override
    protected int bytesPerCharImpl(char c) {
        // The byte count is the limit of the buffer produced by encoding this one char alone.
        return I18nProperties.CHARSET.encode(CharBuffer.wrap(new char[] { c })).limit();
    }

    @Override
    protected int compareImpl(byte[] a, int aOffset, int aLength, byte[] b, int bOffset,
            int bLength) {
        // The first differing char decides the result as +1 or -1. If the compared prefix matches,
        // the byte-length difference is returned, so the magnitude can exceed 1.
        String aStr = bytesToString(a, aOffset, aLength);
        String bStr = bytesToString(b, bOffset, bLength);
        int aStrLength = aStr.length();
        int bStrLength = bStr.length();
        int commonLen = Math.min(aStrLength, bStrLength);
        for (int i = 0; i < commonLen; ++i) {
            if (aStr.charAt(i) != bStr.charAt(i)) {
                return (aStr.charAt(i) - bStr.charAt(i)) > 0 ? 1 : -1;
            }
        }
        return aLength - bLength;
    }

    protected UnicodeStringManipulator() {
        super();
    }
}
