/*
 * Encodes and decodes the message with function code 0x0030. Its payload is 34 float measurement
 * values followed by a state byte and an error byte. One constructor decodes a received frame: the
 * Message superclass takes the raw bytes, the command code is checked, and a FrameParser reads the
 * payload item by item in a fixed order. The other constructor goes the other way: it writes the
 * same values in the same order with a FrameBuilder and hands the payload, command code and device
 * ids to the superclass. Both paths fill the same final fields, so the getters behave the same
 * whichever constructor made the object.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Every payload field is final and there are no setters, so an instance cannot change after
 * construction; to send different values, build a new message.
 */
public class InclinationMeasureStateMsg extends Message implements Serializable{

    /**
     * Both constructors use this two-byte code: the parsing constructor compares the decoded
     * command against it, and the building constructor passes it to the superclass, so sent and
     * received frames of this type carry the same code.
     */
    public final static byte[] CMD = {0x00, 0x30};//功能码

    /**
     * These are the expected values of stateCode. Neither constructor checks the received byte
     * against them, so getStateCode can return a byte outside this set and callers must handle
     * that case.
     */
    public final static byte STATE_FEATURE_EXTRACTION=0x01;//特征提取
    public final static byte STATE_CALIBRATION=0x02;//标定
    public final static byte STATE_INCLINATION_MEASUREMENT=0x03;//倾角测量
    public final static byte STATE_COMPLETION=0x00;//完成

    /**
     * These are the expected values of errorCode. They reuse the numbers of the state constants,
     * so 0x02 is both STATE_CALIBRATION and ERROR_CALIBRATION. Always compare a byte with the
     * constant set that belongs to the getter it came from.
     */
    public final static byte ERROR_FEATURE_EXTRACTION=0x01;//特征提取
    public final static byte ERROR_CALIBRATION=0x02;//标定
    public final static byte ERROR_INCLINATION_MEASUREMENT=0x03;//倾角测量
    public final static byte ERROR_NONE=0x00;//无错误

    /**
     * The fields are declared in the same order as their values appear in the payload. The labels
     * in toString give the meaning of each value.
     */
    private final float Value_TOE_TOTAL_F;
    private final float Value_TOE_TOTAL_R;
    private final float Value_THRUST_ANGLE;
    private final float Value_FrontSetBack;
    private final float Value_RearSetBack;
    private final float Value_FrontSetBack_D;
    private final float Value_RearSetBack_D;
    private final float Value_AXLE_ANGLE;
    private final float Value_AXLE_D;
    private final float Value_Wheelbase_ANGLE;
    private final float Value_Wheelbase_D;
    private final float Value_Offset_L_ANGLE;
    private final float Value_Offset_L_D;
    private final float Value_Offset_R_ANGLE;
    private final float Value_Offset_R_D;
    private final float Value_AXLE_Offset_ANGLE;
    private final float Value_AXLE_Offset_D;
    private final float Value_CAMBER_LF;
    private final float Value_CAMBER_RF;
    private final float Value_CAMBER_LR;
    private final float Value_CAMBER_RR;
    private final float Value_TOE_LF;
    private final float Value_TOE_RF;
    private final float Value_TOE_LR;
    private final float Value_TOE_RR;
    private final float Value_AXLE_L;
    private final float Value_AXLE_R;
    private final float Value_Wheelbase_F;
    private final float Value_Wheelbase_R;
    private final float Value_DIAGONAL_LF_RR;
    private final float Value_DIAGONAL_RF_LR;
    private final float Value_INCLUDED_ANGLE;
    private final float Value_ANTEVERSION_ANGLE;
    private final float Value_STEERING_ANGLE_MAX;
    /**
     * This is the raw state byte, read after all 34 floats.
     */
    private final byte stateCode;
    /**
     * This is the raw error byte, the last item in the payload.
     */
    private final byte errorCode;

