/*
 * Decodes and builds the measurement-state frame with command 0x00 0x40. Its data section holds 29
 * float alignment readings, then a state byte, a step-type byte and an unsigned-short step
 * progress. The byte-array constructor lets the Message superclass take the raw frame and expose
 * its command and data section. It then checks the command and the frame length, and walks the
 * data with a FrameParser in a fixed order. The value constructor writes the same values with a
 * FrameBuilder in the identical order and gives the payload, CMD and both device ids to the
 * superclass. The field order is the wire layout, so both constructors must change together.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * Every value field is final and set once in each constructor, so a decoded message and a built
 * one are equally immutable and expose the same getters.
 */
public class MeasurementStateMsg extends Message {

    /**
     * In the decoding constructor, both bytes must equal the command the superclass parsed. In the
     * building constructor it is passed to the superclass as the command.
     */
    public static final byte[] CMD = {0x00, 0x40}; // 功能码
    /**
     * No code in this class compares stateCode against these two constants. stateCode keeps
     * whatever byte the frame or the caller supplied.
     */
    public static final byte STATE_MEASUREMENT = 0x01; // 测量中
    public static final byte STATE_COMPLETION = 0x00;  //测量完成

    /**
     * The 29 floats below are declared, read, written and printed in one fixed order. Adding,
     * removing or moving a field needs the same change in the parser sequence, the putFloat chain
     * and the assignment list.
     */
    private final float Value_TOE_TOTAL_F; //前轮总前束
    private final float Value_TOE_TOTAL_R; //后轮总前束
    private final float Value_THRUST_ANGLE; //推力角
    private final float Value_FrontSetBack; //前退缩角
    private final float Value_RearSetBack; //后退缩角
    private final float Value_FrontSetBack_D; //前退缩距离
    private final float Value_RearSetBack_D; //后退缩角距离
    private final float Value_AXLE_ANGLE; //轴距差角度
    private final float Value_AXLE_D; //轴距差距离
    private final float Value_Wheelbase_ANGLE; //轮距差角度
    private final float Value_Wheelbase_D; //轮距差距离
    private final float Value_Offset_L_ANGLE; //左横向偏位角度
    private final float Value_Offset_L_D; //左横向偏位距离
    private final float Value_Offset_R_ANGLE; //右横向偏位角度
    private final float Value_Offset_R_D; //右横向偏位距离
    private final float Value_AXLE_Offset_ANGLE; //轴偏位角度
    private final float Value_AXLE_Offset_D; //轴偏位距离
    private final float Value_CAMBER_LF; //左前外倾角
    private final float Value_CAMBER_RF; //右前外倾角
    private final float Value_CAMBER_LR; //左后外倾角
    private final float Value_CAMBER_RR; //右后外倾角
    private final float Value_TOE_LF; //左前前束角
    private final float Value_TOE_RF; //右前前束角
    private final float Value_TOE_LR; //左后前束角
    private final float Value_TOE_RR; //右后前束角
    private final float Value_SAI_LF; //主销左前内倾角
    private final float Value_SAI_RF; //主销右前内倾角
    private final float Value_CASTER_LF; //主销左前后倾角
    private final float Value_CASTER_RF; //主销右前后倾角
    private final byte stateCode; // 0x00表示测量完成，0x01表示测量中
    /**
     * Kept as the raw byte like stateCode; this class defines no constants for its values.
     */
    private final byte stepType; // 方向盘动作类型
    /**
     * Stored as an int rather than a short, so an unsigned 16-bit progress above 32767, such as
     * 40000, stays positive.
     */
    private final int stepProgress; // 方向盘动作进度


