/*
 * Runs the host side against modules over loopback TCP on port 44450. A static HostServer on a
 * TcpServerChannel and module 1, a ModuleServer on a TcpClientChannel, are started once for the
 * class and shared by the tests. Tests that need more modules start their own clients and stop
 * them before they end. Covered are scanning, DeviceManage heartbeat states, timeouts, upload and
 * download of a file to module 1, light state, and frame delivery after a listener throws. Files
 * that uploads store in the working directory are deleted after each test.
 */
package com.ss.core.api;

import com.ss._913s.DeviceIdTools;
import com.ss.core.ControlTest;
import com.ss.core.IOChannel;
import com.ss.core.TcpClientChannel;
import com.ss.core.TcpServerChannel;
import com.ss.protocol.bean.request.DownloadFileReq;
import com.ss.protocol.bean.request.GetLightStateReq;
import com.ss.protocol.bean.request.HeartbeatReq;
import com.ss.protocol.bean.request.SetLightStateReq;
import com.ss.protocol.bean.response.DownloadFileResp;
import com.ss.protocol.bean.response.GetLightStateResp;
import com.ss.protocol.bean.response.SetLightStateResp;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The host side against modules over loopback TCP, joined as com.ss.Main joins them: a
 * TcpServerChannel with a HostServer, and a TcpClientChannel with a ModuleServer for each module.
 */
public class HostSideTest {
    /**
     * The last test runs a raw TcpServerChannel on PORT + 1, so both ports must be free.
     */
    private static final int PORT = 44450;
    private static final byte[] SERIAL_NO = FrameUtils.fromHexNoSpace("123456789123");
    private static final HostServer<IOChannel> hostServer = new HostServer<>(new TcpServerChannel(PORT));
    /**
     * Shared by the scan, upload, download and light-state tests, so the light state it holds
     * persists between those tests.
     */
    private static final ModuleServer<IOChannel> module1 = module(DeviceIdTools.getDeviceIdForModule1(SERIAL_NO));

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    /** The files that module 1 stored under their MD5, deleted after each test. */
    private final List<File> stored = new ArrayList<>();

    private static ModuleServer<IOChannel> module(byte[] deviceId) {
        // Each module is a TCP client of the host server on the loopback address, answering for
        // one device id.
        ModuleServer<IOChannel> moduleServer = new ModuleServer<>(new TcpClientChannel("127.0.0.1", PORT));
        // A one-element array: this ModuleServer answers only for the given id.
        moduleServer.setDeviceIds(new byte[][]{deviceId});
        return moduleServer;
    }

