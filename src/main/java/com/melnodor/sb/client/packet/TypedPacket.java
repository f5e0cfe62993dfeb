package com.melnodor.sb.client.packet;

/**
 * A packet of the tuple protocol. On the wire every packet is a frame that starts with an int32
 * length (the number of bytes after that field) and an int32 type, both in the connection's byte
 * order; the type tells which subclass carries the rest.
 */
public abstract class TypedPacket {

    /**
     * @return the packet type as sent on the wire: {@link HelloPacket#TYPE} or
     *         {@link TuplePacket#TYPE}
     */
    public abstract int getType();
}
