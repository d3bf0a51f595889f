/*
 * Exposes a TCP server as an IOChannel. Bytes from each connection are collected in a
 * per-connection buffer, cut into BaseFrame objects by a BaseFrameFilter and handed to every
 * registered listener. Each decoded frame also records its source device id against the sender's
 * host and port in the SessionManage. send uses those sessions to route a frame to its destination
 * device, and broadcasts a find request first when no session is known. Server start and stop are
 * reported through the STARTED state flag, and socket accept and release events reach listeners
 * that implement the nested Listener.
 */
package com.ss.core;

import com.ss.common.LoggerFactory;
import com.ss.core.api.Device;
import com.ss.core.api.DeviceManage;
import com.ss.core.api.Session;
import com.ss.core.api.SessionManage;
import com.ss.core.tcp.TcpServer;
import com.ss.protocol.bean.broadcast.FindDeviceBroadcast;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.BaseFrameFilter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TcpServerChannel implements IOChannel, DeviceManage.IOnlineCheck {
    private final LoggerFactory.Logger logger = LoggerFactory.getLogger(TcpServerChannel.class.getSimpleName());

    /**
     * CopyOnWriteArraySet lets the callbacks iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException. A listener added twice is stored once.
     */
    private final Set<IOChannel.Listener> listeners = new CopyOnWriteArraySet<>();
    protected final TcpServer tcpServer;
    protected final SessionManage sessionManage = new SessionManage();

    public TcpServerChannel(int port) {
        this.tcpServer = new TcpServer(port) {
            final BaseFrameFilter baseFrameFilter = new BaseFrameFilter();
            final Map<String, ByteBuffer> byteBufferMap = new ConcurrentHashMap<>();

            @Override
            public void onStarted() {
                super.onStarted();
                addStateFlags(IOChannel.STATE_FLAG_STARTED);
            }

            @Override
            public void onStopped() {
                super.onStopped();
                // Sessions refer to connections of the stopped server, so they are dropped before
                // listeners see the flag cleared.
                sessionManage.clear();
                removeStateFlags(IOChannel.STATE_FLAG_STARTED);
            }

            @Override
            public void onAcceptSocket(Socket socket) {
                super.onAcceptSocket(socket);
                for (IOChannel.Listener listener : listeners) {
                    if (listener instanceof TcpServerChannel.Listener) {
                        ((TcpServerChannel.Listener) listener).onAcceptSocket(socket);
                    }
                }
            }

            @Override
            public void onReleaseSocket(Socket socket) {
                super.onReleaseSocket(socket);
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
                String host = inetSocketAddress.getAddress().getHostAddress();
                int port = inetSocketAddress.getPort();
                sessionManage.remove(host, port);
                // Dropping this peer's session and buffer means a later connection from the same
                // host and port starts with no leftover bytes, and send cannot reach it until it
                // sends a frame.
                byteBufferMap.remove(host + port);
                for (IOChannel.Listener listener : listeners) {
                    if (listener instanceof TcpServerChannel.Listener) {
                        ((TcpServerChannel.Listener) listener).onReleaseSocket(socket);
                    }
                }
            }

            @Override
            public void onReceive(String host, int port, byte[] buff, int offset, int len) {
                String key = host + port;
                ByteBuffer byteBuffer = byteBufferMap.get(key);
                if (byteBuffer == null) {
                    // 256 KiB per connection, allocated lazily when the first data arrives.
                    byteBuffer = ByteBuffer.allocate(256 * 1024);
                    byteBufferMap.put(key, byteBuffer);
                }
                try {
                    // Not enough room left: drop the older half of the buffered bytes
                    if (byteBuffer.remaining() < len) {
                        // flip makes the buffered bytes readable, and moving the position to
                        // limit/2 before compact keeps the newer half. For example, 200 KiB
                        // buffered leaves 100 KiB. If len still exceeds the free space, put
                        // throws, and the outer catch logs it, so this chunk is lost.
                        byteBuffer.flip();
                        byteBuffer.position(byteBuffer.limit() / 2);
                        byteBuffer.compact();
                    }
                    byteBuffer.put(buff, offset, len);
                    // Switches to read mode so the filter sees everything buffered so far,
                    // including leftovers from earlier calls.
                    byteBuffer.flip();

                    try {
                        while (true) {
                            // filter returns null once no complete frame remains, so the loop
                            // drains every complete frame currently buffered.
                            BaseFrame baseFrame = baseFrameFilter.filter(byteBuffer);
                            if (baseFrame != null) {
                                // The latest frame wins: this device id's session now points at
                                // this connection.
                                sessionManage.updateSessions(baseFrame.getSrcDeviceId(), host, port);
                                for (IOChannel.Listener listener : listeners) {
                                    listener.receive(baseFrame);
                                }
                            } else {
                                break;
                            }
                        }
                    } finally {
                        // compact moves the unread bytes (a partial frame) to the front and
                        // returns the buffer to write mode. It sits in finally so that a throwing
                        // filter still leaves the buffer ready for the next put.
                        byteBuffer.compact();
                    }
                } catch (Exception e) {
                    // Failures are only logged at debug level, and the connection is left as it
                    // is.
                    logger.debug("", e);
                }
            }
        };

    }

    @Override
    public void start() {
        tcpServer.start();
    }

    @Override
    public void stop() {
        tcpServer.stop();
    }

    int stateFlags = 0;

    /**
     * Notifies listeners only when at least one of the bits was clear. Adding STARTED when it is
     * already set does nothing.
     */
    private void addStateFlags(int flags) {
        if ((stateFlags & flags) != flags) {
            stateFlags = stateFlags | flags;

            for (IOChannel.Listener listener : listeners) {
                listener.stateChange(stateFlags);
            }
        }
    }

    /**
     * Notifies only when all the given bits were set, so a repeated stop is reported once.
     */
    private void removeStateFlags(int flags) {
        if ((stateFlags & flags) == flags) {
            stateFlags = stateFlags & ~flags;

            for (IOChannel.Listener listener : listeners) {
                listener.stateChange(stateFlags);
            }
        }
    }

    @Override
    public int getStateFlags() {
        return stateFlags;
    }

    public boolean hasStateFlags(int flags) {
        return (stateFlags & flags) == flags;
    }

    @Override
    public void send(BaseFrame baseFrame) {
        byte[] data = baseFrame.getBytes();
        if (baseFrame.getType() != BaseFrame.TYPE_BROADCAST) {
            boolean needFindDevice = true;
            byte[] deviceId = baseFrame.getDestDeviceId();
            // Only the first session whose device id matches receives the frame.
            for (Session session : sessionManage.getSessions()) {
                if (Arrays.equals(session.getDeviceId(), deviceId)) {
                    needFindDevice = false;
                    tcpServer.send(session.getHost(), session.getPost(), data, 0, data.length);
                    break;
                }
            }
            if (needFindDevice) {
                // With no session for the destination, this broadcasts a find request, blocks the
                // caller for 200 ms so a reply can create a session in onReceive, then retries
                // once. If there is still no session, the frame is dropped without any error.
                findDevice(baseFrame.getSrcDeviceId(), baseFrame.getDestDeviceId());
                // Give the device a moment to answer the find broadcast
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (Session session : sessionManage.getSessions()) {
                    if (Arrays.equals(session.getDeviceId(), deviceId)) {
                        tcpServer.send(session.getHost(), session.getPost(), data, 0, data.length);
                        break;
                    }
                }
            }
        } else {
            // Broadcast frames use the TcpServer send overload that takes no address.
            tcpServer.send(data, 0, data.length);
        }
    }

    @Override
    public void addListener(IOChannel.Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(IOChannel.Listener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public boolean checkOnline(byte[] destDeviceId) {
        for (Session session : sessionManage.getSessions()) {
            if (Arrays.equals(session.getDeviceId(), destDeviceId)) {
                // 3*2*1000 = 6000 ms, so a device heard from 5 s ago is online and one heard 7 s
                // ago is not. Any fresh session with the matching id is enough.
                if ((System.currentTimeMillis() - session.updateTime) < 3 * 2 * 1000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Session getSession(byte[] deviceId) {
        for (Session session : sessionManage.getSessions()) {
            if (Arrays.equals(session.getDeviceId(), deviceId)) {
                return session;
            }
        }
        return null;
    }

    @Override
    public void clearSession(byte[] deviceId) {
        // getSession returns the first match, so only that one session is removed.
        Session session = getSession(deviceId);
        if (session != null) {
            sessionManage.remove(session.getHost(), session.getPost());
        }
    }

    public void findDevice(byte[] srcDeviceId, byte[] destDeviceId) {
        FindDeviceBroadcast findDeviceBroadcast = new FindDeviceBroadcast(srcDeviceId, destDeviceId, Device.MODULE);
        // Goes back through send, so the frame's type decides whether it takes the broadcast
        // branch.
        send(findDeviceBroadcast);
    }


    /**
     * Listeners registered with addListener get these socket callbacks only if they implement this
     * subinterface; the others get only receive and stateChange.
     */
    public interface Listener extends IOChannel.Listener {
        void onAcceptSocket(Socket socket);

        void onReleaseSocket(Socket socket);
    }

}
