/*
 * Prints, in hex, a WIFI configuration frame for each interface address that has a broadcast
 * address, then starts a UDP channel on port 44445 that encodes and decodes frames as
 * BaseFrameForWMV. A ServerControl wraps the channel. When the started state flag is reported, it
 * launches a thread that polls the device for state, info and voltage in 99 rounds, printing each
 * parsed answer. Voltage messages sent by the device are printed. Incoming requests get null, and
 * broadcasts are ignored.
 */
package com.ss;

import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.core.UdpChannel;
import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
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

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SimulateWMV {

    public static void main(String[] args) {
        // The order of these two serial numbers differs by call: the config request takes device
        // then host, while the polling requests take host then device.
        String deviceSerialNo = "SN0000000000002";
        String hostSerialNo = "SN9999999999999";

        try {
            //生成WIFI配置报文
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                // 获取网络接口
                NetworkInterface networkInterface = interfaces.nextElement();

                // 过滤掉回环接口和未启用的接口
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    // Loopback and down interfaces are skipped, so no config frame is printed for
                    // them.
                    continue;
                }

                // 获取当前网络接口的地址
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();

                // 对有广播地址的接口地址输出WIFI配置报文
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    // getBroadcast returns null for IPv6 addresses, so only IPv4 addresses with a
                    // broadcast address produce a frame. A machine with two such addresses prints
                    // two frames.
                    if (interfaceAddress.getBroadcast() != null) {
                        String ipAddress = interfaceAddress.getAddress().getHostAddress();
                        // 配置WIFI
                        int port = 44445;
                        // The port written into the frame must match the channel port set below.
                        // Changing one without the other points the device at a port nobody
                        // listens on.
                        WifiConfigReq wifiConfigReq = new WifiConfigReq((byte) 1, deviceSerialNo, hostSerialNo, "EXAMPLE-SSID", "WIFI_PASSWORD", ipAddress, port);
                        // The request fields are copied into a WMV frame, whose getBytes output is
                        // printed as hex with no spaces.
                        BaseFrameForWMV baseFrame = new BaseFrameForWMV(wifiConfigReq.getData(), wifiConfigReq.getType(), wifiConfigReq.getIndex(), wifiConfigReq.getCmd(), wifiConfigReq.getSrcDeviceId(), wifiConfigReq.getDestDeviceId());
                        byte[] data = baseFrame.getBytes();
                        System.out.println(ipAddress + " wifi配置报文：" + FrameUtils.toHexNoSpace(data, 0, data.length));
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces stops the printing only; the UDP channel below
            // still starts.
            e.printStackTrace();
        }

        int port = 44445;
        // WIFI UDP数据通讯需要重写以下三个方法
        UdpChannel udpChannel = new UdpChannel(port) {
            @Override
            public byte[] baseFrameToBytes(BaseFrame baseFrame) {
                // Outgoing frames are rebuilt as WMV frames by copying the six generic fields.
                // getBytes is called twice, once for the log line and once for the return value.
                BaseFrameForWMV baseFrameForWMV = new BaseFrameForWMV(baseFrame.getData(), baseFrame.getType(), baseFrame.getIndex(), baseFrame.getCmd(), baseFrame.getSrcDeviceId(), baseFrame.getDestDeviceId());
                System.out.println("baseFrameToBytes=" + FrameUtils.toHex(baseFrameForWMV.getBytes()));
                return baseFrameForWMV.getBytes();
            }

            @Override
            public BaseFrame parseBaseFrame(byte[] data, int offset, int length) throws ParseException {
                // Only the received slice is copied. For example, offset 4 and length 20 copy
                // bytes 4 to 23. A ParseException from the constructor propagates to the caller.
                BaseFrameForWMV baseFrameForWMV = new BaseFrameForWMV(Arrays.copyOfRange(data, offset, offset + length));
                // Only response frames are logged; requests and messages pass through silently.
                if (baseFrameForWMV.getType() == BaseFrameForWMV.TYPE_RESPONSE)
                    System.out.println("parseBaseFrame=" + FrameUtils.toHex(baseFrameForWMV.getBytes()));
                // The decoded WMV frame is turned back into a generic BaseFrame so that
                // ServerControl can route it.
                return new BaseFrame(baseFrameForWMV.getData(), baseFrameForWMV.getType(), baseFrameForWMV.getIndex(), baseFrameForWMV.getCmd(), baseFrameForWMV.getSrcDeviceId(), baseFrameForWMV.getDestDeviceId());
            }

            @Override
            public void findDevice(byte[] src, byte[] dest) {
            }
        };
        // ServerControl sends requests over the UDP channel and delivers incoming requests,
        // broadcasts and messages to the listener added next.
        ServerControl<UdpChannel> serverControl = new ServerControl<>(udpChannel);
        serverControl.addListener(new ServerControl.Listener() {
            @Override
            public void stateChange(int stateFlag) {
                // The test passes whenever all bits of STARTED are set, even if other flags are
                // also set. Each such call starts another polling thread.
                if ((stateFlag & IOChannel.STATE_FLAG_STARTED) == IOChannel.STATE_FLAG_STARTED) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each round waits 5 s, sends three requests, then waits 60 s. 99
                            // rounds take about 99 × 65 = 6435 s, roughly 107 minutes, plus the
                            // time spent sending.
                            for (int i = 0; i < 99; i++) {
                                try {
                                    Thread.sleep(5 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    GetStateReq getStateReq = new GetStateReq(hostSerialNo, deviceSerialNo, (byte) 0);
                                    // Each request sits in its own try block, so a timeout,
                                    // interrupt or parse failure is printed and the next request
                                    // still runs.
                                    System.out.print(new GetStateResp(serverControl.send(getStateReq).getBytes()));
                                } catch (InterruptedException | TimeoutException | ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    GetInfoReq getInfoReq = new GetInfoReq(hostSerialNo, deviceSerialNo, (byte) 0);
                                    System.out.print(new GetInfoResp(serverControl.send(getInfoReq).getBytes()));
                                } catch (InterruptedException | TimeoutException | ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    GetVoltageReq getVoltageReq = new GetVoltageReq(hostSerialNo, deviceSerialNo, (byte) 0);
                                    System.out.print(new GetVoltageResp(serverControl.send(getVoltageReq).getBytes()));
                                } catch (InterruptedException | TimeoutException | ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Thread.sleep(60 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }

            @Override
            public Response receiveRequest(Request request) {
                // Every request from the device is answered with null.
                return null;
            }

            @Override
            public void receiveBroadcast(Broadcast broadcast) {

            }

            @Override
            public void receiveMessage(Message message) {
                // Only messages whose command equals VoltageMsg.CMD are decoded and printed; all
                // others are dropped.
                if (Arrays.equals(message.getCmd(), VoltageMsg.CMD)) {
                    try {
                        System.out.println(new VoltageMsg(message.getBytes()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The channel starts only after the ServerControl listener is in place, so the started
        // state change reaches it.
        udpChannel.start();
    }

}
