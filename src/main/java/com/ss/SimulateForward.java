/*
 * Runs one end of a forward link as a demo. On the server side, each frame from the forward
 * channel is parsed as a CmdReq, logged, and answered with a fixed UTF-8 reply; the server then
 * starts on port 55556. On the client side, it scans, connects to each device reported, and once
 * connected sends ten numbered requests from a background thread, logging whatever comes back.
 * Both sides reset their singleton and attach their listeners before start or scan is called.
 */
package com.ss;

import com.ss.core.IOChannel;
import com.ss.core.api.ForwardClient;
import com.ss.core.api.ForwardServer;
import com.ss.protocol.bean.request.CmdReq;
import com.ss.protocol.frame.BaseFrame;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

/**
 * Test harness for the forward channel. main runs client() when its first argument is "client",
 * and the server side otherwise.
 */
public class SimulateForward {

    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("client")) {
            client();
        } else {
            server();
        }
    }

    public static void server() {
        // The shared instance is reset before any listener in this method is attached to it.
        ForwardServer.getInstance().reset();
        // The lifecycle listener only logs. Its onReceive is left empty because replies are driven
        // by the channel listener attached below.
        ForwardServer.getInstance().addListener(new ForwardServer.Listener() {
            @Override
            public void onStarted() {
                ForwardServer.logger.debug("onStarted");
            }

            @Override
            public void onStopped() {
                ForwardServer.logger.debug("onStopped");
            }

            @Override
            public void onConnected() {
                ForwardServer.logger.debug("onConnected");
            }

            @Override
            public void onDisconnected() {
                ForwardServer.logger.debug("onDisconnected");
            }

            @Override
            public void onError(int error, Throwable e) {
                ForwardServer.logger.debug("onError");
            }

            @Override
            public void onReceive(byte[] bytes, int offset, int length) {

            }
        });
        // Incoming frames are handled here. State changes are ignored.
        ForwardServer.getForwardChannel().addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlag) {

            }

            @Override
            public void receive(BaseFrame baseFrame) {
                try {
                    // If the frame bytes do not parse as a CmdReq, the ParseException is caught
                    // below, its stack trace is printed, and no reply is sent for that frame.
                    CmdReq cmdReq = new CmdReq(baseFrame.getBytes());

                    ForwardServer.logger.debug("接收到的数据：" + cmdReq);

                    byte[] data = "ForwardServer的回复".getBytes(StandardCharsets.UTF_8);
                    // The reply fills only the payload. The three other byte-array fields are
                    // empty and the byte field is 0, the same shape the client uses for its
                    // requests.
                    ForwardServer.getForwardChannel().send(new CmdReq(new byte[0], new byte[0], (byte) 0, new byte[0], data));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // 启动服务
        ForwardServer.getInstance().start(new byte[]{0x01}, "com.ss.common", 55556);
    }

    public static void client() {
        // As on the server side, the singleton is reset before listeners are added.
        ForwardClient.getInstance().reset();
        ForwardClient.getInstance().addListener(new ForwardClient.Listener() {
            @Override
            public void onConnected(ForwardClient.ForwardDevice device) {
                ForwardClient.logger.debug("onConnected");

                // Sending runs on its own thread so that onConnected returns at once. The loop
                // sends requests 0 to 9 with a one-second sleep after each, about ten seconds in
                // all. An interrupt only prints a stack trace, and the loop goes on.
                new Thread(() -> {
                    byte[] data;
                    for (int i = 0; i < 10; i++) {
                        // For example, i = 3 produces the string "ForwardClient的请求3", encoded as
                        // UTF-8 bytes.
                        data = String.format("ForwardClient的请求%d", i).getBytes(StandardCharsets.UTF_8);
                        ForwardClient.getForwardChannel().send(new CmdReq(new byte[0], new byte[0], (byte) 0, new byte[0], data));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onDisconnected(ForwardClient.ForwardDevice device) {
                ForwardClient.logger.debug("onDisconnected");
            }

            @Override
            public void onError(int error, Throwable e) {
                ForwardClient.logger.debug("onError");
            }

            @Override
            public void onReceive(byte[] bytes, int offset, int length) {

            }
        });
        // The client only logs the replies it parses; a frame that fails to parse prints a stack
        // trace.
        ForwardClient.getForwardChannel().addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlag) {

            }

            @Override
            public void receive(BaseFrame baseFrame) {
                try {
                    CmdReq cmdReq = new CmdReq(baseFrame.getBytes());

                    ForwardClient.logger.debug("接收到的数据：" + cmdReq);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // The scan uses the same "com.ss.common" string that the server passes to start.
        ForwardClient.getInstance().scan("com.ss.common", 1000, 10, new ForwardClient.ScanCallBack() {
            @Override
            public void onScanResult(ForwardClient.ForwardDevice device) {
                ForwardClient.logger.debug(device.toString());
                // Every scan result is connected at once, so several results lead to several
                // connect calls. The batch, failure and completion callbacks do nothing.
                ForwardClient.getInstance().connect(device);
            }

            @Override
            public void onBatchScanResults(List<ForwardClient.ForwardDevice> list) {

            }

            @Override
            public void onScanFailed() {

            }

            @Override
            public void onScanCompletion() {

            }

        });
    }

}
