/*
 * Advertises one service over UDP and accepts TCP connections on its port, passing server events
 * to registered listeners. start records the device id and the service description that the
 * ModuleServer returns when asked. It then starts the UDP channel and replaces any running
 * TcpServer with a new one. start, stop and send run as tasks on one single-thread executor, and
 * the TcpServer callbacks post listener notifications to the same executor. Received bytes go to
 * the listeners and then to forwardChannel, and frames written to forwardChannel go out through
 * send.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.UdpChannel;
import com.ss.core.tcp.TcpServer;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.frame.BaseFrame;

import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForwardServer {

    public static final String TAG = "ForwardServer";
    /**
     * The only error type this class passes to Listener.onError.
     */
    public static final int ERROR_UNKNOWN = 0x00;

    public static final LoggerFactory.Logger logger = LoggerFactory.getLogger(TAG);

    private static final ForwardServer instance = new ForwardServer();

    public static ForwardServer getInstance() {
        return instance;
    }

    /**
     * Serialises start, stop, send and every listener notification in submission order.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    private final IOChannel ioChannel;
    private final ModuleServer<IOChannel> moduleServer;
    /**
     * Starts empty, so until start runs the ModuleServer reports no services. start replaces the
     * whole array and never changes it in place.
     */
    private ReportSelfMsg2.ExtServer[] extServers = new ReportSelfMsg2.ExtServer[]{};
    private TcpServer tcpServer;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public interface Listener {
        void onStarted();

        void onStopped();

        void onConnected();

        void onDisconnected();

        void onError(int errorType, Throwable throwable);

        void onReceive(byte[] data, int offset, int length);
    }

    private ForwardServer() {
        ioChannel = new UdpChannel(55555);
        // The deviceId argument is ignored: every query gets the same current array.
        moduleServer = new ModuleServer<IOChannel>(ioChannel) {
            @Override
            public ReportSelfMsg2.ExtServer[] getExtServers(byte[] deviceId) {
                return extServers;
            }
        };
    }

    public void start(byte[] serialNo, String packageName, int port) {
        singleThreadExecutor.execute(() -> {
            try {
                // Arrays.copyOf forces the id to 16 bytes. A shorter serial is padded with zeros
                // (an 8-byte serial gains 8 zero bytes), and a longer one is cut to its first 16
                // bytes.
                moduleServer.setDeviceIds(new byte[][]{Arrays.copyOf(serialNo, 16)});
                // The host is left empty; ForwardClient.scan replaces an empty host with the
                // address of the UDP session the report came from.
                extServers = new ReportSelfMsg2.ExtServer[]{new ReportSelfMsg2.ExtServer(packageName, (byte) 0x01, "", port, (byte) 0x02)};
                ioChannel.start();
                // The old server is stopped before the new one is created for the given port.
                if (tcpServer != null) {
                    tcpServer.stop();
                }
                tcpServer = new TcpServer(port) {

                    @Override
                    public void onStarted() {
                        super.onStarted();
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onStarted();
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
                                    listener.onStopped();
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }

                    // Listeners learn only that a socket was accepted; the Socket itself is not
                    // passed on.
                    @Override
                    public void onAcceptSocket(Socket socket) {
                        super.onAcceptSocket(socket);
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onConnected();
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }

                    @Override
                    public void onReleaseSocket(Socket socket) {
                        super.onReleaseSocket(socket);
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onDisconnected();
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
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

                    // The sender's host and port are dropped; listeners and the frame channel
                    // receive only the bytes.
                    @Override
                    public void onReceive(String host, int port, byte[] data, int offset, int length) {
                        singleThreadExecutor.execute(() -> {
                            try {
                                for (Listener listener : listeners) {
                                    listener.onReceive(data, offset, length);
                                }
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                            try {
                                forwardChannel.onReceive(data, offset, length);
                            } catch (Exception e) {
                                logger.debug("", e);
                            }
                        });
                    }
                };
                // Limits the server to a single connection.
                tcpServer.setMaxConnections(1);
                tcpServer.start();
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    public void stop() {
        // Stops the UDP channel too. extServers and the module server's device ids keep their
        // values until the next start.
        singleThreadExecutor.execute(() -> {
            try {
                ioChannel.stop();
                if (tcpServer != null) {
                    tcpServer.stop();
                    tcpServer = null;
                }
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    public void send(byte[] data, int offset, int length) {
        // The data is dropped without notice when no server exists. The array is captured by
        // reference until the task runs.
        singleThreadExecutor.execute(() -> {
            try {
                if (tcpServer != null) {
                    tcpServer.send(data, offset, length);
                }
            } catch (Exception e) {
                logger.debug("", e);
            }
        });
    }

    public void reset() {
        // stop is only queued while the listeners are cleared at once, so notifications caused by
        // that stop reach none of the earlier listeners.
        stop();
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
     * Frames written here go out through ForwardServer.send and are queued on the same executor as
     * start and stop.
     */
    private final ForwardChannel forwardChannel = new ForwardChannel() {
        @Override
        public void send(BaseFrame frame) {
            byte[] bytes = frame.getBytes();
            ForwardServer.this.send(bytes, 0, bytes.length);
        }
    };

    public static ForwardChannel getForwardChannel() {
        return getInstance().forwardChannel;
    }
}
