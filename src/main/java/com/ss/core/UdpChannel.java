/*
 * Exposes a UDP socket as an IOChannel in which each datagram carries exactly one BaseFrame. Each
 * incoming datagram is parsed, the sender's address is recorded as the session of the frame's
 * source device, and the frame goes to every listener. send routes a frame to the destination
 * device's recorded address, broadcasting a find request and retrying once when none is known.
 * Broadcast frames go to the broadcast address of each active network interface on broadcastPort.
 * Opening and closing the socket toggles the STARTED state flag for listeners.
 */
package com.ss.core;

import com.ss.common.LoggerFactory;
import com.ss.core.api.Device;
import com.ss.core.api.DeviceManage;
import com.ss.core.api.Session;
import com.ss.core.api.SessionManage;
import com.ss.core.udp.Udp;
import com.ss.protocol.bean.broadcast.FindDeviceBroadcast;
import com.ss.protocol.frame.BaseFrame;

import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UdpChannel implements IOChannel, DeviceManage.IOnlineCheck {
    private final LoggerFactory.Logger logger = LoggerFactory.getLogger(UdpChannel.class.getSimpleName());
    /**
     * Copy-on-write, so callbacks can iterate while listeners change on other threads.
     */
    private final Set<IOChannel.Listener> listeners = new CopyOnWriteArraySet<>();
    private final SessionManage sessionManage = new SessionManage();
    private final int port;
    /**
     * Destination port for broadcast frames. The one-argument constructor makes it equal to the
     * listening port.
     */
    private final int broadcastPort;
    private final Udp udp;

    public UdpChannel(int port) {
        this(port, port);
    }

    public UdpChannel(int port, int broadcastPort) {
        this.port = port;
        this.broadcastPort = broadcastPort;
        this.udp = new Udp(port) {
            @Override
            public void onStarted() {
                super.onStarted();
                addStateFlags(IOChannel.STATE_FLAG_STARTED);
            }

            @Override
            public void onStopped() {
                super.onStopped();
                // Sessions are not cleared here, so they survive a stop and start of the socket.
                removeStateFlags(IOChannel.STATE_FLAG_STARTED);
            }

            @Override
            public void onReceive(SocketAddress srcSocketAddress, byte[] data, int start, int len) {
                try {
                    // There is no reassembly: a datagram that is not one whole valid frame throws
                    // ParseException, and the datagram is dropped after its stack trace is
                    // printed.
                    BaseFrame baseFrame = parseBaseFrame(data, start, len);
                    InetSocketAddress inetSocketAddress = (InetSocketAddress) srcSocketAddress;
                    String host = inetSocketAddress.getAddress().getHostAddress();
                    int port = inetSocketAddress.getPort();
                    // Refreshes the session's address and update time on every frame; checkOnline
                    // relies on that time.
                    sessionManage.updateSessions(baseFrame.getSrcDeviceId(), host, port);
                    for (IOChannel.Listener listener : listeners) {
                        listener.receive(baseFrame);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void start() {
        udp.start();
    }

    @Override
    public void stop() {
        udp.stop();
    }

    int stateFlags = 0;

    private void addStateFlags(int flags) {
        // Notifies listeners only when at least one of the bits was not already set.
        if ((stateFlags & flags) != flags) {
            stateFlags = stateFlags | flags;

            for (IOChannel.Listener listener : listeners) {
                listener.stateChange(stateFlags);
            }
        }
    }

    private void removeStateFlags(int flags) {
        // Notifies only when all the given bits were set, so stopping twice reports once.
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

    @Override
    public void send(BaseFrame baseFrame) {
        byte[] data = baseFrameToBytes(baseFrame);
        if (baseFrame.getType() != BaseFrame.TYPE_BROADCAST) {
            boolean needFindDevice = true;
            // The first session with a matching device id gets the frame, and the loop stops
            // there.
            for (Session session : sessionManage.getSessions()) {
                if (Arrays.equals(session.getDeviceId(), baseFrame.getDestDeviceId())) {
                    needFindDevice = false;
                    udp.send(session.getSocketAddress(), data, 0, data.length);
                    break;
                }
            }
            if (needFindDevice) {
                // With no known session, this broadcasts a find request, blocks 200 ms so a reply
                // can register the device in onReceive, then retries once. If there is still no
                // session, the frame is silently dropped.
                findDevice(baseFrame.getSrcDeviceId(), baseFrame.getDestDeviceId());
                // Give the device a moment to answer the find broadcast
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (Session session : sessionManage.getSessions()) {
                    if (Arrays.equals(session.getDeviceId(), baseFrame.getDestDeviceId())) {
                        udp.send(session.getSocketAddress(), data, 0, data.length);
                        break;
                    }
                }
            }
        } else {
            // Broadcast on every active non-loopback interface
            try {
                // Sends to every interface that is up and not loopback, so hosts on each attached
                // subnet receive the broadcast.
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                        List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                            // getBroadcast returns null for addresses without a broadcast address,
                            // such as IPv6, and those are skipped.
                            if (interfaceAddress.getBroadcast() != null)
                                udp.send(new InetSocketAddress(interfaceAddress.getBroadcast(), broadcastPort), data, 0, data.length);
                        }
                    }
                }
            } catch (SocketException e) {
                // An error while enumerating stops broadcasting on any interfaces not yet reached.
                e.printStackTrace();
            }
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
                // 3*2*1000 = 6000 ms, so a device last heard 5 s ago counts as online and one
                // heard 7 s ago does not.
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
        // Only the first session found for this id is removed.
        Session session = getSession(deviceId);
        if (session != null) {
            sessionManage.remove(session.getHost(), session.getPost());
        }
    }

    public BaseFrame parseBaseFrame(byte[] data, int start, int length) throws ParseException {
        // Copies exactly length bytes into a new array, so start 10 and length 40 give bytes 10 to
        // 49. send and onReceive both go through this method and baseFrameToBytes, so overriding
        // them changes encoding on both paths.
        return new BaseFrame(Arrays.copyOfRange(data, start, start + length));
    }

    public byte[] baseFrameToBytes(BaseFrame baseFrame) {
        return baseFrame.getBytes();
    }

    public void findDevice(byte[] srcDeviceId, byte[] destDeviceId) {
        FindDeviceBroadcast findDeviceBroadcast = new FindDeviceBroadcast(srcDeviceId, destDeviceId, Device.MODULE);
        // Goes through send, so the frame's type decides whether it is broadcast on every
        // interface.
        send(findDeviceBroadcast);
    }
}
