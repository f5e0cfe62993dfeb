package com.melnodor.sb.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text for bytes, on {@link java.util.Base64}. Encoded text is broken into lines of 76
 * characters unless the option {@link #DONT_BREAK_LINES} is given; decoding skips white space and
 * answers null for text that is not Base64.
 */
public class Base64 {

    /** Option: encode without line breaks. */
    public static final int DONT_BREAK_LINES = 8;

    private static final java.util.Base64.Encoder LINES = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });

    private static final java.util.Base64.Encoder ONE_LINE = java.util.Base64.getEncoder();

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0, source.length, 0);
    }

    public static String encodeBytes(byte[] source, int options) {
        return encodeBytes(source, 0, source.length, options);
    }

    public static String encodeBytes(byte[] source, int off, int len) {
        return encodeBytes(source, off, len, 0);
    }

    public static String encodeBytes(byte[] source, int off, int len, int options) {
        byte[] bytes = java.util.Arrays.copyOfRange(source, off, off + len);
        return ((options & DONT_BREAK_LINES) != 0 ? ONE_LINE : LINES).encodeToString(bytes);
    }

    /**
     * @return the decoded bytes, or null if the text holds a character that is not Base64
     */
    public static byte[] decode(String s) {
        return decode(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
    }

    /**
     * @return the decoded bytes, or null if the text holds a character that is not Base64
     */
    public static byte[] decode(byte[] source, int off, int len) {
        byte[] text = new byte[len];
        int n = 0;
        for (int i = off; i < off + len; i++) {
            if (!Character.isWhitespace(source[i])) {
                text[n++] = source[i];
            }
        }
        try {
            return java.util.Base64.getDecoder().decode(java.util.Arrays.copyOf(text, n));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
