/*
 * Simulates six accessory modules that share one serial number and talk to a tablet over TCP on
 * port 44444. main prints the serial, random part numbers and derived device IDs, shows a QR code
 * of the serial for the tablet to scan, and starts a thread that keeps this PC joined to a Wi-Fi
 * network named after the serial. Module 6 runs on the main channel and answers calibration,
 * inclination, main-pin, battery and self-check requests, streaming timed state messages for the
 * first three. Modules 1 to 5 answer only battery and self-check, each on its own channel, and a
 * listener on the main channel restarts those channels whenever the main one reports started. A
 * last thread sends four abnormal-state messages from module 6 to the host, 5 seconds apart.
 */
package com.ss;

import com.ss._913s.DeviceIdTools;
import com.ss._913s.protocol.bean.message.AbnormalStateMsg;
import com.ss._913s.protocol.bean.message.CalibrationStateMsg;
import com.ss._913s.protocol.bean.message.InclinationMeasureStateMsg;
import com.ss._913s.protocol.bean.message.MainPinMeasureStateMsg;
import com.ss._913s.protocol.bean.message.SelfCheckStateMsg;
import com.ss._913s.protocol.bean.request.BatteryReq;
import com.ss._913s.protocol.bean.request.CalibrationReq;
import com.ss._913s.protocol.bean.request.InclinationMeasureReq;
import com.ss._913s.protocol.bean.request.MainPinMeasureReq;
import com.ss._913s.protocol.bean.request.SelfCheckReq;
import com.ss._913s.protocol.bean.response.BatteryResp;
import com.ss._913s.protocol.bean.response.CalibrationResp;
import com.ss._913s.protocol.bean.response.InclinationMeasureResp;
import com.ss._913s.protocol.bean.response.MainPinMeasureResp;
import com.ss._913s.protocol.bean.response.SelfCheckResp;
import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.TcpClientChannel;
import com.ss.core.api.ModuleServer;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static entry points: main wires up the simulated modules, and configWifi runs on its
 * own thread for the life of the process.
 */
