package com.melnodor.sb.util;

import java.nio.ByteOrder;

/**
 * Codes a {@link ByteOrder}, which is not Serializable, as an int: 0 is little endian and 1 is
 * big endian, the same codes {@link ByteArrayUtils} uses.
 */
public class SBByteOrder {

    public static final int LITTLE_ENDIAN = 0;
    public static final int BIG_ENDIAN = 1;

    /**
     * @param order 0 for little endian, 1 for big endian
     * @return the byte order for the code
     */
    public static ByteOrder getOrder(int order) {
        switch (order) {
        case LITTLE_ENDIAN:
            return ByteOrder.LITTLE_ENDIAN;
        case BIG_ENDIAN:
            return ByteOrder.BIG_ENDIAN;
        default:
            throw new IllegalArgumentException("Unknown byte order: " + order);
        }
    }

    /**
     * @param order a byte order
     * @return its code, 0 for little endian, 1 for big endian
     */
    public static int getOrder(ByteOrder order) {
        return ByteOrder.LITTLE_ENDIAN.equals(order) ? LITTLE_ENDIAN : BIG_ENDIAN;
    }
}
