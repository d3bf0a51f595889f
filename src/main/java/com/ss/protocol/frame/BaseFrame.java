package com.ss.protocol.frame;

import java.text.ParseException;
import java.util.Arrays;

/**
 * <pre>
 * 2 字节 0xAA 0xBB 报文头
 * 2 字节 Len 数据长度(不含报文头, 包括CS本身)
 * 1 字节 VER 协议版本
 * 1 字节 TYPE 报文类型
 * 1 字节 INDEX 报文包流水号
 * 2 字节 CMD 功能码
 * 16 字节 SRC_DEV_ID 源设备ID
 * 16 字节 DEST_DEV_ID 目标设备ID
 * RESERVED_LEN 字节 RESERVED 预留
 * M 字节 DATA 报文内容
 * 1 字节 CS 校验和(从Len到DATA的所有字节的简单异或)
 * </pre>
 *
 */
public class BaseFrame implements IFrame {
    public static final byte[] HEAD = new byte[]{(byte) 0xAA, (byte) 0xBB};
    public static final byte VER = 0x01;
    public static final byte TYPE_BROADCAST = 0x00;
    public static final byte TYPE_REQUEST = 0x01;
    public static final byte TYPE_RESPONSE = 0x02;
    public static final byte TYPE_MSG = 0x03;
    public static int RESERVED_LEN = 16;
    protected final byte[] bytes;

    /**
     * 解析构造
     */
    public BaseFrame(byte[] bytes) throws ParseException {
        if (bytes.length < HEAD.length + 2 + 1 + 1 + 1 + 2 + 16 * 2 + RESERVED_LEN + 1) {
            throw new ParseException("报文长度小于最小长度" + (HEAD.length + 2 + 1 + 1 + 1 + 2 + 16 * 2 + RESERVED_LEN + 1), bytes.length);
        }
        if (bytes[0] != HEAD[0] || bytes[1] != HEAD[1]) {
            throw new ParseException(String.format("未知的头部%02x%02x", bytes[0], bytes[1]), 0);
        }
        int len = HEAD.length + ((bytes[2] << 8) & 0xff00) + (bytes[3] & 0xff);
        if (bytes.length < len) {
            throw new ParseException("报文长度校验失败", 2);
        }
        /* 校验版本 */
        if (bytes[4] != VER) {
            throw new ParseException(String.format("未知的协议版本%02x", bytes[4]), HEAD.length + 2);
        }
        /* 校验CS */
        byte cs = cs(bytes, HEAD.length, len - HEAD.length - 1);
        if (cs != bytes[len - 1]) {
            throw new ParseException(String.format("CS校验失败%02x %02x", cs, bytes[len - 1]), len - 1);
        }
        this.bytes = bytes;
    }

    /**
     * 组帧构造(无预留字段)
     */
    public BaseFrame(byte[] data, byte type, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        this(data, type, index, cmd, srcDeviceId, destDeviceId, new byte[0]);
    }

    /**
     * 组帧构造(有预留字段)
     */
    public BaseFrame(byte[] data, byte type, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId, byte[] reserved) {
        bytes = concat(
                HEAD/* 报文头 2字节 0xAA 0xBB */,
                new byte[]{0, 0, VER/* 协议版本 1字节 */, type/* 报文类型 1字节 */, index/* 报文包流水号 1字节 */},
                Arrays.copyOf(cmd, 2)/* 功能码 2字节 */,
                Arrays.copyOf(srcDeviceId, 16)/* 16 字节 源设备ID */,
                Arrays.copyOf(destDeviceId, 16)/* 16 字节 目标设备ID */,
                Arrays.copyOf(reserved, RESERVED_LEN)/* 预留 RESERVE_LEN 字节 */,
                data/* M 字节 报文内容 */,
                new byte[]{0}/* CS 和校验 1字节 */);
        bytes[2] = (byte) ((bytes.length - HEAD.length >> 8) & 0xff);
        bytes[3] = (byte) ((bytes.length - HEAD.length) & 0xff);
        bytes[bytes.length - 1] = cs(bytes, HEAD.length, bytes.length - HEAD.length - 1);
    }

    @Override
    public synchronized byte[] getBytes() {
        return bytes;
    }

    public byte getType() {
        return bytes[HEAD.length + 2/* Len */ + 1/* 版本 */];
    }

    public byte getIndex() {
        return bytes[HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */];
    }

    public byte[] getCmd() {
        return new byte[]{bytes[HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */],
                bytes[HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */ + 1/* CMD */]};
    }

    public byte[] getSrcDeviceId() {
        return Arrays.copyOfRange(bytes,
                HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */ + 2/* CMD */,
                HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */ + 2/* CMD */ + 16/* Src Dev ID */);
    }

    public byte[] getDestDeviceId() {
        return Arrays.copyOfRange(bytes,
                HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */ + 2/* CMD */ + 16/* Src Dev ID */,
                HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */ + 2/* CMD */ + 16/* Src Dev ID */ + 16/* Dest Dev ID */);
    }

    public byte[] getData() {
        return Arrays.copyOfRange(bytes,
                HEAD.length + 2/* Len */ + 1/* 版本 */ + 1/* 类型 */ + 1/* 流水号 */ + 2/* CMD */ + 16/* Src Dev ID */ + 16/* Dest Dev ID */ + RESERVED_LEN,
                bytes.length - 1);
    }

    protected static byte cs(byte[] bytes, int offset, int length) {
        int cs = 0;
        for (int i = 0; i < length; i++) {
            cs = cs ^ bytes[offset + i];
        }
        return (byte) cs;
    }

    protected static byte[] concat(byte[]... arrays) {
        int len = 0;
        for (byte[] value : arrays) {
            len += value.length;
        }
        byte[] bytes = new byte[len];
        int position = 0;
        for (byte[] value : arrays) {
            System.arraycopy(value, 0, bytes, position, value.length);
            position += value.length;
        }
        return bytes;
    }

    @Override
    public String toString() {
        return "BaseFrame{" +
                "type=" + getType() +
                ", index=" + (getIndex() & 0xff) +
                ", cmd=0x" + FrameUtils.toHex(getCmd()) +
                ", srcDeviceId=0x" + FrameUtils.toHex(getSrcDeviceId()) +
                ", destDeviceId=0x" + FrameUtils.toHex(getDestDeviceId()) +
                '}' + FrameUtils.toHex(getBytes());
    }
}
