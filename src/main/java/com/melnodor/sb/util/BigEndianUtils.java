/*
 * Reads and writes primitive values in big-endian order, most significant byte first. Floats and
 * doubles go through their raw int and long bits, and every put returns the number of bytes
 * written.
 */
package com.melnodor.sb.util;

import java.nio.ByteOrder;

class BigEndianUtils extends ByteArrayUtils {
    BigEndianUtils() {
        // Order code 1 is the value that readResolve maps back to the shared BIG_ENDIAN instance.
        super(1);
    }

    /** {@inheritDoc} */
    @Override
    public ByteOrder getByteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(byte[] data, int position) {
        return data[position];
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(byte[] data, int position) {
        // Masking with 0xff stops sign extension: bytes 0x12, 0x34 give 0x1234, and 0xFF, 0x00
        // give 0xFF00, not a negative int.
        return (short) (((data[position]   & 0xff)<<8) +
                        ((data[position + 1] & 0xff)<<0));
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(byte[] data, int position) {
        return (((data[position]&   0xff)<<24) +
                ((data[position + 1] & 0xff)<<16) +
                ((data[position + 2] & 0xff)<<8) +
                ((data[position + 3] & 0xff)<<0));

    }

    /** {@inheritDoc} */
    @Override
    public long getLong(byte[] data, int position) {
        // Each byte is widened to long before shifting, since an int shift by 56 would use only
        // the low 5 bits of the count.
        return (((long)(data[position]& 0xff)<<56) +
                ((long)(data[position + 1]& 0xff)<<48) +
                ((long)(data[position + 2]& 0xff)<<40) +
                ((long)(data[position + 3]& 0xff)<<32) +
                ((long)(data[position + 4]& 0xff)<<24) +
                ((long)(data[position + 5]& 0xff)<<16) +
                ((long)(data[position + 6]& 0xff)<<8) +
                ((long)(data[position + 7]& 0xff)<<0));
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(byte[] data, int position) {
        // Reuses the int read, so the float comes from the exact IEEE bit pattern.
        return Float.intBitsToFloat(getInt(data, position));
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(byte[] data, int position) {
        return Double.longBitsToDouble(getLong(data, position));
    }

    /** {@inheritDoc} */
    @Override
    public int putByte(byte[] data, int position, byte value) {
        data[position] = value;
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public int putShort(byte[] data, int position, short value) {
        // The high byte goes first: 0x1234 is stored as 0x12 then 0x34.
        data[position]  = (byte) ((value >>> 8) & 0xff);
        data[position+1] = (byte) ((value >>> 0) & 0xff);
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public int putInt(byte[] data, int position, int value) {
        // The four bytes go from most to least significant: 0x01020304 is stored as 01 02 03 04.
        data[position] = (byte) ((value >>> 24) & 0xff);
        data[position + 1] = (byte) ((value >>> 16) & 0xff);
        data[position + 2] = (byte) ((value >>> 8) & 0xff);
        data[position + 3] = (byte) ((value >>> 0) & 0xff);
        return 4;
    }

    /** {@inheritDoc} */
    @Override
    public int putLong(byte[] data, int position, long value) {
        // The unsigned shift and the 0xff mask take each byte of the long, most significant first.
        data[position] = (byte)((value >>> 56) & 0xffL);
        data[position + 1] = (byte)((value >>> 48) & 0xffL);
        data[position + 2] = (byte)((value >>> 40) & 0xffL);
        data[position + 3] = (byte)((value >>> 32) & 0xffL);
        data[position + 4] = (byte)((value >>> 24)   & 0xffL);
        data[position + 5] = (byte)((value >>> 16) & 0xffL);
        data[position + 6] = (byte)((value >>> 8)   & 0xffL);
        data[position + 7] = (byte)((value >>> 0) & 0xffL);
        return 8;
    }

    /** {@inheritDoc} */
    @Override
    public int putFloat(byte[] data, int position, float value) {
        return putInt(data, position, Float.floatToIntBits(value));
    }

    /** {@inheritDoc} */
    @Override
    public int putDouble(byte[] data, int position, double value) {
        return putLong(data, position, Double.doubleToLongBits(value));
    }

}
