package com.ss.wmv.protocol.frame;

import com.ss.protocol.frame.FrameUtils;
import com.ss.protocol.frame.IFrame;

import java.text.ParseException;
import java.util.Arrays;

/**
 * WMV对讲机特有协议报文
 */
public class BaseFrameForWMV implements IFrame {
    /**
     * 头部
     */
    public static final byte[] HEAD = {(byte) 0xaa, (byte) 0xbb};
    /**
     * 版本号
     */
    public static final byte VER = 0x01;
    /**
     * 广播
     */
    public static final byte TYPE_BROADCAST = 0x00;
    /**
     * 请求
     */
    public static final byte TYPE_REQUEST = 0x01;
    /**
     * 应答
     */
    public static final byte TYPE_RESPONSE = 0x02;
    public static final byte TYPE_MSG = 0x03;

    /**
     * 预留字段长度
     */
    public static final int RESERVED_LEN = 2;

    /**
     * The whole frame, from the head through CS. getBytes hands out this array itself, not a copy.
     */
    protected final byte[] bytes;

    /**
     * 构造函数 解析帧数据 <br>
     * 请注意已经组装过CS因此无需再加CS <br>
     *
     * @param bytes 帧数据
     * @throws ParseException 长度、头部、版本或CS校验失败
     */
    public BaseFrameForWMV(byte[] bytes) throws ParseException {
        // 44 is a frame with empty data: 2 head + 2 length + version + type + index + 2 cmd + 16
        // source + 16 destination + 2 reserved + 1 CS.
        if (bytes.length < 44) throw new ParseException("报文长度小于最小长度44", bytes.length);
        if (!(bytes[0] == HEAD[0] && bytes[1] == HEAD[1])) throw new ParseException(String.format("未知的头部%02x%02x", bytes[0], bytes[1]), 0);
        // The length is little-endian at bytes 2..3 and counts every byte after the head,
        // including CS. For example, 0x2a 0x00 gives 42, which is a 44-byte frame. The mask drops
        // the sign extension of bytes[3].
        int len = HEAD.length + (bytes[2] & 0x00ff) + (bytes[3] << 8 & 0xff00);
        // Only an array shorter than the length is rejected. Bytes past it are not checked here.
        if (bytes.length < len) throw new ParseException("报文长度校验失败", 2);
        if (bytes[4] != VER) throw new ParseException(String.format("未知的协议版本%02x", bytes[4]), 4);
        // CS is the XOR of bytes 2 through len-2: the length, header, IDs, reserved and data, but
        // not the head or CS itself.
        byte cs = cs(bytes, HEAD.length, len - HEAD.length - 1);
        if (cs != bytes[len - 1]) throw new ParseException(String.format("CS校验失败%02x %02x", cs, bytes[len - 1]), len - 1);
        this.bytes = bytes;
    }

    /**
     * 构造函数 组装帧数据 <br>
     *
     * @param data     数据
     * @param type     报文类型
     * @param index    发送序号
     * @param cmd      命令码
     * @param srcDeviceId 源地址
     * @param destDeviceId 目的地址
     */
    public BaseFrameForWMV(byte[] data, byte type, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        this(data, type, index, cmd, srcDeviceId, destDeviceId, new byte[0]);
    }

    /**
     * 构造函数 组装帧数据 <br>
     *
     * @param data     数据
     * @param type     报文类型
     * @param index    发送序号
     * @param cmd      命令码
     * @param srcDeviceId 源地址
     * @param destDeviceId 目的地址
     * @param reserved 预留字段
     */
    public BaseFrameForWMV(byte[] data, byte type, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId, byte[] reserved) {
        // The length and CS start as zero and are set below once the size is known. Each fixed
        // field is cut or zero-padded, so data always starts at 43. getCmd reads byte 8 before 7,
        // so cmd is stored reversed.
        this.bytes = concat(HEAD, new byte[]{0x00, 0x00, VER, type, index}, // len version type index
                FrameUtils.reverse(Arrays.copyOf(cmd, 2)), // cmd
                Arrays.copyOf(srcDeviceId, 16), // srcDeviceId
                Arrays.copyOf(destDeviceId, 16), // destDeviceId
                Arrays.copyOf(reserved, RESERVED_LEN), // reserved 预留字段
                data, // data
                new byte[]{0}); // CS
        // The length excludes the 2 head bytes. For example, 20 data bytes give 64 in total and a
        // length of 62 (0x3e, 0x00).
        bytes[2] = (byte) (bytes.length - HEAD.length & 0xff); // len
        bytes[3] = (byte) (bytes.length - HEAD.length >> 8 & 0xff); // len
        // CS must be computed after both length bytes are set, because it covers them.
        bytes[bytes.length - 1] = cs(bytes, HEAD.length, bytes.length - HEAD.length - 1); // CS
    }

    @Override
    public synchronized byte[] getBytes() {
        return bytes;
    }

    /**
     * 报文类型
     */
    public byte getType() {
        return bytes[5];
    }

    /**
     * 发送序号
     */
    public byte getIndex() {
        return bytes[6];
    }

    /**
     * 命令类型，高字节在前
     */
    public byte[] getCmd() {
        // Byte 8 comes first, undoing the reversed order in which cmd was stored.
        return new byte[]{bytes[8], bytes[7],};
    }

    /**
     * 源设备ID
     */
    public byte[] getSrcDeviceId() {
        return Arrays.copyOfRange(bytes, 9, 25);
    }

    /**
     * 目的设备ID
     */
    public byte[] getDestDeviceId() {
        return Arrays.copyOfRange(bytes, 25, 41);
    }

    /**
     * 数据
     */
    public byte[] getData() {
        // Data runs from after the reserved bytes at 41..42 up to, but not including, the last
        // byte. It is empty for a 44-byte frame.
        return Arrays.copyOfRange(bytes, 43, bytes.length - 1);
    }

    /**
     * 计算CS <br>
     * CS校验算法：对指定范围内的字节逐一异或 <br>
     * <pre><code>
     *     byte cs = 0;
     *     for (byte b: data) {
     *         cs ^= b;
     *     }
     * </code></pre>
     *
     * @return CS校验值
     */
    protected static byte cs(byte[] bytes, int offset, int length) {
        // An int accumulator is fine here: sign extension only sets bits above the low 8, and the
        // cast drops them.
        int cs = 0;
        for (int i = 0; i < length; i++) {
            cs ^= bytes[offset + i];
        }
        return (byte) cs;
    }

    /**
     * 合并数组
     */
    protected static byte[] concat(byte[]... arrays) {
        int len = 0;
        for (byte[] a : arrays) {
            // A null array throws NullPointerException here.
            len += a.length;
        }
        byte[] bytes = new byte[len];
        int position = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, bytes, position, a.length);
            position += a.length;
        }
        return bytes;
    }

    @Override
    public String toString() {
        return "BaseFrameForWMV{" +
                "type=" + getType() +
                ", index=" + (getIndex() & 0xff) +
                ", cmd=0x" + FrameUtils.toHex(getCmd()) +
                ", srcDeviceId=0x" + FrameUtils.toHex(getSrcDeviceId()) +
                ", destDeviceId=0x" + FrameUtils.toHex(getDestDeviceId()) +
                '}' +
                FrameUtils.toHex(getBytes());
    }
}
