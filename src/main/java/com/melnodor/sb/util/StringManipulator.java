package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.I18nProperties;

import java.nio.ByteBuffer;
import java.text.CharacterIterator;
import java.util.regex.Pattern;

/**
 * Abstracts the operations of STRING tuples. This allows a single code base to
 * work with or without Unicode support by making use of the same interface
 * regardless.
 */
public abstract class StringManipulator {

    /**
     * Chosen once, when the class is initialized, from I18nProperties.isTupleUnicode(); later
     * changes to that setting do not swap the instance. Public methods are final and handle
     * argument rules, and each subclass supplies only the matching *Impl method.
     */
    private final static StringManipulator manipulator = I18nProperties
            .isTupleUnicode() ? new UnicodeStringManipulator()
            : new AsciiStringManipulator();

    /**
     * @return a singleton instance based on Unicode vs ASCII settings.
     */
    public static final StringManipulator getManipulator() {
        return manipulator;
    }

    /**
     * Converts a byte array into a String. All operations which build a
     * string out of bytes should call this method. If the implementation
     * uses CharsetDecoder, it should include the ability to report Unmappable
     * characters and thus allow for exception management.
     * 
     * @param bytes
     *            the byte array
     * @param offset
     *            where to start decoding
     * @param length
     *            how many bytes to decode
     * @param maxLength
     *            if not negative, the maximum number of bytes to decode.
     * @return the new String.
     */
    public final String bytesToString(byte[] bytes, int offset, int length,
            int maxLength) {
        // A negative maxLength means no cap. Otherwise length is clamped first, e.g. length 10 and
        // maxLength 4 decode 4 bytes. maxLength is still passed on to the implementation.
        if (maxLength >= 0) {
            length = Math.min(length, maxLength);
        }
        return bytesToStringImpl(bytes, offset, length, maxLength);
    }

    /**
     * See {@link #bytesToString(byte[], int, int, int)}, where maxLength = -1;
     */
    public final String bytesToString(byte[] bytes, int offset, int length) {
        return bytesToString(bytes, offset, length, -1);
    }

