/*
 * Holds one statistics record for a single What kind: a cycle number, a time, and typed value
 * slots whose sizes and key-to-slot mapping come from that kind's key registry. Values go in and
 * out by key name through the put and get overloads. fillTuple writes cycle, the kind's ordinal,
 * time and a blob of all values into tuple fields 0 to 3, and fromTuple reads them back. toBytes
 * and fromBytes lay out the blob as little-endian ints, longs, strings, int arrays and long
 * arrays, in that order, with each string or array prefixed by its 4-byte length. StatsUtil's
 * encoders pool instances and reset them with clear.
 */
package com.melnodor.sb.monitor;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.StatsUtil.StatEncoder.KeyType;
import com.melnodor.sb.monitor.StatsUtil.What;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;

/**
 * A wrap class for StreamBase statistics data.
 * 
 */
public class StatTuplev3 {
	/**
	 * Taken from what.getKeys(); it fixes the length of every value array and maps each key name
	 * to its slot in the array of its type.
	 */
	private final KeyRegistry keys;
	private final What what;

	/**
	 * Cycle and time travel in their own tuple fields, not inside the data blob.
	 */
	private int cycle;
	private long time;

	/**
	 * One array per KeyType; a key's value lives at keys.index(type, name) in the array of that
	 * type.
	 */
	private final int[] ints;
	private final long[] longs;
	private final String[] strings;
	private final int[][] intss;
	private final long[][] longss;

	/**
	 * Fixed positions used by fillTuple and fromTuple, so the tuple schema must hold cycle, what,
	 * time and the data blob at positions 0 to 3.
	 */
	private static final int CYCLE_FIELD_INDEX = 0;
	private static final int WHAT_FIELD_INDEX = 1;
	private static final int TIME_FIELD_INDEX = 2;
	private static final int DATA_FIELD_INDEX = 3;

	/**
	 * Use this constructor to create stat data holders with the given cycle
	 * and time.
	 * 
	 * @param what
	 *            determines the type this statData is holding. We will create
	 *            arrays to hold those data in <i>what.getKeys()</i>
	 */
	public StatTuplev3(int cycle, long time, What what) {
		this.cycle = cycle;
		this.time = time;
		this.what = what;
		this.keys = what.getKeys();
		ints = new int[keys.count(KeyType.INT)];
		longs = new long[keys.count(KeyType.LONG)];
		strings = new String[keys.count(KeyType.STRING)];
		intss = new int[keys.count(KeyType.INT_ARRAY)][];
		longss = new long[keys.count(KeyType.LONG_ARRAY)][];
	}