    /**
     * Decodes a received frame. The superclass constructor runs first and provides getCmd and
     * getData. If the command is not CMD, a ParseException is thrown before any payload is read,
     * so a frame for another message type never produces an object of this class.
     */
    public InclinationMeasureStateMsg(byte[] bytes) throws ParseException {
        super(bytes);
        // Arrays.equals compares the contents of the two arrays. Using == would compare
        // references, and two separate arrays would never match.
        if (!Arrays.equals(getCmd(), CMD)) {
            // The received code is shown in hex. For example, bytes 0x00 and 0x40 format as
            // "0040", which shows at once that the frame belongs to a different message type.
            throw new ParseException(String.format("功能码错误%02x%02x" , getCmd()[0] , getCmd()[1]), 7);
        }
        // The parser reads from the start of the payload, and each getFloat call takes the next
        // value. The assignments below must follow the exact order of the putFloat calls in the
        // other constructor. Because every item here is a float, swapping two lines would put
        // values in the wrong fields without any error.
        FrameParser frameParser = new FrameParser(getData());
        this.Value_TOE_TOTAL_F = frameParser.getFloat();
        this.Value_TOE_TOTAL_R = frameParser.getFloat();
        this.Value_THRUST_ANGLE= frameParser.getFloat();
        this.Value_FrontSetBack= frameParser.getFloat();
        this.Value_RearSetBack= frameParser.getFloat();
        this.Value_FrontSetBack_D= frameParser.getFloat();
        this.Value_RearSetBack_D= frameParser.getFloat();
        this.Value_AXLE_ANGLE= frameParser.getFloat();
        this.Value_AXLE_D= frameParser.getFloat();
        this.Value_Wheelbase_ANGLE= frameParser.getFloat();
        this.Value_Wheelbase_D= frameParser.getFloat();
        this.Value_Offset_L_ANGLE= frameParser.getFloat();
        this.Value_Offset_L_D= frameParser.getFloat();
        this.Value_Offset_R_ANGLE= frameParser.getFloat();
        this.Value_Offset_R_D= frameParser.getFloat();
        this.Value_AXLE_Offset_ANGLE= frameParser.getFloat();
        this.Value_AXLE_Offset_D= frameParser.getFloat();
        this.Value_CAMBER_LF= frameParser.getFloat();
        this.Value_CAMBER_RF= frameParser.getFloat();
        this.Value_CAMBER_LR= frameParser.getFloat();
        this.Value_CAMBER_RR= frameParser.getFloat();
        this.Value_TOE_LF= frameParser.getFloat();
        this.Value_TOE_RF= frameParser.getFloat();
        this.Value_TOE_LR= frameParser.getFloat();
        this.Value_TOE_RR= frameParser.getFloat();
        this.Value_AXLE_L= frameParser.getFloat();
        this.Value_AXLE_R= frameParser.getFloat();
        this.Value_Wheelbase_F= frameParser.getFloat();
        this.Value_Wheelbase_R= frameParser.getFloat();
        this.Value_DIAGONAL_LF_RR= frameParser.getFloat();
        this.Value_DIAGONAL_RF_LR= frameParser.getFloat();
        this.Value_INCLUDED_ANGLE= frameParser.getFloat();
        this.Value_ANTEVERSION_ANGLE= frameParser.getFloat();
        // This is the 34th and last float. Adding a value to the payload means adding it at the
        // same position here, in the builder chain, in the field list and in the building
        // constructor's parameters.
        this.Value_STEERING_ANGLE_MAX= frameParser.getFloat();
        // The two code bytes come after all the floats, both here and in the builder. Reading them
        // earlier would shift every later float by one byte and corrupt every later value.
        this.stateCode=frameParser.getByte();
        this.errorCode=frameParser.getByte();
    }

