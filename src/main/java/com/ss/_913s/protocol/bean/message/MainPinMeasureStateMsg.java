/*
 * Encodes and decodes the message with function code 0x0040. Its payload is four float readings, a
 * state byte and a trailing float angle. The parsing constructor checks the command code and reads
 * the payload with a FrameParser. The building constructor writes the same items in the same order
 * with a FrameBuilder. Both fill the same final fields that the getters return.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

public class MainPinMeasureStateMsg extends Message implements Serializable{

    public final static byte[] CMD = {0x00, 0x40};//功能码

    /**
     * These are the expected values of stateCode. Neither constructor checks the byte against
     * them.
     */
    public final static byte STATE_MEASUREMENT=0x01;//测量
    public final static byte STATE_COMPLETION=0x00;//完成

    private final float Value_SAI_LF;
    private final float Value_SAI_RF;
    private final float Value_CASTER_LF;
    private final float Value_CASTER_RF;
    private final byte stateCode;
    /**
     * The angle comes after the state byte in the payload, not with the other floats, so it must
     * stay last in both constructors.
     */
    private final float angle;

    public MainPinMeasureStateMsg(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD)) {
            // For example, a frame with code 0x00 0x30 is rejected here with "0030" in the
            // message.
            throw new ParseException(String.format("功能码错误%02x%02x" , getCmd()[0] , getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        this.Value_SAI_LF = frameParser.getFloat();
        this.Value_SAI_RF = frameParser.getFloat();
        this.Value_CASTER_LF= frameParser.getFloat();
        this.Value_CASTER_RF= frameParser.getFloat();
        // The state byte sits between the fourth float and the angle. Reading the angle before it
        // would misalign both values.
        this.stateCode= frameParser.getByte();
        this.angle= frameParser.getFloat();
    }

    public MainPinMeasureStateMsg(byte[] srcDeviceId, byte[] destDeviceId,
                                  float Value_SAI_LF,
                                  float Value_SAI_RF,
                                  float Value_CASTER_LF,
                                  float Value_CASTER_RF,
                                  byte stateCode,
                                  float angle
    ) {
        // The order of these put calls mirrors the reads in the parsing constructor, including the
        // state byte placed before the angle.
        super(new FrameBuilder()
                .putFloat(Value_SAI_LF)
                .putFloat(Value_SAI_RF)
                .putFloat(Value_CASTER_LF)
                .putFloat(Value_CASTER_RF)
                .putByte(stateCode)
                .putFloat(angle)
                .toBytes(), (byte) 0, CMD, srcDeviceId, destDeviceId);

        this.Value_SAI_LF=Value_SAI_LF;
        this.Value_SAI_RF=Value_SAI_RF;
        this.Value_CASTER_LF=Value_CASTER_LF;
        this.Value_CASTER_RF=Value_CASTER_RF;
        this.stateCode=stateCode;
        this.angle=angle;
    }

    public float getValue_SAI_LF() {
        return Value_SAI_LF;
    }

    public float getValue_SAI_RF() {
        return Value_SAI_RF;
    }

    public float getValue_CASTER_LF() {
        return Value_CASTER_LF;
    }

    public float getValue_CASTER_RF() {
        return Value_CASTER_RF;
    }

    public byte getStateCode() {
        return stateCode;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    public String toString() {
        return "MainPinMeasureStateMsg{" +
                "Value_SAI_LF=" + Value_SAI_LF + "//主销左前内倾角\n"+
                ", Value_SAI_RF=" + Value_SAI_RF + "//主销右前内倾角"+
                ", Value_CASTER_LF=" + Value_CASTER_LF + "//主销左前后倾角\n"+
                ", Value_CASTER_RF=" + Value_CASTER_RF + "//主销右前后倾角"+
                ", stateCode=" + stateCode + "//状态码"+
                ", angle=" + angle + "//角度\n"+
                '}';
    }
}