    /** Starts the channel and waits until its started bit is set. */
    private static void startAndWait(IOChannel ioChannel) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        ioChannel.addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlags) {
                // Only the started bit counts; other flags reported together with it do not
                // matter.
                if ((stateFlags & IOChannel.STATE_FLAG_STARTED) != 0) {
                    started.countDown();
                }
            }

            @Override
            public void receive(BaseFrame frame) {
            }
        });
        ioChannel.start();
        // Fails the setup if the channel does not report started within 20 s.
        assertTrue(started.await(20, TimeUnit.SECONDS));
    }

    @BeforeClass
    public static void start() throws InterruptedException {
        // The host server is started and reported as started before the module client starts.
        startAndWait(hostServer.getIOChannel());
        startAndWait(module1.getIOChannel());
    }

    @After
    public void deleteStoredFiles() {
        // These copies sit in the working directory, outside the temporary folder, so the rule
        // would not remove them.
        stored.forEach(File::delete);
    }

    @AfterClass
    public static void stop() {
        // The client is stopped before the server it is connected to.
        module1.getIOChannel().stop();
        hostServer.getIOChannel().stop();
    }

    @Test
    public void scanFindsTheModuleAndCompletes() throws InterruptedException {
        List<Device> found = new CopyOnWriteArrayList<>();
        CountDownLatch completed = new CountDownLatch(1);
        new DeviceScan(hostServer).scan(300, 10, new DeviceScan.ScanCallBack() {
            @Override
            public void onScanResult(Device device) {
                found.add(device);
            }

            @Override
            public void onBatchScanResults(List<Device> devices) {
            }

            @Override
            public void onScanFailed() {
            }

            @Override
            public void onScanCompletion() {
                completed.countDown();
            }
        });
        // Waits for the scan to finish, not for the first result, so found is complete when read.
        assertTrue(completed.await(20, TimeUnit.SECONDS));
        Device module = found.stream().filter(d -> DeviceIdTools.isModule1(d.getDeviceId())).findFirst().get();
        assertArrayEquals(DeviceIdTools.getDeviceIdForModule1(SERIAL_NO), module.getDeviceId());
        // A module must report ModuleServer's own device type.
        assertEquals(ModuleServer.deviceType, module.getDeviceType());
    }

    @Test
    public void deviceManageReportsConnectedThenNotConnected() throws InterruptedException {
        byte[] module2Id = DeviceIdTools.getDeviceIdForModule2(SERIAL_NO);
        // Module 2 exists only for this test; its client joins the running host server.
        ModuleServer<IOChannel> module2 = module(module2Id);
        startAndWait(module2.getIOChannel());
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        DeviceManage deviceManage = new DeviceManage(hostServer);
        deviceManage.addListener((device, stateFlags) -> states.add(stateFlags));
        deviceManage.addAlignDevice(new Device("模块2", module2Id, ModuleServer.deviceType));
        try {
            // The first state reported must be connected; after the module stops, the next must be
            // 0.
            assertEquals(Integer.valueOf(DeviceManage.STATE_FLAG_CONNECTED), states.poll(20, TimeUnit.SECONDS));
            module2.getIOChannel().stop();
            assertEquals(Integer.valueOf(0), states.poll(20, TimeUnit.SECONDS));
        } finally {
            // Clears the device list even if an assertion failed, so later tests do not see
            // reports from this DeviceManage.
            deviceManage.clear();
            module2.getIOChannel().stop();
        }
    }

    @Test
    public void removingAnEqualDeviceStopsItsHeartbeat() throws InterruptedException {
        byte[] removedId = DeviceIdTools.getDeviceIdForModule3(SERIAL_NO);
        byte[] keptId = DeviceIdTools.getDeviceIdForModule4(SERIAL_NO);
        ModuleServer<IOChannel> removed = module(removedId);
        ModuleServer<IOChannel> kept = module(keptId);
        startAndWait(removed.getIOChannel());
        startAndWait(kept.getIOChannel());
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        DeviceManage deviceManage = new DeviceManage(hostServer);
        // Each report is recorded as the id in hex followed by the state flags.
        deviceManage.addListener((device, stateFlags) -> states.add(FrameUtils.toHexNoSpace(device.getDeviceId()) + " " + stateFlags));
        deviceManage.addAlignDevice(new Device("模块3", removedId, ModuleServer.deviceType));
        deviceManage.addAlignDevice(new Device("模块4", keptId, ModuleServer.deviceType));
        try {
            // The two connected reports may come in any order, so they are compared as sets.
            assertEquals(new HashSet<>(Arrays.asList(FrameUtils.toHexNoSpace(removedId) + " 1", FrameUtils.toHexNoSpace(keptId) + " 1")),
                    new HashSet<>(Arrays.asList(states.poll(20, TimeUnit.SECONDS), states.poll(20, TimeUnit.SECONDS))));
            // A new Device with a cloned id array: removal has to find the device by equal
            // contents, not by the same object.
            deviceManage.removeAlignDevice(new Device("模块3", removedId.clone(), ModuleServer.deviceType));
            // Waits up to 10 s, in 100 ms steps, until only the kept device is listed.
            for (int i = 0; i < 100 && deviceManage.getAlignDevices().size() > 1; i++) {
                Thread.sleep(100);
            }
            removed.getIOChannel().stop();
            kept.getIOChannel().stop();
            // The kept device's heartbeat notices the stop; the removed one's, stopped, says nothing.
            assertEquals(FrameUtils.toHexNoSpace(keptId) + " 0", states.poll(20, TimeUnit.SECONDS));
            // Nothing more may arrive within one DeviceManage.TIMEOUT, which shows the removed
            // device's heartbeat has stopped.
            assertNull(states.poll(DeviceManage.TIMEOUT, TimeUnit.MILLISECONDS));
        } finally {
            deviceManage.clear();
            removed.getIOChannel().stop();
            kept.getIOChannel().stop();
        }
    }

    @Test
    public void requestThatNobodyAnswersTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        try {
            // No module answers for module 5's id, so the send can only time out.
            hostServer.send(new HeartbeatReq(HostServer.deviceId, DeviceIdTools.getDeviceIdForModule5(SERIAL_NO), (byte) 0), 500);
            fail("answered");
        } catch (TimeoutException e) {
            long elapsed = System.currentTimeMillis() - start;
            // The timeout must take at least its 500 ms and end within about a second after that.
            assertTrue(elapsed >= 500 && elapsed < 1500);
        }
    }

    /** Uploads the bytes to module 1 with UploadTask and waits until the module holds them; returns their MD5. */
    private byte[] upload(byte[] content) throws Exception {
        // The source lives in the temporary folder; the copy the module stores is named by the hex
        // of the MD5 and is tracked in stored for deletion.
        File source = temporaryFolder.newFile();
        Files.write(source.toPath(), content);
        byte[] md5 = UploadTask.encryptMD5File(source);
        File file = new File(FrameUtils.toHexNoSpace(md5));
        stored.add(file);
        AtomicInteger lastProgress = new AtomicInteger();
        CountDownLatch succeeded = new CountDownLatch(1);
        // UploadTask is a Runnable and runs on its own thread, reporting through the listener.
        new Thread(new UploadTask(hostServer, source, HostServer.deviceId, DeviceIdTools.getDeviceIdForModule1(SERIAL_NO), new UploadTask.Listener() {
            @Override
            public void onProgress(int progress) {
                lastProgress.set(progress);
            }

            @Override
            public void onSuccess() {
                succeeded.countDown();
            }

            @Override
            public void onFailure(int reason) {
            }
        })).start();
        assertTrue(succeeded.await(30, TimeUnit.SECONDS));
        // The last progress reported before success must be 100.
        assertEquals(100, lastProgress.get());
        // The module writes each block on its own thread after answering it.
        for (int i = 0; i < 100 && !(file.length() == content.length && Arrays.equals(content, Files.readAllBytes(file.toPath()))); i++) {
            Thread.sleep(100);
        }
        // Checked again after the wait of up to 10 s, so a file that is still incomplete fails
        // here with the content shown.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        return md5;
    }

    @Test
    public void uploadOfAnEmptyFileEnds() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        // An empty file must end in onFailure; a task that never calls back fails after 20 s.
        new Thread(new UploadTask(hostServer, temporaryFolder.newFile(), HostServer.deviceId, DeviceIdTools.getDeviceIdForModule1(SERIAL_NO), new UploadTask.Listener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                failed.countDown();
            }
        })).start();
        assertTrue(failed.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void uploadStoresTheFileUnderItsMd5() throws Exception {
        byte[] content = new byte[2345];
        // A fixed seed gives the same 2345 bytes on every run.
        new Random(7).nextBytes(content);
        upload(content);
    }

    @Test
    public void downloadAnswersARangeOfAnUploadAndNothingPastItsEnd() throws Exception {
        byte[] content = new byte[1000];
        new Random(8).nextBytes(content);
        byte[] md5 = upload(content);
        byte[] module1Id = DeviceIdTools.getDeviceIdForModule1(SERIAL_NO);
        // Asks for offsets 10 to 30; the answer must be bytes 10 to 29 of the content, 20 bytes,
        // together with the full size of 1000.
        DownloadFileResp resp = new DownloadFileResp(hostServer.send(new DownloadFileReq(HostServer.deviceId, module1Id, (byte) 0, md5, 10, 30)).getBytes());
        assertEquals(0, resp.getCode().byteValue());
        assertEquals(content.length, resp.getFileSize());
        assertArrayEquals(Arrays.copyOfRange(content, 10, 30), resp.getFileData());
        try {
            // The range 990 to 1010 runs past the 1000-byte end, and the module must not answer it
            // within 1000 ms.
            hostServer.send(new DownloadFileReq(HostServer.deviceId, module1Id, (byte) 0, md5, 990, 1010), 1000);
            fail("answered");
        } catch (TimeoutException expected) {
        }
    }

    @Test
    public void getLightStateAnswersTheStateLastSet() throws Exception {
        byte[] module1Id = DeviceIdTools.getDeviceIdForModule1(SERIAL_NO);
        GetLightStateReq get = new GetLightStateReq(HostServer.deviceId, module1Id, (byte) 0);
        // Before any set, module 1 must answer with an empty light state.
        assertArrayEquals(new byte[0], new GetLightStateResp(hostServer.send(get).getBytes()).getLightState());
        // Sets the three bytes 1, 0 and 2; the answer code must be 0 and the next get must return
        // those bytes.
        assertEquals(0, new SetLightStateResp(hostServer.send(new SetLightStateReq(HostServer.deviceId, module1Id, (byte) 0, (byte) 1, (byte) 0, (byte) 2)).getBytes()).getCode().byteValue());
        assertArrayEquals(new byte[]{1, 0, 2}, new GetLightStateResp(hostServer.send(get).getBytes()).getLightState());
    }

    @Test
    public void framesAfterOneWhoseListenerThrowsStillArrive() throws Exception {
        // A separate server on PORT + 1, so a plain socket can write raw bytes to it without the
        // shared host server.
        TcpServerChannel server = new TcpServerChannel(PORT + 1);
        BlockingQueue<Byte> seen = new LinkedBlockingQueue<>();
        server.addListener(ControlTest.failingOnIndex1(seen));
        startAndWait(server);
        byte[] module1Id = DeviceIdTools.getDeviceIdForModule1(SERIAL_NO);
        try (Socket socket = new Socket("127.0.0.1", PORT + 1)) {
            OutputStream out = socket.getOutputStream();
            byte[] first = new HeartbeatReq(module1Id, HostServer.deviceId, (byte) 1).getBytes();
            // Frames 1 and 2 go out in one write, so the throw on frame 1 happens while frame 2 is
            // still waiting to be parsed.
            out.write(ByteBuffer.allocate(2 * first.length).put(first).put(new HeartbeatReq(module1Id, HostServer.deviceId, (byte) 2).getBytes()).array());
            // Frame 1 must be seen before frame 3 is written.
            assertEquals(Byte.valueOf((byte) 1), seen.poll(20, TimeUnit.SECONDS));
            out.write(new HeartbeatReq(module1Id, HostServer.deviceId, (byte) 3).getBytes());
            // Frame 2 from the first write and frame 3 from the second must both still arrive, in
            // that order.
            assertEquals(Byte.valueOf((byte) 2), seen.poll(20, TimeUnit.SECONDS));
            assertEquals(Byte.valueOf((byte) 3), seen.poll(20, TimeUnit.SECONDS));
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop();
        }
    }
}
