/*
 * Adapts a TcpClient to IOChannel. Incoming bytes collect in a 256 KiB buffer, and a
 * BaseFrameFilter cuts them into frames. Each frame refreshes the session for its source device
 * with the current host and port, then goes to every listener. Connection start and stop set or
 * clear STATE_FLAG_STARTED and notify listeners only on a real change; stopping also clears all
 * sessions. The session table backs the online check and the session clearing that ChannelControl
 * does on timeouts.
 */
package com.ss.core;

import com.ss.common.LoggerFactory;
import com.ss.core.api.DeviceManage;
import com.ss.core.api.Session;
import com.ss.core.api.SessionManage;
import com.ss.core.tcp.TcpClient;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.BaseFrameFilter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TcpClientChannel implements IOChannel, DeviceManage.IOnlineCheck {
    private final LoggerFactory.Logger logger;
    private final Set<IOChannel.Listener> listeners = new CopyOnWriteArraySet<>();
    private final TcpClient tcpClient;
    private final SessionManage sessionManage;

    public TcpClientChannel(String host, int port) {
        this("", host, port);
    }

    public TcpClientChannel(String name, String host, int port) {
        logger = LoggerFactory.getLogger("TcpClientChannel " + name);
        sessionManage = new SessionManage(name);
        tcpClient = new TcpClient(name, host, port) {
            // 帧过滤器
            final BaseFrameFilter baseFrameFilter = new BaseFrameFilter();
            // 接收buffer
            final ByteBuffer buffer = ByteBuffer.allocate(1024 * 256);

            @Override
            public void onStarted() {
                super.onStarted();
                TcpClientChannel.this.addStateFlags(IOChannel.STATE_FLAG_STARTED);
            }

            @Override
            public void onStopped() {
                super.onStopped();
                // Sessions are cleared before the stop notice, so listeners reacting to it already
                // see an empty session table.
                TcpClientChannel.this.sessionManage.clear();
                TcpClientChannel.this.removeStateFlags(IOChannel.STATE_FLAG_STARTED);
            }

            @Override
            public void onReceive(byte[] data, int offset, int length) {
                try {
                    // When the new chunk does not fit, the older half of the buffered bytes is
                    // dropped. For example, with 204800 bytes buffered the position moves to
                    // 102400 and compact keeps the newer 102400 bytes.
                    if (buffer.remaining() < length) {
                        buffer.flip();
                        buffer.position(buffer.limit() / 2);
                        buffer.compact();
                    }
                    buffer.put(data, offset, length);
                    // Switches to read mode so the filter can consume whole frames from the start.
                    buffer.flip();
                    try {
                        while (true) {
                            // The filter returns null when no complete frame is left, which ends
                            // the loop; every complete frame in this read is delivered.
                            BaseFrame baseFrame = baseFrameFilter.filter(buffer);
                            if (baseFrame != null) {
                                // 更新本地session
                                TcpClientChannel.this.sessionManage.updateSessions(baseFrame.getSrcDeviceId(), getHost(), getPort());
                                for (IOChannel.Listener listener : TcpClientChannel.this.listeners) {
                                    listener.receive(baseFrame);
                                }
                            } else {
                                break;
                            }
                        }
                    } finally {
                        // Runs even if a listener throws, so unconsumed bytes are kept and the
                        // buffer goes back to write mode for the next read.
                        buffer.compact();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void setHostPort(String host, int port) {
        tcpClient.setHostPort(host, port);
    }

    public String getHost() {
        return tcpClient.getHost();
    }

    public int getPort() {
        return tcpClient.getPort();
    }

    @Override
    public void start() {
        tcpClient.start();
    }

    @Override
    public void stop() {
        tcpClient.stop();
    }

    /**
     * Bit set of IOChannel state flags, changed only from the TcpClient callbacks above.
     */
    int stateFlags = 0;

    private void addStateFlags(int flags) {
        // Notifies only when at least one requested bit was not set yet. Adding 0x1 while 0x1 is
        // already set fires no callback.
        if ((stateFlags & flags) != flags) {
            stateFlags |= flags;
            for (IOChannel.Listener listener : listeners) {
                listener.stateChange(stateFlags);
            }
        }
    }

    private void removeStateFlags(int flags) {
        // Clears and notifies only when every requested bit is currently set.
        if ((stateFlags & flags) == flags) {
            stateFlags &= ~flags;
            for (IOChannel.Listener listener : listeners) {
                listener.stateChange(stateFlags);
            }
        }
    }

    @Override
    public int getStateFlags() {
        return stateFlags;
    }

    public boolean hasStateFlags(int flag) {
        // True only when all bits of flag are set, so a flag of 0 always returns true.
        return (stateFlags & flag) == flag;
    }

    @Override
    public void send(BaseFrame frame) {
        byte[] bytes = frame.getBytes();
        tcpClient.send(bytes, 0, bytes.length);
    }

    @Override
    public void addListener(IOChannel.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IOChannel.Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean checkOnline(byte[] deviceId) {
        for (Session session : sessionManage.getSessions()) {
            // A device counts as online only if its session was updated in the last 6000 ms.
            if (Arrays.equals(session.getDeviceId(), deviceId) && System.currentTimeMillis() - session.updateTime < 6000) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Session getSession(byte[] deviceId) {
        // Device ids are compared by content, and the first matching session is returned.
        for (Session session : sessionManage.getSessions()) {
            if (Arrays.equals(session.getDeviceId(), deviceId)) {
                return session;
            }
        }
        return null;
    }

    @Override
    public void clearSession(byte[] deviceId) {
        Session session = getSession(deviceId);
        if (session != null) {
            // Removal is keyed by the session's host and port rather than by device id.
            sessionManage.remove(session.getHost(), session.getPost());
        }
    }
}
