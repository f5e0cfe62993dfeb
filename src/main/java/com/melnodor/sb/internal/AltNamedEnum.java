package com.melnodor.sb.internal;

import java.util.List;

/**
 * An enum that supplies alternative names for its values.
 */
public interface AltNamedEnum {
    /**
     * Alternative names for the enum values.
     */
    List<String> altNames();
}
