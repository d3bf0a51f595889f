/*
 * Abstract IOChannel whose subclass supplies raw bytes through onReceive. The bytes build up in
 * one 512 KiB buffer, 2 << 18 = 524288. BaseFrameFilter cuts complete frames from it and passes
 * each to every listener. start, stop and the state flags do nothing.
 */
package com.ss.core.api;

import com.ss.core.IOChannel;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.BaseFrameFilter;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ForwardChannel implements IOChannel {
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final BaseFrameFilter baseFrameFilter = new BaseFrameFilter();
    private final ByteBuffer buffer = ByteBuffer.allocate(2 << 18);

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * 接收数据
     *
     * @param data   数据
     * @param offset 开始位置
     * @param len    长度
     */
    public void onReceive(byte[] data, int offset, int len) {
        try {
            // When new data does not fit, the older half of the buffered bytes is dropped.
            // Example: 400000 buffered and 200000 incoming leave 124288 free, so the last 200000
            // bytes are kept.
            if (buffer.remaining() < len) {
                buffer.flip();
                buffer.position(buffer.limit() / 2);
                buffer.compact();
            }
            buffer.put(data, offset, len);
            // The buffer stays in write mode between calls; flip exposes the bytes for filtering.
            // compact in the finally keeps any partial frame for the next call.
            buffer.flip();
            try {
                while (true) {
                    BaseFrame baseFrame = baseFrameFilter.filter(buffer);
                    if (baseFrame == null) {
                        break;
                    }
                    for (Listener listener : listeners) {
                        listener.receive(baseFrame);
                    }
                }
            } finally {
                buffer.compact();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getStateFlags() {
        return 0;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void clearListener() {
        listeners.clear();
    }
}
