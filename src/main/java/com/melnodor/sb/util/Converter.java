package com.melnodor.sb.util;

/**
 * Converts a value of one type into another.
 *
 * @param <O> the output type
 * @param <I> the input type
 */
public interface Converter<O, I> {
    O convert(I input);
}
