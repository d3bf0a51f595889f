/*
 * Models the reply to the call broadcast and shares that broadcast's command code. Parsing checks
 * the command, then reads a 16-byte device number and a type byte from the data. Building writes
 * those two fields and three zero reserved bytes. The string constructor takes the device serial
 * as both the source address and the device number, and fixes the type at 1. The host serial is
 * read back from the destination address, and the device serial from the stored device number.
 */
package com.ss.wmv.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;
import com.ss.wmv.protocol.bean.broadcast.CallBroadcast;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * 激活应答
 *
 * @see CallBroadcast
 */
public class CallResp extends Response {
    /**
     * A frame is accepted here only when its command equals this array, which is the broadcast's
     * own code.
     */
    public static final byte[] CMD = CallBroadcast.CMD;

    /**
     * 设备号
     */
    private final byte[] deviceId;
    /**
     * 设备类型
     */
    private final byte deviceType;

    public CallResp(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        FrameParser parser = new FrameParser(getData());
        // Fields are read in the order the building constructor writes them, and the reserved
        // bytes that follow are not read.
        this.deviceId = parser.getByte(16);
        this.deviceType = parser.getByte();
    }

    public CallResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] deviceId, byte deviceType) {
        super(new FrameBuilder()
                .putByte(Arrays.copyOf(deviceId, 16), 16) // 设备号
                .putByte(deviceType) // 设备类型
                .putByte(new byte[]{0x00, 0x00, 0x00}, 3) // reserved
                .toBytes(), index, CMD, srcDeviceId, destDeviceId);
        this.deviceId = Arrays.copyOf(deviceId, 16);
        this.deviceType = deviceType;
    }

    public CallResp(String hostSerialNo, String deviceSerialNo, byte index) {
        this(deviceSerialNo.getBytes(StandardCharsets.US_ASCII), hostSerialNo.getBytes(StandardCharsets.US_ASCII), index, deviceSerialNo.getBytes(StandardCharsets.US_ASCII), (byte) 1);
    }

    public byte[] getDeviceId() {
        return deviceId;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public String getHostSerialNo() {
        return FrameUtils.bytes2String(getDestDeviceId());
    }

    public String getDeviceSerialNo() {
        return FrameUtils.bytes2String(getDeviceId());
    }

    @Override
    public String toString() {
        return "CallResp{" +
                "hostSerialNo=" + getHostSerialNo() +
                ", deviceSerialNo=" + getDeviceSerialNo() +
                '}';
    }
}
