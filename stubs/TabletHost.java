// Stand-in for the tablet app (the host) that the camera modules of com.ss.Main connect to, for
// machines that have no tablet. It is made of the library's host side: it listens on TCP 44444
// with a TcpServerChannel and a HostServer, and reads one command a line from standard input.
// Run it from the project's root after the build: java -cp target/classes stubs/TabletHost.java

import com.ss._913s.DeviceIdTools;
import com.ss._913s.protocol.bean.message.AbnormalStateMsg;
import com.ss._913s.protocol.bean.message.CalibrationStateMsg;
import com.ss._913s.protocol.bean.message.FirmwareUpgradeStateMsg;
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
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.core.TcpServerChannel;
import com.ss.core.api.Device;
import com.ss.core.api.DeviceManage;
import com.ss.core.api.DeviceScan;
import com.ss.core.api.HostServer;
import com.ss.core.api.UploadTask;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.request.DownloadFileReq;
import com.ss.protocol.bean.request.FirmwareInfoReq;
import com.ss.protocol.bean.request.GetLightStateReq;
import com.ss.protocol.bean.request.GetModuleInfoReq;
import com.ss.protocol.bean.request.HeartbeatReq;
import com.ss.protocol.bean.request.RebootReq;
import com.ss.protocol.bean.request.SetLightStateReq;
import com.ss.protocol.bean.request.SetModuleInfoReq;
import com.ss.protocol.bean.request.SystemInfoReq;
import com.ss.protocol.bean.request.UpgradeFirmwareReq;
import com.ss.protocol.bean.request.UpgradeSystemReq;
import com.ss.protocol.bean.response.DownloadFileResp;
import com.ss.protocol.bean.response.FirmwareInfoResp;
import com.ss.protocol.bean.response.GetLightStateResp;
import com.ss.protocol.bean.response.GetModuleInfoResp;
import com.ss.protocol.bean.response.HeartbeatResp;
import com.ss.protocol.bean.response.RebootResp;
import com.ss.protocol.bean.response.SetLightStateResp;
import com.ss.protocol.bean.response.SetModuleInfoResp;
import com.ss.protocol.bean.response.SystemInfoResp;
import com.ss.protocol.bean.response.UpgradeFirmwareResp;
import com.ss.protocol.bean.response.UpgradeSystemResp;
import com.ss.protocol.frame.FrameUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

public class TabletHost {
    private static final String USAGE = "命令: scan | <模块1-6> heartbeat|systeminfo|firmwareinfo|upgradefirmware|moduleinfo|setmoduleinfo|reboot|battery|selfcheck"
            + " | <模块1-6> calibration|inclination|mainpin <operate> | <模块1-6> upload <文件> | <模块1-6> download <md5> <start> <end>"
            + " | <模块1-6> lights [<state> ...] | <模块1-6> upgradesystem <路径>";
    private static final List<Predicate<byte[]>> MODULES = Arrays.asList(DeviceIdTools::isModule1, DeviceIdTools::isModule2,
            DeviceIdTools::isModule3, DeviceIdTools::isModule4, DeviceIdTools::isModule5, DeviceIdTools::isModule6);

