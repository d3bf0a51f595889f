package com.ss.protocol.frame;

/**
 * <pre>
 * 帧接口
 * </pre>
 *
 */
public interface IFrame {
    byte[] getBytes();
}
