/*
 * Wraps a generic command request that carries a two-byte extended command and a length-prefixed
 * block of extended data. Parsing accepts only Cmd.Cmd and reads these fields back. Building
 * writes them with the caller's index.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class CmdReq extends Request {
    private final byte[] extCmd;
    private final byte[] extData;


    public CmdReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.Cmd.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        extCmd = frameParser.getByte(2);
        extData = frameParser.getByte(frameParser.getUShort());
    }

    public CmdReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] extCmd, byte[] extData) {
        // Arrays.copyOf forces extCmd to exactly two bytes by padding with zeros or truncating, so
        // {0x05} goes out as 05 00. The extCmd field still keeps the caller's original array.
        super(new FrameBuilder().putByte(Arrays.copyOf(extCmd, 2), 2)
                .putUShort(extData.length)
                .putByte(extData, extData.length)
                .toBytes(), index, Cmd.Cmd, srcDeviceId, destDeviceId);

        this.extCmd = extCmd;
        this.extData = extData;

    }

    public byte[] getExtData() {
        return extData;
    }

    public byte[] getExtCmd() {
        return extCmd;
    }

    @Override
    public String toString() {
        return "CmdReq{" +
                "extCmd=" + Arrays.toString(extCmd) +
                ", extData=" + Arrays.toString(extData) +
                '}';
    }
}
