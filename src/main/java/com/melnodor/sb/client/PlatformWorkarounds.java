/*
 * Decides whether a throwable means the peer closed the connection: it either is an EOFException
 * or has a message beginning with one of the known reset texts.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;

import java.io.EOFException;

class PlatformWorkarounds {
    private PlatformWorkarounds() {
    }

    private static String[] EOF_STRINGS = {"Connection reset by peer",
            "An existing connection was forcibly closed by the remote host"};

    static boolean isEOFException(Throwable t) {
        if (t instanceof EOFException) {
            Msg.debug("IsEOFException: true");
            return true;
        }
        // Matching is a case-sensitive prefix test; a null message skips it and the result is
        // false.
        if (t.getMessage() != null) {
            for (int i = 0; i < EOF_STRINGS.length; i++) {
                if (t.getMessage().startsWith(EOF_STRINGS[i])) {
                    Msg.debug("isEOFException: message matches: {0}", EOF_STRINGS[i]);
                    return true;
                }
            }
        }
        Msg.debug("isEOFException: false");
        return false;
    }
}
