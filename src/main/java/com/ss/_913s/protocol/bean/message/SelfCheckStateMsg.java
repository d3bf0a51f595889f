/*
 * Decodes and builds the self-check status frame with command 0x00 0x1d, whose data section is
 * three bytes: device type, camera id and state. One constructor decodes a received frame after
 * checking only the command. The other writes the three bytes and passes them with CMD and both
 * device ids to Message.
 */
package com.ss._913s.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

public class SelfCheckStateMsg extends Message implements Serializable {

    public static final byte[] CMD = {0x00, 0x1d}; //自检状态功能码
    public static final byte STATE_OK = 0x00; //正常
    public static final byte STATE_ABNORMAL = 0x01;// 异常
    private final byte deviceType; //设备类型
    private final byte cameraId; //相机id
    /**
     * Stored as read; neither constructor compares it with STATE_OK or STATE_ABNORMAL.
     */
    private final byte state; // 自检状态

    /**
     * Only the command is checked here, with no minimum frame length. The three reads follow the
     * same order as the putByte chain in the other constructor.
     */
    public SelfCheckStateMsg(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD)) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        } else {
            FrameParser frameDataParser = new FrameParser(getData());
            deviceType = frameDataParser.getByte();
            cameraId = frameDataParser.getByte();
            state = frameDataParser.getByte();
        }
    }

    public SelfCheckStateMsg(byte[] sourceDeviceId, byte[] targetDeviceId, byte deviceType, byte cameraId, byte state) {

        super(
                new FrameBuilder().putByte(deviceType).putByte(cameraId).putByte(state).toBytes()
                , (byte) 0, CMD, sourceDeviceId, targetDeviceId);

        this.deviceType = deviceType;
        this.cameraId = cameraId;
        this.state = state;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public byte getCameraId() {
        return cameraId;
    }

    public byte getState() {
        return state;
    }

    @Override
    public String toString() {
        return "SelfCheckStateMsg{" +
                "deviceType=" + deviceType +
                ", cameraId=" + cameraId +
                ", state=" + state +
                '}';
    }

}
