/*
 * Represents a device broadcast whose data is two bytes: the device type, then the device state.
 * One constructor parses a received frame through the Broadcast base and accepts only Cmd.Device.
 * The other packs the two bytes with FrameBuilder and hands them to the base with index 0.
 */
package com.ss.protocol.bean.broadcast;

import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class DeviceBroadcast extends Broadcast {
    private final byte deviceType;
    private final byte deviceState;

    public DeviceBroadcast(byte[] bytes) throws ParseException {
        super(bytes);
        // By this point the base has already split the frame. A frame carrying any other command
        // is refused with a ParseException that shows the two received command bytes in hex.
        if (!Arrays.equals(getCmd(), Broadcast.Cmd.Device.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        // The fields are read in the same order that the building constructor writes them.
        deviceType = frameParser.getByte();
        deviceState = frameParser.getByte();
    }

    public DeviceBroadcast(byte[] srcDeviceId, byte deviceType, byte deviceState) {
        super(new FrameBuilder().putByte(deviceType)
                .putByte(deviceState)
                .toBytes(), (byte) 0, Cmd.Device, srcDeviceId);
        this.deviceType = deviceType;
        this.deviceState = deviceState;
    }


    public byte getDeviceType() {
        return deviceType;
    }

    public byte getDeviceState() {
        return deviceState;
    }

    @Override
    public String toString() {
        return "DeviceBroadcast{" +
                "deviceType=" + deviceType +
                ", deviceState=" + deviceState +
                '}';
    }
}