    /**
     * Decodes a received frame. It throws ParseException if the command is not 0x00 0x40 or the
     * raw array is shorter than 178 bytes. Otherwise it fills every field from the data section in
     * declaration order.
     */
    public MeasurementStateMsg(byte[] bytes) throws ParseException {
        super(bytes);
        // The command check runs before the length check, so a short frame with the wrong command
        // reports the command error. Anything super(bytes) does with malformed input happens
        // before either check.
        if (!Arrays.equals(getCmd(), CMD)) {
            // The message shows both command bytes as two-digit hex, so a frame carrying 0x00 0x1d
            // yields 功能码错误001d. The fixed 7 is the ParseException error offset.
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        } else if (bytes.length < 178) { // 报文长度不得小于178
            throw new ParseException("报文长度小于最小长度178", bytes.length);
        } else {
            // A fresh parser over the data section; each get call consumes the next value. The
            // assignment order below is therefore the wire order and must match the putFloat chain
            // in the other constructor.
            FrameParser frameDataParser = new FrameParser(getData());
            Value_TOE_TOTAL_F = frameDataParser.getFloat();
            Value_TOE_TOTAL_R = frameDataParser.getFloat();
            Value_THRUST_ANGLE = frameDataParser.getFloat();
            Value_FrontSetBack = frameDataParser.getFloat();
            Value_RearSetBack = frameDataParser.getFloat();
            Value_FrontSetBack_D = frameDataParser.getFloat();
            Value_RearSetBack_D = frameDataParser.getFloat();
            Value_AXLE_ANGLE = frameDataParser.getFloat();
            Value_AXLE_D = frameDataParser.getFloat();
            Value_Wheelbase_ANGLE = frameDataParser.getFloat();
            Value_Wheelbase_D = frameDataParser.getFloat();
            Value_Offset_L_ANGLE = frameDataParser.getFloat();
            Value_Offset_L_D = frameDataParser.getFloat();
            Value_Offset_R_ANGLE = frameDataParser.getFloat();
            Value_Offset_R_D = frameDataParser.getFloat();
            Value_AXLE_Offset_ANGLE = frameDataParser.getFloat();
            Value_AXLE_Offset_D = frameDataParser.getFloat();
            Value_CAMBER_LF = frameDataParser.getFloat();
            Value_CAMBER_RF = frameDataParser.getFloat();
            Value_CAMBER_LR = frameDataParser.getFloat();
            Value_CAMBER_RR = frameDataParser.getFloat();
            Value_TOE_LF = frameDataParser.getFloat();
            Value_TOE_RF = frameDataParser.getFloat();
            Value_TOE_LR = frameDataParser.getFloat();
            Value_TOE_RR = frameDataParser.getFloat();
            Value_SAI_LF = frameDataParser.getFloat();
            Value_SAI_RF = frameDataParser.getFloat();
            Value_CASTER_LF = frameDataParser.getFloat();
            Value_CASTER_RF = frameDataParser.getFloat();
            // After the 29 floats come two single bytes and then the unsigned short. stateCode is
            // stored as read, not checked against STATE_MEASUREMENT or STATE_COMPLETION.
            stateCode = frameDataParser.getByte();
            stepType = frameDataParser.getByte();
            stepProgress = frameDataParser.getUShort();
        }

    }

