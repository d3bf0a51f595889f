/*
 * Models the reply to a calibration request and reuses that request's command array, so both
 * directions share command 0x00 0x50. The payload is one result byte: parsing checks the command
 * and then reads it, building writes it, and getCode returns it.
 */
package com.ss._913s.protocol.bean.response;

import com.ss._913s.protocol.bean.request.CalibrationReq;
import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class CalibrationResp extends Response {
    public static final byte[] CMD = CalibrationReq.CMD;

    private final Byte code;

    public CalibrationResp(byte[] bytes) throws ParseException {
        super(bytes);
        // A frame with any other command code is rejected with ParseException before its data is
        // read.
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        FrameParser frameParser = new FrameParser(getData());
        // Only the first data byte is read.
        this.code = frameParser.getByte();
    }

    public CalibrationResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code) {
        super(new FrameBuilder().putByte(code).toBytes(), index, CMD, srcDeviceId, destDeviceId);
        this.code = code;
    }

    public Byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CalibrationResp{" +
                "code=" + code +
                '}';
    }
}
