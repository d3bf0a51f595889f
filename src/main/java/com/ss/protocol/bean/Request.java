/*
 * Wraps a request frame. The byte constructor parses through BaseFrame and throws ParseException
 * for any other type, while the two building constructors take either a Cmd constant or raw
 * command bytes plus source and destination ids. Cmd lists the known two-byte request codes, which
 * Response.Cmd reuses.
 */
package com.ss.protocol.bean;

import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 请求报文
 */
public class Request extends BaseFrame {
    /**
     * Each constant carries a two-byte code; Reboot's 0x000A is declared out of numeric order,
     * which does not matter because find compares contents.
     */
    public enum Cmd {
        UNKNOWN(new byte[]{(byte) 0xFF, (byte) 0xFF}),
        //心跳
        Heartbeat(new byte[]{0x00, 0x00}),
        //对设备进行控制
        Cmd(new byte[]{0x00, 0x01}),
        //获取系统信息
        SystemInfo(new byte[]{0x00, 0x10}),
        //系统升级
        UpgradeSystem(new byte[]{0x00, 0x11}),
        //固件信息
        FirmwareInfo(new byte[]{0x00, 0x12}),
        //固件升级
        UpgradeFirmware(new byte[]{0x00, 0x13}),
        //文件上传
        UploadFile(new byte[]{0x00, 0x18}),
        //文件下载
        DownloadFile(new byte[]{0x00, 0x19}),
        //重启
        Reboot(new byte[]{0x00, 0x0A}),
        //获取模块数据
        GetModuleInfo(new byte[]{0x00, 0x20}),
        //设置模块数据
        SetModuleInfo(new byte[]{0x00, 0x21}),
        //获取灯光状态
        GetLightState(new byte[]{0x00, 0x22}),
        //设置灯光状态
        SetLightState(new byte[]{0x00, 0x23}),
        ;

        private final byte[] cmd;

        Cmd(byte[] cmd) {
            this.cmd = cmd;
        }

        public byte[] getCmd() {
            return cmd;
        }

        /**
         * All thirteen codes besides UNKNOWN are distinct, so the first Arrays.equals match is the
         * only one; any other input, null included, returns UNKNOWN.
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

    public Request(byte[] bytes) throws ParseException {
        super(bytes);
        //校验是否为请求报文
        if (getType() != TYPE_REQUEST) {
            throw new ParseException("报文类型错误" + String.format("%02x", getType()), 1 + 4);
        }
    }

    public Request(byte[] data, byte index, Cmd cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        super(data, TYPE_REQUEST, index, cmd.getCmd(), srcDeviceId, destDeviceId);
    }

    /**
     * Raw bytes let callers send a code that has no Cmd constant; they are not looked up in Cmd
     * here.
     */
    public Request(byte[] data, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        super(data, TYPE_REQUEST, index, cmd, srcDeviceId, destDeviceId);
    }

    @Override
    public String toString() {
        // The index is shown unsigned through the 0xFF mask, so byte 0x80 (-128) prints as 128.
        return "Request{" +
                "type=请求报文" +
                ", index=" + (getIndex() & 0b11111111) +
                ", cmd=" + "0x" + FrameUtils.toHex(getCmd()) +
                ", srcDeviceId=0x" + FrameUtils.toHex(getSrcDeviceId()) +
                ", destDeviceId=0x" + FrameUtils.toHex(getDestDeviceId()) +
                '}' + FrameUtils.toHex(getBytes());
    }
}
