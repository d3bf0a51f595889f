package com.ss.core.api;

import com.ss._913s.DeviceIdTools;
import com.ss.core.IOChannel;
import com.ss.core.TcpClientChannel;
import com.ss.core.TcpServerChannel;
import com.ss.protocol.bean.request.HeartbeatReq;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The host side against modules over loopback TCP, joined as com.ss.Main joins them: a
 * TcpServerChannel with a HostServer, and a TcpClientChannel with a ModuleServer for each module.
 */
public class HostSideTest {
    private static final int PORT = 44450;
    private static final byte[] SERIAL_NO = FrameUtils.fromHexNoSpace("123456789123");
    private static final HostServer<IOChannel> hostServer = new HostServer<>(new TcpServerChannel(PORT));
    private static final ModuleServer<IOChannel> module1 = module(DeviceIdTools.getDeviceIdForModule1(SERIAL_NO));

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private static ModuleServer<IOChannel> module(byte[] deviceId) {
        ModuleServer<IOChannel> moduleServer = new ModuleServer<>(new TcpClientChannel("127.0.0.1", PORT));
        moduleServer.setDeviceIds(new byte[][]{deviceId});
        return moduleServer;
    }

    /** Starts the channel and waits until its started bit is set. */
    private static void startAndWait(IOChannel ioChannel) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        ioChannel.addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlags) {
                if ((stateFlags & IOChannel.STATE_FLAG_STARTED) != 0) {
                    started.countDown();
                }
            }

            @Override
            public void receive(BaseFrame frame) {
            }
        });
        ioChannel.start();
        assertTrue(started.await(20, TimeUnit.SECONDS));
    }

    @BeforeClass
    public static void start() throws InterruptedException {
        startAndWait(hostServer.getIOChannel());
        startAndWait(module1.getIOChannel());
    }

    @AfterClass
    public static void stop() {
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
        assertTrue(completed.await(20, TimeUnit.SECONDS));
        Device module = found.stream().filter(d -> DeviceIdTools.isModule1(d.getDeviceId())).findFirst().get();
        assertArrayEquals(DeviceIdTools.getDeviceIdForModule1(SERIAL_NO), module.getDeviceId());
        assertEquals(ModuleServer.deviceType, module.getDeviceType());
    }

    @Test
    public void deviceManageReportsConnectedThenNotConnected() throws InterruptedException {
        byte[] module2Id = DeviceIdTools.getDeviceIdForModule2(SERIAL_NO);
        ModuleServer<IOChannel> module2 = module(module2Id);
        startAndWait(module2.getIOChannel());
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        DeviceManage deviceManage = new DeviceManage(hostServer);
        deviceManage.addListener((device, stateFlags) -> states.add(stateFlags));
        deviceManage.addAlignDevice(new Device("模块2", module2Id, ModuleServer.deviceType));
        try {
            assertEquals(Integer.valueOf(DeviceManage.STATE_FLAG_CONNECTED), states.poll(20, TimeUnit.SECONDS));
            module2.getIOChannel().stop();
            assertEquals(Integer.valueOf(0), states.poll(20, TimeUnit.SECONDS));
        } finally {
            deviceManage.clear();
            module2.getIOChannel().stop();
        }
    }

    @Test
    public void requestThatNobodyAnswersTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        try {
            hostServer.send(new HeartbeatReq(HostServer.deviceId, DeviceIdTools.getDeviceIdForModule5(SERIAL_NO), (byte) 0), 500);
            fail("answered");
        } catch (TimeoutException e) {
            long elapsed = System.currentTimeMillis() - start;
            assertTrue(elapsed >= 500 && elapsed < 1500);
        }
    }

    @Test
    public void uploadStoresTheFileUnderItsMd5() throws Exception {
        byte[] content = new byte[2345];
        new Random(7).nextBytes(content);
        File source = temporaryFolder.newFile("firmware.bin");
        Files.write(source.toPath(), content);
        File stored = new File(FrameUtils.toHexNoSpace(UploadTask.encryptMD5File(source)));
        AtomicInteger lastProgress = new AtomicInteger();
        CountDownLatch succeeded = new CountDownLatch(1);
        try {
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
            assertEquals(100, lastProgress.get());
            // The module writes each block on its own thread after answering it.
            for (int i = 0; i < 100 && !(stored.length() == content.length && Arrays.equals(content, Files.readAllBytes(stored.toPath()))); i++) {
                Thread.sleep(100);
            }
            assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
        } finally {
            stored.delete();
        }
    }
}
