/*
 * Presents a byte array as a CharacterIterator in which each byte becomes one char from 0 to 255,
 * so char indices and byte indices are the same; the byte-index methods just delegate to the
 * char-index ones. The position may rest at the end index, where current() yields DONE. A clone
 * gets its own position but shares the same array.
 */
package com.melnodor.sb.util;

import java.text.CharacterIterator;

public class SbCharacterIterator
    implements ByteTrackingCharacterIterator, CharacterIterator, Cloneable
{
    byte[] string;
    int begin;
    int end;
    int pos;
    
    public SbCharacterIterator(byte[] string) {
        this(string, 0);
    }
    
    public SbCharacterIterator(byte[] string, int pos) {
        this(string, 0, string.length, pos);
    }
    
    public SbCharacterIterator(byte[] string, int begin, int end, int pos) {
        this.string = string;
        this.begin = begin;
        this.end = end;
        this.pos = pos;
    }
    
    @Override
    public char current() {
        // The array-length check covers an end index past the array, which the constructors do not
        // validate.
        if (getIndex() >= 0 && getIndex() < getEndIndex() && getIndex() < string.length) {
            // Masking keeps bytes unsigned: byte -1 becomes char 255, not 65535.
            return (char)(string[getIndex()] & 0xFF);
        }
        return CharacterIterator.DONE;
    }
    @Override
    public char first() {
        setIndex(getBeginIndex());
        return current();
    }
    @Override
    public int getBeginIndex() { return begin; }
    @Override
    public int getEndIndex() { return end; }
    @Override
    public int getIndex() { return  pos; }
    @Override
    public char last() {
        // For an empty range the position is set to end, since end - 1 would fall below begin and
        // setIndex would throw.
        if (string.length == 0 || getEndIndex() == getBeginIndex()) {
            setIndex(getEndIndex());
        } else {
            setIndex(getEndIndex() - 1);
        }
        return current();
    }

    @Override
    public char next() {
        // The position may advance onto end, giving DONE; once there, later calls return DONE
        // without moving.
        if (pos < getEndIndex()) {
            pos++;
            return current();
        }
        return CharacterIterator.DONE;
    }
    @Override
    public char previous() {
        if (pos > getBeginIndex()) {
            pos--;
            return current();
        }
        return CharacterIterator.DONE;
    }
    @Override
    public char setIndex(int position) {
        // End itself is a legal position; anything outside begin..end throws.
        if (position < getBeginIndex() || position > getEndIndex()) {
            throw new IllegalArgumentException();
        } else {
            pos = position;
            return current();
        }
    }
    @Override
    public SbCharacterIterator clone() {
        return new SbCharacterIterator(string, begin, end, pos);
    }

    @Override
    public int getBeginByteIndex() {
        return getBeginIndex();
    }

    @Override
    public int getByteIndex() {
        return getIndex();
    }

    @Override
    public int getEndByteIndex() {
        return getEndIndex();
    }

    @Override
    public char setByteIndex(int position) {
        return setIndex(position);
    }
}
