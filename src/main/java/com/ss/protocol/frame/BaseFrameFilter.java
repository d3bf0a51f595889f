/*
 * Pulls one BaseFrame at a time out of a stream buffer that may hold partial, joined or corrupt
 * frames. The buffer must be array-backed and in read mode, with position to limit holding the
 * unread bytes. A two-state scan finds the 0xAA 0xBB header, reads the big-endian length, checks
 * the XOR checksum and hands a copy of the frame to BaseFrame for full validation; consumed bytes
 * are compacted away so the caller can keep appending.
 */
package com.ss.protocol.frame;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <pre>
 * 基本报文滤波器
 * </pre>
 *
 */
public class BaseFrameFilter implements IFrameFilter<BaseFrame> {
    enum STATUS {
        WAIT4FIRST_AABB,
        WAIT4LEN
    }

    /**
     * XOR of length bytes from offset, the same rule BaseFrame applies to the Len-to-DATA range.
     */
    protected static byte cs(byte[] bytes, int offset, int length) {
        int cs = 0;
        for (int i = 0; i < length; i++) {
            cs = cs ^ bytes[offset + i];
        }
        return (byte) cs;
    }

    @Override
    public BaseFrame filter(ByteBuffer byteBuffer) {
        return filter(byteBuffer, true);
    }

    private BaseFrame filter(ByteBuffer byteBuffer, boolean compact) {
        STATUS status = STATUS.WAIT4FIRST_AABB;
        while (true) {
            switch (status) {
                case WAIT4FIRST_AABB:
                    // Stops one short of limit because a header needs two bytes.
                    for (int i = byteBuffer.position(); i < byteBuffer.limit() - 1; i++) {
                        if (byteBuffer.get(i) == (byte) 0xAA && byteBuffer.get(i + 1) == (byte) 0xBB) {
                            byteBuffer.position(i);
                            status = STATUS.WAIT4LEN;
                            break;
                        }
                    }
                    // No header: only the last byte is kept, as it may be the 0xAA of the next one
                    if (status == STATUS.WAIT4FIRST_AABB) {
                        byteBuffer.position(Math.max(byteBuffer.position(), byteBuffer.limit() - 1));
                    }
                    if (compact) {
                        // compact then flip moves the unread bytes to index 0 and leaves the
                        // buffer in read mode again.
                        byteBuffer.compact();
                        byteBuffer.flip();
                    }
                    if (status == STATUS.WAIT4FIRST_AABB) {
                        return null;
                    }
                // Entered by fall-through once a header is found, with position on the 0xAA.
                case WAIT4LEN:
                    // Eight bytes are required before trusting the length field at offsets 2 and
                    // 3.
                    if (byteBuffer.remaining() < 8) {
                        return null;
                    }
                    // Length counts every byte after the header, checksum included, so a whole
                    // frame is len + 2 bytes; 00 40 means 66 bytes.
                    int len = ((byteBuffer.get(byteBuffer.position() + 2) & 0xff) << 8) + (byteBuffer.get(byteBuffer.position() + 3) & 0xff);
                    if (byteBuffer.remaining() < len + 2) {
                        int position = byteBuffer.position();
                        byteBuffer.position(position + 1);
                        // This frame is not fully buffered yet, so a search from the next byte
                        // looks for a complete frame further on in case this header was stray
                        // bytes; if none turns up, the position is restored and null tells the
                        // caller to wait for more input.
                        BaseFrame frame = filter(byteBuffer, false);
                        if (frame == null) {
                            byteBuffer.position(position);
                            return null;
                        } else {
                            return frame;
                        }
                    }
                    // With len 0 the XOR covers no bytes and yields 0, which is compared with the
                    // 0xBB header byte, so such a header fails and is skipped.
                    if (cs(byteBuffer.array(), byteBuffer.position() + 2, len - 1) == byteBuffer.get(byteBuffer.position() + 2 + len - 1)) {
                        try {
                            byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.position() + len + 2);
                            return new BaseFrame(bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even after the successful return, so the frame is consumed and
                            // compacted before the caller sees it; a frame BaseFrame rejects is
                            // dropped the same way.
                            byteBuffer.position(byteBuffer.position() + 2 + len);
                            if (compact) {
                                byteBuffer.compact();
                                byteBuffer.flip();
                            }
                        }
                    } else {
                        // Bad checksum: step past this 0xAA only and rescan, so a real header
                        // inside the rejected bytes is still found.
                        byteBuffer.position(byteBuffer.position() + 1);
                        status = STATUS.WAIT4FIRST_AABB;
                    }
            }
        }
    }
}