    /**
     * Builds an outgoing message from separate values. Java requires the superclass constructor to
     * run first, so the payload is built inside the super call and the fields are assigned only
     * afterwards. The device id arrays go straight to the superclass.
     */
    public InclinationMeasureStateMsg(byte[] srcDeviceId, byte[] destDeviceId,
                                      float Value_TOE_TOTAL_F,
                                      float Value_TOE_TOTAL_R,
                                      float Value_THRUST_ANGLE,
                                      float Value_FrontSetBack,
                                      float Value_RearSetBack,
                                      float Value_FrontSetBack_D,
                                      float Value_RearSetBack_D,
                                      float Value_AXLE_ANGLE,
                                      float Value_AXLE_D,
                                      float Value_Wheelbase_ANGLE,
                                      float Value_Wheelbase_D,
                                      float Value_Offset_L_ANGLE,
                                      float Value_Offset_L_D,
                                      float Value_Offset_R_ANGLE,
                                      float Value_Offset_R_D,
                                      float Value_AXLE_Offset_ANGLE,
                                      float Value_AXLE_Offset_D,
                                      float Value_CAMBER_LF,
                                      float Value_CAMBER_RF,
                                      float Value_CAMBER_LR,
                                      float Value_CAMBER_RR,
                                      float Value_TOE_LF,
                                      float Value_TOE_RF,
                                      float Value_TOE_LR,
                                      float Value_TOE_RR,
                                      float Value_AXLE_L,
                                      float Value_AXLE_R,
                                      float Value_Wheelbase_F,
                                      float Value_Wheelbase_R,
                                      float Value_DIAGONAL_LF_RR,
                                      float Value_DIAGONAL_RF_LR,
                                      float Value_INCLUDED_ANGLE,
                                      float Value_ANTEVERSION_ANGLE,
                                      float Value_STEERING_ANGLE_MAX,
                                      byte stateCode,
                                      byte errorCode
    ) {
        // Writes the 34 floats and then the two code bytes in the order the parsing constructor
        // reads them. The toBytes result, (byte) 0, CMD and the two device ids are the arguments
        // to the superclass.
        super(new FrameBuilder()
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
                .putFloat(Value_AXLE_L)
                .putFloat(Value_AXLE_R)
                .putFloat(Value_Wheelbase_F)
                .putFloat(Value_Wheelbase_R)
                .putFloat(Value_DIAGONAL_LF_RR)
                .putFloat(Value_DIAGONAL_RF_LR)
                .putFloat(Value_INCLUDED_ANGLE)
                .putFloat(Value_ANTEVERSION_ANGLE)
                .putFloat(Value_STEERING_ANGLE_MAX)
                .putByte(stateCode)
                .putByte(errorCode)
                .toBytes(), (byte) 0, CMD, srcDeviceId, destDeviceId);

        // Stores the same values that were just written to the payload. The getters then return
        // them directly, and an object built here matches one parsed from the same frame.
        this.Value_TOE_TOTAL_F=Value_TOE_TOTAL_F;
        this.Value_TOE_TOTAL_R=Value_TOE_TOTAL_R;
        this.Value_THRUST_ANGLE=Value_THRUST_ANGLE;
        this.Value_FrontSetBack=Value_FrontSetBack;
        this.Value_RearSetBack=Value_RearSetBack;
        this.Value_FrontSetBack_D=Value_FrontSetBack_D;
        this.Value_RearSetBack_D=Value_RearSetBack_D;
        this.Value_AXLE_ANGLE=Value_AXLE_ANGLE;
        this.Value_AXLE_D=Value_AXLE_D;
        this.Value_Wheelbase_ANGLE=Value_Wheelbase_ANGLE;
        this.Value_Wheelbase_D=Value_Wheelbase_D;
        this.Value_Offset_L_ANGLE=Value_Offset_L_ANGLE;
        this.Value_Offset_L_D=Value_Offset_L_D;
        this.Value_Offset_R_ANGLE=Value_Offset_R_ANGLE;
        this.Value_Offset_R_D=Value_Offset_R_D;
        this.Value_AXLE_Offset_ANGLE=Value_AXLE_Offset_ANGLE;
        this.Value_AXLE_Offset_D=Value_AXLE_Offset_D;
        this.Value_CAMBER_LF=Value_CAMBER_LF;
        this.Value_CAMBER_RF=Value_CAMBER_RF;
        this.Value_CAMBER_LR=Value_CAMBER_LR;
        this.Value_CAMBER_RR=Value_CAMBER_RR;
        this.Value_TOE_LF=Value_TOE_LF;
        this.Value_TOE_RF=Value_TOE_RF;
        this.Value_TOE_LR=Value_TOE_LR;
        this.Value_TOE_RR=Value_TOE_RR;
        this.Value_AXLE_L=Value_AXLE_L;
        this.Value_AXLE_R=Value_AXLE_R;
        this.Value_Wheelbase_F=Value_Wheelbase_F;
        this.Value_Wheelbase_R=Value_Wheelbase_R;
        this.Value_DIAGONAL_LF_RR=Value_DIAGONAL_LF_RR;
        this.Value_DIAGONAL_RF_LR=Value_DIAGONAL_RF_LR;
        this.Value_INCLUDED_ANGLE=Value_INCLUDED_ANGLE;
        this.Value_ANTEVERSION_ANGLE=Value_ANTEVERSION_ANGLE;
        this.Value_STEERING_ANGLE_MAX=Value_STEERING_ANGLE_MAX;
        // The code bytes are stored exactly as given. An out-of-range value is sent and kept
        // without complaint.
        this.stateCode=stateCode;
        this.errorCode=errorCode;
    }

    /**
     * Every getter returns its stored value exactly as read or passed in. No unit conversion,
     * rounding or range check is applied.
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

    public float getValue_AXLE_L() {
        return Value_AXLE_L;
    }

    public float getValue_AXLE_R() {
        return Value_AXLE_R;
    }

    public float getValue_Wheelbase_F() {
        return Value_Wheelbase_F;
    }

    public float getValue_Wheelbase_R() {
        return Value_Wheelbase_R;
    }

    public float getValue_DIAGONAL_LF_RR() {
        return Value_DIAGONAL_LF_RR;
    }

    public float getValue_DIAGONAL_RF_LR() {
        return Value_DIAGONAL_RF_LR;
    }

    public float getValue_INCLUDED_ANGLE() {
        return Value_INCLUDED_ANGLE;
    }

    public float getValue_ANTEVERSION_ANGLE() {
        return Value_ANTEVERSION_ANGLE;
    }

    public float getValue_STEERING_ANGLE_MAX() {
        return Value_STEERING_ANGLE_MAX;
    }

    /**
     * Returns the raw byte. For example, 0x03 matches STATE_INCLINATION_MEASUREMENT and 0x00
     * matches STATE_COMPLETION.
     */
    public byte getStateCode() {
        return stateCode;
    }

