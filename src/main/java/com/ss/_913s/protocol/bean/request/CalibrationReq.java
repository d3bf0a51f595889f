/*
 * Models the calibration request, command 0x00 0x50, whose payload is a single operate byte.
 * Parsing checks the command code and then reads that byte from the data. Building writes the same
 * byte, so getOperate() returns the same value on both paths.
 */
package com.ss._913s.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class CalibrationReq extends Request {
    public static final byte[] CMD = new byte[]{0x00, 0x50};
    /**
     * The expected operate values are 0x01 to start and 0x02 to exit, but the constructors accept
     * any byte.
     */
    public final static byte STATE_START = 0x01;
    public final static byte STATE_EXIT = 0x02;

    private final byte operate;

    public CalibrationReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        // Only the first data byte is read.
        FrameParser frameParser = new FrameParser(getData());
        operate = frameParser.getByte();

    }

    public CalibrationReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte operate) {
        super(new FrameBuilder().putByte(operate).toBytes(), index, CMD, srcDeviceId, destDeviceId);
        this.operate = operate;
    }

    public byte getOperate() {
        return operate;
    }

    @Override
    public String toString() {
        return "CalibrationReq{" +
                "operate=" + operate +
                '}';
    }
}
