/*
 * Contract for pulling one decoded frame of type T from a stream buffer.
 */
package com.ss.protocol.frame;

import java.nio.ByteBuffer;

/**
 * <pre>
 * 帧滤波器接口
 * </pre>
 *
 */
public interface IFrameFilter<T extends IFrame> {
    T filter(ByteBuffer byteBuffer);
}