    /**
     * Builds an outgoing message from explicit values. The payload has to be built inside the
     * super(...) call because that call must be the first statement. Each value is then copied
     * into its final field.
     */
    public MeasurementStateMsg(byte[] sourceDeviceId, byte[] targetDeviceId, float Value_TOE_TOTAL_F, float Value_TOE_TOTAL_R, float Value_THRUST_ANGLE, float Value_FrontSetBack, float Value_RearSetBack, float Value_FrontSetBack_D, float Value_RearSetBack_D, float Value_AXLE_ANGLE, float Value_AXLE_D, float Value_Wheelbase_ANGLE, float Value_Wheelbase_D, float Value_Offset_L_ANGLE, float Value_Offset_L_D, float Value_Offset_R_ANGLE, float Value_Offset_R_D, float Value_AXLE_Offset_ANGLE, float Value_AXLE_Offset_D, float Value_CAMBER_LF, float Value_CAMBER_RF, float Value_CAMBER_LR, float Value_CAMBER_RR, float Value_TOE_LF, float Value_TOE_RF, float Value_TOE_LR, float Value_TOE_RR, float Value_SAI_LF, float Value_SAI_RF, float Value_CASTER_LF, float Value_CASTER_RF, byte stateCode, byte stepType, int stepProgress) {
        // The builder writes values in exactly the order the decoding constructor reads them. The
        // resulting bytes go to Message together with (byte) 0, CMD and the two device ids.
        super(
                new FrameBuilder()
                        .putFloat(Value_TOE_TOTAL_F)
                        .putFloat(Value_TOE_TOTAL_R)
                        .putFloat(Value_THRUST_ANGLE)
                        .putFloat(Value_FrontSetBack)
                        .putFloat(Value_RearSetBack)
                        .putFloat(Value_FrontSetBack_D)
                        .putFloat(Value_RearSetBack_D)
                        .putFloat(Value_AXLE_ANGLE)
                        .putFloat(Value_AXLE_D)
                        .putFloat(Value_Wheelbase_ANGLE)
                        .putFloat(Value_Wheelbase_D)
                        .putFloat(Value_Offset_L_ANGLE)
                        .putFloat(Value_Offset_L_D)
                        .putFloat(Value_Offset_R_ANGLE)
                        .putFloat(Value_Offset_R_D)
                        .putFloat(Value_AXLE_Offset_ANGLE)
                        .putFloat(Value_AXLE_Offset_D)
                        .putFloat(Value_CAMBER_LF)
                        .putFloat(Value_CAMBER_RF)
                        .putFloat(Value_CAMBER_LR)
                        .putFloat(Value_CAMBER_RR)
                        .putFloat(Value_TOE_LF)
                        .putFloat(Value_TOE_RF)
                        .putFloat(Value_TOE_LR)
                        .putFloat(Value_TOE_RR)
                        .putFloat(Value_SAI_LF)
                        .putFloat(Value_SAI_RF)
                        .putFloat(Value_CASTER_LF)
                        .putFloat(Value_CASTER_RF)
                        .putByte(stateCode)
                        .putByte(stepType)
                        .putUShort(stepProgress)
                        .toBytes()
                , (byte) 0, CMD, sourceDeviceId, targetDeviceId);
        // These assignments repeat values already written into the payload. Leaving one out fails
        // to compile, because a final field must be assigned in every constructor.
        this.Value_TOE_TOTAL_F = Value_TOE_TOTAL_F;
        this.Value_TOE_TOTAL_R = Value_TOE_TOTAL_R;
        this.Value_THRUST_ANGLE = Value_THRUST_ANGLE;
        this.Value_FrontSetBack = Value_FrontSetBack;
        this.Value_RearSetBack = Value_RearSetBack;
        this.Value_FrontSetBack_D = Value_FrontSetBack_D;
        this.Value_RearSetBack_D = Value_RearSetBack_D;
        this.Value_AXLE_ANGLE = Value_AXLE_ANGLE;
        this.Value_AXLE_D = Value_AXLE_D;
        this.Value_Wheelbase_ANGLE = Value_Wheelbase_ANGLE;
        this.Value_Wheelbase_D = Value_Wheelbase_D;
        this.Value_Offset_L_ANGLE = Value_Offset_L_ANGLE;
        this.Value_Offset_L_D = Value_Offset_L_D;
        this.Value_Offset_R_ANGLE = Value_Offset_R_ANGLE;
        this.Value_Offset_R_D = Value_Offset_R_D;
        this.Value_AXLE_Offset_ANGLE = Value_AXLE_Offset_ANGLE;
        this.Value_AXLE_Offset_D = Value_AXLE_Offset_D;
        this.Value_CAMBER_LF = Value_CAMBER_LF;
        this.Value_CAMBER_RF = Value_CAMBER_RF;
        this.Value_CAMBER_LR = Value_CAMBER_LR;
        this.Value_CAMBER_RR = Value_CAMBER_RR;
        this.Value_TOE_LF = Value_TOE_LF;
        this.Value_TOE_RF = Value_TOE_RF;
        this.Value_TOE_LR = Value_TOE_LR;
        this.Value_TOE_RR = Value_TOE_RR;
        this.Value_SAI_LF = Value_SAI_LF;
        this.Value_SAI_RF = Value_SAI_RF;
        this.Value_CASTER_LF = Value_CASTER_LF;
        this.Value_CASTER_RF = Value_CASTER_RF;
        this.stateCode = stateCode;
        this.stepType = stepType;
        this.stepProgress = stepProgress;
    }

    /**
     * Each getter returns the value fixed at construction: for a decoded frame, what the parser
     * read from the data section; for a built message, the constructor argument.
     */
    public float getValue_TOE_TOTAL_F() {
        return Value_TOE_TOTAL_F;
    }

    public float getValue_TOE_TOTAL_R() {
        return Value_TOE_TOTAL_R;
    }

    public float getValue_THRUST_ANGLE() {
        return Value_THRUST_ANGLE;
    }

    public float getValue_FrontSetBack() {
        return Value_FrontSetBack;
    }

    public float getValue_RearSetBack() {
        return Value_RearSetBack;
    }

    public float getValue_FrontSetBack_D() {
        return Value_FrontSetBack_D;
    }

    public float getValue_RearSetBack_D() {
        return Value_RearSetBack_D;
    }

    public float getValue_AXLE_ANGLE() {
        return Value_AXLE_ANGLE;
    }

    public float getValue_AXLE_D() {
        return Value_AXLE_D;
    }

    public float getValue_Wheelbase_ANGLE() {
        return Value_Wheelbase_ANGLE;
    }

    public float getValue_Wheelbase_D() {
        return Value_Wheelbase_D;
    }

    public float getValue_Offset_L_ANGLE() {
        return Value_Offset_L_ANGLE;
    }

    public float getValue_Offset_L_D() {
        return Value_Offset_L_D;
    }

    public float getValue_Offset_R_ANGLE() {
        return Value_Offset_R_ANGLE;
    }

    public float getValue_Offset_R_D() {
        return Value_Offset_R_D;
    }

    public float getValue_AXLE_Offset_ANGLE() {
        return Value_AXLE_Offset_ANGLE;
    }

    public float getValue_AXLE_Offset_D() {
        return Value_AXLE_Offset_D;
    }

    public float getValue_CAMBER_LF() {
        return Value_CAMBER_LF;
    }

    public float getValue_CAMBER_RF() {
        return Value_CAMBER_RF;
    }

    public float getValue_CAMBER_LR() {
        return Value_CAMBER_LR;
    }

