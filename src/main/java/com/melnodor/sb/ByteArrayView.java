package com.melnodor.sb;

import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * An immutable view into an array.
 *
 * These are immutable so they can be shared freely without
 * synchronized access.
 *
 * Note that equality and hashcode for ByteArrayViews is based
 * solely on the portion that this looks at of its underlying
 * byte array. This allows for two ByteArrayViews over different
 * byte arrays to be equal by virtue of the bytes which are
 * included in their views.
 */
@SuppressWarnings("serial")
public abstract class ByteArrayView
implements Serializable, Comparable<ByteArrayView>, Cloneable, CloneableData {

	/**
	 * One shared manipulator does every string/byte conversion in this class.
	 */
	private static final StringManipulator sms = StringManipulator.getManipulator();

	/**
	 * Create a ByteArrayView from a byte array.
	 * Does **not** copy bytes; does **not** defensively copy the array. If you pass in a mutable array,
	 * then you run the risk that your view will change while a user is inspecting it,
	 * particularly if you change the array after creating the view.
	 *
	 * @param bytes Byte array i.e. data. Data will not be changed.
	 * @return ByteArrayView for bytes
	 */
	public static ByteArrayView makeView( byte [] bytes ) {
		// A null array gives a null view, not an empty one.
		return bytes == null ? null
				: makeView(bytes, 0, bytes.length);
	}

	/**
	 * Create a ByteArrayView from a byte array using offset and length info.
	 * Does **not** copy bytes; does **not** defensively copy the array. If you pass in a mutable array,
	 * then you run the risk that your view will change while a user is inspecting it,
	 * particularly if you change the array after creating the view.
	 *
	 * @param bytes Byte array i.e. data. Data will not be changed.
	 * @param offset Offset into bytes to begin looking at.
	 * @param length Number of bytes in view.
	 * @return ByteArrayView for bytes[offset:offset+length-1]
	 */
	public static ByteArrayView makeView(
			final byte [] bytes, final int offset, final int length) {
		// Offset and length are passed through unchecked. The view shares the caller's array.
		return bytes == null ? null :
			new DirectByteArrayView(bytes, offset, length);
	}

	/**
	 * Create a ByteArrayView, defensively copying the passed in array which will
	 * contain all bytes from the passed in array.
	 *
	 * @param bytes Byte array i.e. data. Data will not be changed.
	 * @return ByteArrayView over a copy of bytes
	 */
	public static ByteArrayView makeCopiedView(final byte [] bytes) {
		return bytes == null ? null
				: makeCopiedView(bytes, 0, bytes.length);
	}
	/**
	 * Create a ByteArrayView, defensively copying the passed in bytes into
	 * a new byte array i.e. this input data will be included in the
	 * returned ByteArrayView but is not shared with the inputted array.
	 *
	 * @param bytes data. Data will not be changed.
	 * @param offset Offset into bytes to begin looking at.
	 * @param length Number of bytes in view.
	 * @return ByteArrayView for bytes[offset:offset+length-1] such that this
	 *    shares no data with the inputted array.
	 */
	public static ByteArrayView makeCopiedView(
			final byte [] bytes, final int offset, final int length) {
		if ( bytes == null ) return null;
		// The copy is sized to the window alone, so the new view always starts at offset 0.
		final byte [] newBytes = new byte[length];
		Util.arraycopy(bytes, offset, newBytes, 0, length);
		return new DirectByteArrayView(newBytes, 0, newBytes.length);
	}

	/**
	 * Make a view over the bytes from this string as encoded by the string manipulator.
	 * @param s String source
	 * @return ByteArrayView of bytes in s
	 */
	public static ByteArrayView makeView(final String s) {
		// The bytes depend on the manipulator's encoding, so equal strings give equal views.
		return makeView(sms.stringToBytes(s));
	}

	/**
	 * Get a sub-ByteArrayView on this view. Does **not** copy bytes. If possible
	 * return a view of an underlying ByteArray view instead of an extreme
	 * depth of views on views.
	 * @param offset Offset from this view's offset
	 * @param length Number of bytes to include
	 * @return ByteArrayView on this view
	 */
	public abstract ByteArrayView slice(int offset, int length);

	/**
	 * Returns a ByteBuffer view of this ByteArrayView starting at the passed in offset
	 * for len bytes. It is an error for this ByteArrayView not to have len bytes
	 * starting at offset.
	 * @param offset Offset into ByteArrayView
	 * @param len Length to buffer
	 * @return ByteBuffer of these bytes [offset, offset+len-1]
	 */
	public abstract ByteBuffer view(int offset, int len);
	/**
	 * Returns a ByteBuffer view of this ByteArrayView.
	 * @return ByteBuffer of these bytes [offset, offset+len-1]
	 */
	public abstract ByteBuffer view();

	/** @return The internal byte array, which should not be modified. */
	public abstract byte [] array();
	/** @return the offset into the underlying object at which this view starts */
	public abstract int offset();
	/** @return the length of this view. */
	public abstract int length();

	/**
	 * Create a new ByteArrayView whose data is a copy of the
	 * data from this view. This is guaranteed to return
	 * a ByteArrayView that does not share any data with this
	 * ByteArray.
	 *
	 * @param offset Offset from this view's offset
	 * @param length Number of bytes to include
	 * @return ByteArrayView made from a copy of location specified of the data in this ByteArrayView.
	 */
	public abstract ByteArrayView copy(int offset, int length);

	/**
	 * Create a new ByteArrayView whose data is a copy of the
	 * data from this view. This is guaranteed to return
	 * a ByteArrayView that does not share any data with this
	 * ByteArray.
	 *
	 * @return ByteArrayView made from a copy of all the data in this ByteArrayView.
	 */
	public abstract ByteArrayView copy();

	/**
	 * Clone is a deep copy, so the clone never shares the array.
	 */
	@Override
	public ByteArrayView clone() { return copy(); }

	/**
	 * Return an array of bytes which is the copy of these bytes.
	 * The caller of copyBytes is allowed to modify this
	 * byte array.
	 * @param offset Offset at which to start measuring
	 * @param length Number of bytes to contain in this ByteArrayView
	 * @return byte array for this view
	 */
	public abstract byte [] copyBytes(int offset, int length);

	/**
	 * Return an array of bytes which is the copy of these bytes.
	 * The caller of copyBytes is allowed to modify this
	 * byte array.
	 *
	 * @return byte array for this view
	 */
	public abstract byte [] copyBytes();

	/**
	 * Lexicographic comparison between two byte arrays,
	 * comparing the bytes as signed values; a shorter view
	 * with an equal prefix sorts first.
	 */
	@Override
	public int compareTo(final ByteArrayView rhs ) {
		byte [] mData = array();
		byte [] oData = rhs.array();
		int mi = this.offset();
		// The limit is measured in this view's indices and covers only the shorter length.
		int mLimit = mi+Math.min(this.length(), rhs.length());
		int oi = rhs.offset();
		while ( mi < mLimit ) {
			if ( mData[mi] != oData[oi] ) {
				// Bytes compare signed, each in -128..127, so the difference cannot overflow.
				// Example: 0x7F - 0x80 = 127 - (-128) = 255, so 0x80 sorts before 0x7F.
				return mData[mi] - oData[oi];
			}
			++mi;
			++oi;
		}
		// An equal prefix puts the shorter view first. For example, lengths 3 and 5 give -2.
		return this.length()-rhs.length();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		if ( obj==this ) return true;
		if ( obj instanceof ByteArrayView ) {
			ByteArrayView rhs = (ByteArrayView)obj;
			// Checking length first means the loop below cannot index past rhs's window.
			if ( this.length() != rhs.length() ) {
				return false;
			}
			// The same array and offset with equal lengths means the same bytes, so the scan is
			// skipped.
			if ( this.array()==rhs.array() && this.offset()==rhs.offset() ) {
				// If the same byte array and offset, then know that lengths are the same and
				// done so just return true;
				return true;
			}

			int mi = this.offset();
			int mLimit = mi+this.length();
			byte [] oData = rhs.array();
			byte [] mData = array();
			int oi = rhs.offset();
			while ( mi < mLimit ) {
				if ( oData[oi++] != mData[mi++] ) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		byte [] bytes = array();
		// A view with no array hashes to 0.
		if ( bytes == null ) {
			return 0;
		}
		int p = offset();
		int limit = p + length();
		int result = 1;
		for ( ; p<limit; ++p ) {
			// Only bytes inside the window count, so equal contents in different arrays hash
			// alike, matching equals. Example: bytes {1, 2} give 31*(31*1 + 1) + 2 = 994.
			result = 31*result + (int)bytes[p];
		}
		return result;
	}

	/**
	 * Returns the byte at the given position within this view.
	 * @param pos Position relative to this view's offset
	 * @return the byte at that position
	 */
	public byte get(final int pos) {
		// pos is not checked against length(), so it can read past the view while still inside the
		// array.
		return array()[this.offset()+pos];
	}

	/**
	 * Get a String representation of this view, shortened with "..." for views of 16 or more bytes.
	 * @return String
	 */
	@Override
	public String toString() {
		// Views of 16 bytes or more show only their first 13 bytes, followed by "...".
		if ( this.length() < 16 ) {
			return asString();
		}
		return sms.bytesToString(array(),this.offset(),13)+"...";
	}

	/**
	 * Get a String representation of this view,
	 * regardless of the length of this ByteArrayView.
	 * @return String
	 */
	public final String asString() {
		return sms.bytesToString(array(),offset(),length());
	}

	/**
	 * A view straight onto a byte array: no copying and no bounds checks.
	 */
	public static final class DirectByteArrayView extends ByteArrayView {

		private final byte [] bytes;
		private final int offset;
		private final int length;

		public DirectByteArrayView(final byte [] bytes, final int offset, final int length) {
			this.bytes = bytes;
			this.offset = offset;
			this.length = length;
		}

		/** Slices the underlying array directly, so views never nest. */
		@Override
		public ByteArrayView slice(final int offset, final int length) {
			return new DirectByteArrayView(bytes, this.offset+offset, length);
		}

		/** The buffer's position 0 is the view's offset 0. */
		@Override
		public ByteBuffer view(final int offset, final int len) {
			return ByteBuffer.wrap(bytes, this.offset+offset, len).slice();
		}

		@Override
		public ByteBuffer view() { return view(0, length); }

		@Override
		public byte [] array() { return bytes; }

		@Override
		public int offset() { return offset; }

		@Override
		public int length() { return length; }

		@Override
		public ByteArrayView copy(final int offset, final int length) {
			return new DirectByteArrayView(copyBytes(offset, length), 0, length);
		}

		@Override
		public ByteArrayView copy() { return copy(0, length); }

		@Override
		public byte [] copyBytes(final int offset, final int length) {
			final byte [] newBytes = new byte[length];
			System.arraycopy(bytes, this.offset+offset, newBytes, 0, length);
			return newBytes;
		}

		@Override
		public byte [] copyBytes() { return copyBytes(0, length); }
	}
}
