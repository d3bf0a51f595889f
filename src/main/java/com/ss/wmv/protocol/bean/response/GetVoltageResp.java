/*
 * Models the reply to the voltage request, which carries voltage and battery level as floats.
 * Parsing checks the command against the request's code, then reads the voltage before the battery
 * level. Building writes them in that order, followed by four zero reserved bytes. The serial
 * getters decode the frame's address fields, taking the host from the destination and the device
 * from the source.
 */
package com.ss.wmv.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;
import com.ss.wmv.protocol.bean.request.GetVoltageReq;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * 获取电压应答
 *
 * @see GetVoltageReq
 */
public class GetVoltageResp extends Response {
    public static final byte[] CMD = GetVoltageReq.CMD;

    /**
     * 电压
     */
    private final float voltage;
    /**
     * 电量
     */
    private final float batteryLevel;

    public GetVoltageResp(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        FrameParser parser = new FrameParser(getData());
        // The two floats are read back to back, so swapping these lines would swap the values.
        this.voltage = parser.getFloat();
        this.batteryLevel = parser.getFloat();
    }

    public GetVoltageResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, float voltage, float batteryLevel) {
        super(new FrameBuilder()
                .putFloat(voltage)
                .putFloat(batteryLevel)
                .putByte(new byte[]{0x00, 0x00, 0x00, 0x00}, 4) // reserved
                .toBytes(), index, CMD, srcDeviceId, destDeviceId);
        // The fields keep the caller's floats as given, not values read back from the framed
        // bytes.
        this.voltage = voltage;
        this.batteryLevel = batteryLevel;
    }

    public GetVoltageResp(String hostSerialNo, String deviceSerialNo, byte index, float voltage, float batteryLevel) {
        // Serials are encoded as US-ASCII. The device serial is the source and the host serial the
        // destination.
        this(deviceSerialNo.getBytes(StandardCharsets.US_ASCII), hostSerialNo.getBytes(StandardCharsets.US_ASCII), index, voltage, batteryLevel);
    }

    public String getHostSerialNo() {
        return FrameUtils.bytes2String(getDestDeviceId());
    }

    public String getDeviceSerialNo() {
        return FrameUtils.bytes2String(getSrcDeviceId());
    }

    public float getVoltage() {
        return voltage;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String toString() {
        // Floats print with Java's default conversion; for example, 3.7f shows as 3.7.
        return "GetVoltageResp{" +
                "hostSerialNo=" + getHostSerialNo() +
                ", deviceSerialNo=" + getDeviceSerialNo() +
                ", voltage=" + getVoltage() +
                ", batteryLevel=" + getBatteryLevel() +
                '}';
    }
}