public class Main {
    /**
     * Returns once every channel and thread is started; the process then lives on in the channel
     * threads, the executors and the endless Wi-Fi loop.
     */
    public static void main(String[] args) throws ParseException {
        // The tablet's address: the first argument, else the tablet's hotspot address.
        String host = args.length > 0 ? args[0] : "192.168.43.1";
        // Twelve hex digits parse to 6 bytes; every device ID below is derived from this array,
        // and the same digits name the Wi-Fi network and fill the QR code.
        byte[] serialNo = FrameUtils.fromHexNoSpace("123456789123");

        //获取配件号
        byte[] hostPartNo = DeviceIdTools.randomHostPartNo();
        // The part numbers are random on each run and are only printed here.
        byte[] module1PartNo = DeviceIdTools.randomModule1PartNo();
        byte[] module2PartNo = DeviceIdTools.randomModule2PartNo();
        byte[] module3PartNo = DeviceIdTools.randomModule3PartNo();
        byte[] module4PartNo = DeviceIdTools.randomModule4PartNo();
        byte[] module5PartNo = DeviceIdTools.randomModule5PartNo();
        byte[] module6PartNo = DeviceIdTools.randomModule6PartNo();

        System.out.println("这是一个模拟模块的DEMO");
        System.out.println("使用的序列号是"+ FrameUtils.toHex(serialNo) +"长度为"+serialNo.length+"个字节");
        System.out.println("使用的配件号如下，长度为"+hostPartNo.length+"个字节");
        System.out.println("主机的配件号："+FrameUtils.toHex(hostPartNo));
        System.out.println("模块1的配件号："+FrameUtils.toHex(module1PartNo));
        System.out.println("模块2的配件号："+FrameUtils.toHex(module2PartNo));
        System.out.println("模块3的配件号："+FrameUtils.toHex(module3PartNo));
        System.out.println("模块4的配件号："+FrameUtils.toHex(module4PartNo));
        System.out.println("模块5的配件号："+FrameUtils.toHex(module5PartNo));
        System.out.println("模块6的配件号："+FrameUtils.toHex(module6PartNo));
        System.out.println("使用的设备ID如下，即设备ID=序列号+配件号的位置关系，长度为"+(serialNo.length+1)+"个字节");
        // Each ID is cut or zero-padded to serial length plus one, so with the 6-byte serial the
        // first 7 bytes are printed.
        System.out.println("主机的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForHost(serialNo), serialNo.length+1)));
        System.out.println("模块1的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForModule1(serialNo), serialNo.length+1)));
        System.out.println("模块2的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForModule2(serialNo), serialNo.length+1)));
        System.out.println("模块3的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForModule3(serialNo), serialNo.length+1)));
        System.out.println("模块4的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForModule4(serialNo), serialNo.length+1)));
        System.out.println("模块5的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForModule5(serialNo), serialNo.length+1)));
        System.out.println("模块6的设备ID："+FrameUtils.toHex(Arrays.copyOf(DeviceIdTools.getDeviceIdForModule6(serialNo), serialNo.length+1)));

        try {
            // The QR data is the serial's hex with spaces stripped, for example 123456789123,
            // which the tablet reads to learn which serial to pair with.
            String url = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data="
                    + FrameUtils.toHex(serialNo).replaceAll(" ", "");
            System.out.println("请使用平板扫描二维码，链接地址"+url);
            URI uri = URI.create(url);
            // getDesktop throws UnsupportedOperationException (HeadlessException is a subclass)
            // where no desktop exists, and browse can throw IOException; the catch below logs
            // these and the demo carries on without the browser.
            Desktop dp = Desktop.getDesktop();
            if (dp.isSupported(Desktop.Action.BROWSE)) {//判断系统浏览器是否支持要打开的URL
                dp.browse(uri);
            }
        } catch (NullPointerException|IOException|UnsupportedOperationException e1) {
            e1.printStackTrace();
        }
        // configWifi loops forever, so it gets its own thread; otherwise main would never reach
        // the channel setup.
        new Thread(() -> configWifi(serialNo)).start();

        // Shared by the inclination stream, which draws its random angle from it once the fixed
        // stages are over.
        Random random = new Random();
        // One thread runs the delayed self-check follow-ups of all six modules, so several
        // self-check requests are answered one after another, each after its own 1 second wait.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        // A single thread runs the calibration, inclination and main-pin streams of module 6, so
        // their ticks interleave but never run at the same time, and a slow send delays every
        // stream.
        ScheduledExecutorService singleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // The main channel plays module 6; the channels of modules 1 to 5 are only started later
        // by the listener added below.
        IOChannel ioChannel = new TcpClientChannel("模块6", host, 44444);
        ModuleServer<IOChannel> moduleServer = new ModuleServer<IOChannel>("模块6", ioChannel) {
            // Logs each streamed message; the three futures below each hold the running stream of
            // one measurement, or null when it is stopped.
            private final LoggerFactory.Logger logger = LoggerFactory.getLogger("ModuleServer 模块6");
            private ScheduledFuture<?> calibrationFuture;
            private ScheduledFuture<?> inclinationFuture;
            private ScheduledFuture<?> mainPinFuture;

            @Override
            public synchronized Response onReceiveRequest(final Request request) {
                Response response = null;
                for (byte[] deviceId : getDeviceIds()) {
                    if (Arrays.equals(request.getDestDeviceId(), deviceId)) {
                        if (Arrays.equals(CalibrationReq.CMD, request.getCmd())) {
                            try {
                                CalibrationReq calibrationReq = new CalibrationReq(request.getBytes());
                                // Operate 1 (re)starts the calibration stream and operate 2 stops
                                // it; any other value changes nothing but is still acknowledged.
                                switch (calibrationReq.getOperate()) {
                                    case 1: {
                                        // Cancelling without interrupting lets a tick already
                                        // running finish, but no further ticks run; a new start
                                        // therefore replaces the old stream instead of running two
                                        // side by side.
                                        if (calibrationFuture != null) {
                                            calibrationFuture.cancel(false);
                                            calibrationFuture = null;
                                        }
                                        // First tick after 100 ms, then 300 ms after each tick
                                        // ends. The Runnable is new on every start, so count
                                        // begins again at 0.
                                        calibrationFuture = singleThreadScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                                            int count = 0;

                                            @Override
                                            public void run() {
                                                Message message;
                                                // Five ticks per stage: count 0 to 4 gives stage 0,
                                                // 5 to 9 stage 1, up to 30 to 34 for stage 6, and
                                                // from count 35 on the default repeats. Each of the
                                                // stages 1 to 5 turns one more of the last five
                                                // bytes from 2 to 1; stage 6 then sets the first
                                                // byte to 2 and the default sets it to 0.
                                                switch (count / 5) {
                                                    case 0:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 1, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2);
                                                        break;
                                                    case 1:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 2, (byte) 2);
                                                        break;
                                                    case 2:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 2);
                                                        break;
                                                    case 3:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 2, (byte) 2);
                                                        break;
                                                    case 4:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 2);
                                                        break;
                                                    case 5:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
                                                        break;
                                                    case 6:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 2, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
                                                        break;
                                                    default:
                                                        message = new CalibrationStateMsg(deviceId, request.getSrcDeviceId(), (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
                                                }
                                                send(message);
                                                try {
                                                    // Parsing the sent bytes back into a Message logs
                                                    // the frame as it went out; if that parse fails, the
                                                    // message object itself is logged instead.
                                                    logger.debug(String.format("发送消息 %s", new Message(message.getBytes())));
                                                } catch (ParseException e) {
                                                    logger.debug(String.format("发送消息 %s", message));
                                                }
                                                ++count;
                                            }
                                        }, 100, 300, TimeUnit.MILLISECONDS);
                                        break;
                                    }

                                    case 2: {
                                        if (calibrationFuture != null) {
                                            calibrationFuture.cancel(false);
                                            calibrationFuture = null;
                                        }
                                        break;
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The acknowledgement goes back at once with status 0, whatever the
                            // operate value was; the stream's messages follow later on the
                            // scheduled thread.
                            response = new CalibrationResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
                        } else if (Arrays.equals(InclinationMeasureReq.CMD, request.getCmd())) {
                            try {
                                InclinationMeasureReq inclinationMeasureReq = new InclinationMeasureReq(request.getBytes());
                                // Same start and stop rules as calibration: operate 1 replaces any
                                // running inclination stream, operate 2 cancels it, other values
                                // only get the acknowledgement.
                                switch (inclinationMeasureReq.getOperate()) {
                                    case 1: {
                                        if (inclinationFuture != null) {
                                            inclinationFuture.cancel(false);
                                            inclinationFuture = null;
                                        }
                                        inclinationFuture = singleThreadScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                                            int count = 0;

                                            @Override
                                            public void run() {
                                                Message message;
                                                // Ten ticks per stage: count 0 to 9 sends 1 in the
                                                // second-to-last byte, 10 to 19 sends 2, 20 to 29
                                                // sends 3. From count 30 on that byte is 0 and the
                                                // first value is random: nextInt(1500) gives 0 to
                                                // 1499, divided by 100 it spans 0.00 to 14.99, so
                                                // 734 becomes 7.34.
                                                switch (count / 10) {
                                                    case 0:
                                                        message = new InclinationMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 1, (byte) 0);
                                                        break;
                                                    case 1:
                                                        message = new InclinationMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 2, (byte) 0);
                                                        break;
                                                    case 2:
                                                        message = new InclinationMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 3, (byte) 0);
                                                        break;
                                                    default:
                                                        message = new InclinationMeasureStateMsg(deviceId, request.getSrcDeviceId(), random.nextInt(1500) / 100.0f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0, (byte) 0);
                                                }
                                                send(message);
                                                try {
                                                    logger.debug(String.format("发送消息 %s", new Message(message.getBytes())));
                                                } catch (ParseException e) {
                                                    logger.debug(String.format("发送消息 %s", message));
                                                }
                                                ++count;
                                            }
                                        }, 100, 300, TimeUnit.MILLISECONDS);
                                        break;
                                    }
                                    case 2: {
                                        if (inclinationFuture != null) {
                                            inclinationFuture.cancel(false);
                                            inclinationFuture = null;
                                        }
                                        break;
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            response = new InclinationMeasureResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
                        } else if (Arrays.equals(MainPinMeasureReq.CMD, request.getCmd())) {
                            try {
                                MainPinMeasureReq mainPinMeasureReq = new MainPinMeasureReq(request.getBytes());
                                // Operate 1 replaces any running main-pin stream with a new one
                                // from count 0, and operate 2 cancels it.
                                switch (mainPinMeasureReq.getOperate()) {
                                    case 1: {
                                        if (mainPinFuture != null) {
                                            mainPinFuture.cancel(false);
                                            mainPinFuture = null;
                                        }
                                        mainPinFuture = singleThreadScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                                            int count = 0;

                                            @Override
                                            public void run() {
                                                Message message;
                                                // count rises by 5 per tick, so each stage of 100
                                                // lasts 20 ticks. The products are int before the
                                                // float division, so count 50 gives -350 / 100.0f =
                                                // -3.5. The value falls from 0 to -6.65, rises from
                                                // -7 to -0.35, rises from 0 to 6.65, falls from 7 to
                                                // 0.35, and from count 400 on stays at 0 with the
                                                // status byte 0.
                                                switch (count / 100) {
                                                    case 0:
                                                        message = new MainPinMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, (byte) 1, -7 * (count % 100) / 100.0f);
                                                        break;
                                                    case 1:
                                                        message = new MainPinMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, (byte) 1, -7 + 7 * (count % 100) / 100.0f);
                                                        break;
                                                    case 2:
                                                        message = new MainPinMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, (byte) 1, (7 * (count % 100) / 100.0f));
                                                        break;
                                                    case 3:
                                                        message = new MainPinMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, (byte) 1, 7 + (-7 * (count % 100) / 100.0f));
                                                        break;
                                                    default:
                                                        message = new MainPinMeasureStateMsg(deviceId, request.getSrcDeviceId(), 0, 0, 0, 0, (byte) 0, 0);
                                                }
                                                send(message);
                                                try {
                                                    logger.debug(String.format("发送消息 %s", new Message(message.getBytes())));
                                                } catch (ParseException e) {
                                                    logger.debug(String.format("发送消息 %s", message));
                                                }
                                                count += 5;
                                            }
                                        }, 100, 300, TimeUnit.MILLISECONDS);
                                        break;
                                    }

                                    case 2: {
                                        if (mainPinFuture != null) {
                                            mainPinFuture.cancel(false);
                                            mainPinFuture = null;
                                        }
                                        break;
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            response = new MainPinMeasureResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
                        } else if (Arrays.equals(BatteryReq.CMD, request.getCmd())) {
                            // Battery requests get an immediate fixed reply with 100 in the byte
                            // field and 0 in the last field; nothing is scheduled.
                            response = new BatteryResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 100, 0);
                        } else if (Arrays.equals(SelfCheckReq.CMD, request.getCmd())) {
                            // The self-check response is returned at once, and the state messages
                            // are sent about 1 second later on the shared single thread.
                            response = new SelfCheckResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
                            singleThreadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // When the requester's ID tests as module 5 or module 6, one
                                    // state message is sent; for any other requester a second
                                    // message with its second byte set to 1 follows.
                                    if (DeviceIdTools.isModule5(request.getSrcDeviceId())
                                            || DeviceIdTools.isModule6(request.getSrcDeviceId())) {
                                        send(new SelfCheckStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 0));
                                    } else {
                                        send(new SelfCheckStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 0));
                                        send(new SelfCheckStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 1, (byte) 0));
                                    }
                                }
                            });
                        }
                    }
                }
                return response;
            }

            @Override
            public ReportSelfMsg2.ExtServer[] getExtServers(byte[] deviceId) {
                return new ReportSelfMsg2.ExtServer[]{
                        new ReportSelfMsg2.ExtServer("com.ss.common", (byte) 1, "", 44445, (byte) 2),
                };
            }

        };
        // onReceiveRequest answers only requests addressed to IDs in this list, so module 6
        // ignores frames meant for modules 1 to 5 on the same channel.
        moduleServer.setDeviceIds(new byte[][]{DeviceIdTools.getDeviceIdForModule6(serialNo)});
        // Added before ioChannel.start so that the first state change from the main channel is not
        // missed.
        ioChannel.addListener(new IOChannel.Listener() {
            // Filled once in the initializer below and afterwards only read, from inside
            // stateChange.
            final List<ModuleServer<IOChannel>> moduleServers = new CopyOnWriteArrayList<>();
            {
                // Counts from 1 so the five servers and their channels are named module 1 to
                // module 5, matching the order of the IDs in the array.
                int index = 0;
                for (byte[] deviceId : new byte[][]{
                        DeviceIdTools.getDeviceIdForModule1(serialNo),
                        DeviceIdTools.getDeviceIdForModule2(serialNo),
                        DeviceIdTools.getDeviceIdForModule3(serialNo),
                        DeviceIdTools.getDeviceIdForModule4(serialNo),
                        DeviceIdTools.getDeviceIdForModule5(serialNo),
                }){
                    ++index;
                    // Each module gets its own TCP channel to the same host and port, so the
                    // tablet sees five further connections beside module 6; none is started here.
                    ModuleServer<IOChannel> moduleServer = new ModuleServer<IOChannel>("模块"+index, new TcpClientChannel("模块"+index, host, 44444)) {
                        @Override
                        public Response onReceiveRequest(Request request) {
                            Response response = null;
                            for (byte[] deviceId : getDeviceIds()) {
                                if (Arrays.equals(request.getDestDeviceId(), deviceId)) {
                                    if (Arrays.equals(BatteryReq.CMD, request.getCmd())) {
                                        response = new BatteryResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 100, 0);
                                    } else if (Arrays.equals(SelfCheckReq.CMD, request.getCmd())) {
                                        response = new SelfCheckResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
                                        // Shares the single thread with module 6, so self-checks
                                        // from all modules wait their turn; two state messages
                                        // always follow, the second with its second byte set to 1.
                                        singleThreadExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                send(new SelfCheckStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 0, (byte) 0));
                                                send(new SelfCheckStateMsg(deviceId, request.getSrcDeviceId(), (byte) 1, (byte) 1, (byte) 0));
                                            }
                                        });
                                    }
                                }
                            }
                            return response;
                        }
                    };
                    // Each server answers only the one device ID it was built for.
                    moduleServer.setDeviceIds(new byte[][]{deviceId});
                    moduleServers.add(moduleServer);
                }
            }

            @Override
            public void stateChange(int stateFlags) {
                // bit 0 set: the main channel is connected, so restart the other modules' channels
                if ((stateFlags & IOChannel.STATE_FLAG_STARTED) == IOChannel.STATE_FLAG_STARTED) {
                    // Stopping before starting makes each module channel reconnect after the main
                    // channel comes back, even if it was still up.
                    for (ModuleServer<IOChannel> moduleServer : moduleServers) {
                        moduleServer.getIOChannel().stop();
                        moduleServer.getIOChannel().start();
                    }
                } else {
                    // Any other state of the main channel stops every module channel, so modules 1
                    // to 5 are only online while module 6 is.
                    for (ModuleServer<IOChannel> moduleServer : moduleServers) {
                        moduleServer.getIOChannel().stop();
                    }
                }
            }

            @Override
            public void receive(BaseFrame frame) {

            }
        });
        // Starts the main connection; its state changes then drive the other five channels through
        // the listener above.
        ioChannel.start();
        // Sends four messages from module 6 to the host, each after a 5 second wait: two with last
        // byte 1 (second field 4, then 3) and then the same two with last byte 0 in reverse order.
        // These go out whether or not the tablet has asked for anything; if the thread is
        // interrupted the rest are skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] srcDeviceId = DeviceIdTools.getDeviceIdForModule6(serialNo);
                byte[] destDeviceId = DeviceIdTools.getDeviceIdForHost(serialNo);
                try {
                    Thread.sleep(5000);
                    moduleServer.send(new AbnormalStateMsg(srcDeviceId, destDeviceId, (byte) 1, (byte) 4, (byte) 1));
                    Thread.sleep(5000);
                    moduleServer.send(new AbnormalStateMsg(srcDeviceId, destDeviceId, (byte) 1, (byte) 3, (byte) 1));
                    Thread.sleep(5000);
                    moduleServer.send(new AbnormalStateMsg(srcDeviceId, destDeviceId, (byte) 1, (byte) 3, (byte) 0));
                    Thread.sleep(5000);
                    moduleServer.send(new AbnormalStateMsg(srcDeviceId, destDeviceId, (byte) 1, (byte) 4, (byte) 0));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes a Windows WLAN profile for a WPA2 network whose name is the serial's hex digits, adds
     * it with netsh, and then loops for ever: every 60 seconds while connected, or every 10
     * seconds while trying to connect. It only returns if an IOException ends the loop, and it
     * needs a system where the netsh command exists.
     */
    public static void configWifi(byte[] serialNo) {
        String profile = "<?xml version=\"1.0\"?>\n" +
                "<WLANProfile xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">\n" +
                "\t<name>{SSID}</name>\n" +
                "\t<SSIDConfig>\n" +
                "\t\t<SSID>\n" +
                "\t\t\t<hex>{SSID-HEX}</hex>\n" +
                "\t\t\t<name>{SSID}</name>\n" +
                "\t\t</SSID>\n" +
                "\t</SSIDConfig>\n" +
                "\t<connectionType>ESS</connectionType>\n" +
                "\t<connectionMode>auto</connectionMode>\n" +
                "\t<MSM>\n" +
                "\t\t<security>\n" +
                "\t\t\t<authEncryption>\n" +
                "\t\t\t\t<authentication>WPA2PSK</authentication>\n" +
                "\t\t\t\t<encryption>AES</encryption>\n" +
                "\t\t\t\t<useOneX>false</useOneX>\n" +
                "\t\t\t</authEncryption>\n" +
                "\t\t\t<sharedKey>\n" +
                "\t\t\t\t<keyType>passPhrase</keyType>\n" +
                "\t\t\t\t<protected>false</protected>\n" +
                "\t\t\t\t<keyMaterial>12345678</keyMaterial>\n" +
                "\t\t\t</sharedKey>\n" +
                "\t\t</security>\n" +
                "\t</MSM>\n" +
                "\t<MacRandomization xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v3\">\n" +
                "\t\t<enableRandomization>false</enableRandomization>\n" +
                "\t</MacRandomization>\n" +
                "</WLANProfile>\n";
        // With the demo serial the SSID is 123456789123, and SSID_HEX is the hex of those ASCII
        // characters, 313233... since '1' is 0x31.
        String SSID = FrameUtils.toHex(serialNo).replaceAll(" ", "");
        String SSID_HEX = FrameUtils.toHex(SSID.getBytes()).replaceAll(" ", "");
        // The braces are escaped because replaceAll takes a regular expression. Replacing {SSID}
        // first leaves {SSID-HEX} intact, since that pattern needs a closing brace right after
        // SSID; the SSID holds only hex digits, so it needs no escaping as a replacement.
        profile = profile.replaceAll("\\{SSID}", SSID).replaceAll("\\{SSID-HEX}", SSID_HEX);
        try {
            // The profile is written into the current working directory and deleted first, so a
            // file left by an earlier run is overwritten.
            File profileFile = new File(new File("").getAbsoluteFile(), "wifiProfile.xml");
            profileFile.delete();
            FileWriter fileWriter = new FileWriter(profileFile);
            fileWriter.write(profile);
            fileWriter.close();
            // exec does not wait for netsh to finish; the first status check below may run before
            // the profile is added.
            Runtime.getRuntime().exec("netsh wlan add profile filename=\"" + profileFile.getAbsoluteFile() + "\"");
            boolean needTip = true;
            for (; ; ) {
                // The delimiter \A makes the scanner return the whole process output as one token;
                // with no output the result is the empty string.
                Scanner s = new Scanner(Runtime.getRuntime().exec("netsh wlan show interfaces").getInputStream()).useDelimiter("\\A");
                String result = s.hasNext() ? s.next() : "";
                s.close();
                // A plain substring test on the whole interface listing, so any occurrence of the
                // SSID in that output counts as connected.
                if (result.contains(SSID)) {
                    // needTip makes the connected line print once per connection instead of every
                    // 60 seconds; a failed check sets it again.
                    if (needTip) {
                        needTip = false;
                        System.out.println("已连接wifi：SSID=" + SSID);
                    }
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The connect command is not awaited; the 10 second sleep gives it time before
                    // the next check.
                    Runtime.getRuntime().exec("netsh wlan connect name=\"" + SSID + "\"");
                    System.out.println("连接wifi：SSID=" + SSID);
                    needTip = true;
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
