/*
 * Models the message with command 0x0002, which reports a voltage, a battery level and a charge
 * state. The byte-array constructor checks the command and reads two floats and one byte in that
 * order. The building constructors write the same order and send index 0. The message travels from
 * device to host: the device serial is the frame's source id and the host serial its destination
 * id, and the serial getters read them back that way round.
 */
package com.ss.wmv.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

public class VoltageMsg extends Message
{
    public static final byte[] CMD = new byte[]{0x00, 0x02};
    private final float voltage;
    private final float batteryLevel;
    private final byte chargeState;

    public VoltageMsg(byte[] data) throws ParseException
    {
        super(data);

        if (!Arrays.equals(getCmd(), CMD))
        {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }

        FrameParser parser = new FrameParser(getData());

        this.voltage = parser.getFloat();
        this.batteryLevel = parser.getFloat();
        this.chargeState = parser.getByte();
    }

    public VoltageMsg(byte[] srcDeviceId, byte[] destDeviceId, float voltage, float barLevel, byte chargeState)
    {
        // The payload order must match the parsing constructor: voltage, then battery level, then
        // charge state, followed by two zero bytes that parsing never reads.
        super(new FrameBuilder()
                        .putFloat(voltage).putFloat(barLevel).putByte(chargeState).putByte(new byte[]{0x00, 0x00}, 2)
                        .toBytes(),
                (byte) 0, CMD, srcDeviceId, destDeviceId);
        this.voltage = voltage;
        this.batteryLevel = barLevel;
        this.chargeState = chargeState;
    }

    public VoltageMsg(String hostSerialNo, String deviceSerialNo, float v, float barLevel, byte chargeState)
    {
        // The arguments are swapped on purpose: deviceSerialNo becomes the source and hostSerialNo
        // the destination, which is what getDeviceSerialNo and getHostSerialNo rely on.
        this(deviceSerialNo.getBytes(StandardCharsets.US_ASCII), hostSerialNo.getBytes(StandardCharsets.US_ASCII), v, barLevel, chargeState);
    }

    public String getHostSerialNo()
    {
        return FrameUtils.bytes2String(getDestDeviceId());
    }

    public String getDeviceSerialNo()
    {
        return FrameUtils.bytes2String(getSrcDeviceId());
    }

    public float getVoltage()
    {
        return voltage;
    }

    public float getBatteryLevel()
    {
        return batteryLevel;
    }

    public byte getChargeState()
    {
        return chargeState;
    }

    @Override
    public String toString()
    {
        return "VoltageMsg{" +
                "hostSerialNo=" + getHostSerialNo() +
                ", deviceSerialNo=" + getDeviceSerialNo() +
                ", voltage=" + voltage +
                ", batteryLevel=" + batteryLevel +
                ", chargeState=" + chargeState +
                '}';
    }
}
