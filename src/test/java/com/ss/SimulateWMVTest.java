/*
 * Runs SimulateWMV in this JVM, plays the WMV device over UDP against it, and checks what it
 * prints. Standard output is swapped before main runs, so every byte SimulateWMV prints goes both
 * to the real console and to a shared buffer. The polling test answers each state, info and
 * voltage request with set values and waits until the matching text is printed. The Wi-Fi test
 * finds a configuration frame in the printed text and decodes it back into its fields. Frames
 * travel in the WMV form, so sendWmv re-wraps each protocol frame's fields into BaseFrameForWMV.
 */
package com.ss;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;
import com.ss.wmv.protocol.bean.message.VoltageMsg;
import com.ss.wmv.protocol.bean.request.GetInfoReq;
import com.ss.wmv.protocol.bean.request.GetStateReq;
import com.ss.wmv.protocol.bean.request.GetVoltageReq;
import com.ss.wmv.protocol.bean.request.WifiConfigReq;
import com.ss.wmv.protocol.bean.response.GetInfoResp;
import com.ss.wmv.protocol.bean.response.GetStateResp;
import com.ss.wmv.protocol.bean.response.GetVoltageResp;
import com.ss.wmv.protocol.frame.BaseFrameForWMV;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs com.ss.SimulateWMV, which keeps listening on UDP 44445 in this JVM, and reads what it prints.
 */
public class SimulateWMVTest {
    /**
     * Fifteen ASCII bytes, used as the device's id in every frame the test sends; 340 is the
     * host's id in the same form.
     */
    private static final byte[] DEVICE_ID = "SN0000000000002".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HOST_ID = "SN9999999999999".getBytes(StandardCharsets.US_ASCII);
    /**
     * Kept so that printing still reaches the console and so that the class teardown can restore
     * it.
     */
    private static final PrintStream originalOut = System.out;
    /**
     * Written by whichever thread prints and read by the test thread, so both sides lock on it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startSimulateWMV() throws IOException {
        // Copies every byte both to the console and to the buffer; autoflush is on and the stream
        // encodes as UTF-8, matching how printed() decodes it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                originalOut.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true, "UTF-8"));
        // Installed before this call, so anything main prints at start is captured; main returns
        // while the simulator keeps listening on UDP 44445.
        SimulateWMV.main(new String[0]);
    }

    @AfterClass
    public static void restoreOut() {
        System.setOut(originalOut);
    }

    /**
     * Returns a snapshot of everything printed so far, taken under the same lock as the writes.
     */
    private static String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void sendWmv(DatagramSocket socket, BaseFrame frame, InetSocketAddress to) throws IOException {
        // Copies data, type, index, command and both ids unchanged; only the framing changes.
        byte[] bytes = new BaseFrameForWMV(frame.getData(), frame.getType(), frame.getIndex(), frame.getCmd(),
                frame.getSrcDeviceId(), frame.getDestDeviceId()).getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    @Test
    public void pollsTheDeviceAndPrintsItsReplies() throws Exception {
        InetSocketAddress host = new InetSocketAddress(InetAddress.getLoopbackAddress(), 44445);
        // Holds the hex of each distinct command seen, so a repeated poll does not move the loop
        // toward its end of three.
        Set<String> requests = new HashSet<>();
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(500);
            byte[] buffer = new byte[2048];
            long deadline = System.currentTimeMillis() + 30000;
            while (requests.size() < 3 && System.currentTimeMillis() < deadline) {
                // Until it is polled, the device reports its voltage, so the host learns its address.
                if (requests.isEmpty()) {
                    sendWmv(device, new VoltageMsg(DEVICE_ID, HOST_ID, 11.5f, 42.0f, (byte) 1), host);
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    device.receive(packet);
                } catch (SocketTimeoutException e) {
                    // On a timeout the loop goes around and, while no request has come yet,
                    // reports the voltage again.
                    continue;
                }
                BaseFrameForWMV request = new BaseFrameForWMV(Arrays.copyOf(packet.getData(), packet.getLength()));
                assertEquals(BaseFrame.TYPE_REQUEST, request.getType());
                // Every request must come from the host id, read back as text.
                assertEquals("SN9999999999999", FrameUtils.bytes2String(request.getSrcDeviceId()));
                Response response;
                if (Arrays.equals(request.getCmd(), GetStateReq.CMD)) {
                    // The values 2 and 3 show up in the printed text as powerState=2 and
                    // commState=3.
                    response = new GetStateResp(DEVICE_ID, HOST_ID, request.getIndex(), (byte) 2, (byte) 3);
                } else if (Arrays.equals(request.getCmd(), GetInfoReq.CMD)) {
                    response = new GetInfoResp(DEVICE_ID, HOST_ID, request.getIndex(), "V2.3.4".getBytes(), "P9".getBytes());
                } else {
                    // Anything other than the three known commands fails the test here.
                    assertTrue(Arrays.equals(request.getCmd(), GetVoltageReq.CMD));
                    response = new GetVoltageResp(DEVICE_ID, HOST_ID, request.getIndex(), 11.5f, 42.0f);
                }
                requests.add(FrameUtils.toHexNoSpace(request.getCmd()));
                // Answers to the request's own source address and port, which need not be 44445.
                sendWmv(device, response, new InetSocketAddress(packet.getAddress(), packet.getPort()));
            }
        }
        assertEquals(3, requests.size());
        // Matched as substrings; two of them are only the tail of a printed line, so the start of
        // those lines is not checked.
        String[] expected = {
                "VoltageMsg{hostSerialNo=SN9999999999999, deviceSerialNo=SN0000000000002, voltage=11.5, batteryLevel=42.0, chargeState=1}",
                "powerState=2, commState=3}",
                "firmwareVersion=V2.3.4, protocolVersion=P9}",
                "GetVoltageResp{hostSerialNo=SN9999999999999, deviceSerialNo=SN0000000000002, voltage=11.5, batteryLevel=42.0}"};
        long deadline = System.currentTimeMillis() + 10000;
        // printed()::contains calls printed() each time the condition is evaluated, so every 100
        // ms round checks a fresh snapshot, for at most 10 s.
        while (!Arrays.stream(expected).allMatch(printed()::contains) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        for (String line : expected) {
            // The missing line is the failure message.
            assertTrue(line, printed().contains(line));
        }
    }

    @Test
    public void printedWifiConfigurationDecodesBack() throws Exception {
        // A frame is printed for each non-loopback address that has a broadcast address.
        Matcher matcher = Pattern.compile("(\\S+) wifi配置报文：([0-9A-F]+)").matcher(printed());
        assertTrue(matcher.find());
        // The hex is parsed as a WMV frame, then its fields are put back into a BaseFrame, because
        // WifiConfigReq reads that form.
        BaseFrameForWMV frame = new BaseFrameForWMV(FrameUtils.fromHexNoSpace(matcher.group(2)));
        WifiConfigReq config = new WifiConfigReq(new BaseFrame(frame.getData(), frame.getType(), frame.getIndex(),
                frame.getCmd(), frame.getSrcDeviceId(), frame.getDestDeviceId()).getBytes());
        // The expected SSID, password, port 44445 and serial are the values SimulateWMV prints.
        assertEquals("EXAMPLE-SSID", config.getSsid());
        assertEquals("WIFI_PASSWORD", config.getPassword());
        // The host in the frame must be the same address that is printed in front of it.
        assertEquals(matcher.group(1), config.getHost());
        assertEquals(44445, config.getPort());
        assertEquals("SN0000000000002", config.getDeviceSerialNo());
    }
}
