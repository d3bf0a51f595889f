/*
 * Collects the data section of a frame in a fixed buffer through chained writes delegated to
 * FrameUtils, so numbers come out little-endian. toBytes returns exactly what was written and
 * empties the buffer, so one builder can produce several payloads in turn.
 */
package com.ss.protocol.frame;

import java.nio.ByteBuffer;

/**
 * <pre>
 * 组帧器
 * </pre>
 *
 */
public class FrameBuilder {
    /**
     * Writing more than 2048 bytes in total before toBytes throws BufferOverflowException.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(2048);

    public FrameBuilder putByte(byte value) {
        FrameUtils.putByte(buffer, value);
        return this;
    }

    public FrameBuilder putByte(byte[] value, int len) {
        FrameUtils.putByte(buffer, value, len);
        return this;
    }

    public FrameBuilder putBoolean(boolean value) {
        FrameUtils.putBoolean(buffer, value);
        return this;
    }

    public FrameBuilder putShort(int value) {
        FrameUtils.putShort(buffer, value);
        return this;
    }

    public FrameBuilder putUShort(int value) {
        FrameUtils.putUShort(buffer, value);
        return this;
    }

    public FrameBuilder putInt(int value) {
        FrameUtils.putInt(buffer, value);
        return this;
    }

    public FrameBuilder putUInt(long value) {
        FrameUtils.putUInt(buffer, value);
        return this;
    }

    public FrameBuilder putLong(long value) {
        FrameUtils.putLong(buffer, value);
        return this;
    }

    public FrameBuilder putULong(long value) {
        FrameUtils.putULong(buffer, value);
        return this;
    }

    public FrameBuilder putFloat(float value) {
        FrameUtils.putFloat(buffer, value);
        return this;
    }

    public FrameBuilder putDouble(double value) {
        FrameUtils.putDouble(buffer, value);
        return this;
    }

    /**
     * Calls the action count times on this builder to write repeated records; a count of 0 writes
     * nothing.
     */
    public FrameBuilder forEach(int count, IForEach forEach) {
        for (int i = 0; i < count; i++) {
            forEach.action(this);
        }
        return this;
    }

    public FrameBuilder clear() {
        this.buffer.clear();
        return this;
    }

    /**
     * flip limits the buffer to the bytes written, and clear afterwards resets it, so a second
     * call without new writes returns a zero-length array.
     */
    public byte[] toBytes() {
        this.buffer.flip();
        byte[] bytes = new byte[this.buffer.limit()];
        this.buffer.get(bytes);
        this.buffer.clear();
        return bytes;
    }

    public interface IForEach {
        void action(FrameBuilder builder);
    }
}
