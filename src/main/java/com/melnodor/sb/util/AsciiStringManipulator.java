/*
 * Copies, searches, compares and case-converts ASCII text, where every character is exactly one
 * byte. Because of that, each grapheme length, index or offset is the byte value itself, and
 * grapheme searches reduce to plain byte searches.
 */
package com.melnodor.sb.util;

import java.text.CharacterIterator;
import java.util.regex.Pattern;

/** Optimized StringManipulator for Ascii-only strings, where the number of bytes per character is 1 */
class AsciiStringManipulator extends StringManipulator {

    /** {@inheritDoc} */
    @Override
    protected String bytesToStringImpl(byte[] bytes, int off, int len, int limit) {
        // A high byte of 0 makes each char equal its unsigned byte value, so len bytes starting at
        // off become len characters.
        return new String(bytes, 0, off, len);
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] stringToBytesImpl(CharSequence s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Narrowing keeps only the low 8 bits of each char, giving one byte per character for
            // ASCII input.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    /** {@inheritDoc} */
    @Override
    public int copyStringIntoBytes(CharSequence s, byte[] bytes, int offset) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            // There is no bounds check, so the caller must leave at least s.length() bytes from
            // offset or an ArrayIndexOutOfBoundsException results; the return value is that count.
            bytes[offset + i] = (byte) s.charAt(i);
        }
        return len;
    }

    // String API below here
    /** {@inheritDoc} */
    @Override
    protected int byteLengthImpl(CharSequence s) {
        return s.length();
    }

    /** {@inheritDoc} */
    @Override
    protected int graphemeLengthImpl(byte[] s, int offset, int length) {
        return length;
    }

    /** {@inheritDoc} */
    @Override
    protected int graphemeIndexToByteOffsetImpl(byte[] s, int offset, int length, int grphIndex) {
        // One byte per character, so the grapheme index is added straight to the start: offset 10,
        // index 3 gives byte 13.
        return offset + grphIndex;
    }

    /** {@inheritDoc} */
    @Override
    protected long graphemeOffLenToByteOffLenImpl(byte[] s, int strOffset, int strLength,
                                                  int grphOffset, int grphLength) {
        // Offset goes in the high 32 bits and length in the low 32: strOffset 4, grphOffset 2,
        // grphLength 3 packs offset 6 and length 3.
        return BitOps.makeOffLen(strOffset + grphOffset, grphLength);
    }

    /** {@inheritDoc} */
    @Override
    protected int indexOfGraphemesImpl(byte[] haystack, int hoff, int hlen, byte[] needle, int noff,
                                       int nlen, int fromIndex) {
        // With single-byte characters, a grapheme match position is the same as a byte match
        // position.
        return indexOfBytes(haystack, hoff, hlen, needle, noff, nlen, fromIndex);
    }

    /** {@inheritDoc} */
    @Override
    protected int lastIndexOfGraphemesImpl(byte[] haystack, int hoff, int hlen, byte[] needle,
                                           int noff, int nlen, int fromIndex) {
        return lastIndexOfBytes(haystack, hoff, hlen, needle, noff, nlen, fromIndex);
    }

    /** {@inheritDoc} */
    @Override
    protected CharacterIterator getCharacterIteratorImpl(byte[] s, int offset, int length, int start) {
        return new SbCharacterIterator(s, offset, offset + length, start);
    }

    /** {@inheritDoc} */
    @Override
    protected ByteTrackingCharacterIterator getByteTrackingCharacterIteratorImpl(byte[] s, int offset,
                                                                                 int length, int grphOffset, int grphLength, int grphStart) {
        // Grapheme positions become absolute byte positions by adding offset: offset 5, grphOffset
        // 2, grphLength 3, grphStart 1 gives 7, 10 and 6.
        return new SbCharacterIterator(s, offset + grphOffset, offset + grphOffset + grphLength,
                                       offset + grphStart);
    }

    /** {@inheritDoc} */
    @Override
    protected Pattern compilePatternImpl(String regex, int flags) {
        return Pattern.compile(regex, flags);
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] toUpperCaseImpl(byte[] string, int offset, int length) {
        byte[] ret = new byte[length];
        // Works on a copy, so the caller's array is left unchanged.
        System.arraycopy(string, offset, ret, 0, length);
        for (int i = 0; i < ret.length; i++) {
            // Bytes at 0x80 or above are negative as Java bytes and fall outside a..z, so they
            // stay as they are.
            if ((ret[i] >= (byte) 'a') && (ret[i] <= (byte) 'z')) {
                // ASCII lower and upper case differ by 32: 'a' (97) becomes 'A' (65).
                ret[i] -= 32;
            }
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] toLowerCaseImpl(byte[] string, int offset, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(string, offset, ret, 0, length);
        for (int i = 0; i < ret.length; i++) {
            if ((ret[i] >= (byte) 'A') && (ret[i] <= (byte) 'Z')) {
                // 'A' (65) becomes 'a' (97); bytes that are not letters are left alone.
                ret[i] += 32;
            }
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected int bytesPerCharImpl(char c) {
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    protected int compareImpl(byte[] aBytes, int aOffset, int aLength, byte[] bBytes, int bOffset,
                              int bLength) {
        int commonLen = Math.min(aLength, bLength);

        for (int i = 0, aix = aOffset, bix = bOffset; i < commonLen; i++, aix++, bix++) {
            if (aBytes[aix] != bBytes[bix]) {
                // Bytes compare as signed values, and only the sign of the first difference is
                // reported, as 1 or -1.
                return aBytes[aix] - bBytes[bix] > 0 ? 1 : -1;
            }
        }
        // With an equal common prefix, the length difference decides: "abc" against "ab" gives 1,
        // and equal strings give 0.
        return aLength - bLength;
    }

    protected AsciiStringManipulator() {
        super();
    }

}
