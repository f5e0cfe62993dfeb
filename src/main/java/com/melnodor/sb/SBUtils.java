/*
 * Static entry points that pass server XML, either parsed as a DOM element or as text, together
 * with a byte order straight to the StreamProperties and Schema constructors, so code outside the
 * package can build those objects.
 */
package com.melnodor.sb;

import org.w3c.dom.Element;

import java.nio.ByteOrder;

/**
 * Builds stream properties and schemas from the XML a server sends, for code outside this
 * package.
 */
public class SBUtils {

    public static StreamProperties newStreamProperties(Element streamElt, ByteOrder order) throws StreamBaseException {
        return new StreamProperties(streamElt, order);
    }

    public static StreamProperties newStreamProperties(String xml, ByteOrder order) throws StreamBaseException {
        return new StreamProperties(xml, order);
    }

    public static Schema newSchema(String xml, ByteOrder order) throws StreamBaseException {
        return new Schema(xml, order);
    }
}
