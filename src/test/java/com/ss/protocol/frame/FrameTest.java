/*
 * BaseFrame is built and parsed back, and corrupt frames must fail with a ParseException whose
 * error offset points at the check that failed. BaseFrameForWMV is checked for its own byte order
 * of length and command. BaseFrameFilter is fed chunks through one shared ByteBuffer in put, flip,
 * filter, compact order, and must emit whole frames while dropping garbage and frames with a bad
 * CS. The last test checks that FrameBuilder and FrameParser round-trip signed shorts.
 */
package com.ss.protocol.frame;

import com.ss.wmv.protocol.frame.BaseFrameForWMV;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FrameTest {
    private static final byte[] SRC = Arrays.copyOf(new byte[]{0x12, 0x34, 0x56}, 16);
    private static final byte[] DEST = Arrays.copyOf(new byte[]{0x65, 0x43, 0x21}, 16);

    /**
     * Every frame from this helper has the same type, command and ids; only the index and the data
     * differ.
     */
    private static BaseFrame frame(int index, byte... data) {
        return new BaseFrame(data, BaseFrame.TYPE_REQUEST, (byte) index, new byte[]{0x00, 0x1a}, SRC, DEST);
    }

    @Test
    public void baseFrameParsesBackToWhatWasBuilt() throws ParseException {
        // The index 0x85 is above 0x7F, so it checks that a byte which is negative in Java
        // survives the round trip.
        BaseFrame parsed = new BaseFrame(new BaseFrame(new byte[]{1, 2, 3}, BaseFrame.TYPE_MSG, (byte) 0x85,
                new byte[]{0x00, 0x50}, SRC, DEST).getBytes());
        assertEquals(BaseFrame.TYPE_MSG, parsed.getType());
        assertEquals((byte) 0x85, parsed.getIndex());
        assertArrayEquals(new byte[]{0x00, 0x50}, parsed.getCmd());
        assertArrayEquals(SRC, parsed.getSrcDeviceId());
        assertArrayEquals(DEST, parsed.getDestDeviceId());
        assertArrayEquals(new byte[]{1, 2, 3}, parsed.getData());
    }

    /** Asserts that the bytes are rejected, at the error offset that names the failed check. */
    private static void assertRejected(byte[] bytes, int errorOffset) {
        try {
            new BaseFrame(bytes);
            fail("parsed");
        } catch (ParseException e) {
            // Only the offset is compared, not the message, so the offset alone tells which check
            // rejected the bytes.
            assertEquals(errorOffset, e.getErrorOffset());
        }
    }

    @Test
    public void baseFrameRejectsBadFrames() {
        // A valid frame with one data byte; each case below clones it and corrupts exactly one
        // field.
        byte[] good = frame(1, (byte) 9).getBytes();
        // copyOf truncates or zero-pads a frame that has no data to 57 bytes, and the expected
        // offset 57 equals the number of bytes supplied.
        assertRejected(Arrays.copyOf(frame(1).getBytes(), 57), 57);

        byte[] head = good.clone();
        // Changing the second byte is reported at offset 0, so the head check covers at least
        // bytes 0 and 1.
        head[1] = 0x55;
        assertRejected(head, 0);

        byte[] length = good.clone();
        // Incrementing byte 3 is reported at offset 2, where the length field starts.
        length[3]++;
        assertRejected(length, 2);

        byte[] version = good.clone();
        version[4] = 0x02;
        assertRejected(version, 4);

        byte[] cs = good.clone();
        // XOR with 0x01 flips the lowest bit, so the last byte always changes, whatever its value.
        cs[cs.length - 1] ^= 0x01;
        assertRejected(cs, cs.length - 1);
    }

    @Test
    public void wmvFrameHasItsOwnLayout() throws ParseException {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);
        // 300 data bytes make the length exceed 255, so the high length byte is exercised.
        byte[] bytes = new BaseFrameForWMV(data, BaseFrame.TYPE_REQUEST, (byte) 4, new byte[]{(byte) 0x80, 0x01}, SRC, DEST).getBytes();
        // 44 + 300 bytes, less the 2 head bytes: 342 = 0x0156, low byte first.
        assertEquals(0x56, bytes[2] & 0xff);
        assertEquals(0x01, bytes[3] & 0xff);
        // The command is stored low byte first.
        assertEquals(0x01, bytes[7]);
        assertEquals((byte) 0x80, bytes[8]);

        // getCmd is expected to return {0x80, 0x01}, the order given to the constructor, so
        // parsing has to undo the low-byte-first storage.
        BaseFrameForWMV parsed = new BaseFrameForWMV(bytes);
        assertEquals(BaseFrame.TYPE_REQUEST, parsed.getType());
        assertEquals(4, parsed.getIndex());
        assertArrayEquals(new byte[]{(byte) 0x80, 0x01}, parsed.getCmd());
        assertArrayEquals(SRC, parsed.getSrcDeviceId());
        assertArrayEquals(DEST, parsed.getDestDeviceId());
        assertArrayEquals(data, parsed.getData());
    }

    /** Feeds one chunk the way the channels do, and returns the frames that it completes. */
    private static List<BaseFrame> feed(BaseFrameFilter filter, ByteBuffer buffer, byte[] chunk) {
        // Between calls the buffer stays in write mode. put appends the chunk after any bytes left
        // over from the previous call.
        List<BaseFrame> frames = new ArrayList<>();
        buffer.put(chunk);
        // flip switches to reading from position 0 up to the last byte written; without it, the
        // filter would read from the write position to the capacity.
        buffer.flip();
        // The filter is called until it returns null, so one chunk can yield several frames.
        for (BaseFrame frame; (frame = filter.filter(buffer)) != null; ) {
            frames.add(frame);
        }
        // compact moves the unread bytes, such as a partial frame, to the start of the buffer and
        // returns it to write mode for the next chunk.
        buffer.compact();
        return frames;
    }

    @Test
    public void filterYieldsWholeFramesFromAStream() {
        // One filter and one buffer are used for every step, so whatever one step leaves in the
        // buffer is carried into the next.
        BaseFrameFilter filter = new BaseFrameFilter();
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        byte[] first = frame(1, (byte) 1, (byte) 2).getBytes();
        byte[] second = frame(2, (byte) 3).getBytes();

        // A frame split across two chunks comes out once it is whole.
        assertTrue(feed(filter, buffer, Arrays.copyOf(first, first.length - 1)).isEmpty());
        // The single last byte completes the frame only because the earlier bytes were kept by
        // compact.
        List<BaseFrame> frames = feed(filter, buffer, Arrays.copyOfRange(first, first.length - 1, first.length));
        assertEquals(1, frames.size());
        assertArrayEquals(first, frames.get(0).getBytes());

        // Two frames in one chunk, one after the other.
        frames = feed(filter, buffer, BaseFrame.concat(first, second));
        assertEquals(2, frames.size());
        assertArrayEquals(first, frames.get(0).getBytes());
        assertArrayEquals(second, frames.get(1).getBytes());

        // Leading garbage is skipped.
        frames = feed(filter, buffer, BaseFrame.concat(new byte[]{0x01, (byte) 0xAA, 0x02, (byte) 0xBB}, second));
        assertEquals(1, frames.size());
        assertArrayEquals(second, frames.get(0).getBytes());

        // A frame with a bad CS is skipped; the next one comes out.
        byte[] bad = first.clone();
        // Flipping one bit of the last byte corrupts the CS; the filter must then still find the
        // next frame right behind it.
        bad[bad.length - 1] ^= 0x01;
        frames = feed(filter, buffer, BaseFrame.concat(bad, second));
        assertEquals(1, frames.size());
        assertArrayEquals(second, frames.get(0).getBytes());

        // Noise with no head is dropped but for its last byte, which may begin the next head.
        assertTrue(feed(filter, buffer, new byte[]{0x01, 0x02, 0x03, (byte) 0xAA}).isEmpty());
        // After compact, the position is the count of bytes kept, so 1 means only the trailing
        // 0xAA was kept.
        assertEquals(1, buffer.position());
        // second is sent without its first byte, so the frame is only complete if the 0xAA kept
        // from the noise is that byte.
        frames = feed(filter, buffer, Arrays.copyOfRange(second, 1, second.length));
        assertEquals(1, frames.size());
        assertArrayEquals(second, frames.get(0).getBytes());
    }

    @Test
    public void signedShortsReadBackAsWritten() {
        // -2 and -32768 need sign extension when read back, and 300 needs both bytes of the short.
        FrameParser parser = new FrameParser(new FrameBuilder().putShort(-2).putShort(-32768).putShort(300).toBytes());
        assertEquals(-2, parser.getShort());
        assertEquals(-32768, parser.getShort());
        assertEquals(300, parser.getShort());
    }
}
