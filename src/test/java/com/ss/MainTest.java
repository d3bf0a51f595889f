/*
 * Starts com.ss.Main against a host played by this test and checks, over TCP, that Main's modules
 * are found and answer. One static HostServer, its DeviceScan and a queue of unsolicited messages
 * are shared by both tests. Neither test assumes the other ran first: each reaches its module
 * through sendUntilAnswered, which repeats the request until Main's modules have connected. The
 * class setup starts the host channel before Main so that Main has something to connect to. The
 * class teardown stops the channel and removes the profile file that Main writes.
 */
package com.ss;

import com.ss._913s.DeviceIdTools;
import com.ss._913s.protocol.bean.message.CalibrationStateMsg;
import com.ss._913s.protocol.bean.request.BatteryReq;
import com.ss._913s.protocol.bean.request.CalibrationReq;
import com.ss._913s.protocol.bean.response.BatteryResp;
import com.ss._913s.protocol.bean.response.CalibrationResp;
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.core.TcpServerChannel;
import com.ss.core.api.Device;
import com.ss.core.api.DeviceScan;
import com.ss.core.api.HostServer;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs com.ss.Main against a tablet played by the library's host side on 127.0.0.1:44444. Main
 * keeps running in this JVM afterwards.
 */
public class MainTest {
    /**
     * Six bytes from the hex literal; the ids of Main's modules are built from this serial, as
     * DeviceIdTools.getSerialNo and getDeviceIdForModule6 show below.
     */
    private static final byte[] SERIAL_NO = FrameUtils.fromHexNoSpace("123456789123");
    /**
     * The port is fixed at 44444, so the class cannot start while another process holds it.
     */
    private static final HostServer<IOChannel> tablet = new HostServer<>(new TcpServerChannel(44444));
    private static final DeviceScan deviceScan = new DeviceScan(tablet);
    /**
     * Filled by the listener on the channel's receive side and read by the calibration test; it is
     * unbounded, so nothing is lost while no test is reading.
     */
    private static final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startTabletAndMain() throws Exception {
        // Added before the channel starts so that no message arriving right after a connect is
        // missed.
        tablet.addListener(new ServerControl.DefaultListener() {
            @Override
            public void receiveMessage(Message message) {
                messages.add(message);
            }
        });
        tablet.getIOChannel().start();
        // The host address is passed as Main's only argument; the test goes on once main returns.
        Main.main(new String[]{"127.0.0.1"});
    }

    @AfterClass
    public static void stopTablet() throws InterruptedException {
        tablet.getIOChannel().stop();
        // configWifi writes the profile on a thread of its own.
        File profile = new File("wifiProfile.xml");
        // Waits at most 100 rounds of 100 ms, that is 10 s, for the file to appear; if it never
        // does, delete just returns false and the teardown still ends.
        for (int i = 0; i < 100 && !profile.exists(); i++) {
            Thread.sleep(100);
        }
        profile.delete();
    }

    /** Main's modules connect in their own time: the request is sent again until it is answered. */
    private static Response sendUntilAnswered(Request request) throws Exception {
        // With 1500 ms per attempt and a 30 s deadline this makes about twenty tries; the deadline
        // is checked only after a timeout, so the last try may end up to 1.5 s past it.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return tablet.send(request, 1500);
            } catch (TimeoutException e) {
                if (System.currentTimeMillis() > deadline) {
                    // The last attempt's TimeoutException is rethrown; any other exception from
                    // send leaves at once without a retry.
                    throw e;
                }
            }
        }
    }

    @Test
    public void modulesAreFoundAndAnswer() throws Exception {
        // Copy-on-write because the scan callback adds from another thread while the test thread
        // reads the list after the latch.
        List<Device> found = new CopyOnWriteArrayList<>();
        CountDownLatch module6AndAnother = new CountDownLatch(1);
        deviceScan.scan(500, 80, new DeviceScan.ScanCallBack() {
            @Override
            public void onScanResult(Device device) {
                found.add(device);
                // Released once at least two devices are known and one of them is module 6;
                // further countDown calls on a latch already at zero do nothing.
                if (found.size() > 1 && found.stream().anyMatch(d -> DeviceIdTools.isModule6(d.getDeviceId()))) {
                    module6AndAnother.countDown();
                }
            }

            @Override
            public void onBatchScanResults(List<Device> devices) {
            }

            @Override
            public void onScanFailed() {
            }

            @Override
            public void onScanCompletion() {
            }
        });
        // Fails the test if that pair is not seen within 40 s.
        assertTrue(module6AndAnother.await(40, TimeUnit.SECONDS));
        // Stopped before the requests below so that no further scan callbacks arrive while the
        // test runs.
        deviceScan.stopScan();

        // get throws NoSuchElementException if every device found is a module 6.
        Device other = found.stream().filter(d -> !DeviceIdTools.isModule6(d.getDeviceId())).findFirst().get();
        // The found module must carry SERIAL_NO, which shows it is one of Main's and not some
        // other device on the link.
        assertArrayEquals(SERIAL_NO, DeviceIdTools.getSerialNo(other.getDeviceId()));
        // The request goes from HostServer.deviceId to the found module and is repeated until
        // Main's module answers.
        Response response = sendUntilAnswered(new BatteryReq(HostServer.deviceId, other.getDeviceId(), (byte) 0));
        BatteryResp batteryResp = new BatteryResp(response.getBytes());
        assertEquals(100, batteryResp.getQuantity());
        // The answer's source id must be the module that was asked, not another of Main's modules.
        assertArrayEquals(other.getDeviceId(), batteryResp.getSrcDeviceId());
    }

    @Test
    public void module6CalibrationStartsAndStops() throws Exception {
        // The id is built from the serial rather than taken from a scan, so this test does not
        // depend on the scan test.
        byte[] module6 = DeviceIdTools.getDeviceIdForModule6(SERIAL_NO);
        Response started = sendUntilAnswered(new CalibrationReq(HostServer.deviceId, module6, (byte) 0, (byte) 1));
        // A code of 0 is what the test requires for both the start and the stop answer.
        assertEquals(0, new CalibrationResp(started.getBytes()).getCode().byteValue());
        CalibrationStateMsg state = null;
        // Each poll waits up to 10 s; messages with another command are skipped, and the loop ends
        // at the first calibration state or after 10 s with no message at all.
        for (Message message; state == null && (message = messages.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (Arrays.equals(message.getCmd(), CalibrationStateMsg.CMD)) {
                state = new CalibrationStateMsg(message.getBytes());
            }
        }
        assertNotNull(state);
        // The state message must come from module 6 itself.
        assertArrayEquals(module6, state.getSrcDeviceId());

        // Same request as above with 2 as its last byte instead of 1.
        Response stopped = sendUntilAnswered(new CalibrationReq(HostServer.deviceId, module6, (byte) 0, (byte) 2));
        assertEquals(0, new CalibrationResp(stopped.getBytes()).getCode().byteValue());
        // Drops every state message queued before the stop answer, so only later ones are counted.
        messages.clear();
        // A send already under way may still arrive; after that the state messages end.
        int late = 0;
        // Drains until 2 s pass with no message; a steady stream of state messages would fail the
        // check below before that happens.
        for (Message message; (message = messages.poll(2, TimeUnit.SECONDS)) != null; ) {
            if (Arrays.equals(message.getCmd(), CalibrationStateMsg.CMD)) {
                // A second calibration state after the stop answer fails the test.
                assertTrue(++late <= 1);
            }
        }
    }
}
