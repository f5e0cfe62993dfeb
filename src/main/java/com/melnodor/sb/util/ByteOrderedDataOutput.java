package com.melnodor.sb.util;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ByteOrderedDataOutput is a buffer-backed DataOutput implementation that
 * writes multi-byte values in either big or little endian byte order, as
 * chosen by the ByteOrder given at construction.
 */
public class ByteOrderedDataOutput
  extends BufferOutputStream
  implements DataOutput
{
  private final static StringManipulator
    _STRING_MANIPULATOR = StringManipulator.getManipulator();

  private final boolean reverseBytes;
  private final DataOutputStream out;

  public ByteOrderedDataOutput(int initialSize, ByteOrder order)
  {
    super(initialSize);
    // Only LITTLE_ENDIAN turns on byte reversal. Any other order is written as DataOutputStream
    // writes it natively, which is big endian.
    reverseBytes = order == ByteOrder.LITTLE_ENDIAN;
    // The DataOutputStream writes through to this object, so multi-byte values land in the same
    // buffer as single bytes from write().
    out = new DataOutputStream(this);
  }

  public ByteOrder getByteOrder()
  {
    return reverseBytes ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
  }

  /**
   * Advance the position of this buffer to the next word boundary. The
   * advancing does not write any data.
   */
  public void advanceToWordBoundary()
  {
    setPosition(BitOps.roundToWord(getPosition()));
  }

  /**
   * Advance the position of this buffer by N bytes. The advancing does not
   * write any data.
   *
   * @param bytes number of bytes to advance the position.
   */
  public void advance(int bytes)
  {
    setPosition(getPosition() + bytes);
  }

  /**
   * Writes to the output stream a <code>Boolean</code> value. If the
   * argument <code>b</code> is <code>true</code>, the byte value
   * <code>(byte)1</code> is written; if <code>b</code> is
   * <code>false</code>, the byte value <code>(byte)0</code> is written.
   * The byte written is always one byte wide.
   * 
   * @param b the <code>boolean</code> value to be written.
   * @see java.io.DataInputStream#readUnsignedByte()
   * @see java.io.DataInputStream#readUnsignedShort()
   */
  public void writeBoolean(boolean b)
  {
    super.write(b ? 1 : 0);
  }

  /**
   * Writes to the output stream a <code>byte</code> value, which is
   * the lower 8 bits of the integer argument <code>v</code>, ignoring the
   * upper 24 bits of <code>v</code>. 
   * The byte written is always one byte wide.
   * 
   * @param b the <code>byte</code> to be written.
   * @see java.io.DataInputStream#readUnsignedByte()
   * @see java.io.DataInputStream#readUnsignedShort()
   */
  public void writeByte(int b)
  {
    super.write(b);
  }

  /**
   * Writes the bytes of a <code>String</code>, as produced by the string
   * manipulator, to the output stream.
   * 
   * @param s the <CODE>String</CODE> value to be written.
   */
  public void writeBytes(String s)
  {
    // The string manipulator works out the byte length, so it can differ from s.length().
    int len = _STRING_MANIPULATOR.byteLength(s);
    // Space is made before getBuffer() is read, because the copy writes straight into the backing
    // array at the current position.
    ensureSpace(len);
    _STRING_MANIPULATOR.copyStringIntoBytes(s, getBuffer(), getPosition());
    // The copy bypasses the stream, so the position has to be advanced by hand.
    setPosition(getPosition() + len);
  }

  /**
   * Writes a <code>char</code> as an unsigned 16-bit value.
   * 
   * @param c the <code>char</code> value to be written.
   * @see #writeShort
   */
  public void writeChar(int c)
  {
    // Going through writeShort means chars follow this output's byte order, unlike writeUTF.
    writeShort(c);
  }

  /**
   * Writes a <code>String</code> using the writeChar method.
   * 
   * @param s    the <code>String</code> of chars to be written.
   */
  public void writeChars(String s)
  {
    // Each char takes two bytes and no length is written, so a reader must know the count
    // beforehand.
    int len = s.length();

    for (int i = 0 ; i < len ; i++)
      writeChar(s.charAt(i));
  }

  /**
   * Writes a <code>Double</code> value.  The floating-point value is
   * converted to an integer representation by calling the
   * Double.doubleToLongBits() method, which is then written to the output
   * stream as a long. 
   * 
   * @param d the <code>double</code> value to be written.
   */
  public void writeDouble(double d)
  {
    writeLong(Double.doubleToLongBits(d));
  }

  /**
   * Writes a <code>float</code> value.  The floating-point value is
   * converted to an integer representation by calling the
   * Float.floatToIntBits() method, which is then written to the output
   * stream as an int.
   * 
   * @param f the <code>float</code> value to be written.
   */
  public void writeFloat(float f)
  {
    writeInt(Float.floatToIntBits(f));
  }

  /**
   * Writes a <code>int</code> value.
   * Writes four bytes to the output stream in this output's byte order.
   * 
   * @param     i   the <code>int</code> to be written.
   */
  public void writeInt(int i)
  {
    try
    {
      // DataOutputStream always writes big endian, so reversing first gives little endian. For
      // example, 0x01020304 becomes the bytes 04 03 02 01.
      if (reverseBytes)
        out.writeInt(Integer.reverseBytes(i));
      else
        out.writeInt(i);
    }
    catch (IOException e)
    {
      // The DataOutput methods here declare no checked exception, so any IOException is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes a <code>long</code> value.
   * Writes eight bytes to the output stream in this output's byte order.
   * 
   * @param     l   the <code>long</code> to be written.
   */
  public void writeLong(long l)
  {
    try
    {
      if (reverseBytes)
        out.writeLong(Long.reverseBytes(l));
      else
        out.writeLong(l);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes a <code>short</code> value.
   * Writes two bytes to the output stream in this output's byte order.
   * 
   * @param     s   the <code>short</code> to be written.
   */
  public void writeShort(int s)
  {
    try
    {
      // Only the low 16 bits are kept. The cast truncates the same way DataOutputStream.writeShort
      // does.
      if (reverseBytes)
        out.writeShort(Short.reverseBytes((short) s));
      else
        out.writeShort(s);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes a <code>String</code> using modified UTF-8 encoding, prefixed
   * with a two-byte length, as DataOutputStream does.
   *
   * @param     str   the <code>String</code> to be written in UTF format.
   */
  public void writeUTF(String str)
  {
    try
    {
      // This is not byte-reversed: the two-byte length prefix is always big endian, whatever the
      // order. A string that encodes to more than 65535 bytes fails with a wrapped IOException.
      out.writeUTF(str);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Write a 4-byte length at the given 'pos' value specified. The length
   * counts the bytes after that 4-byte field up to the current position,
   * and the current position is restored afterwards.
   * @param pos write a 4-byte integer at the given position.
   */
  public void writeLengthFromPosition(int pos)
  {
    int end = getPosition();

    // The 4-byte length field itself is excluded. For example, pos 10 and end 30 give a length of
    // 16. Four bytes must already have been reserved at pos.
    int len = end - pos - 4;

    setPosition(pos);

    // writeInt applies this output's byte order to the length field.
    writeInt(len);

    // The position is restored so that later writes continue after the payload.
    setPosition(end);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ByteBuffer toByteBuffer()
  {
    ByteBuffer bb = super.toByteBuffer();
    
    // The returned buffer reads multi-byte values in the same order they were written.
    bb.order(reverseBytes ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    
    return bb;
  }
}
