package com.melnodor.sb.util;

import java.text.CharacterIterator;

/**
 * A CharacterIterator that also reports where each character lies in a byte source. Byte indices
 * and char indices advance separately, since one character can span a range of bytes. clone()
 * narrows its return type so copies keep the byte tracking.
 */
public interface ByteTrackingCharacterIterator extends CharacterIterator
{
  /**
   * {@inheritDoc}
   */
  @Override
  char current();
  
  /**
   * {@inheritDoc}
   */
  @Override
  char first();

  /**
   * Returns the byte offset where the current character begins, mapping
   * "current()" to a range of bytes in the underlying source stream.
   * @return the current byte offset from zero (0).
   */
  int getBeginByteIndex();

  /**
   * Returns the byte offset following the current character.
   * @return the byte offset from zero (0).
   */
  int getEndByteIndex();
 
  /**
   * Returns the current byte index.
   * @return the current byte index.
   */
  int getByteIndex();

  /**
   * {@inheritDoc}
   */
  @Override
  char last();

  /**
   * {@inheritDoc}
   */
  @Override
  char next();

  /**
   * {@inheritDoc}
   */
  @Override
  char previous();
  
  /**
   * Set the current byte index in the string to the specified value and
   * return the current character at that position.
   * @param byteIndex align the underlying stream with the given byteIndex
   * @return the current character at the new position
   */
  char setByteIndex(int byteIndex);

  /**
   * {@inheritDoc}
   */
  @Override
  ByteTrackingCharacterIterator clone();
}
