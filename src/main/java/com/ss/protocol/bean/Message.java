/*
 * Wraps a message frame, either parsing raw bytes through BaseFrame and rejecting other types, or
 * building one from payload, index, command and explicit source and destination ids.
 */
package com.ss.protocol.bean;

import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 消息报文
 */
public class Message extends BaseFrame {
    public enum Cmd {
        UNKNOWN(new byte[]{(byte) 0xFF, (byte) 0xFF}),
        //上报自身状态
        ReportSelf(new byte[]{0x00, 0x00}),
        ReportSelf2(new byte[]{0x00, 0x01}),
        ;

        private final byte[] cmd;

        Cmd(byte[] cmd) {
            this.cmd = cmd;
        }

        public byte[] getCmd() {
            return cmd;
        }

        /**
         * This is a linear content match; the codes are distinct, so at most one constant fits,
         * and anything else, null included, gives UNKNOWN.
         */
        public static Cmd find(byte[] cmd) {
            for (Cmd item : Cmd.values()) {
                if (Arrays.equals(item.getCmd(), cmd)) {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * BaseFrame parses first and the type check runs afterwards, so a frame of another type is
     * fully parsed before being rejected with ParseException.
     */
    public Message(byte[] bytes) throws ParseException {
        super(bytes);
        //校验是否为消息报文
        if (getType() != TYPE_MSG) {
            throw new ParseException("报文类型错误" + String.format("%02x", getType()), 1 + 4);
        }
    }

    public Message(byte[] data, byte index, Cmd cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        super(data, TYPE_MSG, index, cmd.getCmd(), srcDeviceId, destDeviceId);
    }

    public Message(byte[] data, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        super(data, TYPE_MSG, index, cmd, srcDeviceId, destDeviceId);
    }

    @Override
    public String toString() {
        // Unlike Broadcast, the command is printed only as hex, not as a Cmd name; the index is
        // masked to its unsigned value.
        return "Message{" +
                "type=消息报文" +
                ", index=" + (getIndex() & 0b11111111) +
                ", cmd=" + "0x" + FrameUtils.toHex(getCmd()) +
                ", srcDeviceId=0x" + FrameUtils.toHex(getSrcDeviceId()) +
                ", destDeviceId=0x" + FrameUtils.toHex(getDestDeviceId()) +
                '}' + FrameUtils.toHex(getBytes());
    }
}
