/*
 * A TCP server base listens on one port, accepts clients on a dedicated thread, and gives each
 * client a reader thread and a keep-alive thread. The start and stop requests are queued on one
 * single-thread executor, so they run in the order called. The start request creates an AcceptLoop
 * that binds the port and rebinds it 3 seconds after any failure until it is stopped. Each chunk a
 * client sends is copied and passed to onReceive on a second single-thread executor, so callbacks
 * from all clients run one at a time. Subclasses implement onReceive and may override the
 * lifecycle hooks.
 */
package com.ss.core.tcp;

import com.ss.common.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TcpServer {


    private final LoggerFactory.Logger logger = LoggerFactory.getLogger("TcpServer");
    /**
     * Runs the start and stop requests, so the connecting flag and the acceptLoop field are
     * changed from this one thread.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Shared by every client connection, so onReceive calls for all clients run one after another
     * and a slow handler delays delivery for every client.
     */
    private final ExecutorService handleThreadExecutor = Executors.newSingleThreadExecutor();
    protected final int port;
    /**
     * The current accept loop, or null when stopped; readers copy it to a local first because stop
     * may set it to null at any moment.
     */
    private AcceptLoop acceptLoop;
    /**
     * Set by start and cleared by stop; a second start before a stop does nothing.
     */
    private boolean connecting = false;
    /**
     * When a new socket arrives while this many connections are held, the oldest is stopped first;
     * with the default 10, the 11th client evicts the first.
     */
    private int maxConnections = 10;

    public TcpServer(int port) {
        this.port = port;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }


    /**
     * Called on the accept thread each time the server socket is bound, including after every
     * rebind; any exception it throws is logged and ignored.
     */
    public void onStarted() {
        logger.debug("127.0.0.1:" + port + " onStarted");
    }

    /**
     * Called during the accept loop's cleanup, only when the server socket was still open at that
     * point.
     */
    public void onStopped() {
        logger.debug("127.0.0.1:" + port + " onStopped");
    }

    /**
     * Called on the client's reader thread once its streams are obtained and before the first
     * read.
     */
    public void onAcceptSocket(Socket socket) {
        logger.debug("onAcceptSocket");
    }

    /**
     * Called last on the reader thread, after the socket is closed and removed from the connection
     * list.
     */
    public void onReleaseSocket(Socket socket) {
        logger.debug("onReleaseSocket");
    }

    /**
     * Receives IOExceptions from the accept loop and the exception that ends a client reader, on
     * the thread where it happened.
     */
    public void onError(Throwable throwable) {
        logger.debug("onError");
    }

    /**
     * A connection whose reader has not yet fetched its output stream is skipped, so a client
     * accepted a moment ago may be missing from the list.
     */
    public List<InetSocketAddress> getRemoteSocketAddresses() {
        List<InetSocketAddress> inetSocketAddressList = new ArrayList<>();

        AcceptLoop acceptLoop = this.acceptLoop;
        if (acceptLoop != null) {
            for (ClientConnection clientConnection : acceptLoop.connections) {
                if (clientConnection.socket.isClosed()
                        || clientConnection.socket.isOutputShutdown()
                        || clientConnection.outputStream == null) {
                    continue;
                }

                inetSocketAddressList.add(clientConnection.inetSocketAddress);
            }
        }

        return inetSocketAddressList;
    }

    /**
     * Writes to every connection whose host and port match; host is the textual IP from
     * getHostAddress, so targetIp must be in that same form. Because the copy-on-write list
     * iterates over a snapshot, a failed write stops only that connection and the loop goes on.
     */
    public void send(String targetIp, int targetPort, byte[] bytes, int start, int len) {

        AcceptLoop acceptLoop = this.acceptLoop;
        if (acceptLoop != null) {
            for (ClientConnection clientConnection : acceptLoop.connections) {
                if (clientConnection.host.equals(targetIp)) {
                    if (clientConnection.port == targetPort) {
                        if (clientConnection.socket.isClosed()
                                || clientConnection.socket.isOutputShutdown()) {
                            continue;
                        }

                        if (clientConnection.outputStream != null) {
                            try {
                                clientConnection.outputStream.write(bytes, start, len);
                            } catch (IOException e) {
                                logger.debug("", e);
                                // Stopping closes the socket, which makes its reader leave its
                                // loop and remove itself from the list.
                                clientConnection.stop();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Broadcasts the range to every open connection, stopping any connection whose write fails.
     */
    public void send(byte[] bytes, int start, int len) {

        AcceptLoop acceptLoop = this.acceptLoop;
        if (acceptLoop != null) {
            for (ClientConnection clientConnection : acceptLoop.connections) {

                if (clientConnection.socket.isClosed()
                        || clientConnection.socket.isOutputShutdown()) {
                    continue;
                }

                if (clientConnection.outputStream != null) {
                    try {
                        clientConnection.outputStream.write(bytes, start, len);
                    } catch (IOException e) {
                        clientConnection.stop();
                        logger.debug("", e);
                    }
                }
            }
        }

    }

    /**
     * Called on the shared handler thread with a fresh copy of each chunk, so start is always 0;
     * chunk boundaries follow socket reads, not any message framing.
     */
    public abstract void onReceive(String host, int port, byte[] bytes, int start, int len);

    /**
     * Returns before the port is bound; a bind failure reaches onError from the accept thread and
     * is retried.
     */
    public void start() {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    return;
                }

                connecting = true;

                if (acceptLoop == null) {
                    acceptLoop = new AcceptLoop();
                    // The accept loop needs its own thread because accept blocks.
                    new Thread(acceptLoop).start();
                }
            }
        });
    }

    /**
     * Queued after any pending start, so a start followed by a stop leaves the server stopped.
     */
    public void stop() {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connecting = false;

                if (acceptLoop != null) {
                    // Closing the server socket makes a blocked accept throw, which is how the
                    // accept thread leaves its inner loop.
                    acceptLoop.stop();
                    acceptLoop = null;
                }
            }
        });
    }

    private class AcceptLoop implements Runnable {

        /**
         * Volatile because the executor thread writes it and the accept thread reads it.
         */
        private volatile boolean stop = false;
        ServerSocket serverSocket = null;
        /**
         * A copy-on-write list lets send and getRemoteSocketAddresses iterate while the accept and
         * reader threads add and remove entries.
         */
        CopyOnWriteArrayList<ClientConnection> connections = new CopyOnWriteArrayList<>();

        public void stop() {
            stop = true;
            for (ClientConnection clientConnection : connections) {
                clientConnection.stop();
            }
            connections.clear();

            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }
        }

        @Override
        public void run() {

            // The outer loop creates a new server socket after any IOException, for example when
            // the port is in use.
            while (!stop) {
                try {
                    serverSocket = new ServerSocket(port);

                    try {
                        onStarted();
                    } catch (Exception e) {
                        logger.debug("", e);
                    }

                    while (!stop) {
                        //等待接受一个Socket
                        Socket socket = serverSocket.accept();

                        // Stop may have been set while accept was blocked, so the socket just
                        // accepted is closed instead of kept.
                        if (stop) {
                            socket.close();
                            break;
                        }

                        logger.debug("接收到新的Socket" + socket.getRemoteSocketAddress());
                        //判断是否达到最大的连接数
                        if (connections.size() >= maxConnections) {
                            // New connections are appended, so index 0 holds the oldest one.
                            ClientConnection clientConnection = connections.remove(0);
                            clientConnection.stop();
                        }
                        ClientConnection clientConnection = new ClientConnection(socket);
                        connections.add(clientConnection);
                        new Thread(clientConnection).start();
                        new Thread(clientConnection.keepAlive).start();
                    }
                } catch (IOException e) {
                    logger.debug("", e);
                    onError(e);
                } finally {
                    for (ClientConnection clientConnection : connections) {
                        clientConnection.stop();
                    }
                    connections.clear();

                    if (serverSocket != null && !serverSocket.isClosed()) {
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            logger.debug("", e);
                        }

                        try {
                            onStopped();
                        } catch (Exception e) {
                            logger.debug("", e);
                        }
                    }
                }

                try {
                    // Also runs after a stop, so the accept thread can take up to 3 seconds to
                    // exit.
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    logger.debug("", e);
                }
            }
        }
    }

    private class ClientConnection implements Runnable {
        private boolean stop = false;
        final Socket socket;
        InetSocketAddress inetSocketAddress;
        String host;
        int port;
        /**
         * Assigned on the reader thread inside run and null until then, which is why send and
         * getRemoteSocketAddresses check for null.
         */
        InputStream inputStream = null;
        OutputStream outputStream = null;

        KeepAlive keepAlive;

        private ClientConnection(Socket socket) {
            this.socket = socket;
            // The cast holds because the remote address of an accepted TCP socket is an
            // InetSocketAddress.
            inetSocketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
            host = inetSocketAddress.getAddress().getHostAddress();
            port = inetSocketAddress.getPort();
            keepAlive = new KeepAlive(socket);
        }

        /**
         * Each step checks the socket's state first, so repeated calls from send, eviction and
         * server shutdown skip the steps already done.
         */
        public void stop() {
            keepAlive.stop();
            stop = true;

            if (!socket.isInputShutdown()) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }

            if (!socket.isOutputShutdown()) {
                try {
                    socket.shutdownOutput();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }

            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }
        }

        @Override
        public void run() {
            // A 64 KiB buffer; a read may fill less of it, and only the bytes read are copied out.
            byte[] buf = new byte[1024 * 64];
            if (!stop) {
                if (!socket.isClosed()) {
                    try {
                        // The read timeout makes read throw SocketTimeoutException after 3 quiet
                        // seconds so the loop can check the peer.
                        socket.setSoTimeout(3 * 1000);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();


                        try {
                            onAcceptSocket(socket);
                        } catch (Exception e) {
                            logger.debug("", e);
                        }
                        while (!stop) {
                            try{
                                int len = inputStream.read(buf);
                                if (len > 0) {

                                    try {
                                        // The copy is needed because the next read reuses buf
                                        // while the handler thread may still be using the earlier
                                        // chunk.
                                        final byte[] bytes = Arrays.copyOf(buf, len);
                                        handleThreadExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    onReceive(host, port, bytes, 0, bytes.length);
                                                } catch (Exception e) {
                                                    logger.debug("", e);
                                                }
                                            }
                                        });

                                    } catch (Exception e) {
                                        logger.debug("", e);
                                    }
                                } else {
                                    // Read returns -1 at end of stream; throwing here sends
                                    // control to the cleanup below and to onError.
                                    throw new IOException("len=" + len);
                                }
                            }catch (SocketTimeoutException e){
                                SocketAddress socketAddress = socket.getRemoteSocketAddress();
                                if(socketAddress instanceof  InetSocketAddress){
                                    if( !((InetSocketAddress)socketAddress).getAddress().isReachable(1000) ){
                                        throw new IOException("RemoteSocket offline");
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        logger.debug("", e);
                        onError(e);
                    }
                }
            }

            // The cleanup runs however the loop ended, and its checks skip any step that stop
            // already did.
            if (!socket.isInputShutdown()) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }

            if (!socket.isOutputShutdown()) {
                try {
                    socket.shutdownOutput();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }

            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.debug("", e);
                }
            }

            logger.debug("关闭一个Socket" + socket.getRemoteSocketAddress());

            // After a server stop this is null or a newer loop, and removing a connection the list
            // does not hold changes nothing.
            AcceptLoop acceptLoop = TcpServer.this.acceptLoop;

            if (acceptLoop != null) {
                acceptLoop.connections.remove(this);
            }

            try {
                onReleaseSocket(socket);
            } catch (Exception e) {
                logger.debug("", e);
            }
        }
    }

    private class KeepAlive implements Runnable {
        private boolean stop = false;
        final Socket socket;

        private KeepAlive(Socket socket) {
            this.socket = socket;
        }

        public void stop() {
            stop = true;
        }

        @Override
        public void run() {
            // Runs until it is stopped or the socket is closed from anywhere, sleeping 3 seconds
            // before each probe.
            while (!stop && !socket.isClosed()) {
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    logger.debug("", e);
                }

                try {
                    // Sends a zero byte as TCP urgent data; a failure closes the socket, which
                    // makes the reader's next read throw and starts its cleanup.
                    socket.sendUrgentData(0);
                } catch (IOException e) {
                    logger.debug("", e);
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        logger.debug("", e);
                    }
                }
            }
        }
    }

}
