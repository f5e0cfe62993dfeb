/*
 * Reads and writes primitive values in byte arrays in little-endian order, with the least
 * significant byte at the lowest index. Floats and doubles go through their raw bit patterns using
 * the int and long routines. Each put returns the number of bytes written, so a caller can advance
 * its position. No bounds checks are done beyond Java's own array checks.
 */
package com.melnodor.sb.util;

import java.nio.ByteOrder;

class LittleEndianUtils extends ByteArrayUtils {

    LittleEndianUtils() {
        super(0);
    }

    @Override
    public ByteOrder getByteOrder() {
        return ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public byte getByte(final byte[] data, final int position) {
        return data[position];
    }

    @Override
    public short getShort(final byte[] data, final int position) {
        // Masking with 0xFF stops sign extension; bytes {0x34, 0x12} give 0x34 + 0x1200 = 0x1234.
        return (short) (((data[position] & 0xFF) << 0) + ((data[position + 1] & 0xFF) << 8));
    }

    @Override
    public int getInt(final byte[] data, final int position) {
        // Without & 0xFF, a byte 0xFF would widen to -1 and set every high bit of the sum.
        return ((data[position] & 0xFF) << 0) + ((data[position + 1] & 0xFF) << 8) + ((data[position + 2] & 0xFF) << 16) + ((data[position + 3] & 0xFF) << 24);
    }

    @Override
    public long getLong(final byte[] data, final int position) {
        // Each byte is cast to long before shifting, because an int shift by 32 or more wraps
        // modulo 32.
        return ((long) (data[position] & 0xFF) << 0) + ((long) (data[position + 1] & 0xFF) << 8) + ((long) (data[position + 2] & 0xFF) << 16) + ((long) (data[position + 3] & 0xFF) << 24)
                + ((long) (data[position + 4] & 0xFF) << 32) + ((long) (data[position + 5] & 0xFF) << 40) + ((long) (data[position + 6] & 0xFF) << 48)
                + ((long) (data[position + 7] & 0xFF) << 56);
    }

    @Override
    public float getFloat(final byte[] data, final int position) {
        // The four bytes are read as an int and reinterpreted bit for bit, so NaN payloads keep
        // their bits.
        return Float.intBitsToFloat(this.getInt(data, position));
    }

    @Override
    public double getDouble(final byte[] data, final int position) {
        return Double.longBitsToDouble(this.getLong(data, position));
    }

    @Override
    public int putByte(final byte[] data, final int position, final byte value) {
        data[position] = value;
        return 1;
    }

    @Override
    public int putShort(final byte[] data, final int position, final short value) {
        // The unsigned shift followed by the mask keeps one byte; 0x1234 stores 0x34 first and
        // then 0x12.
        data[position] = (byte) ((value >>> 0) & 0xFF);
        data[position + 1] = (byte) ((value >>> 8) & 0xFF);
        return 2;
    }

    @Override
    public int putInt(final byte[] data, final int position, final int value) {
        data[position] = (byte) ((value >>> 0) & 0xFF);
        data[position + 1] = (byte) ((value >>> 8) & 0xFF);
        data[position + 2] = (byte) ((value >>> 16) & 0xFF);
        data[position + 3] = (byte) ((value >>> 24) & 0xFF);
        return 4;
    }

    @Override
    public int putLong(final byte[] data, final int position, final long value) {
        data[position] = (byte) ((value >>> 0) & 0xFF);
        data[position + 1] = (byte) ((value >>> 8) & 0xFF);
        data[position + 2] = (byte) ((value >>> 16) & 0xFF);
        data[position + 3] = (byte) ((value >>> 24) & 0xFF);
        data[position + 4] = (byte) ((value >>> 32) & 0xFF);
        data[position + 5] = (byte) ((value >>> 40) & 0xFF);
        data[position + 6] = (byte) ((value >>> 48) & 0xFF);
        data[position + 7] = (byte) ((value >>> 56) & 0xFF);
        // Returns the 8 bytes written so the caller can step its position past the value.
        return 8;
    }

    @Override
    public int putFloat(final byte[] data, final int position, final float value) {
        return this.putInt(data, position, Float.floatToIntBits(value));
    }

    @Override
    public int putDouble(final byte[] data, final int position, final double value) {
        return this.putLong(data, position, Double.doubleToLongBits(value));
    }

}
