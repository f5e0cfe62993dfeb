package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;

/** Miscellaneous routines for common bit-twiddling tasks. */
public final class BitOps {

    /** Offlen value representing null */
    public static final long NULL_OFFLEN = -1;

    /**
     * Flipping the sign bit maps signed order onto unsigned order, e.g. Integer.MIN_VALUE becomes
     * 0 and -1 becomes 0x7FFFFFFF.
     */
    private static final int INT_ENCODING_BIAS = 0x80000000;
    private static final long LONG_ENCODING_BIAS = 0x8000000000000000L;
    private static final long DOUBLE_ENCODING_BIAS = LONG_ENCODING_BIAS;

    /** Return the number of chunks of size <code>step</code> needed to hold <code>size</code> items.
     *  If <code>size</code> is a multiple of <code>step</code> then <code>size/step</code> otherwise
     *  <code>size/step + 1</code>.
     * @param step size of chunks
     * @param size number if items
     * @return the number of <code>step</code> chunks needed to hold <code>size</code>.
     */
    public static int countStepsInSize(int step, int size) {
        // Ceiling division, e.g. step 8 and size 9 give 2, and size 0 gives 0. step must be
        // positive, and size + step - 1 overflows for size near Integer.MAX_VALUE.
        return (size+step-1)/step;
    }

    /** Round a <b>size</b> to the next word (multiple of 4) boundary
     * @param i size in bytes
     * @return the next word aligned bound above the given value.
     */
    public static int roundToWord(int i) {
        // e.g. 5 gives 8 and 8 stays 8.
        return (i + 3) & ~0x03;
    }

    /** Round a <b>size</b> to the next long word (multiple of 8) boundary
     * @param i size in bytes
     * @return the next octaword aligned bound above the given value.
     */
    public static int roundToLong(int i) {
        // e.g. 9 gives 16 and 16 stays 16.
        return (i + 7) & ~0x07;
    }

    /** Return the number of bytes needed to hold <code>i</code> bits.
     * @param i number of bits needed
     * @return number of bytes required
     */
    public static int bytesRequiredForBits(int i) {
        return countStepsInSize(Byte.SIZE,i);
    }

    /** Set the bit at bitIndex location in the specified byte array.
     *  @param bytes the byte array
     *  @param bitIndex the "spare" bit index to set.
     */
    public static void setBit(byte[] bytes, int bitIndex) {
        // Bit 0 is the least significant bit of byte 0, e.g. bitIndex 10 sets mask 0x04 in byte 1.
        bytes[bitIndex/8] |= (1 << (bitIndex%8));
    }


    /** Set the bit at bitIndex location in the specified byte array.
     *  @param bytes the byte array
     *  @param bitIndex the "spare" bit index to set.
     */
    public static void setBit(byte[] bytes, int offset, int bitIndex) {
        bytes[offset + bitIndex/8] |= (1 << (bitIndex%8));
    }

    /** Test the bit at bitIndex location in the specified byte array
     * @param bytes The byte array
     * @param bitIndex the "spare" bit index to test
     * @return <b>true</b> if the bit was set
     */
    public static boolean testBit(byte[] bytes, int bitIndex) {
        return (bytes[bitIndex/8] & (1 << (bitIndex%8))) != 0;
    }

    /** Test the bit at bitIndex location in the specified byte array
     * @param bytes The byte array
     * @param offset the offset from which to find the bitfield
     * @param bitIndex the "spare" bit index to test
     * @return <b>true</b> if the bit was set
     */
    public static boolean testBit(byte[] bytes, int offset, int bitIndex) {
        // offset is added after the byte index, so it counts bytes, not bits.
        return (bytes[bitIndex/8 + offset] & (1 << (bitIndex%8))) != 0;
    }

    /** Return the bit state at bitIndex location in the specified byte array
     * @param bytes The byte array
     * @param bitIndex the "spare" bit index to test
     * @return nonzero if the bit is set, otherwise 0
     */
    public static int getBit(byte[] bytes, int bitIndex) {
        // Returns the mask value, not 0 or 1, e.g. a set bit 10 gives 4.
        return (bytes[bitIndex >> 3]) & (1 << ((bitIndex)%8));
    }
    /** Clear the bit at bitIndex location in the specified byte array
     * @param bytes The byte array to
     * @param bitIndex the "spare" bit index to clear
     */
    public static void unsetBit(byte[] bytes, int bitIndex) {
        bytes[bitIndex/8] &= ~(1 << (bitIndex%8));
    }
    /** Checks to see if the needle bits are all set in the haystack
     * @param haystack value to check
     * @param needle complex value to check if set
     * @return True if all bits in needle appear set in haystack
     */
    public static boolean isSet(int haystack, int needle) {
        // A needle of 0 always gives true.
        return (haystack & needle) == needle;
    }
    /** Clear the bit at bitIndex location in the specified byte array
     * @param bytes The byte array to
     * @param offset start advancing bitIndex from here
     * @param bitIndex the "spare" bit index to clear
     */
    public static void unsetBit(byte[] bytes, int offset, int bitIndex) {
        bytes[offset + bitIndex/8] &= ~(1 << (bitIndex%8));
    }
    /** Return the given byte with the bit at bitIndex set.
     * @param bytes The byte of interest
     * @param bitIndex the bit index to set
     * @return the value with the bit set
     */
    public static int setBit(byte bytes, int bitIndex) {
        // The byte is sign-extended first, so a negative input gives a negative int.
        return bytes | (1 << bitIndex);
    }

