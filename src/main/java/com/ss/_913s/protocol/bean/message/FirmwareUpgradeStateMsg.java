/*
 * Models a firmware upgrade progress message with two one-byte fields, a progress type and a
 * progress value. The byte-array constructor decodes through Message, rejects any command code
 * other than CMD and reads the two payload bytes. The other constructor writes them in the same
 * order for sending.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

public class FirmwareUpgradeStateMsg extends Message implements Serializable {

  public static final byte[] CMD = new byte[]{0, 19};

  public static final byte STATE_ABNORMAL = 1;
  public static final byte STATE_OK = 0;

  private final byte progressType;
  private final byte progress;

  public FirmwareUpgradeStateMsg(byte[] bytes) throws ParseException {
    super(bytes);
    if (!Arrays.equals(getCmd(), CMD)) {
      throw new ParseException(
          String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]),
          7);
    }

    FrameParser frameParser = new FrameParser(getData());

    // Java bytes are signed, so a progress byte above 127 comes back negative: 0xC8 reads as -56,
    // not 200.
    progressType = frameParser.getByte();
    progress = frameParser.getByte();
  }


  public FirmwareUpgradeStateMsg(byte[] srcDeviceId, byte[] destDeviceId, byte progressType, byte progress) {
    super(new FrameBuilder()
        .putByte(progressType)
        .putByte(progress)
        .toBytes(), (byte) 0, CMD, srcDeviceId, destDeviceId);

    this.progressType = progressType;
    this.progress = progress;
  }

  public byte getProgressType() {
    return progressType;
  }

  public byte getProgress() {
    return progress;
  }

  @Override
  public String toString() {
    return "FirmwareUpgradeStateMsg{" +
        "progressType=" + progressType +
        ", progress=" + progress +
        '}';
  }
}
