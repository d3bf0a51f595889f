/*
 * Models the battery query request with command 0x00 0x1a and an empty payload. One constructor
 * parses a received frame and rejects other command codes; the other builds an outgoing frame.
 */
package com.ss._913s.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;

import java.text.ParseException;
import java.util.Arrays;

public class BatteryReq extends Request {
    public static final byte[] CMD = new byte[]{0x00, 0x1a};

    public BatteryReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
    }

    public BatteryReq(byte[] srcDeviceId, byte[] destDeviceId, byte index) {
        // An empty FrameBuilder gives a zero-length data section.
        super(new FrameBuilder().toBytes(), index, CMD, srcDeviceId, destDeviceId);
    }

    @Override
    public String toString() {
        return "BatteryReq{}";
    }
}
