/*
 * Unit checks for the util package's containers and byte helpers. They cover RingBuffer in fixed
 * and growing modes, FixedSizeQueue, BlockingQueue's timeouts and close, ByteArrayUtils against
 * java.nio.ByteBuffer in both byte orders, Md5Helper, Base64, and Pair as a hash key. Each test
 * builds its own objects, so no state passes between tests.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;

public class BytesAndQueuesTest {

    @Test
    public void ringBufferKeepsOrderAcrossWrapAndGrowth() {
        // With growth off, offer on a full buffer returns false instead of overwriting anything.
        RingBuffer<Integer> fixed = new RingBuffer<Integer>(3, false);
        assertTrue(fixed.offer(1) && fixed.offer(2) && fixed.offer(3));
        assertFalse(fixed.offer(4));
        assertEquals(Integer.valueOf(1), fixed.poll());
        // The slot freed by poll is reused, and iteration still starts at the oldest element.
        assertTrue(fixed.offer(4));
        assertEquals(Arrays.asList(2, 3, 4), new ArrayList<Integer>(fixed));

        RingBuffer<Integer> growing = new RingBuffer<Integer>(2, true);
        growing.offer(1);
        growing.offer(2);
        // With capacity 2, the poll leaves the head at the second slot, so 3 wraps to the first
        // slot and 4 forces growth. The order 2, 3, 4, 5 must survive the copy.
        growing.poll();
        growing.offer(3); // wrapped
        growing.offer(4); // grows
        growing.offer(5);
        assertEquals(4, growing.size());
        assertEquals(Arrays.asList(2, 3, 4, 5), new ArrayList<Integer>(growing));
        assertEquals(Integer.valueOf(2), growing.peek());
        growing.clear();
        assertNull(growing.poll());
    }

    @Test
    public void fixedSizeQueueDropsOldest() {
        // With capacity 2, pushing "c" drops "a", the oldest element.
        FixedSizeQueue<String> q = new FixedSizeQueue<String>(2);
        q.push("a");
        q.push("b");
        q.push("c");
        assertEquals(2, q.size());
        assertEquals("b", q.pop());
        assertEquals("c", q.pop());
        try {
            // An empty pop throws NoSuchElementException rather than returning null.
            q.pop();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void blockingQueuePopTimeouts() throws Exception {
        BlockingQueue<String> q = new BlockingQueue<String>();
        assertNull(q.pop(BlockingQueue.POP_NO_WAIT));
        long start = System.nanoTime();
        assertNull(q.pop(50));
        // The 40 ms bound leaves 10 ms of slack for timer granularity.
        assertTrue(System.nanoTime() - start >= 40_000_000L);

        Thread pusher = new Thread(() -> {
            try {
                Thread.sleep(50);
                q.push("late");
            } catch (InterruptedException e) {
            }
        });
        pusher.start();
        // POP_WAIT_FOREVER blocks until the pusher adds its item after 50 ms.
        assertEquals("late", q.pop(BlockingQueue.POP_WAIT_FOREVER));
        pusher.join();

        q.push("x");
        assertEquals("x", q.pop(BlockingQueue.POP_NO_WAIT));
        q.push("y");
        q.close();
        // After close, pop returns null even though "y" was pushed, and push reports false.
        assertNull(q.pop(BlockingQueue.POP_WAIT_FOREVER));
        assertFalse(q.push("z"));
    }

    @Test
    public void byteArrayUtilsMatchByteBuffer() {
        for (ByteArrayUtils u : new ByteArrayUtils[] { ByteArrayUtils.LITTLE_ENDIAN, ByteArrayUtils.BIG_ENDIAN }) {
            // The array holds 27 bytes, one value of each width; every put returns the bytes it
            // wrote, so pos must end at 27.
            byte[] data = new byte[1 + 2 + 4 + 8 + 4 + 8];
            int pos = 0;
            pos += u.putByte(data, pos, (byte) -7);
            pos += u.putShort(data, pos, (short) -2);
            // The values have the high bit set, so both the sign and the byte order show in the
            // comparison.
            pos += u.putInt(data, pos, 0x81020304);
            pos += u.putLong(data, pos, 0x8102030405060708L);
            pos += u.putFloat(data, pos, 1.5f);
            pos += u.putDouble(data, pos, -2.25);
            assertEquals(data.length, pos);

            ByteBuffer bb = ByteBuffer.wrap(data).order(u.getByteOrder());
            assertEquals(-7, bb.get());
            assertEquals(-2, bb.getShort());
            assertEquals(0x81020304, bb.getInt());
            assertEquals(0x8102030405060708L, bb.getLong());
            assertEquals(1.5f, bb.getFloat(), 0);
            assertEquals(-2.25, bb.getDouble(), 0);

            // The offsets 0, 1, 3, 7, 15 and 19 are the running sums of the value widths.
            assertEquals(-7, u.getByte(data, 0));
            assertEquals(-2, u.getShort(data, 1));
            assertEquals(0x81020304, u.getInt(data, 3));
            assertEquals(0x8102030405060708L, u.getLong(data, 7));
            assertEquals(1.5f, u.getFloat(data, 15), 0);
            assertEquals(-2.25, u.getDouble(data, 19), 0);
        }
        assertEquals(ByteOrder.LITTLE_ENDIAN, ByteArrayUtils.get(ByteOrder.LITTLE_ENDIAN).getByteOrder());
        assertEquals(ByteOrder.BIG_ENDIAN, ByteArrayUtils.get(ByteOrder.BIG_ENDIAN).getByteOrder());
    }

    @Test
    public void md5HelperDigests() {
        Md5Helper md5 = new Md5Helper();
        md5.update("abc");
        assertEquals("900150983CD24FB0D6963F7D28E17F72", md5.toHexString());

        Md5Helper parts = new Md5Helper();
        // A boolean and an int must hash as if the text "t42" had been given, so the digests
        // match.
        parts.update(true);
        parts.update(42);
        Md5Helper whole = new Md5Helper();
        whole.update("t42");
        assertEquals(whole.toHexString(), parts.toHexString());
    }

    @Test
    public void base64RoundTripAndLineBreaks() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps values above 127 to negative bytes.
            data[i] = (byte) (i * 7);
        }
        String lines = Base64.encodeBytes(data);
        // 100 bytes encode to 136 characters, which the default options break into lines. Removing
        // the breaks must give exactly the DONT_BREAK_LINES output.
        assertTrue(lines, lines.contains("\n"));
        String oneLine = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
        assertFalse(oneLine.contains("\n"));
        assertEquals(oneLine, lines.replace("\n", ""));
        assertArrayEquals(data, Base64.decode(lines));
        assertArrayEquals(data, Base64.decode(oneLine));
        assertEquals("dXNlcjpwdw==", Base64.encodeBytes("user:pw".getBytes(StandardCharsets.US_ASCII), 8));
        byte[] text = (" x" + oneLine).getBytes(StandardCharsets.US_ASCII);
        // Decoding starts at offset 2, skipping the " x" prefix, and reads only the encoded
        // length.
        assertArrayEquals(data, Base64.decode(text, 2, oneLine.length()));
    }

    @Test
    public void base64RejectsBadText() {
        // '*' is outside the alphabet, and decode returns null rather than throwing.
        assertNull(Base64.decode("ab*d"));
    }

    @Test
    public void pairWorksAsMapKey() {
        Map<Pair<String, Integer>, String> map = new HashMap<Pair<String, Integer>, String>();
        map.put(Pair.create("s", 1), "one");
        map.put(Pair.create("s", 2), "two");
        // A null first element is a valid key, and pairs built by the constructor or by create
        // find the same entry.
        map.put(new Pair<String, Integer>(null, 1), "null");
        assertEquals("one", map.get(new Pair<String, Integer>("s", 1)));
        assertEquals("two", map.get(Pair.create("s", 2)));
        assertEquals("null", map.get(Pair.create((String) null, 1)));
        assertNull(map.get(Pair.create("s", 3)));
    }
}
