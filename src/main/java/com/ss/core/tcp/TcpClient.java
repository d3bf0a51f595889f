/*
 * Keeps a TCP connection to a host and port open and reconnects after failures. start, stop and
 * setHostPort are queued on one executor. start launches a ConnectLoop thread that connects, reads
 * into a 64K buffer and passes a copy of each chunk to a second single-thread executor, so
 * onReceive runs in arrival order off the reading thread. After an error or disconnect the loop
 * closes the socket, waits three seconds and connects again until stopped. send writes directly on
 * the caller's thread through the current loop's stream.
 */
package com.ss.core.tcp;

import com.ss.common.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP客户端
 */
public abstract class TcpClient {
    private final LoggerFactory.Logger logger;

    /**
     * 单线程执行器
     */
    private final ExecutorService singleThreadExecutor= Executors.newSingleThreadExecutor();
    /**
     * 处理单线程执行器
     */
    private final ExecutorService handleThreadExecutor= Executors.newSingleThreadExecutor();

    /**
     * After construction, host, port, connectLoop and connecting change only on
     * singleThreadExecutor, so start, stop and setHostPort apply one at a time in call order.
     */
    private String host;
    private int port;
    private ConnectLoop connectLoop;
    /**
     * Set by start and cleared by stop, so a second start before a stop does not launch another
     * loop.
     */
    private boolean connecting=false;

    /**
     * @param host 目标地址
     * @param port 目标端口
     */
    public TcpClient(String host,int port)
    {
        // An empty name gives the logger name "TcpClient ".
        this("",host, port);
    }

    /**
     * @param name 名称
     * @param host 目标地址
     * @param port 目标端口
     */
    public TcpClient(String name,String host,int port)
    {
        logger=LoggerFactory.getLogger("TcpClient "+name);
        this.host=host;
        this.port=port;
    }


    public void setHostPort(String host,int port)
    {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TcpClient.this.host=host;
                TcpClient.this.port=port;

                // Closing the current socket makes the read fail, and the next connect in the loop
                // reads the new host and port.
                if(connectLoop!=null)
                {
                    Socket socket=connectLoop.socket;
                    if(socket!=null)
                    {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public String getHost() { return host; }
    public int getPort() { return port; }

    public void onStarted()
    {
        logger.debug(host+":"+ port+" onStarted");
    }

    public void onStopped()
    {
        logger.debug(host+":"+ port+" onStopped");
    }

    public void onError(Throwable tr)
    {
        logger.debug("onError");
    }

    public abstract void onReceive(byte[] buf,int offset,int length);

    public void send(byte[] buf,int offset,int length)
    {
        // The field is read once into a local, so a stop that nulls it at the same time cannot
        // break the checks below.
        ConnectLoop connectLoop=this.connectLoop;
        if(connectLoop!=null)
        {
            Socket socket= connectLoop.socket;
            if(socket!=null)
            {
                if(!socket.isClosed())
                {
                    if(!socket.isOutputShutdown())
                    {
                        OutputStream outputStream= connectLoop.outputStream;
                        if(outputStream!=null)
                        {
                            try {
                                outputStream.write(buf, offset, length);
                            } catch (IOException e) {
                                logger.debug("",e);
                                // A failed write closes the socket, so the read loop fails and
                                // reconnects.
                                try {
                                    socket.close();
                                } catch (IOException e1) {
                                    logger.debug("",e1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void start()
    {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(connecting)
                {
                    return;
                }

                connecting=true;

                if(connectLoop==null)
                {
                    // Each start after a stop builds a new loop, because stop discards the old
                    // one.
                    connectLoop=new ConnectLoop();
                    new Thread(connectLoop).start();
                }
            }
        });
    }

    public void stop()
    {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connecting=false;

                if(connectLoop!=null)
                {
                    // Sets the loop's stop flag and closes its socket, so a blocked read ends and
                    // the thread leaves its loop.
                    connectLoop.stop();
                    connectLoop=null;
                }
            }
        });
    }

    private class ConnectLoop implements Runnable
    {
        /**
         * Volatile because it is written on the executor thread and read on the loop thread.
         */
        private volatile boolean stop=false;
        public void stop()
        {
            stop=true;
            if(socket!=null)
            {
                if(!socket.isClosed())
                {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        logger.debug("",e);
                    }
                }
            }
        }
        /**
         * Volatile because send, stop and setHostPort read it from other threads while the loop
         * replaces it on each connect.
         */
        volatile Socket socket=null;
        InputStream inputStream=null;
        OutputStream outputStream=null;
        @Override
        public void run() {
            final byte[] buf=new byte[64*1024];//64K

            while(!stop)
            {
                try {
                    socket = new Socket(host,port);
                    // The three-second read timeout makes read throw SocketTimeoutException while
                    // idle, which triggers the reachability check below.
                    socket.setSoTimeout(3000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    try
                    {
                        onStarted();
                    }
                    catch (Exception e)
                    {
                        logger.debug("", e);
                    }
                    while(!stop) {
                        try {
                            int len= inputStream.read(buf);
                            if(len>0) {
                                try {
                                    // The chunk is copied because the next read overwrites buf
                                    // while the handler task may still be waiting to run.
                                    final byte[] bytes = Arrays.copyOf(buf,len);
                                    handleThreadExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                onReceive(bytes, 0, bytes.length);
                                            }
                                            catch (Exception e)
                                            {
                                                logger.debug("",e);
                                            }
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    logger.debug("",e);
                                }
                            }
                            else
                            {
                                // A read of -1 means the peer closed the stream; throwing routes
                                // it to the catch below, which reports it and lets the loop
                                // reconnect.
                                throw new IOException("len="+len);
                            }
                        } catch (SocketTimeoutException e) {
                            // An idle timeout alone keeps the connection; it is dropped only when
                            // the remote address does not answer a one-second reachability probe.
                            SocketAddress socketAddress=socket.getRemoteSocketAddress();
                            if(socketAddress instanceof InetSocketAddress)
                            {
                                InetAddress inetAddress=((InetSocketAddress) socketAddress).getAddress();
                                if(!inetAddress.isReachable(1000))
                                {
                                    throw new IOException("RemoteSocket offline");
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.debug("",e);
                    // Connect failures also reach here, so onError runs on every failed attempt as
                    // well as on lost connections.
                    onError(e);
                }
                finally {
                    if (socket != null) {
                        // onStopped runs only when this block closes the socket; after stop,
                        // setHostPort or a failed send has already closed it, onStopped is not
                        // called.
                        if (!socket.isClosed()) {
                            try {
                                socket.close();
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
                }

                try {
                    // Waits three seconds before each new attempt, including after stop, before
                    // the loop condition is checked again.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    logger.debug("",e);
                }
            }
        }
    }
}
