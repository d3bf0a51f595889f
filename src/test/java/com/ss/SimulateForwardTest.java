/*
 * Starts SimulateForward's server in this JVM and reaches it the way a host would, only over
 * loopback. The first test sends a DeviceBroadcast by unicast to UDP 55555 and parses the
 * ReportSelfMsg2 answer, which advertises a forward service. The second test connects
 * ForwardClient to that service on TCP 55556, sends a CmdReq over the shared forward channel and
 * reads the reply. Both tests retry until the server is listening, because server() returns before
 * that is sure.
 */
package com.ss;

import com.ss.core.IOChannel;
import com.ss.core.api.Device;
import com.ss.core.api.ForwardClient;
import com.ss.protocol.bean.broadcast.DeviceBroadcast;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.bean.request.CmdReq;
import com.ss.protocol.frame.BaseFrame;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * SimulateForward's server on loopback, found by a unicast DeviceBroadcast and reached through
 * ForwardClient.connect: no broadcast leaves this machine.
 */
public class SimulateForwardTest {
    /**
     * Sixteen bytes, 0x01 followed by fifteen zeros; the tests expect the server to use this as
     * its source id.
     */
    private static final byte[] SERIAL_NO = Arrays.copyOf(new byte[]{0x01}, 16);

    @BeforeClass
    public static void startServer() {
        // Called once per class; the tests below retry rather than assume the server is ready when
        // this returns.
        SimulateForward.server();
    }

    @Test
    public void serverAnswersDiscoveryWithItsForwardService() throws Exception {
        // Sixteen bytes, 0x7F 0x01 and then zeros; the report must be addressed back to this id.
        byte[] hostId = Arrays.copyOf(new byte[]{0x7F, 0x01}, 16);
        byte[] discovery = new DeviceBroadcast(hostId, Device.HOST, Device.HOST).getBytes();
        ReportSelfMsg2 report = null;
        // Bound to a free port on loopback, so the server's reply comes back to this socket;
        // try-with-resources closes it even if parsing throws.
        try (DatagramSocket host = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A 500 ms receive timeout lets the loop send the discovery again about twice a second
            // until the 20 s deadline.
            host.setSoTimeout(500);
            byte[] buffer = new byte[2048];
            long deadline = System.currentTimeMillis() + 20000;
            while (report == null && System.currentTimeMillis() < deadline) {
                host.send(new DatagramPacket(discovery, discovery.length, InetAddress.getLoopbackAddress(), 55555));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    host.receive(packet);
                    // The packet is trimmed to its length, because the 2048-byte buffer is larger
                    // than a frame and is reused.
                    report = new ReportSelfMsg2(Arrays.copyOf(packet.getData(), packet.getLength()));
                } catch (SocketTimeoutException e) {
                    // not listening yet
                }
            }
        }
        // Null here means that no report could be parsed before the deadline.
        assertNotNull(report);
        assertArrayEquals(SERIAL_NO, report.getSrcDeviceId());
        assertArrayEquals(hostId, report.getDestDeviceId());
        // Exactly one extra service must be listed: package com.ss.common on port 55556, the port
        // the next test connects to.
        assertEquals(1, report.getExtServers().length);
        assertEquals("com.ss.common", report.getExtServers()[0].getPackageName());
        assertEquals(55556, report.getExtServers()[0].getPost());
    }

    @Test
    public void clientRequestGetsTheServersReply() throws Exception {
        // Filled from the channel's receive path, which runs on another thread.
        BlockingQueue<BaseFrame> received = new LinkedBlockingQueue<>();
        // The listener sits on the forward channel that ForwardClient shares and is not removed
        // afterwards.
        ForwardClient.getForwardChannel().addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlags) {
            }

            @Override
            public void receive(BaseFrame frame) {
                received.add(frame);
            }
        });
        // The serial, package and port are the values that the discovery test reads from the
        // report.
        ForwardClient.ForwardDevice server = new ForwardClient.ForwardDevice(SERIAL_NO, "com.ss.common", "127.0.0.1", 55556);
        // A connect made before the server listens fails and is dropped: connect again.
        boolean connected = false;
        // At most 10 attempts of 3 s each.
        for (int i = 0; i < 10 && !connected; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // Each attempt gets a new latch and listener and removes the listener afterwards, so a
            // connect that completes late cannot count down a later attempt's latch.
            ForwardClient.Listener listener = new ForwardClient.Listener() {
                @Override
                public void onConnected(ForwardClient.ForwardDevice forwardDevice) {
                    latch.countDown();
                }

                @Override
                public void onDisconnected(ForwardClient.ForwardDevice forwardDevice) {
                }

                @Override
                public void onError(int errorType, Throwable throwable) {
                }

                @Override
                public void onReceive(byte[] data, int offset, int length) {
                }
            };
            ForwardClient.getInstance().addListener(listener);
            ForwardClient.getInstance().connect(server);
            connected = latch.await(3, TimeUnit.SECONDS);
            ForwardClient.getInstance().removeListener(listener);
        }
        assertTrue(connected);
        try {
            // Source, destination and command fields are left empty; only the extension data,
            // UTF-8 text, is checked on the way back.
            ForwardClient.getForwardChannel().send(new CmdReq(new byte[0], new byte[0], (byte) 0, new byte[0],
                    "ForwardClient的请求".getBytes(StandardCharsets.UTF_8)));
            // Takes the first frame that arrives within 10 s as the reply.
            BaseFrame reply = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(reply);
            // The reply is parsed as a CmdReq again, and its extension data must be the server's
            // fixed reply text.
            assertEquals("ForwardServer的回复", new String(new CmdReq(reply.getBytes()).getExtData(), StandardCharsets.UTF_8));
        } finally {
            // Disconnects even when an assertion fails, so the shared ForwardClient is not left
            // connected.
            ForwardClient.getInstance().disconnect();
        }
    }
}
