package com.melnodor.sb.util;

import java.text.CharacterIterator;

/**
 * A CharacterIterator with extra methods to include and enable byte position
 * tracking.
 */
public class UnicodeByteTrackingCharacterIterator implements CharacterIterator, Cloneable,
        ByteTrackingCharacterIterator {
    // The string we are iterating over
    byte[] string;

    /**
     * Decoded chars of the same text as string; pos is always the byte offset of charPos, and
     * every move keeps the two in step.
     */
    char[] charString;

    // the number of bytes to the first character, abs
    int begin;

    // the end of the string we are iterating over, abs
    int end;

    // our current byte position, abs
    int pos;

    // the number of chars to the first character, abs
    int charBegin;

    // the end of the string we are iterating over for chars, abs
    int charEnd;

    // our current char position, abs
    int charPos;

    private final StringManipulator strmanip = StringManipulator.getManipulator();

    /**
     * Reads both array lengths, so both arrays must be set first. pos and charPos are left at
     * their default 0, the start of the text.
     */
    private void initializeToDefaults() {
        charBegin = 0;
        begin = 0;
        charEnd = charString.length;
        end = string.length;
    }

    public UnicodeByteTrackingCharacterIterator(String string) {
        this.string = strmanip.stringToBytes(string);
        this.charString = string.toCharArray();
        initializeToDefaults();
    }

    public UnicodeByteTrackingCharacterIterator(byte[] string) {
        this.string = string;
        this.charString = strmanip.bytesToString(string).toCharArray();
        initializeToDefaults();
    }

    public UnicodeByteTrackingCharacterIterator(char[] charString) {
        this.string = strmanip.stringToBytes(new String(charString));
        this.charString = charString;
        initializeToDefaults();
    }

    /**
     * The position is checked against a range that still spans the whole text, because begin and
     * end have not been narrowed yet.
     */
    public UnicodeByteTrackingCharacterIterator(String string, int charPos) {
        this(string);
        setCharIndex(charPos);
    }

    public UnicodeByteTrackingCharacterIterator(byte[] string, int charPos) {
        this(string);
        setCharIndex(charPos);
    }

    public UnicodeByteTrackingCharacterIterator(char[] charString, int charPos) {
        this(charString);
        setCharIndex(charPos);
    }

    /**
     * The position must be set before begin and end. setBeginCharIndex rejects a begin past
     * charPos and setEndCharIndex rejects an end before it, so charPos has to lie within
     * [charBegin, charEnd].
     */
    public UnicodeByteTrackingCharacterIterator(String string, int charBegin, int charEnd,
            int charPos) {
        this(string, charPos);
        setBeginCharIndex(charBegin);
        setEndCharIndex(charEnd);
    }

    public UnicodeByteTrackingCharacterIterator(byte[] string, int charBegin, int charEnd,
            int charPos) {
        this(string, charPos);
        setBeginCharIndex(charBegin);
        setEndCharIndex(charEnd);
    }

    public UnicodeByteTrackingCharacterIterator(char[] charString, int charBegin, int charEnd,
            int charPos) {
        this(charString, charPos);
        setBeginCharIndex(charBegin);
        setEndCharIndex(charEnd);
    }

    /** Return the current character */
    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#current()
     */
    @Override
    public char current() {
        // charPos == charEnd is a legal resting place, but it has no character, so DONE is
        // returned there.
        if (getCharIndex() >= getBeginCharIndex() && getCharIndex() < getEndCharIndex()) {
            return charString[getCharIndex()];
        }
        return CharacterIterator.DONE;
    }

    /** Return the first character and reset beginning */
    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#first()
     */
    @Override
    public char first() {
        // Goes through setIndex so that the byte position moves with the char position.
        setIndex(getBeginIndex());
        return current();
    }

    /** Returns the first char index in the string. */
    public int getBeginCharIndex() {
        return charBegin;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#getBeginIndex()
     */
    @Override
    public int getBeginIndex() {
        return this.getBeginCharIndex();
    }

    /** Returns the first byte index in the string. */
    @Override
    public int getBeginByteIndex() {
        return begin;
    }

    /** Set the first char index in the string. */
    protected int setBeginCharIndex(int charBegin) {
        if (charBegin < 0 || charBegin > charString.length) {
            throw new IllegalArgumentException();
        }
        if (this.charPos < charBegin) {
            throw new IllegalArgumentException();
        }
        if (this.charEnd < charBegin) {
            throw new IllegalArgumentException();
        }
        this.charBegin = charBegin;
        // getByteIndexAt walks from the current pos/charPos pair, so this relies on that pair
        // being in step.
        begin = getByteIndexAt(charBegin);
        return this.charBegin;
    }

    /** Set the first char index in the string. */
    protected int setBeginIndex(int charBegin) {
        return this.setBeginCharIndex(charBegin);
    }

    /** Returns the end char index in the string. */
    public int getEndCharIndex() {
        return charEnd;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#getEndIndex()
     */
    @Override
    public int getEndIndex() {
        return this.getEndCharIndex();
    }

    @Override
    public int getEndByteIndex() {
        return end;
    }

    /** Set the last char index in the string. */
    protected int setEndCharIndex(int charEnd) {
        if (charEnd < 0 || charEnd > charString.length) {
            throw new IllegalArgumentException();
        }
        if (this.charPos > charEnd) {
            throw new IllegalArgumentException();
        }
        if (this.charBegin > charEnd) {
            throw new IllegalArgumentException();
        }
        this.charEnd = charEnd;
        end = getByteIndexAt(this.charEnd);
        return this.charEnd;
    }

    /** Set the last char index in the string. */
    protected int setEndIndex(int charEnd) {
        return this.setEndCharIndex(charEnd);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#getIndex()
     */
    @Override
    public int getIndex() {
        return this.getCharIndex();
    }

    /** Returns the current char index in the string. */
    public int getCharIndex() {
        return charPos;
    }

    /** Returns the current byte index in the string. */
    @Override
    public int getByteIndex() {
        return pos;
    }

    /** Return the last character and reset the end */
    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#last()
     */
    @Override
    public char last() {
        // For an empty range this leaves the iterator at the end and returns DONE.
        if (getEndCharIndex() == getBeginCharIndex()) {
            setCharIndex(getEndCharIndex());
        } else {
            setCharIndex(getEndCharIndex() - 1);
        }
        return current();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#next()
     */
    @Override
    public char next() {
        // The iterator may step onto charEnd, which returns DONE; at charEnd it does not move. pos
        // is computed before charPos changes because getByteIndexAt measures from the old charPos.
        if (charPos < getEndCharIndex()) {
            pos = getByteIndexAt(charPos + 1);
            charPos++;
            return current();
        }
        return CharacterIterator.DONE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#previous()
     */
    @Override
    public char previous() {
        if (charPos > getBeginCharIndex()) {
            // As in next(), the byte offset is computed from the old charPos before it is
            // decremented.
            pos = getByteIndexAt(charPos - 1);
            charPos--;
            return current();
        }
        return CharacterIterator.DONE;
    }

    /** Sets the current char index and moves the byte position along with it. */
    public char setCharIndex(int charPosition) {
        if (charPosition < getBeginCharIndex() || charPosition > getEndCharIndex()) {
            throw new IllegalArgumentException();
        }
        // Must run before charPos is assigned: the walk starts from the old pos/charPos pair.
        pos = getByteIndexAt(charPosition);
        charPos = charPosition;
        return current();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.text.CharacterIterator#setIndex(int)
     */
    @Override
    public char setIndex(int charPosition) {
        return setCharIndex(charPosition);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.util.ByteTrackingCharacterIterator#setByteIndex(int)
     */
    @Override
    public char setByteIndex(int position) {
        // A byte position inside a multi-byte character rounds down to that character's first
        // byte. For chars of 1, 3 and 1 bytes, the char starts are at bytes 0, 1, 4 and 5, so
        // setByteIndex(2) lands on char 1 at byte 1.
        if (position < getBeginByteIndex() || position > getEndByteIndex()) {
            throw new IllegalArgumentException("position out of range [getBeginByteIndex(), "
                    + "getEndByteIndex()]");
        }
        if (position == getBeginByteIndex()) {
            return first();
        }
        // The end is handled here so the forward walk below never asks for the width of a char
        // past the last one.
        if (position == getEndByteIndex()) {
            pos = end;
            charPos = charEnd;
            return CharacterIterator.DONE;
        }

        int byteidx = pos;
        int charidx = charPos;
        if (pos < position) {
            int inc = bytesPerCharAt(charidx);
            while (byteidx + inc <= position) {
                byteidx += inc;
                charidx++;
                inc = bytesPerCharAt(charidx);
            }
        } else if (pos > position) {
            // Steps back while the previous char still starts at or after position; the check
            // after the loop then moves to the start of the char that contains position.
            int inc = bytesPerCharAt(charidx - 1);
            while (byteidx - inc >= position) {
                byteidx -= inc;
                charidx--;
                inc = bytesPerCharAt(charidx - 1);
            }
            if (byteidx > position) {
                byteidx -= inc;
                charidx--;
            }
        }
        pos = byteidx;
        charPos = charidx;
        return current();
    }

    /** Returns the corresponding byte index given the specified char index */
    private int getByteIndexAt(int charPosition) {
        // Cost is linear in the distance from the current char position, not from 0. Position 0
        // maps to byte 0; a negative position or one past the array gives -1.
        if (charPosition > 0 && charPosition <= charString.length) {
            int byteidx = pos;
            if (charPos < charPosition) {
                for (int i = charPos; i < charPosition; i++) {
                    byteidx += bytesPerCharAt(i);
                }
            } else if (charPos > charPosition) {
                for (int i = charPos - 1; i >= charPosition; i--) {
                    byteidx -= bytesPerCharAt(i);
                }
            }
            return byteidx;
        }
        if (charPosition == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns the number of bytes of the multi-byte character at the given char position. Returns -1
     * if charPosition is out of bounds.
     */
    private int bytesPerCharAt(int charPosition) {
        if (charPosition >= 0 && charPosition < charString.length) {
            return strmanip.bytesPerChar(charString[charPosition]);
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public UnicodeByteTrackingCharacterIterator clone() {
        // Rebuilt from the chars, so the byte array is re-encoded rather than shared; the range
        // and position are copied.
        return new UnicodeByteTrackingCharacterIterator(this.charString, charBegin, charEnd, charPos);
    }
}
