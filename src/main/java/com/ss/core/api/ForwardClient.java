/*
 * Finds remote services over UDP and keeps one TCP connection to a chosen service, passing its
 * events to registered listeners. scan starts the UDP channel and turns each scanned Device into
 * ForwardDevice entries whose package name matches. connect, disconnect and send all run as tasks
 * on one single-thread executor, so tcpClient and currentForwardDevice change only on that thread.
 * The TcpClient callbacks post listener notifications back onto the same executor, so they run
 * after any task already queued. Received bytes go to the listeners first and then to
 * forwardChannel, whose frames are sent back out through send.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.core.UdpChannel;
import com.ss.core.tcp.TcpClient;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.frame.BaseFrame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForwardClient {
    public static final String TAG = "ForwardClient";
    /**
     * The only error type this class passes to Listener.onError.
     */
    public static final int ERROR_UNKNOWN = 0x00;

    public static final LoggerFactory.Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * Created eagerly, so the constructor's change to HostServer.deviceId happens when the class
     * first initialises.
     */
    private static final ForwardClient instance = new ForwardClient();

    public static ForwardClient getInstance() {
        return instance;
    }

    /**
     * Describes one reachable service: the scanned device id, the package name it advertised, and
     * the host and port to open a TCP connection to.
     */
    public static class ForwardDevice implements Serializable {
        final byte[] serialNo;
        final String packageName;
        final String host;
        final int port;

        public ForwardDevice(byte[] serialNo, String packageName, String host, int port) {
            this.serialNo = serialNo;
            this.packageName = packageName;
            this.host = host;
            this.port = port;
        }

        public byte[] getSerialNo() {
            return serialNo;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ForwardDevice that = (ForwardDevice) o;
            // serialNo is compared by content, so two scan reports of the same device are equal;
            // scan relies on this to drop duplicates.
            return port == that.port && Arrays.equals(serialNo, that.serialNo)
                && Objects.equals(packageName, that.packageName)
                && Objects.equals(host, that.host);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(packageName, host, port);
            // Mixes in the array's content hash, keeping hashCode consistent with the
            // content-based equals.
            result = 31 * result + Arrays.hashCode(serialNo);
            return result;
        }

        @Override
        public String toString() {
            return "ForwardDevice{" +
                "serialNo=" + Arrays.toString(serialNo) +
                ", packageName='" + packageName + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                '}';
        }
    }

    public interface Listener {
        void onConnected(ForwardDevice forwardDevice);

        void onDisconnected(ForwardDevice forwardDevice);

        void onError(int errorType, Throwable throwable);

        void onReceive(byte[] data, int offset, int length);
    }

    public interface ScanCallBack {
        void onScanResult(ForwardDevice forwardDevice);

        void onBatchScanResults(List<ForwardDevice> forwardDevices);

        void onScanFailed();

        void onScanCompletion();
    }

    /**
     * Every state change, send and listener notification runs here one at a time in submission
     * order.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private final UdpChannel udpChannel;
    private final DeviceScan deviceScan;
    private ForwardDevice currentForwardDevice;
    private TcpClient tcpClient;
    /**
     * Listeners can be added or removed while a notification loop is iterating; adding the same
     * listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private ForwardClient() {
        // nextInt(255) yields 0 to 254, which casts to a byte from -128 to 127 but never -1. So
        // byte 0 of the shared id always stops matching the initial all -1 value.
        HostServer.deviceId[0] = (byte) new Random().nextInt(255);
        // Uses the same 55555 value as ForwardServer's UdpChannel.
        udpChannel = new UdpChannel(0, 55555);
        deviceScan = new DeviceScan(new HostServer<>(udpChannel));
    }

    /**
     * Each call creates a fresh set of found devices, so duplicates are dropped within one scan
     * only, and a later scan reports every device again. startDelay and scanTime are passed to
     * DeviceScan unchanged.
     */
    public void scan(final String packageName, int startDelay, int scanTime, ScanCallBack scanCallBack) {
        udpChannel.start();
        deviceScan.scan(startDelay, scanTime, new DeviceScan.ScanCallBack() {
            final CopyOnWriteArraySet<ForwardDevice> forwardDevices = new CopyOnWriteArraySet<>();

            String getHost(Device device) {
                Session session = udpChannel.getSession(device.getDeviceId());
                if (session != null) {
                    return session.getHost();
                } else {
                    return "0.0.0.0";
                }
            }

            @Override
            public void onScanResult(Device device) {
                String host = getHost(device);
                for (ReportSelfMsg2.ExtServer extServer : device.getExtServers()) {
                    if (packageName.equals(extServer.getPackageName())) {
                        ForwardDevice newForwardDevice = new ForwardDevice(device.getDeviceId(), extServer.getPackageName(),
                            extServer.getHost().isEmpty() || "0.0.0.0".equals(extServer.getHost()) ? host : extServer.getHost(), extServer.getPost());
                        // Only new entries reach the caller: first the single result, then a copy
                        // of everything found so far in this scan. A repeated report with the same
                        // id, package, host and port triggers neither call.
                        if (!forwardDevices.contains(newForwardDevice)) {
                            forwardDevices.add(newForwardDevice);
                            scanCallBack.onScanResult(newForwardDevice);
                            scanCallBack.onBatchScanResults(new ArrayList<>(forwardDevices));
                        }
                    }
                }
            }

            // Batches from DeviceScan are ignored, because onScanResult already builds the
            // filtered batch.
            @Override
            public void onBatchScanResults(List<Device> devices) {
            }

            @Override
            public void onScanFailed() {
                scanCallBack.onScanFailed();
            }

            @Override
            public void onScanCompletion() {
                scanCallBack.onScanCompletion();
            }
        });
    }

    /**
     * Stops the UDP channel as well, so the next scan must start it again.
     */
    public void stopScan() {
        deviceScan.stopScan();
        udpChannel.stop();
    }

    public void connect(ForwardDevice forwardDevice) {
        // Any previous client is stopped before the new one is created. Each client's callbacks
        // capture their own forwardDevice, so a disconnect notification names the device that
        // client served, not the current one.
        singleThreadExecutor.execute(() -> {
            try {
                if (tcpClient != null) {
                    tcpClient.stop();
                }
                currentForwardDevice = forwardDevice;
                tcpClient = new TcpClient(forwardDevice.host, forwardDevice.port) {
                    @Override
                    public void onStarted() {
                        super.onStarted();
                        singleThreadExecutor.execute(() -> {
                            try {
                                // The try surrounds the whole loop, so a listener that throws
                                // stops the remaining listeners for this event. The same holds in
                                // every notification block below.
                                for (Listener listener : listeners) {
                                    listener.onConnected(forwardDevice);
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onDisconnected(forwardDevice);
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // disconnect is queued before the error notification, so the stop and the
                        // clearing of the fields run before listeners hear onError.
                        ForwardClient.this.disconnect();
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onError(ERROR_UNKNOWN, throwable);
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }

                    @Override
                    public void onReceive(byte[] data, int offset, int length) {
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onReceive(data, offset, length);
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                            try {
                                // Runs in its own try, so the frame channel still receives the
                                // bytes even if a listener threw.
                                forwardChannel.onReceive(data, offset, length);
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }
                };
                tcpClient.start();
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    public void disconnect() {
        // Clears both fields, which lets a later send find no client and do nothing.
        singleThreadExecutor.execute(() -> {
            try {
                if (tcpClient != null) {
                    tcpClient.stop();
                    tcpClient = null;
                }
                currentForwardDevice = null;
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    public ForwardDevice getCurrentForwardDevice() {
        // Read on the caller's thread without going through the executor, so a connect or
        // disconnect that is still queued is not yet reflected.
        return currentForwardDevice;
    }

    public void send(byte[] data, int offset, int length) {
        // The array is captured by reference, so changes made to it before the queued task runs
        // change what is sent. The data is dropped without notice when no client exists.
        singleThreadExecutor.execute(() -> {
            try {
                if (tcpClient != null) {
                    tcpClient.send(data, offset, length);
                }
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    public void reset() {
        // disconnect only queues the stop, but the listener set is cleared right away. Any
        // onDisconnected posted by that stop therefore reaches none of the listeners registered
        // before reset.
        disconnect();
        listeners.clear();
        forwardChannel.clearListener();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Frames written to this channel go through ForwardClient.send, so they queue behind connect
     * and disconnect and go to whichever client is current when they run.
     */
    private final ForwardChannel forwardChannel = new ForwardChannel() {
        @Override
        public void send(BaseFrame frame) {
            byte[] bytes = frame.getBytes();
            ForwardClient.this.send(bytes, 0, bytes.length);
        }
    };

    /**
     * Gives callers the singleton's frame channel without a handle to the client itself.
     */
    public static ForwardChannel getForwardChannel() {
        return getInstance().forwardChannel;
    }
}
