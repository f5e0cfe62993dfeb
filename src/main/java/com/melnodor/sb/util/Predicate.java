package com.melnodor.sb.util;

/**
 * A predicate that returns true or false for its input.
 * 
 * @param <T>
 *            the type that this predicate can take as input
 */
public interface Predicate<T> {
    /**
     * This is the single abstract method, so a lambda can implement it.
     */
    boolean evaluate(T value);
}