    public static void main(String[] args) {
        HostServer<IOChannel> hostServer = new HostServer<>(new TcpServerChannel(44444));
        DeviceScan deviceScan = new DeviceScan(hostServer);
        DeviceManage deviceManage = new DeviceManage(hostServer);
        // The module number (1 to 6) of each device found, and its id.
        Map<Integer, byte[]> modules = new ConcurrentHashMap<>();
        deviceManage.addListener((device, stateFlags) -> System.out.println(device
                + ((stateFlags & DeviceManage.STATE_FLAG_CONNECTED) != 0 ? " 在线" : " 离线")));
        hostServer.addListener(new ServerControl.DefaultListener() {
            @Override
            public void receiveMessage(Message message) {
                System.out.println("消息 " + decode(message));
            }
        });
        hostServer.getIOChannel().start();
        System.out.println(USAGE);

        Scanner scanner = new Scanner(System.in, "UTF-8");
        while (scanner.hasNextLine()) {
            String[] words = scanner.nextLine().trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words.length == 1 && words[0].equals("scan")) {
                deviceScan.scan(1000, 3, new DeviceScan.ScanCallBack() {
                    @Override
                    public void onScanResult(Device device) {
                        System.out.println("发现 " + device);
                        for (int i = 0; i < MODULES.size(); i++) {
                            if (MODULES.get(i).test(device.getDeviceId())) {
                                modules.put(i + 1, device.getDeviceId());
                            }
                        }
                        deviceManage.addAlignDevice(device);
                    }

                    @Override
                    public void onBatchScanResults(List<Device> devices) {
                    }

                    @Override
                    public void onScanFailed() {
                        System.out.println("扫描失败");
                    }

                    @Override
                    public void onScanCompletion() {
                        System.out.println("扫描结束");
                    }
                });
                continue;
            }
            byte[] module = words.length > 1 && words[0].matches("[1-6]") ? modules.get(Integer.parseInt(words[0])) : null;
            if (module == null) {
                System.out.println("未知的模块，先 scan。" + USAGE);
                continue;
            }
            try {
                if (words[1].equals("upload") && words.length == 3) {
                    upload(hostServer, module, new File(words[2]));
                    continue;
                }
                Object reply = request(hostServer, module, words[1], Arrays.copyOfRange(words, 2, words.length));
                System.out.println(reply == null ? USAGE : "回复 " + reply);
            } catch (TimeoutException e) {
                System.out.println("超时");
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("参数有误。" + USAGE);
            } catch (InterruptedException | ParseException e) {
                System.out.println("失败 " + e);
            }
        }
    }

    /** Sends one request through ServerControl.send and decodes the reply; null for an unknown command. */
    private static Object request(ServerControl<IOChannel> host, byte[] module, String command, String[] args)
            throws InterruptedException, TimeoutException, ParseException {
        byte[] self = HostServer.deviceId;
        String argument = args.length > 0 ? args[0] : "";
        switch (command) {
            case "heartbeat":
                return new HeartbeatResp(host.send(new HeartbeatReq(self, module, (byte) 0)).getBytes());
            case "systeminfo":
                return new SystemInfoResp(host.send(new SystemInfoReq(self, module, (byte) 0)).getBytes());
            case "firmwareinfo":
                return new FirmwareInfoResp(host.send(new FirmwareInfoReq(self, module, (byte) 0)).getBytes());
            case "upgradefirmware":
                return new UpgradeFirmwareResp(host.send(new UpgradeFirmwareReq(self, module, (byte) 0,
                        UpgradeFirmwareReq.STATE_START, argument.getBytes(StandardCharsets.UTF_8))).getBytes());
            case "upgradesystem":
                return new UpgradeSystemResp(host.send(new UpgradeSystemReq(self, module, (byte) 0,
                        UpgradeSystemReq.STATE_START, argument.getBytes(StandardCharsets.UTF_8))).getBytes());
            case "moduleinfo":
                return new GetModuleInfoResp(host.send(new GetModuleInfoReq(self, module, (byte) 0)).getBytes());
            case "setmoduleinfo":
                return new SetModuleInfoResp(host.send(new SetModuleInfoReq(self, module, (byte) 0)).getBytes());
            case "download":
                return new DownloadFileResp(host.send(new DownloadFileReq(self, module, (byte) 0,
                        FrameUtils.fromHexNoSpace(args[0]), Long.parseLong(args[1]), Long.parseLong(args[2]))).getBytes());
            case "lights":
                if (args.length == 0) {
                    return new GetLightStateResp(host.send(new GetLightStateReq(self, module, (byte) 0)).getBytes());
                }
                byte[] lightState = new byte[args.length];
                for (int i = 0; i < args.length; i++) {
                    lightState[i] = Byte.parseByte(args[i]);
                }
                return new SetLightStateResp(host.send(new SetLightStateReq(self, module, (byte) 0, lightState)).getBytes());
            case "reboot":
                return new RebootResp(host.send(new RebootReq(self, module, (byte) 0)).getBytes());
            case "battery":
                return new BatteryResp(host.send(new BatteryReq(self, module, (byte) 0)).getBytes());
            case "selfcheck":
                return new SelfCheckResp(host.send(new SelfCheckReq(self, module, (byte) 0)).getBytes());
            case "calibration":
                return new CalibrationResp(host.send(new CalibrationReq(self, module, (byte) 0, Byte.parseByte(argument))).getBytes());
            case "inclination":
                return new InclinationMeasureResp(host.send(new InclinationMeasureReq(self, module, (byte) 0, Byte.parseByte(argument))).getBytes());
            case "mainpin":
                return new MainPinMeasureResp(host.send(new MainPinMeasureReq(self, module, (byte) 0, Byte.parseByte(argument))).getBytes());
            default:
                return null;
        }
    }

    private static void upload(ServerControl<IOChannel> host, byte[] module, File file) {
        if (!file.isFile()) {
            System.out.println("没有这个文件 " + file);
            return;
        }
        new Thread(new UploadTask(host, file, HostServer.deviceId, module, new UploadTask.Listener() {
            @Override
            public void onProgress(int progress) {
                System.out.println("上传 " + progress + "%");
            }

            @Override
            public void onSuccess() {
                System.out.println("上传成功 " + file);
            }

            @Override
            public void onFailure(int reason) {
                System.out.println("上传失败 " + reason);
            }
        })).start();
    }

    /** A message decoded with the project's bean for its command; others as they are. */
    private static Object decode(Message message) {
        byte[] cmd = message.getCmd();
        byte[] bytes = message.getBytes();
        try {
            if (Arrays.equals(cmd, CalibrationStateMsg.CMD)) {
                return new CalibrationStateMsg(bytes);
            } else if (Arrays.equals(cmd, InclinationMeasureStateMsg.CMD)) {
                return new InclinationMeasureStateMsg(bytes);
            } else if (Arrays.equals(cmd, MainPinMeasureStateMsg.CMD)) {
                return new MainPinMeasureStateMsg(bytes);
            } else if (Arrays.equals(cmd, SelfCheckStateMsg.CMD)) {
                return new SelfCheckStateMsg(bytes);
            } else if (Arrays.equals(cmd, AbnormalStateMsg.CMD)) {
                return new AbnormalStateMsg(bytes);
            } else if (Arrays.equals(cmd, FirmwareUpgradeStateMsg.CMD)) {
                return new FirmwareUpgradeStateMsg(bytes);
            }
        } catch (ParseException e) {
            System.out.println("解析失败 " + e.getMessage());
        }
        return message;
    }
}
