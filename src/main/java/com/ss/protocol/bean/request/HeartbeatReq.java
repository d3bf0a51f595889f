/*
 * Heartbeat request that has no data. Parsing only confirms that the command is Cmd.Heartbeat.
 * Building sends an empty data array with the given index and the source and destination ids.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;

import java.text.ParseException;
import java.util.Arrays;

public class HeartbeatReq extends Request {


    public HeartbeatReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.Heartbeat.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
    }

    public HeartbeatReq(byte[] srcDeviceId, byte[] destDeviceId, byte index) {
        super(new byte[0], index, Cmd.Heartbeat, srcDeviceId, destDeviceId);

    }


}