    /**
     * Null in gives null out; the offset/length overloads do not check for null.
     */
    public final String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return bytesToString(bytes, 0, bytes.length, -1);
    }

    public final String bytesToString(ByteArrayView bav) {
        if (bav == null) {
            return null;
        }
        return bytesToString(bav.array(), bav.offset(), bav.length());
    }

    /**
     * offlen packs an offset and a length into one long, which BitOps unpacks.
     */
    public final String bytesToString(byte[] bytes, long offlen) {
        return bytesToString(bytes, BitOps.offsetFromOffLen(offlen),
                BitOps.lengthFromOffLen(offlen));
    }

    protected abstract String bytesToStringImpl(byte[] bytes, int offset,
            int length, int maxLength);

    /**
     * Converts a String into a byte array. If the implementation uses
     * CharsetEncoder, it should include the ability to report Unmappable
     * characters and thus allow for exception management.
     * 
     * @param s
     *            the characters to encode, or null
     * @return the encoded bytes, or null if s is null.
     */
    public final byte[] stringToBytes(CharSequence s) {
        if (s == null) {
            return null;
        }
        return stringToBytesImpl(s);
    }

    /**
     * @return the number of bytes written.
     */
    public abstract int copyStringIntoBytes(final CharSequence s,
            final byte destination[], final int destOffset);

    protected abstract byte[] stringToBytesImpl(CharSequence s);

    /**
     * @return the number of grapheme clusters in the string (in characters).
     */
    public final int graphemeLength(byte[] s, int offset, int length) {
        return graphemeLengthImpl(s, offset, length);
    }

    protected abstract int graphemeLengthImpl(byte[] s, int offset, int length);

    /**
     * This is String.length(), the count of UTF-16 chars; it does not call graphemeLengthImpl, so
     * a surrogate pair counts as two.
     */
    public final int graphemeLength(String s) {
        return s.length();
    }

    /**
     * @return byte length of the byte sequence.
     */
    public final int byteLength(byte[] s, int offset, int length) {
        // The length argument is returned unchanged; s and offset are not read.
        return length;
    }

    /**
     * @return the number of bytes in the String
     */
    public final int byteLength(CharSequence s) {
        return byteLengthImpl(s);
    }

    protected abstract int byteLengthImpl(CharSequence s);

    /**
     * @return the closest actual byte index given a string and possible grapheme
     *         index.
     */
    public final int graphemeIndexToByteOffset(byte[] string, int offset,
            int length, int grphIndex) {
        // grphIndex is compared with the byte length here, and anything past it is clamped to the
        // end without calling the implementation. For example, offset 5, length 3 and grphIndex 7
        // give 8.
        if (grphIndex > length) {
            return offset + length;
        }

        return graphemeIndexToByteOffsetImpl(string, offset, length, grphIndex);
    }

    protected abstract int graphemeIndexToByteOffsetImpl(byte[] string,
            int offset, int length, int grphIndex);

    /**
     * Converts an offset/length into grapheme clusters, into an offset/length
     * into bytes, accounting for possible multi-byte characters. If graphemeOffset is
     * outside the bounds of the string, returns a zero length offset/length at
     * the end of the string.
     * 
     * @param string
     *            the string
     * @param strOffLen
     *            byte offset/length of the string
     * @param grphOffLen
     *            grapheme offset/length within the string
     * @return a byte offset/length
     */
    public final long graphemeOffLenToByteOffLen(byte[] string,
            long strOffLen, long grphOffLen) {
        int strOffset = BitOps.offsetFromOffLen(strOffLen);
        int strLength = BitOps.lengthFromOffLen(strOffLen);
        int grphOffset = BitOps.offsetFromOffLen(grphOffLen);
        int grphLength = BitOps.lengthFromOffLen(grphOffLen);
        return graphemeOffLenToByteOffLen(string, strOffset, strLength,
                grphOffset, grphLength);
    }

    /**
     * With 5 graphemes, offset 3 and length 4 shrink to length 2, and offset 6 gives an empty
     * offLen at strOffset + strLength. Offset 5 passes through with length 0.
     */
    public final long graphemeOffLenToByteOffLen(byte[] string, int strOffset,
            int strLength, int grphOffset, int grphLength) {
        // Total number of grapheme clusters in the string.
        int grphCnt = graphemeLength(string, strOffset, strLength);

        // Check and return a zero length offLen if grphOffset is outside the
        // boundary of the string.
        if (grphOffset > grphCnt) {
            return BitOps.makeOffLen(strOffset + strLength, 0);
        }

        // If the length of the references extends outside the bounds of the
        // original string,
        // use it to the end of the string.
        if (grphOffset + grphLength > grphCnt) {
            grphLength = grphCnt - grphOffset;
        }
        return graphemeOffLenToByteOffLenImpl(string, strOffset, strLength,
                grphOffset, grphLength);
    }

    protected abstract long graphemeOffLenToByteOffLenImpl(byte[] string,
            int strOffset, int strLength, int grphOffset, int grphLength);

    public final int indexOfGraphemes(byte[] sb, int sbOffset, int sbLength,
            byte[] str, int offset, int length, int fromIndex) {
        return indexOfGraphemesImpl(sb, sbOffset, sbLength, str, offset,
                length, fromIndex);
    }

    protected abstract int indexOfGraphemesImpl(byte[] sb, int sbOffset,
            int sbLength, byte[] str, int offset, int length, int fromIndex);

    public final int lastIndexOfGraphemes(byte[] sb, int sbOffset,
            int sbLength, byte[] str, int offset, int length, int fromIndex) {
        return lastIndexOfGraphemesImpl(sb, sbOffset, sbLength, str, offset,
                length, fromIndex);
    }

    protected abstract int lastIndexOfGraphemesImpl(byte[] sb, int sbOffset,
            int sbLength, byte[] str, int offset, int length, int fromIndex);

    /**
     * Returns the array index of the first occurrence of str in sb at or
     * after fromIndex, or -1 if it is not found.
     */
    public final int indexOfBytes(byte[] sb, int sbOffset, int sbLength,
            byte[] str, int offset, int length, int fromIndex) {
        // fromIndex is relative to sbOffset, but the returned index is an absolute array index
        // that includes sbOffset.
        if (fromIndex < 0 || sbLength < fromIndex) {
            throw new IllegalArgumentException(
                    "The fromIndex must be in the range [0, len]");
        }
        int startIndex = sbOffset + fromIndex;
        // endIndex is the last start position where str still fits, e.g. sbOffset 0, sbLength 10
        // and length 3 give 7. With an empty str it is the last byte, so fromIndex == sbLength, or
        // an empty sb, returns -1 before the empty check.
        int endIndex = (sbLength - Math.max(length, 1)) + sbOffset;
        if (startIndex > endIndex) {
            return -1;
        }
        // The empty String is always found at the start of the source.
        if (length == 0) {
            return startIndex;
        }
        // Only read once length is known to be at least 1.
        byte firstByte = str[offset];
        for (int i = startIndex; i <= endIndex; i++) {
            if (firstByte == sb[i]) {
                boolean found = true;
                for (int j = 1; j < length; j++) {
                    if (str[offset + j] != sb[i + j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the array index of the last occurrence of str in sb at or
     * before fromIndex, or -1 if it is not found.
     */
    public final int lastIndexOfBytes(byte[] sb, int sbOffset, int sbLength,
            byte[] str, int offset, int length, int fromIndex) {
        if (fromIndex < 0 || sbLength < fromIndex) {
            throw new IllegalArgumentException(
                    "The fromIndex must be in the range [0, len]");
        }
        // The search starts at fromIndex or at the last position where str still fits, whichever
        // is lower, e.g. sbLength 10, length 3 and fromIndex 9 start at 7. A match may extend past
        // fromIndex.
        int startIndex = sbOffset
                + Math.min(fromIndex, sbLength - Math.max(length, 1));
        int endIndex = sbOffset;

        if (startIndex < endIndex) {
            return -1;
        }

        // The empty String is always found at the start of the search.
        if (length == 0) {
            return startIndex;
        }
        byte firstByte = str[offset];
        for (int i = startIndex; i >= endIndex; i--) {
            if (firstByte == sb[i]) {
                boolean found = true;
                for (int j = 1; j < length; j++) {
                    if (str[offset + j] != sb[i + j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @see #getCharacterIterator(byte[], int, int)
     */
    public final CharacterIterator getCharacterIterator(byte[] string) {
        // string must be non-null; its length is read here.
        return getCharacterIterator(string, 0, string.length, 0);
    }

    /**
     * @see #getCharacterIterator(byte[], int, int)
     */
    public final CharacterIterator getCharacterIterator(byte[] string,
            long offLen) {
        return getCharacterIterator(string,
                BitOps.offsetFromOffLen(offLen),
                BitOps.lengthFromOffLen(offLen), 0);
    }

    /**
     * @see #getCharacterIterator(byte[], int, int, int)
     */
    public final CharacterIterator getCharacterIterator(byte[] string,
            int offset, int length) {
        return getCharacterIterator(string, offset, length, 0);
    }

    /**
     * Return a character iterator supporting the
     * {@link CharacterIterator#current()}, {@link CharacterIterator#next()}
     * and {@link CharacterIterator#previous()} methods.
     */
    public final CharacterIterator getCharacterIterator(byte[] string,
            int offset, int length, int start) {
        return getCharacterIteratorImpl(string, offset, length, start);
    }

    protected abstract CharacterIterator getCharacterIteratorImpl(
            byte[] string, int offset, int length, int start);

    /**
     * Return a character iterator supporting the
     * {@link CharacterIterator#current()}, {@link CharacterIterator#next()}
     * and {@link CharacterIterator#previous()} methods.
     */
    public final ByteTrackingCharacterIterator getByteTrackingCharacterIterator(
            byte[] string, int offset, int length, int grphOffset,
            int grphLength, int grphStart) {
        if (offset < 0) {
            throw new IllegalArgumentException(
                    "offset cannot be less than 0");
        }
        if (length < 0) {
            throw new IllegalArgumentException(
                    "length cannot be less than 0");
        }
        // A range ending exactly at string.length is accepted.
        if (offset + length > string.length) {
            throw new IllegalArgumentException(
                    "offset + length cannot be > string.length");
        }
        if (grphOffset < 0) {
            throw new IllegalArgumentException(
                    "grphOffset cannot be less than 0");
        }
        if (grphLength < 0) {
            throw new IllegalArgumentException(
                    "grphLength cannot be less than 0");
        }
        // grphStart may equal grphOffset + grphLength, one past the last grapheme.
        if (grphStart < grphOffset || grphStart > grphOffset + grphLength) {
            throw new IllegalArgumentException(
                    "grphStart cannot be outside the range [grphOffset, grphOffset + grphLength]");
        }
        return getByteTrackingCharacterIteratorImpl(string, offset, length,
                grphOffset, grphLength, grphStart);
    }

    protected abstract ByteTrackingCharacterIterator getByteTrackingCharacterIteratorImpl(
            byte[] string, int offset, int length, int grphOffset,
            int grphLength, int grphStart);

    /**
     * Returns a compiled regular expression in the context of the string
     * settings. This override with no flags set calls:
     * <code>compilePattern(bytesToString(regex), 0)</code>
     * 
     * @see Pattern
     */
    public final Pattern compilePattern(byte[] regex) {
        // A null regex decodes to null and is passed on as is.
        return compilePattern(bytesToString(regex), 0);
    }

    /**
     * Returns a compiled regular expression in the context of the string
     * settings. This override calls
     * <code>compilePattern(bytesToString(regex), flags)</code>
     * 
     * @see Pattern#compile(String, int)
     */
    public final Pattern compilePattern(byte[] regex, int flags) {
        return compilePattern(bytesToString(regex), flags);
    }

    /**
     * Returns a compiled regular expression in the context of the string
     * settings, decoding the bytes delimited by offLen.
     * 
     * @see Pattern#compile(String, int)
     */
    public final Pattern compilePattern(byte[] regex, long offLen, int flags) {
        return compilePattern(
                bytesToString(regex, BitOps.offsetFromOffLen(offLen),
                        BitOps.lengthFromOffLen(offLen)), flags);
    }

    /**
     * Returns a compiled regular expression in the context of the string
     * settings. This override calls
     * <code>compilePattern(bytesToString(regex, offset, length), flags)</code>
     * 
     * @see Pattern#compile(String, int)
     */
    public final Pattern compilePattern(byte[] regex, int offset, int length,
            int flags) {
        return compilePattern(bytesToString(regex, offset, length), flags);
    }

    /**
     * Returns a compiled regular expression in the context of the string
     * settings, with no flags set.
     * 
     * @see Pattern#compile(String)
     */
    public final Pattern compilePattern(String regex) {
        return compilePattern(regex, 0);
    }

    /**
     * @see Pattern#compile(String, int)
     */
    public final Pattern compilePattern(String regex, int flags) {
        return compilePatternImpl(regex, flags);
    }

    protected abstract Pattern compilePatternImpl(String regex, int flags);

    /**
     * Returns a new byte[] with the characters of the source array converted
     * to uppercase.
     */
    public final byte[] toUpperCase(byte[] string) {
        return toUpperCase(string, 0, string.length);
    }

    public final byte[] toUpperCase(byte[] string, long offsetLen) {
        return toUpperCase(string, BitOps.offsetFromOffLen(offsetLen),
                BitOps.lengthFromOffLen(offsetLen));
    }

    /**
     * Returns a new byte[] with the characters of the source array delimited
     * by offset and length converted to uppercase.
     */
    public final byte[] toUpperCase(byte[] string, int offset, int length) {
        return toUpperCaseImpl(string, offset, length);
    }

    protected abstract byte[] toUpperCaseImpl(byte[] string, int offset,
            int length);

    /**
     * Returns a new byte[] with the characters of the source array converted
     * to lowercase.
     */
    public final byte[] toLowerCase(byte[] string) {
        return toLowerCase(string, 0, string.length);
    }

    public final byte[] toLowerCase(byte[] string, long offsetLen) {
        return toLowerCase(string, BitOps.offsetFromOffLen(offsetLen),
                BitOps.lengthFromOffLen(offsetLen));
    }

    /**
     * Returns a new byte[] with the characters of the source array delimited
     * by offset and length converted to lowercase.
     */
    public final byte[] toLowerCase(byte[] string, int offset, int length) {
        return toLowerCaseImpl(string, offset, length);
    }

    public final int bytesPerChar(final char c) {
        return bytesPerCharImpl(c);
    }

    protected abstract int bytesPerCharImpl(final char c);

    protected abstract byte[] toLowerCaseImpl(byte[] string, int offset,
            int length);

    public final int compare(byte[] b1, int o1, int l1, byte[] b2, int o2,
            int l2) {
        return compareImpl(b1, o1, l1, b2, o2, l2);
    }

    protected abstract int compareImpl(byte[] b1, int o1, int l1, byte[] b2,
            int o2, int l2);
    
    /**
     * Converts a ByteBuffer directly into a String.
     */
    public String byteBufferToString(ByteBuffer buf) {
        // This branch decodes in place and leaves buf's position unchanged. The copy branch below
        // consumes buf, moving its position to its limit. arrayOffset() is added so that sliced
        // buffers map to the right array index.
        if (buf.hasArray()) {
            return bytesToString(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
        }
        
        byte b[] = new byte[buf.remaining()];
        buf.get(b);
        return bytesToString(b, 0, b.length);
    }
    
    /**
     * Converts a String into a ByteBuffer, by first converting the String into a byte[].
     */
    public ByteBuffer stringToByteBuffer(CharSequence string) {
        // stringToBytes gives null for a null string, and ByteBuffer.wrap throws
        // NullPointerException on it.
        return ByteBuffer.wrap(stringToBytes(string));
    }
}
