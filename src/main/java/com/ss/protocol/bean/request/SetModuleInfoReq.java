/*
 * Module-info setting request that stores no fields. Building sends the empty output of a fresh
 * FrameBuilder with the caller's index and device ids. Parsing only confirms Cmd.SetModuleInfo, so
 * the class adds nothing to the Request base beyond that command check.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class SetModuleInfoReq extends Request {


    public SetModuleInfoReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.SetModuleInfo.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        new FrameParser(getData());
    }

    public SetModuleInfoReq(byte[] srcDeviceId, byte[] destDeviceId, byte index) {
        super(new FrameBuilder()
                .toBytes(), index, Cmd.SetModuleInfo, srcDeviceId, destDeviceId);

    }


}