    /**
     * Returns the raw byte, which is independent of the state byte. A message can carry ERROR_NONE
     * with any state, or an error code alongside STATE_COMPLETION.
     */
    public byte getErrorCode() {
        return errorCode;
    }

    /**
     * Lists every field, each followed by a Chinese label, with line breaks after groups of
     * related fields so the output is easier to read in logs. The "//" sequences are plain text
     * inside the string, not Java comments.
     */
    @Override
    public String toString() {
        return "InclinationMeasureStateMsg{" +
                "Value_TOE_TOTAL_F=" + Value_TOE_TOTAL_F + "//前轮总前束"+
                ", Value_TOE_TOTAL_R=" + Value_TOE_TOTAL_R + "//后轮总前束\n"+
                ", Value_THRUST_ANGLE=" + Value_THRUST_ANGLE + "//推力角"+
                ", Value_FrontSetBack=" + Value_FrontSetBack + "//前退缩角"+
                ", Value_RearSetBack=" + Value_RearSetBack + "//后退缩角\n"+
                ", Value_FrontSetBack_D=" + Value_FrontSetBack_D + "//前退缩距离"+
                ", Value_RearSetBack_D=" + Value_RearSetBack_D + "//后退缩角距离\n"+
                ", Value_AXLE_ANGLE=" + Value_AXLE_ANGLE + "//轴距差角度"+
                ", Value_AXLE_D=" + Value_AXLE_D + "//轴距差距离\n"+
                ", Value_Wheelbase_ANGLE=" + Value_Wheelbase_ANGLE + "//轮距差角度"+
                ", Value_Wheelbase_D=" + Value_Wheelbase_D + "//轮距差距离\n"+
                ", Value_Offset_L_ANGLE=" + Value_Offset_L_ANGLE + "//左横向偏位角度"+
                ", Value_Offset_L_D=" + Value_Offset_L_D + "//左横向偏位距离\n"+
                ", Value_Offset_R_ANGLE=" + Value_Offset_R_ANGLE + "//右横向偏位角度"+
                ", Value_Offset_R_D=" + Value_Offset_R_D + "//右横向偏位距离\n"+
                ", Value_AXLE_Offset_ANGLE=" + Value_AXLE_Offset_ANGLE + "//轴偏位角度"+
                ", Value_AXLE_Offset_D=" + Value_AXLE_Offset_D + "//轴偏位距离\n"+
                ", Value_CAMBER_LF=" + Value_CAMBER_LF + "//左前外倾角"+
                ", Value_CAMBER_RF=" + Value_CAMBER_RF + "//右前外倾角\n"+
                ", Value_CAMBER_LR=" + Value_CAMBER_LR + "//左后外倾角"+
                ", Value_CAMBER_RR=" + Value_CAMBER_RR + "//右后外倾角\n"+
                ", Value_TOE_LF=" + Value_TOE_LF + "//左前前束角"+
                ", Value_TOE_RF=" + Value_TOE_RF + "//右前前束角\n"+
                ", Value_TOE_LR=" + Value_TOE_LR + "//左后前束角"+
                ", Value_TOE_RR=" + Value_TOE_RR + "//右后前束角\n"+
                ", Value_AXLE_L=" + Value_AXLE_L + "//左轴距"+
                ", Value_AXLE_R=" + Value_AXLE_R + "//右轴距\n"+
                ", Value_Wheelbase_F=" + Value_Wheelbase_F + "//前轮距"+
                ", Value_Wheelbase_R=" + Value_Wheelbase_R + "//后轮距\n"+
                ", Value_DIAGONAL_LF_RR=" + Value_DIAGONAL_LF_RR + "//轮对角线A"+
                ", Value_DIAGONAL_RF_LR=" + Value_DIAGONAL_RF_LR + "//轮对角线B\n"+
                ", Value_INCLUDED_ANGLE=" + Value_INCLUDED_ANGLE + "//包容角"+
                ", Value_ANTEVERSION_ANGLE=" + Value_ANTEVERSION_ANGLE + "//转向20前展角"+
                ", Value_STEERING_ANGLE_MAX=" + Value_STEERING_ANGLE_MAX + "//最大转向角\n"+
                ", stateCode=" + stateCode + "//状态码"+
                ", errorCode=" + errorCode + "//错误码\n"+
                '}';
    }
}
