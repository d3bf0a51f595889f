// Stand-in for the WMV intercom device that com.ss.SimulateWMV polls, for machines that have none.
// It speaks the WMV frame layout over UDP from a port of its own to the host, as device
// SN0000000000002 to host SN9999999999999: it sends a VoltageMsg now and then, so that the host
// learns its address, and answers GetStateReq, GetInfoReq and GetVoltageReq.
// Run it from the project's root after the build, with key=value arguments (defaults shown):
//   java -cp target/classes stubs/WmvDevice.java host=127.0.0.1 port=44445 voltage=12.0 battery=80
//        charge=0 power=1 comm=1 firmware=V1.0.0 protocol=V1.0

import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.BaseFrame;
import com.ss.wmv.protocol.bean.message.VoltageMsg;
import com.ss.wmv.protocol.bean.request.GetInfoReq;
import com.ss.wmv.protocol.bean.request.GetStateReq;
import com.ss.wmv.protocol.bean.request.GetVoltageReq;
import com.ss.wmv.protocol.bean.response.GetInfoResp;
import com.ss.wmv.protocol.bean.response.GetStateResp;
import com.ss.wmv.protocol.bean.response.GetVoltageResp;
import com.ss.wmv.protocol.frame.BaseFrameForWMV;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WmvDevice {
    private static final byte[] DEVICE_ID = "SN0000000000002".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HOST_ID = "SN9999999999999".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String setting : "host=127.0.0.1 port=44445 voltage=12.0 battery=80 charge=0 power=1 comm=1 firmware=V1.0.0 protocol=V1.0".split(" ")) {
            settings.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        for (String arg : args) {
            if (!arg.contains("=") || !settings.containsKey(arg.substring(0, arg.indexOf('=')))) {
                System.out.println("未知的参数 " + arg + "，可用: " + settings.keySet());
                return;
            }
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        InetSocketAddress host = new InetSocketAddress(settings.get("host"), Integer.parseInt(settings.get("port")));
        float voltage = Float.parseFloat(settings.get("voltage"));
        float battery = Float.parseFloat(settings.get("battery"));

        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(1000);
        System.out.println("WMV设备 " + socket.getLocalPort() + " -> " + host);
        byte[] buffer = new byte[2048];
        long lastVoltage = 0;
        while (true) {
            if (System.currentTimeMillis() - lastVoltage > 10000) {
                lastVoltage = System.currentTimeMillis();
                send(socket, host, new VoltageMsg(DEVICE_ID, HOST_ID, voltage, battery, Byte.parseByte(settings.get("charge"))));
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            try {
                BaseFrameForWMV wmv = new BaseFrameForWMV(Arrays.copyOf(packet.getData(), packet.getLength()));
                BaseFrame frame = new BaseFrame(wmv.getData(), wmv.getType(), wmv.getIndex(), wmv.getCmd(), wmv.getSrcDeviceId(), wmv.getDestDeviceId());
                if (frame.getType() != BaseFrame.TYPE_REQUEST) {
                    System.out.println("收到 " + wmv);
                    continue;
                }
                Request request = new Request(frame.getBytes());
                Response response = null;
                if (Arrays.equals(request.getCmd(), GetStateReq.CMD)) {
                    System.out.println("收到 " + new GetStateReq(request.getBytes()));
                    response = new GetStateResp(DEVICE_ID, HOST_ID, request.getIndex(),
                            Byte.parseByte(settings.get("power")), Byte.parseByte(settings.get("comm")));
                } else if (Arrays.equals(request.getCmd(), GetInfoReq.CMD)) {
                    System.out.println("收到 " + new GetInfoReq(request.getBytes()));
                    response = new GetInfoResp(DEVICE_ID, HOST_ID, request.getIndex(),
                            settings.get("firmware").getBytes(StandardCharsets.US_ASCII), settings.get("protocol").getBytes(StandardCharsets.US_ASCII));
                } else if (Arrays.equals(request.getCmd(), GetVoltageReq.CMD)) {
                    System.out.println("收到 " + new GetVoltageReq(request.getBytes()));
                    response = new GetVoltageResp(DEVICE_ID, HOST_ID, request.getIndex(), voltage, battery);
                } else {
                    System.out.println("收到 " + request);
                }
                if (response != null) {
                    send(socket, new InetSocketAddress(packet.getAddress(), packet.getPort()), response);
                }
            } catch (ParseException e) {
                System.out.println("无法解析 " + e.getMessage());
            }
        }
    }

    /** Sends a frame in the WMV layout. */
    private static void send(DatagramSocket socket, InetSocketAddress to, BaseFrame frame) throws IOException {
        byte[] bytes = new BaseFrameForWMV(frame.getData(), frame.getType(), frame.getIndex(), frame.getCmd(),
                frame.getSrcDeviceId(), frame.getDestDeviceId()).getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }
}