    public float getValue_CAMBER_RR() {
        return Value_CAMBER_RR;
    }

    public float getValue_TOE_LF() {
        return Value_TOE_LF;
    }

    public float getValue_TOE_RF() {
        return Value_TOE_RF;
    }

    public float getValue_TOE_LR() {
        return Value_TOE_LR;
    }

    public float getValue_TOE_RR() {
        return Value_TOE_RR;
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

    /**
     * Returns the raw signed byte, so compare it with the STATE_ constants rather than by sign: a
     * byte 0x80 reads as -128.
     */
    public byte getStateCode() {
        return stateCode;
    }

    public byte getStepType() {
        return stepType;
    }

    /**
     * Returns the progress as decoded by getUShort or as passed to the building constructor.
     */
    public int getStepProgress() {
        return stepProgress;
    }

    /**
     * Each value is followed by a literal // and its Chinese label, and a newline follows every
     * second value. The 32 values thus take 16 lines, each after the first starting with ", ", and
     * the closing brace sits on a 17th line. Header fields held by Message are not included.
     */
    @Override
    public String toString() {
        return "MeasurementStateMsg{" +
                "Value_TOE_TOTAL_F=" + Value_TOE_TOTAL_F +
                "//前轮总前束" +
                ", Value_TOE_TOTAL_R=" + Value_TOE_TOTAL_R +
                "//后轮总前束" +
                "\n" +
                ", Value_THRUST_ANGLE=" + Value_THRUST_ANGLE +
                "//推力角" +
                ", Value_FrontSetBack=" + Value_FrontSetBack +
                "//前退缩角" +
                "\n" +
                ", Value_RearSetBack=" + Value_RearSetBack +
                "//后退缩角" +
                ", Value_FrontSetBack_D=" + Value_FrontSetBack_D +
                "//前退缩距离" +
                "\n" +
                ", Value_RearSetBack_D=" + Value_RearSetBack_D +
                "//后退缩角距离" +
                ", Value_AXLE_ANGLE=" + Value_AXLE_ANGLE +
                "//轴距差角度" +
                "\n" +
                ", Value_AXLE_D=" + Value_AXLE_D +
                "//轴距差距离" +
                ", Value_Wheelbase_ANGLE=" + Value_Wheelbase_ANGLE +
                "//轮距差角度" +
                "\n" +
                ", Value_Wheelbase_D=" + Value_Wheelbase_D +
                "//轮距差距离" +
                ", Value_Offset_L_ANGLE=" + Value_Offset_L_ANGLE +
                "//左横向偏位角度" +
                "\n" +
                ", Value_Offset_L_D=" + Value_Offset_L_D +
                "//左横向偏位距离" +
                ", Value_Offset_R_ANGLE=" + Value_Offset_R_ANGLE +
                "//右横向偏位角度" +
                "\n" +
                ", Value_Offset_R_D=" + Value_Offset_R_D +
                "//右横向偏位距离" +
                ", Value_AXLE_Offset_ANGLE=" + Value_AXLE_Offset_ANGLE +
                "//轴偏位角度" +
                "\n" +
                ", Value_AXLE_Offset_D=" + Value_AXLE_Offset_D +
                "//轴偏位距离" +
                ", Value_CAMBER_LF=" + Value_CAMBER_LF +
                "//左前外倾角" +
                "\n" +
                ", Value_CAMBER_RF=" + Value_CAMBER_RF +
                "//右前外倾角" +
                ", Value_CAMBER_LR=" + Value_CAMBER_LR +
                "//左后外倾角" +
                "\n" +
                ", Value_CAMBER_RR=" + Value_CAMBER_RR +
                "//右后外倾角" +
                ", Value_TOE_LF=" + Value_TOE_LF +
                "//左前前束角" +
                "\n" +
                ", Value_TOE_RF=" + Value_TOE_RF +
                "//右前前束角" +
                ", Value_TOE_LR=" + Value_TOE_LR +
                "//左后前束角" +
                "\n" +
                ", Value_TOE_RR=" + Value_TOE_RR +
                "//右后前束角" +
                ", Value_SAI_LF=" + Value_SAI_LF +
                "//主销左前内倾角" +
                "\n" +
                ", Value_SAI_RF=" + Value_SAI_RF +
                "//主销右前内倾角" +
                ", Value_CASTER_LF=" + Value_CASTER_LF +
                "//主销左前后倾角" +
                "\n" +
                ", Value_CASTER_RF=" + Value_CASTER_RF +
                "//主销右前后倾角" +
                ", stateCode=" + stateCode +
                "//状态码" +
                "\n" +
                ", stepType=" + stepType +
                "//方向盘动作类型" +
                ", stepProgress=" + stepProgress +
                "//方向盘动作进度" +
                "\n" +
                '}';
    }

}