    /**
     * Determine if offset and length specify a null value.
     *
     * @param   offlen
     *          An offset from the beginning of a byte array and the length of the region following
     *          that offset encoded into a long.
     *
     * @return  True if the offset and length represent a null value for the field.
     */
    public static boolean isOffLenNull(long offlen) {
        // Only the exact value -1 counts as null.
        return offlen == NULL_OFFLEN;
    }

    public static long makeOffLen(ByteArrayView buf) {
        return makeOffLen(buf.offset(), buf.length());
    }
    /**
     * Create a 64 bit offLen value from the specified offset and length.
     *
     * @param   offset
     *          The offset position as a number of bytes.
     * @param   length
     *          The length as a number of bytes.
     *
     * @return  The offset and length specified encoded as a 64 bit value.
     */
    public static long makeOffLen(int offset, int length) {
        // Offset goes in the high 32 bits and length in the low 32 bits, e.g. offset 16 and length
        // 5 give 0x0000001000000005. length is sign-extended before the OR, so it must be
        // non-negative or it overwrites the offset bits.
        return ((long) offset << 32) | (long) length;
    }

    /** Returns the offset portion from an offlen value. Assumes there is a valid value.
     *
     * @param  offLen
     *         An offset from the beginning of a byte array and the length of the
     *         region following that offset encoded into a long.
     *
     * @return The offset is returned as an int.
     */
    public static int offsetFromOffLen(long offLen) {
        // An arithmetic shift, so a negative offset comes back unchanged.
        return (int) (offLen >> 32);
    }

    /** Returns the length portion from an offlen value. Assumes there is a valid value.
    *
    * @param  offLen
    *         An offset from the beginning of a byte array and the length of the
    *         region following that offset encoded into a long.
    *
    * @return The length is returned as an int.
    */
    public static int lengthFromOffLen(long offLen) {
        return (int) offLen;
    }

    /**
     * Encode <code>value</code> so that the unsigned ordering of the encoded bits
     * follows the natural ordering of the doubles.
     *
     * Note that decodeDouble is just the inverse of this.
     *
     * It looks like this:
     * <br>if( sign bit of D is not set)
     * <br>return D's bits + bias
     * <br>else
     * <br>return -(D's bits)
     *
     * @param value
     * @return encoded double
     */
    public static long encodeDouble(double value)
    {
      long bits = Double.doubleToLongBits(value);
      // Non-negative doubles get the sign bit set, placing them above all negatives. Negatives are
      // negated so larger magnitudes sort lower, e.g. 1.0 gives 0xBFF0000000000000 and -1.0 gives
      // 0x4010000000000000. 0.0 and -0.0 both give 0x8000000000000000.
      return ((bits & 0x8000000000000000L) == 0) ? (bits + DOUBLE_ENCODING_BIAS) : (-bits);
    }

    /**
     * Decode a bit-encoded DOUBLE back to a Java double.
     * It just does the inverse of encodeDouble().
     *
     * @param bits
     *          The bits to convert to a Java double.
     * @return the decoded double
     */
    public static double decodeDouble(long bits)
    {
        // A clear sign bit means the value was encoded from a negative double. 0x8000000000000000
        // decodes to 0.0.
        return Double.longBitsToDouble(((bits & 0x8000000000000000L) == 0) ? -bits : (bits - DOUBLE_ENCODING_BIAS));
    }

    /**
     * Encode <code>value</code> by flipping its sign bit.
     * @see #encodeDouble(double)
     */
    public static int encodeInt(int value)
    {
        // XOR with the bias is its own inverse, so decodeInt applies the same operation.
        return (value ^ INT_ENCODING_BIAS);
    }

    /**
     * Inverse of encodeInt.
     * @see #encodeInt(int)
     */
    public static int decodeInt(int value)
    {
        return (value ^ INT_ENCODING_BIAS);
    }

    /**
     * Encode <code>value</code> by flipping its sign bit.
     * @see #encodeDouble(double)
     */
    public static long encodeLong(long value)
    {
        return (value ^ LONG_ENCODING_BIAS);
    }

    /**
     * Inverse of encodeLong.
     * @see #encodeLong(long)
     */
    public static long decodeLong(long value)
    {
        return (value ^ LONG_ENCODING_BIAS);
    }
}
