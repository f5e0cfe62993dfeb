package com.melnodor.sb.util;

/**
 * A variant of {@link Cloneable} that exposes {@code clone()} as a public method.
 */
public interface SBCloneable extends Cloneable {
    /**
     * Create a copy of the implementing object. If the implementing
     * object cannot be cloned, the implementation should throw 
     * {@link CloneNotSupportedException}. See {@link Cloneable}.
     *
     * @return An object that must be cast to the class type 
     * of the implementing object, containing a copy of the original object.
     * 
     * @throws CloneNotSupportedException If the implementing object cannot be copied.
     */
    Object clone() throws CloneNotSupportedException;
}
