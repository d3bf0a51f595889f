/*
 * Tracks a set of devices and keeps a connected flag for each by checking it periodically. Each
 * added device gets a stateful Runnable stored under its hex id. A single shared timer submits all
 * of them every TIMEOUT ms to a cached pool, and channel events trigger an extra round. Each check
 * sends a heartbeat and falls back to the channel's own online test. Listeners hear only real
 * changes of a device's flags. Add, remove, clear and the event-driven round all run on one
 * single-thread executor, so they happen in submission order.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.core.TcpServerChannel;
import com.ss.protocol.bean.request.HeartbeatReq;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;

import java.net.Socket;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DeviceManage {
    private final ServerControl<? extends IOChannel> serverControl;
    /**
     * Serializes list changes and the 300 ms debounce; scheduledFuture is only read and written on
     * this thread.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs per-device checks in parallel, so one slow heartbeat does not delay the others.
     */
    private final ExecutorService cachedThreadExecutor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    protected final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Set<Device> devices = new CopyOnWriteArraySet<>();
    /**
     * Keyed by FrameUtils.toHexNoSpace of the device id; holds one check Runnable per entry in
     * devices.
     */
    private final Map<String, Runnable> runnableMap = new ConcurrentHashMap<>();

    public static final String TAG = "DeviceManage";
    public static final LoggerFactory.Logger logger = LoggerFactory.getLogger(TAG);

    public interface Listener {

        /**
         * 已添加的设备状态更新事件
         *
         * @param nowDevice  被更新了状态的设备
         * @param stateFlags 更新之后的标识
         */
        void stateChange(Device nowDevice, int stateFlags);
    }

    /**
     * Optional capability of an IOChannel, used by checkOnline only when a heartbeat fails.
     */
    public static interface IOnlineCheck {
        boolean checkOnline(byte[] targetAddress);

        Session getSession(byte[] targetAddress);

        void clearSession(byte[] netAddress);
    }

    /**
     * Period of the periodic check in milliseconds; each heartbeat itself waits at most 1000 ms.
     */
    public static final long TIMEOUT = 3000;

    public DeviceManage(ServerControl<? extends IOChannel> serverControl) {
        this.serverControl = serverControl;
        IOChannel ioChannel = serverControl.getIOChannel();
        // A TCP server re-checks when a client socket is accepted or released; any other channel
        // re-checks on every state change.
        if (ioChannel instanceof TcpServerChannel) {
            ioChannel.addListener(new TcpServerChannel.Listener() {
                @Override
                public void onAcceptSocket(Socket socket) {
                    requestCheckOnline();
                }

                @Override
                public void onReleaseSocket(Socket socket) {
                    requestCheckOnline();
                }

                @Override
                public void stateChange(int stateFlags) {
                }

                @Override
                public void receive(BaseFrame frame) {
                }
            });
        } else {
            ioChannel.addListener(new IOChannel.Listener() {
                @Override
                public void stateChange(int stateFlags) {
                    requestCheckOnline();
                }

                @Override
                public void receive(BaseFrame frame) {
                }
            });
        }
    }

    /**
     * The sleep runs on the single-thread executor, so add/remove/clear calls queued meanwhile
     * wait behind it. The round then covers whatever devices are registered after the 300 ms.
     */
    private void requestCheckOnline() {
        singleThreadExecutor.execute(() -> {
            try {
                //等待300毫秒
                Thread.sleep(300);
                //丢到线程池中执行
                for (Runnable runnable : runnableMap.values()) {
                    cachedThreadExecutor.execute(runnable);
                }
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    /**
     * Returns true as soon as the heartbeat send completes within 1000 ms. Interrupt, timeout or
     * parse failure fall back to the channel's IOnlineCheck if it has one, else false. Other
     * exceptions propagate to the caller's catch.
     */
    public boolean checkOnline(ServerControl<? extends IOChannel> serverControl, Device device) {
        try {
            serverControl.send(new HeartbeatReq(HostServer.deviceId, device.getDeviceId(), (byte) 0), 1000);
            return true;
        } catch (InterruptedException | TimeoutException | ParseException e) {
            logger.debug("心跳包超时");
            IOChannel ioChannel = serverControl.getIOChannel();
            if (ioChannel instanceof IOnlineCheck) {
                IOnlineCheck onlineCheck = (IOnlineCheck) ioChannel;
                return onlineCheck.checkOnline(device.getDeviceId());
            }
            return false;
        }
    }

    private ScheduledFuture<?> scheduledFuture = null;

    public void addAlignDevice(Device device) {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // add returns false for a device whose id is already present, so re-adding
                    // keeps the existing Runnable and its current flags.
                    if (devices.add(device)) {
                        runnableMap.put(FrameUtils.toHexNoSpace(device.getDeviceId()), new Runnable() {
                            // Starts disconnected. The first successful check moves it 0 -> 1 and
                            // fires stateChange(device, 1).
                            int stateFlags = 0;

                            private void addStateFlags(int flags) {
                                // Notifies only on an actual change. With stateFlags 1, adding 1
                                // again does nothing; with 0 it becomes 1 and listeners are called
                                // once.
                                if ((stateFlags & flags) != flags) {
                                    stateFlags |= flags;
                                    for (Listener listener : listeners) {
                                        listener.stateChange(device, stateFlags);
                                    }
                                }
                            }

                            private void removeStateFlags(int flags) {
                                // Mirrors addStateFlags: clears the bits and notifies only if all
                                // of them were set. Removing CONNECTED from 0 is silent.
                                if ((stateFlags & flags) == flags) {
                                    stateFlags &= ~flags;
                                    for (Listener listener : listeners) {
                                        listener.stateChange(device, stateFlags);
                                    }
                                }
                            }

                            public boolean hasStateFlags(int flag) {
                                return (stateFlags & flag) == flag;
                            }

                            // One check of a device at a time, so a re-check and a tick cannot
                            // race on stateFlags.
                            @Override
                            public synchronized void run() {
                                try {
                                    if (checkOnline(serverControl, device)) {
                                        addStateFlags(STATE_FLAG_CONNECTED);
                                    } else {
                                        removeStateFlags(STATE_FLAG_CONNECTED);
                                    }
                                } catch (Exception e) {
                                    logger.debug("", e);
                                }
                            }
                        });

                        // The timer is created once, for the first device, and shared by all later
                        // ones. The 0 initial delay checks immediately, then every TIMEOUT ms.
                        if (scheduledFuture == null) {
                            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //丢到线程池中执行
                                        for (Runnable runnable : runnableMap.values()) {
                                            cachedThreadExecutor.execute(runnable);
                                        }
                                    } catch (Exception e) {
                                        logger.debug("", e);
                                    }
                                }
                            }, 0, TIMEOUT, TimeUnit.MILLISECONDS);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("", e);
                }
            }
        });
    }

    public void removeAlignDevice(Device device) {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (devices.remove(device)) {
                        runnableMap.remove(FrameUtils.toHexNoSpace(device.getDeviceId()));
                    }

                    // The timer is stopped only when no devices remain. This is also checked when
                    // the removed device was not present.
                    if (runnableMap.isEmpty() && scheduledFuture != null) {
                        scheduledFuture.cancel(true);
                        scheduledFuture = null;
                    }
                } catch (Exception e) {
                    logger.debug("", e);
                }
            }
        });
    }

    public void clear() {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    devices.clear();
                    runnableMap.clear();

                    if (scheduledFuture != null) {
                        // cancel(true) may interrupt a tick that is in progress; checks already
                        // handed to the pool keep running.
                        scheduledFuture.cancel(true);
                        scheduledFuture = null;
                    }
                } catch (Exception e) {
                    logger.debug("", e);
                }
            }
        });
    }

    public List<Device> getAlignDevices() {
        // Returns a copy, so callers can change the list without affecting the tracked set.
        return new ArrayList<>(devices);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Bit 0 of the flags passed to Listener.stateChange.
     */
    public static final int STATE_FLAG_CONNECTED = 0b00000001;

    public ServerControl<? extends IOChannel> getServerControl() {
        return serverControl;
    }
}
