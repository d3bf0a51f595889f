/*
 * Holds a self-report message from a source device to a destination device; its data is a single
 * device-type byte. Parsing accepts only Cmd.ReportSelf and then reads that byte. Building writes
 * the byte and sends index 0.
 */
package com.ss.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class ReportSelfMsg extends Message{
    private final byte deviceType;


    public ReportSelfMsg(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.ReportSelf.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        // Only the first data byte is read.
        deviceType = frameParser.getByte();
    }

    public ReportSelfMsg(byte[] srcDeviceId, byte[] destDeviceId, byte deviceType) {
        super(new FrameBuilder().putByte(deviceType)
                .toBytes(), (byte) 0, Cmd.ReportSelf, srcDeviceId, destDeviceId);

        this.deviceType = deviceType;

    }

    public byte getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return "ReportSelfMsg{" +
                ", deviceType=" + deviceType +
                '}';
    }
}