	/**
	 * Leaves cycle and time at 0; StatEncoder sets both right after creating an instance this way,
	 * or fromTuple overwrites them.
	 */
	public StatTuplev3(What what) {
		this.what = what;
		this.keys = what.getKeys();
		ints = new int[keys.count(KeyType.INT)];
		longs = new long[keys.count(KeyType.LONG)];
		strings = new String[keys.count(KeyType.STRING)];
		intss = new int[keys.count(KeyType.INT_ARRAY)][];
		longss = new long[keys.count(KeyType.LONG_ARRAY)][];
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	/**
	 * add a new data into this stat-tuple.
	 * 
	 * @param k
	 * @param v
	 */
	public void put(String k, long v) {
		// The put and get overloads choose the typed array from the Java type of the value, so a
		// key must be used with the type it was registered under.
		longs[keys.index(KeyType.LONG, k)] = v;
	}

	public void put(String k, int v) {
		ints[keys.index(KeyType.INT, k)] = v;
	}

	public void put(String k, String v) {
		strings[keys.index(KeyType.STRING, k)] = v;
	}

	/**
	 * Array arguments are kept by reference, so later changes made by the caller show up here and
	 * in the next serialization.
	 */
	public void put(String k, long[] v) {
		longss[keys.index(KeyType.LONG_ARRAY, k)] = v;
	}

	public void put(String k, int[] v) {
		intss[keys.index(KeyType.INT_ARRAY, k)] = v;
	}

	public int[] getIntArray(String k) {
		return intss[keys.index(KeyType.INT_ARRAY, k)];
	}

	public long[] getLongArray(String k) {
		return longss[keys.index(KeyType.LONG_ARRAY, k)];
	}

	public int getInt(String k) {
		return ints[keys.index(KeyType.INT, k)];
	}

	public long getLong(String k) {
		return longs[keys.index(KeyType.LONG, k)];
	}

	public String getString(String k) {
		return strings[keys.index(KeyType.STRING, k)];
	}

	/**
	 * clear all data in this class.
	 */
	public void clear() {
		// Resets every value so a pooled instance can be reused; cycle and time keep their old
		// values until StatEncoder.newStatTuple or fromTuple sets them.
		Arrays.fill(ints, 0);
		Arrays.fill(longs, 0);
		Arrays.fill(intss, null);
		Arrays.fill(longss, null);
		Arrays.fill(strings, null);
	}

	public int cycle() {
		return cycle;
	}

	public long time() {
		return time;
	}

	public What what() {
		return what;
	}

	public Tuple marshalTo(Tuple t) {
		// The What's encoder fills the tuple and then clears this instance and returns it to the
		// pool, so after a successful call it must not be used.
		return what().marshal(t, this);
	}

	protected void fillTuple(Tuple t) throws NullValueException,
			TupleException {
		t.setInt(CYCLE_FIELD_INDEX, cycle);
		t.setLong(TIME_FIELD_INDEX, time);
		// The kind is stored as its enum ordinal; StatsUtil.toStatTuple reads it back to pick the
		// decoder.
		t.setInt(WHAT_FIELD_INDEX, what.ordinal());
		t.setBlobBuffer(DATA_FIELD_INDEX, ByteArrayView.makeView(toBytes()));
	}

	protected void fromTuple(Tuple t) throws NullValueException,
			TupleException {
		// The what field is not read: this instance's What already fixes the key layout the blob
		// must match.
		cycle = t.getInt(CYCLE_FIELD_INDEX);
		time = t.getLong(TIME_FIELD_INDEX);
		fromBytes(t.getBlobBuffer(DATA_FIELD_INDEX).copyBytes());
	}

	private byte[] toBytes() {
		// The exact size is computed first: 4 bytes per int, 8 per long, and for each string or
		// array a 4-byte length plus 2 bytes per char, 4 per int or 8 per long. For example, 2
		// ints, 1 long, the string "ab" and one null int array give 8 + 8 + 8 + 4 = 28 bytes.
		int size = 4 * ints.length + 8 * longs.length;
		for (int[] is : intss) {
			size += 4 + 4 * (is == null ? 0 : is.length);
		}
		for (long[] ls : longss) {
			size += 4 + 8 * (ls == null ? 0 : ls.length);
		}
		for (String s : strings) {
			size += 4 + 2 * (s == null ? 0 : s.length());
		}

		byte[] data = new byte[size];
		int pos = 0;
		// pos advances by the value that each put call returns.
		for (int i : this.ints) {
			pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos, i);
		}
		for (long l : this.longs) {
			pos += ByteArrayUtils.LITTLE_ENDIAN.putLong(data, pos, l);
		}
		// Strings are written before the int and long arrays, and fromBytes reads the sections in
		// this same order; null and empty strings both get length 0.
		for (String s : this.strings) {
			if (Util.isEmpty(s)) {
				pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos, 0);
			} else {
				pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos,
						s.length());
				for (char c : s.toCharArray()) {
					// Each UTF-16 char is written as a 2-byte short; the cast keeps all 16 bits,
					// so fromBytes restores the char exactly.
					pos += ByteArrayUtils.LITTLE_ENDIAN.putShort(data, pos,
							(short) c);
				}
			}
		}
		for (int[] is : this.intss) {
			// A null array is written as length 0 and comes back from fromBytes as an empty array,
			// not null.
			if (is == null) {
				pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos, 0);
			} else {
				pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos,
						is.length);
				for (int i : is) {
					pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos, i);
				}
			}
		}
		for (long[] ls : this.longss) {
			if (ls == null) {
				pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos, 0);
			} else {
				pos += ByteArrayUtils.LITTLE_ENDIAN.putInt(data, pos,
						ls.length);
				for (long l : ls) {
					pos += ByteArrayUtils.LITTLE_ENDIAN.putLong(data, pos, l);
				}
			}
		}
		// Throws if the bytes written differ from the size computed above.
		if (pos != data.length) {
			throw new StreamBaseRuntimeException(
					Msg.format("bytes not match pos: {0}, length: {1}", pos,
							data.length));
		}
		return data;
	}

	private void fromBytes(byte[] data) {
		// Section lengths come from the registry counts, not from the blob, so the blob must have
		// been written for the same What. A zero length gives an empty string or array, never
		// null.
		int pos = 0;
		for (int c = 0; c < keys.count(KeyType.INT); ++c) {
			ints[c] = ByteArrayUtils.LITTLE_ENDIAN.getInt(data, pos);
			pos += 4;
		}
		for (int c = 0; c < keys.count(KeyType.LONG); ++c) {
			longs[c] = ByteArrayUtils.LITTLE_ENDIAN.getLong(data, pos);
			pos += 8;
		}
		for (int c = 0; c < keys.count(KeyType.STRING); ++c) {
			// The 4-byte length prefix sizes the char array directly.
			char[] cs = new char[ByteArrayUtils.LITTLE_ENDIAN.getInt(data,
					pos)];
			pos += 4;
			for (int j = 0; j < cs.length; ++j) {
				cs[j] = (char) ByteArrayUtils.LITTLE_ENDIAN.getShort(data,
						pos);
				pos += 2;
			}
			strings[c] = String.copyValueOf(cs);
		}

		for (int c = 0; c < keys.count(KeyType.INT_ARRAY); ++c) {
			int[] is = new int[ByteArrayUtils.LITTLE_ENDIAN.getInt(data,
					pos)];
			pos += 4;
			for (int j = 0; j < is.length; ++j) {
				is[j] = ByteArrayUtils.LITTLE_ENDIAN.getInt(data, pos);
				pos += 4;
			}
			intss[c] = is;
		}

		for (int c = 0; c < keys.count(KeyType.LONG_ARRAY); ++c) {
			long[] ls = new long[ByteArrayUtils.LITTLE_ENDIAN.getInt(data,
					pos)];
			pos += 4;
			for (int j = 0; j < ls.length; ++j) {
				ls[j] = ByteArrayUtils.LITTLE_ENDIAN.getLong(data, pos);
				pos += 8;
			}
			longss[c] = ls;
		}

		// Checked only when assertions are enabled.
		assert pos == data.length;
	}
}
