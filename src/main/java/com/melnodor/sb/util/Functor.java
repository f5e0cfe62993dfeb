package com.melnodor.sb.util;

/**
 * Java functor (function object) implementation with a single argument. A
 * functor object can be submitted to a routine that requires a function.
 */
public interface Functor<Input, Output> {
    /**
     * The method to execute when the functor is invoked.
     * 
     * @param arg
     *            the parameter to the function
     * @return Output if there is a reasonable result
     */
    public Output run(Input arg) throws Exception;
}
