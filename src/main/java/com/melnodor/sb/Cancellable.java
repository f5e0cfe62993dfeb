package com.melnodor.sb;

/**
 * Cancellable is an interface used as a return value of method calls which start ongoing or background
 * operations the caller may need to prematurely terminate.
 */
public interface Cancellable {

    /**
     * Cancels the operation which this Cancellable represents.
     */
    void cancel();

}
