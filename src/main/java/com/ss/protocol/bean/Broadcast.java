/*
 * Wraps a broadcast frame. One constructor parses raw bytes through BaseFrame and rejects any
 * other frame type, and the other two build a broadcast from payload, index, command and source id
 * with a zeroed destination. toString shows the decoded command.
 */
package com.ss.protocol.bean;

import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 广播报文
 */
public class Broadcast extends BaseFrame {
    public enum Cmd {
        UNKNOWN(new byte[]{(byte) 0xFF, (byte) 0xFF}),
        Device(new byte[]{0x00, 0x00}),
        FindDevice(new byte[]{0x00, 0x01}),
        ;

        private final byte[] cmd;

        Cmd(byte[] cmd) {
            this.cmd = cmd;
        }

        public byte[] getCmd() {
            return cmd;
        }

        /**
         * Matches by content with Arrays.equals, so a command array read from a frame finds its
         * constant; unmatched, wrong-length or null input yields UNKNOWN.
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

    public Broadcast(byte[] bytes) throws ParseException {
        super(bytes);
        //校验是否为广播报文
        if (getType() != TYPE_BROADCAST) {
            throw new ParseException("报文类型错误" + String.format("%02x", getType()), 1 + 4);
        }
    }

    public Broadcast(byte[] data, byte index, Cmd cmd, byte[] srcDeviceId) {
        // The destination is a new 16-byte array of zeros rather than a caller value.
        super(data, TYPE_BROADCAST, index, cmd.getCmd(), srcDeviceId, new byte[16]);
    }

    public Broadcast(byte[] data, byte index, byte[] cmd, byte[] srcDeviceId) {
        super(data, TYPE_BROADCAST, index, cmd, srcDeviceId, new byte[16]);
    }

    @Override
    public String toString() {
        // Masking the index with 0xFF prints it as 0 to 255, so a byte of -1 shows as 255; the Cmd
        // name is followed directly by the hex code.
        return "Broadcast{" +
                "type=广播报文" +
                ", index=" + (getIndex() & 0b11111111) +
                ", cmd=" + Cmd.find(getCmd()) + "0x" + FrameUtils.toHex(getCmd()) +
                ", srcDeviceId=0x" + FrameUtils.toHex(getSrcDeviceId()) +
                ", destDeviceId=0x" + FrameUtils.toHex(getDestDeviceId()) +
                '}' + FrameUtils.toHex(getBytes());
    }
}
