/*
 * Models a calibration status message with a state code, an error code and six per-position image
 * states, each one byte. Decoding goes through the Message base, then checks that the command code
 * equals CMD, then reads eight payload bytes in order. Encoding writes the same eight bytes in the
 * same order. The fields are final and exposed only through getters.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 标定状态
 */
public class CalibrationStateMsg extends Message {

  public static final byte[] CMD = new byte[]{0, 80};

  public static final byte STATE_FEATURE_EXTRACTION = 1;
  public static final byte STATE_CALIBRATION = 2;
  /**
   * These are the values for stateCode; the constructors store whatever byte arrives without
   * checking it against them.
   */
  public static final byte STATE_COMPLETION = 0;

  public static final byte ERROR_FEATURE_EXTRACTION = 1;
  public static final byte ERROR_CALIBRATION = 2;
  public static final byte ERROR_NONE = 0;


  /**
   * These are the values for each of the six image-state fields; here 0 means fail and 2 means no
   * image, so a zero byte is not "nothing".
   */
  public static final byte IMAGE_STATE_SUCCESS = 1;
  public static final byte IMAGE_STATE_FAIL = 0;
  public static final byte IMAGE_STATE_NONE = 2;

  private final byte stateCode;      // 状态码
  private final byte errorCode;      // 错误码
  private final byte lfState;        // 左上
  private final byte lmState;        // 左中
  private final byte lrState;        // 左下
  private final byte rfState;        // 右上
  private final byte rmState;        // 右中
  private final byte rrState;        // 右下

  public CalibrationStateMsg(byte[] bytes) throws ParseException {
    super(bytes);

    // A frame with a different command code, such as {0, 2}, fails here with the message 功能码错误0002
    // before any payload byte is read.
    if (!Arrays.equals(getCmd(), CMD)) {
      throw new ParseException(
          String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]),
          7);
    }

    FrameParser parser = new FrameParser(getData());

    // The read order fixes the payload layout: byte 0 is state, byte 1 is error, and bytes 2 to 7
    // are lf, lm, lr, rf, rm and rr. Data {2, 0, 1, 1, 0, 2, 1, 1} therefore means calibrating, no
    // error, lr failed and rf with no image.
    stateCode = parser.getByte();
    errorCode = parser.getByte();
    lfState = parser.getByte();
    lmState = parser.getByte();
    lrState = parser.getByte();
    rfState = parser.getByte();
    rmState = parser.getByte();
    rrState = parser.getByte();
  }

  public CalibrationStateMsg(
      byte[] srcDeviceId,
      byte[] destDeviceId,
      byte stateCode, byte errorCode,
      byte lfState, byte lmState, byte lrState,
      byte rfState, byte rmState, byte rrState) {
    // The write order must match the parsing constructor's read order, or fields would land in the
    // wrong slots when decoded.
    super(new FrameBuilder()
        .putByte(stateCode)
        .putByte(errorCode)
        .putByte(lfState)
        .putByte(lmState)
        .putByte(lrState)
        .putByte(rfState)
        .putByte(rmState)
        .putByte(rrState)
        .toBytes(), (byte) 0, CMD, srcDeviceId, destDeviceId);

    this.stateCode = stateCode;
    this.errorCode = errorCode;
    this.lfState = lfState;
    this.lmState = lmState;
    this.lrState = lrState;
    this.rfState = rfState;
    this.rmState = rmState;
    this.rrState = rrState;
  }

  public byte getLfState() {
    return lfState;
  }

  public byte getLmState() {
    return lmState;
  }

  public byte getLrState() {
    return lrState;
  }

  public byte getRfState() {
    return rfState;
  }

  public byte getRmState() {
    return rmState;
  }

  public byte getRrState() {
    return rrState;
  }

  public byte getStateCode() {
    return stateCode;
  }

  public byte getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    // The output spans several lines because of the line breaks embedded after errorCode, lrState
    // and rrState.
    return "CalibrationStateMsg{" +
        ", stateCode=" + stateCode + "//状态码" +
        ", errorCode=" + errorCode + "//错误码\n" +
        ", lfState=" + lfState + "//左上" +
        ", lmState=" + lmState + "//左中" +
        ", lrState=" + lrState + "//左下\n" +
        ", rfState=" + rfState + "//右上" +
        ", rmState=" + rmState + "//右中" +
        ", rrState=" + rrState + "//右下\n" +
        '}';
  }
}
