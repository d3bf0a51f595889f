/*
 * Answers discovery and heartbeat traffic for this process's host identity on a ServerControl
 * channel. The constructor registers one listener. A FindDevice broadcast gets a ReportSelfMsg2
 * with no extension servers when it targets every device of the host type, or this exact id. A
 * Heartbeat request addressed to deviceId gets a HeartbeatResp. Device broadcasts are parsed but
 * not used, and messages are only logged. deviceId is static, so every instance answers with the
 * same id, whose first byte ForwardClient changes.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.bean.broadcast.DeviceBroadcast;
import com.ss.protocol.bean.broadcast.FindDeviceBroadcast;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.bean.response.HeartbeatResp;

import java.text.ParseException;
import java.util.Arrays;

public class HostServer<T extends IOChannel> extends ServerControl<T> {
    /**
     * Starts as sixteen -1 bytes. It is public and mutable, and ForwardClient's constructor
     * overwrites byte 0.
     */
    public static final byte[] deviceId = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final byte deviceType = Device.HOST;

    private final LoggerFactory.Logger logger = LoggerFactory.getLogger("HostServer");

    public HostServer(T ioChannel) {
        super(ioChannel);
        // Field initialisers run before the constructor body, so listener is already set here even
        // though it is declared below.
        addListener(listener);
    }

    private final Listener listener = new Listener() {
        @Override
        public void stateChange(int flag) {
        }

        @Override
        public void receiveBroadcast(Broadcast broadcast) {
            logger.debug(String.format("接收 %s", broadcast));
            switch (Broadcast.Cmd.find(broadcast.getCmd())) {
                case Device:
                    try {
                        // Parsed only; the result is not used
                        new DeviceBroadcast(broadcast.getBytes());
                    } catch (ParseException e) {
                        logger.debug("", e);
                    }
                    break;
                case FindDevice:
                    try {
                        FindDeviceBroadcast findDeviceBroadcast = new FindDeviceBroadcast(broadcast.getBytes());
                        // The all-devices id matches only when the requested type equals the host
                        // type. A request naming this exact id is answered whatever type it asks
                        // for.
                        if (Arrays.equals(findDeviceBroadcast.getDeviceId(), Device.ALL_DEVICE_ID)) {
                            if (findDeviceBroadcast.getDeviceType() == deviceType) {
                                // The reply is addressed to the broadcast's source id and lists no
                                // extension servers.
                                send(new ReportSelfMsg2(deviceId, findDeviceBroadcast.getSrcDeviceId(), deviceType, new ReportSelfMsg2.ExtServer[0]));
                            }
                        } else if (Arrays.equals(findDeviceBroadcast.getDeviceId(), deviceId)) {
                            send(new ReportSelfMsg2(deviceId, findDeviceBroadcast.getSrcDeviceId(), deviceType, new ReportSelfMsg2.ExtServer[0]));
                        }
                    } catch (ParseException e) {
                        logger.debug("", e);
                    }
                    break;
            }
        }

        @Override
        public void receiveMessage(Message message) {
            logger.debug(String.format("接收 %s", message));
            // Messages addressed to any other id are only logged.
            if (Arrays.equals(message.getDestDeviceId(), deviceId)) {
                switch (Message.Cmd.find(message.getCmd())) {

                }
            }
        }

        @Override
        public Response receiveRequest(Request request) {
            logger.debug(String.format("接收 %s", request));
            Response response = null;
            // Requests for other ids, and commands other than Heartbeat, leave response null, and
            // null is what gets returned.
            if (Arrays.equals(request.getDestDeviceId(), deviceId)) {
                switch (Request.Cmd.find(request.getCmd())) {
                    case Heartbeat:
                        // The reply carries back the request's index and is addressed to the
                        // request's source id.
                        response = new HeartbeatResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0x00);
                        break;
                }
            }
            if (response != null) {
                logger.debug(String.format("回复 %s", response));
            }
            return response;
        }
    };
}
