/*
 * Models a status message with three one-byte fields: device type, abnormal code and state. One
 * constructor decodes a received frame through the Message base and rejects any command code other
 * than CMD. The other encodes the three bytes as the payload for sending.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

/**
 * 异常状态
 */
public class AbnormalStateMsg extends Message implements Serializable {

  /**
   * Two-byte command code, checked on receipt and passed to the base when building.
   */
  public static final byte[] CMD = new byte[]{0, 2};

  public static final byte STATE_ABNORMAL = 1;
  public static final byte STATE_OK = 0;

  private final byte deviceType;
  private final byte abnormalCode;
  private final byte state;

  /**
   * The payload is read in the order deviceType, abnormalCode, state, so data {3, 5, 1} gives
   * device type 3, abnormal code 5 and state STATE_ABNORMAL.
   */
  public AbnormalStateMsg(byte[] bytes) throws ParseException {
    super(bytes);
    if (!Arrays.equals(getCmd(), CMD)) {
      throw new ParseException(
          String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]),
          7);
    }

    FrameParser frameParser = new FrameParser(getData());

    deviceType = frameParser.getByte();
    abnormalCode = frameParser.getByte();
    state = frameParser.getByte();
  }


  public AbnormalStateMsg(byte[] srcDeviceId, byte[] destDeviceId, byte deviceType, byte abnormalCode, byte sate) {
    // Bytes are written in the order the parsing constructor reads them, so reordering only one
    // side would swap fields.
    super(new FrameBuilder()
        .putByte(deviceType)
        .putByte(abnormalCode)
        .putByte(sate)
        .toBytes(), (byte) 0, CMD, srcDeviceId, destDeviceId);

    this.deviceType = deviceType;
    this.abnormalCode = abnormalCode;
    this.state = sate;
  }

  public byte getDeviceType() {
    return deviceType;
  }

  public byte getAbnormalCode() {
    return abnormalCode;
  }

  public byte getState() {
    return state;
  }

  @Override
  public String toString() {
    return "AbnormalStateMsg{" +
        "deviceType=" + deviceType +
        ", abnormalCode=" + abnormalCode +
        ", state=" + state +
        '}';
  }
}
