/*
 * Light-state setting request whose data is an unsigned 16-bit length followed by that many state
 * bytes. Parsing accepts only Cmd.SetLightState, then reads the length followed by the bytes.
 * Building writes the varargs array in the same way.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class SetLightStateReq extends Request {

    private final byte[] lightState;


    public SetLightStateReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.SetLightState.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        lightState = frameParser.getByte(frameParser.getUShort());
    }

    /**
     * Varargs let callers list the states directly. For example, (src, dest, idx, (byte) 1, (byte)
     * 0) sends length 2 followed by 01 00. Passing no states sends length 0 and no bytes.
     */
    public SetLightStateReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte... lightState) {
        super(new FrameBuilder().putUShort(lightState.length)
                .putByte(lightState, lightState.length)
                .toBytes(), index, Cmd.SetLightState, srcDeviceId, destDeviceId);

        this.lightState = lightState;

    }

    public byte[] getLightState() {
        return lightState;
    }

    @Override
    public String toString() {
        return "SetLightStateReq{" +
                "lightState=" + Arrays.toString(lightState) +
                '}';
    }
}
