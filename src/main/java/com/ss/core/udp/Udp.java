/*
 * Runs a UDP endpoint: a dedicated listener thread binds the port, receives datagrams and queues
 * each copied payload for the subclass's onReceive on a single handler thread, while send writes
 * through the socket the listener last published. start and stop are queued on one executor; start
 * launches one ListenLoop thread, and stop flags it and closes its socket. After repeated receive
 * errors or a failed bind, the loop closes the socket, calls onStopped, waits three seconds and
 * binds again, calling onStarted after each successful bind.
 */
package com.ss.core.udp;

import com.ss.common.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Udp {
    private final LoggerFactory.Logger logger = LoggerFactory.getLogger("Udp");
    /**
     * start and stop both run on this one thread, so the connecting flag and listenLoop are only
     * changed from here.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * There is one handler thread, so onReceive calls run one at a time in arrival order and never
     * hold up receiving.
     */
    private final ExecutorService handleThreadExecutor = Executors.newSingleThreadExecutor();
    private final int port;
    private boolean connecting = false;

    private volatile DatagramSocket datagramSocket;

    /**
     * Port 0 binds an ephemeral port, which may change each time the loop rebinds.
     */
    public Udp() {
        this(0);
    }

    public Udp(int port) {
        this.port = port;
    }

    public void onStarted() {
    }

    public void onStopped() {
        // Only a closed socket is let go, so a newer listener's open socket stays in use.
        if (datagramSocket != null && datagramSocket.isClosed()) {
            datagramSocket = null;
        }
    }

    public void send(SocketAddress socketAddress, byte[] data, int off, int len) {
        // Reading the volatile field once keeps the null check and the send on the same socket;
        // with no socket the data is dropped, and send errors are only printed.
        DatagramSocket datagramSocket = this.datagramSocket;
        if (datagramSocket != null) {
            DatagramPacket datagramPacket = new DatagramPacket(data, off, len, socketAddress);
            try {
                datagramSocket.send(datagramPacket);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onReceive(SocketAddress socketAddress, byte[] data, int off, int len);

    private ListenLoop listenLoop;

    public void start() {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A repeated start is ignored until stop clears the flag.
                if (connecting) {
                    return;
                }
                connecting = true;
                if (listenLoop == null) {
                    listenLoop = new ListenLoop();
                    new Thread(listenLoop).start();
                }
            }
        });
    }


    public void stop() {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (listenLoop != null) {
                    // Closing the socket unblocks receive; the old thread may still be pausing
                    // when a later start creates a new loop.
                    listenLoop.stop();
                    listenLoop = null;
                }
            }
        });
    }

    /**
     * 监听端口并接收数据，出错后重新监听
     */
    private class ListenLoop implements Runnable {
        private volatile boolean stop = false;
        DatagramSocket datagramSocket = null;

        public void stop() {
            stop = true;
            if (datagramSocket != null && !datagramSocket.isClosed()) {
                datagramSocket.close();
            }
        }

        public void run() {
            // Each pass binds a fresh socket and ends after four IOExceptions in a row (count
            // reaches 4, and 4 > 3 exits) or once stop is seen.
            while (!stop) {
                int count = 0;
                byte[] buffer = new byte[65536];
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                final int port = Udp.this.port;
                try {
                    datagramSocket = new DatagramSocket(port);
                    datagramSocket.setReceiveBufferSize(2 * 1024 * 1024);
                    logger.debug("监听端口 = " + port);
                    Udp.this.datagramSocket = datagramSocket;
                    onStarted();
                    do {
                        if (stop) {
                            break;
                        }
                        try {
                            datagramSocket.receive(datagramPacket);
                            // A good receive resets the count, so only consecutive errors end the
                            // pass.
                            count = 0;
                            if (!stop) {
                                // The bytes are copied because the next receive reuses the buffer
                                // while the handler runs later on the other thread.
                                final byte[] bytes = Arrays.copyOfRange(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getOffset() + datagramPacket.getLength());
                                final SocketAddress socketAddress = datagramPacket.getSocketAddress();
                                handleThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failing onReceive is caught and only prints its trace,
                                        // so later packets are still handled.
                                        try {
                                            onReceive(socketAddress, bytes, 0, bytes.length);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (IOException e) {
                            // After stop closes the socket, receive throws here; the next
                            // iteration sees stop and breaks.
                            e.printStackTrace();
                            count++;
                        }
                    } while (count <= 3);
                } catch (SocketException e) {
                    e.printStackTrace();
                } finally {
                    if (datagramSocket != null && !datagramSocket.isClosed()) {
                        datagramSocket.close();
                        logger.debug("结束监听 = " + port);
                    }
                    // Runs after every pass, including failed binds, so onStopped may come without
                    // a matching onStarted.
                    onStopped();
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
