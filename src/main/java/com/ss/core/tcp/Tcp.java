/*
 * Base for a TCP peer that works on Session objects: a Session keeps a socket with its remote
 * address and streams taken once at construction. Subclasses supply onReceive, and send writes to
 * a session's stream unless its output is shut down, printing any write error instead of throwing
 * it.
 */
package com.ss.core.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public abstract class Tcp {

    static class Session{
        Socket socket;
        SocketAddress remoteSocketAddress;
        InputStream inputStream;
        OutputStream outputStream;

        public Session(Socket socket) throws IOException {
            this.socket=socket;
            this.remoteSocketAddress=socket.getRemoteSocketAddress();
            this.inputStream=socket.getInputStream();
            this.outputStream=socket.getOutputStream();
        }
    }

    public abstract void onReceive(Session session, byte[] buf, int offset, int length);

    public void send(Session session, byte[] buf, int offset, int length)
    {
        // A shut-down output side makes send do nothing instead of failing.
        if(!session.socket.isOutputShutdown())
        {
            try {
                session.outputStream.write(buf, offset, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
