/*
 * Carries a find-device broadcast whose data is a 16-byte device id followed by one device-type
 * byte. The parsing constructor accepts only Cmd.FindDevice and reads these fields in the order
 * the building constructor writes them. The building constructor always sends index 0.
 */
package com.ss.protocol.bean.broadcast;

import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class FindDeviceBroadcast extends Broadcast {
    private final byte[] deviceId;
    private final byte deviceType;

    public FindDeviceBroadcast(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Broadcast.Cmd.FindDevice.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        // Reads exactly 16 bytes, which matches the fixed 16 passed to putByte when the frame is
        // built.
        deviceId = frameParser.getByte(16);
        deviceType = frameParser.getByte();
    }

    public FindDeviceBroadcast(byte[] srcDeviceId, byte[] deviceId, byte deviceType) {
        super(new FrameBuilder().putByte(deviceId, 16)
                .putByte(deviceType)
                .toBytes(), (byte) 0, Cmd.FindDevice, srcDeviceId);
        // Stores a reference to the caller's array, so getDeviceId returns that same array object.
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    public byte[] getDeviceId() {
        return deviceId;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return "FindDeviceBroadcast{" +
                "deviceId=" + Arrays.toString(deviceId) +
                ", deviceType=" + deviceType +
                '}';
    }
}
