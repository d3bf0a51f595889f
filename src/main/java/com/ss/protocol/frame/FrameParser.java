/*
 * Reads values in order from a frame's data section, each getter consuming bytes from the front
 * via FrameUtils in the same little-endian layout FrameBuilder writes.
 */
package com.ss.protocol.frame;

import java.nio.ByteBuffer;

/**
 * <pre>
 * 单Frame解析器
 * </pre>
 *
 */
public class FrameParser {
    private final ByteBuffer buffer = ByteBuffer.allocate(2048);

    /**
     * The bytes are copied into a 2048-byte buffer and flipped for reading; longer input throws
     * BufferOverflowException, and reading past the copied bytes throws BufferUnderflowException.
     */
    public FrameParser(byte[] bytes) {
        this.buffer.clear();
        this.buffer.put(bytes);
        this.buffer.flip();
    }

    public byte getByte() {
        return FrameUtils.getByte(buffer);
    }

    public byte[] getByte(int len) {
        return FrameUtils.getByte(buffer, len);
    }

    public boolean getBoolean() {
        return FrameUtils.getBoolean(buffer);
    }

    public int getShort() {
        return FrameUtils.getShort(buffer);
    }

    public int getUShort() {
        return FrameUtils.getUShort(buffer);
    }

    public int getInt() {
        return FrameUtils.getInt(buffer);
    }

    public long getUInt() {
        return FrameUtils.getUInt(buffer);
    }

    public long getLong() {
        return FrameUtils.getLong(buffer);
    }

    public long getULong() {
        return FrameUtils.getULong(buffer);
    }

    public float getFloat() {
        return FrameUtils.getFloat(buffer);
    }

    public double getDouble() {
        return FrameUtils.getDouble(buffer);
    }
}
