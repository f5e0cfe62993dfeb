package com.melnodor.sb.util;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteOrder;

/** Common interface for setting and getting primitive types from byte arrays.
 */
public abstract class ByteArrayUtils implements Serializable {

    /** Get a little endian implementation */
    public static final ByteArrayUtils LITTLE_ENDIAN = new LittleEndianUtils();

    /** Get a big endian implementation */
    public static final ByteArrayUtils BIG_ENDIAN = new BigEndianUtils();

    /** @serial integer representation of byte order for serialization compatibility */
    private int order;

    /** Return the byte order this instance reads and writes quantities with */
    public abstract ByteOrder getByteOrder();

    /** Get byte from byte array.
     *  @param data byte array
     *  @param position position in byte array from which to obtain return value
     *  @return value read
     */
    public abstract byte getByte(byte[] data, int position);

    /** Get short from byte array.
     *  @param data byte array
     *  @param position position in byte array from which to obtain return value
     *  @return value read
     */
    public abstract short getShort(byte[] data, int position);

    /** Get integer from byte array.
     *  @param data byte array
     *  @param position position in byte array from which to obtain return value
     *  @return value read
     */
    public abstract int getInt(byte[] data, int position);

    /** Get long from byte array.
     *  @param data byte array
     *  @param position position in byte array from which to obtain return value
     *  @return value read
     */
    public abstract long getLong(byte[] data, int position);

    /** Get float from byte array.
     *  @param data byte array
     *  @param position position in byte array from which to obtain return value
     *  @return value read
     */
    public abstract float getFloat(byte[] data, int position);

    /** Get double from byte array.
     *  @param data byte array
     *  @param position position in byte array from which to obtain return value
     *  @return value read
     */
    public abstract double getDouble(byte[] data, int position);

    /** Place the given byte into <code>data</code> at the given position
     *  @param data byte array
     *  @param position position in byte array at which to store the value
     *  @param value value to store
     *  @return number of value bytes stored
     */
    public abstract int putByte(byte[] data, int position, byte value);

    /** Place the given short into <code>data</code> at the given position
     *  @param data byte array
     *  @param position position in byte array at which to store the value
     *  @param value value to store
     *  @return number of value bytes stored
     */
    public abstract int putShort(byte[] data, int position, short value);

    /** Place the given int into <code>data</code> at the given position
     *  @param data byte array
     *  @param position position in byte array at which to store the value
     *  @param value value to store
     *  @return number of value bytes stored
     */
    public abstract int putInt(byte[] data, int position, int value);


    /** Place the given long into <code>data</code> at the given position
     *  @param data byte array
     *  @param position position in byte array at which to store the value
     *  @param value value to store
     *  @return number of value bytes stored
     */
    public abstract int putLong(byte[] data, int position, long value);


    /** Place the given float into <code>data</code> at the given position
     *  @param data byte array
     *  @param position position in byte array at which to store the value
     *  @param value value to store
     *  @return number of value bytes stored
     */
    public abstract int putFloat(byte[] data, int position, float value);


    /** Place the given double into <code>data</code> at the given position
     *  @param data byte array
     *  @param position position in byte array at which to store the value
     *  @param value value to store
     *  @return number of value bytes stored
     */
    public abstract int putDouble(byte[] data, int position, double value);

    /**
     * Order code 0 is little endian and 1 is big endian. This is the only field written by
     * serialization, and readResolve reads it back.
     */
    ByteArrayUtils(int order) {
        this.order = order;
    }

    /** Get a byte array manipulator for the given byte order
     *  @param order the desired byte order
     *  @return utility to manipulate byte arrays
     */
    public static ByteArrayUtils get( ByteOrder order) {
        // Any value other than LITTLE_ENDIAN, including null, gives the big endian instance.
        return order == ByteOrder.LITTLE_ENDIAN ? LITTLE_ENDIAN : BIG_ENDIAN;
    }

    /** Get a byte array utility for the current JVM execution platform as
     *  obtained from {@link ByteOrder#nativeOrder}
     *  @return utilities for moving between Java primitives and byte arrays
     */
    public static ByteArrayUtils get() {
        return get(ByteOrder.nativeOrder());
    }

    /** Get a byte array manipulator for the byte order given as an {@link SBByteOrder} integer value
     *  @param order the integer byte order understood by {@link SBByteOrder#getOrder}
     *  @return an object capable of manipulating byte arrays of the specified byte order
     */
    public static ByteArrayUtils get(int order) {
        return get(SBByteOrder.getOrder(order));
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        // Equality depends only on the order code, so a deserialized instance equals the matching
        // constant.
        return (other instanceof ByteArrayUtils) && ((ByteArrayUtils) other).order == order;
    }

    /**
     * The endian subclasses share this package, so they inherit this method. Every deserialized
     * instance is replaced by the shared constant for its order. An unknown code fails
     * deserialization with InvalidObjectException.
     */
    Object readResolve() throws ObjectStreamException {
        // 0 is little endian, 1 is big endian
        switch (this.order) {
        case 0:
            return LITTLE_ENDIAN;
        case 1:
            return BIG_ENDIAN;
        default:
            throw new InvalidObjectException("Unknown type: "
                                             + order + " for: " + this.getClass().getName());
        }
    }
}
