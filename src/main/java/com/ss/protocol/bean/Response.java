/*
 * Wraps a response frame with the same three constructors as Request: one parses raw bytes and
 * checks the type, and two build a frame from payload, index, command and ids. Its command codes
 * are taken from Request.Cmd, so each response constant has the same bytes as the request constant
 * it is built from.
 */
package com.ss.protocol.bean;

import com.ss.protocol.frame.BaseFrame;
import com.ss.protocol.frame.FrameUtils;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 应答报文
 */
public class Response extends BaseFrame {
    /**
     * Building these constants reads Request.Cmd, which initializes that enum first. Each constant
     * shares the very array object of its Request counterpart, and Firmware takes FirmwareInfo's
     * code.
     */
    public enum Cmd {
        UNKNOWN(new byte[]{(byte) 0xFF, (byte) 0xFF}),
        //心跳
        Heartbeat(Request.Cmd.Heartbeat.getCmd()),
        //对设备进行控制
        Cmd(Request.Cmd.Cmd.getCmd()),
        //获取系统信息
        SystemInfo(Request.Cmd.SystemInfo.getCmd()),
        //系统升级
        UpgradeSystem(Request.Cmd.UpgradeSystem.getCmd()),
        //固件信息
        Firmware(Request.Cmd.FirmwareInfo.getCmd()),
        //固件升级
        UpgradeFirmware(Request.Cmd.UpgradeFirmware.getCmd()),
        //文件上传
        UploadFile(Request.Cmd.UploadFile.getCmd()),
        //文件下载
        DownloadFile(Request.Cmd.DownloadFile.getCmd()),
        //重启
        Reboot(Request.Cmd.Reboot.getCmd()),
        //获取模块数据
        GetModuleInfo(Request.Cmd.GetModuleInfo.getCmd()),
        //设置模块数据
        SetModuleInfo(Request.Cmd.SetModuleInfo.getCmd()),
        //获取灯光状态
        GetLightState(Request.Cmd.GetLightState.getCmd()),
        //设置灯光状态
        SetLightState(Request.Cmd.SetLightState.getCmd()),
        ;

        private final byte[] cmd;

        Cmd(byte[] cmd) {
            this.cmd = cmd;
        }

        public byte[] getCmd() {
            return cmd;
        }

        /**
         * Because the codes mirror Request.Cmd, a code found there is also found here; bytes 0x00
         * 0x12 give Firmware. Unmatched input, null included, gives UNKNOWN.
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
     * BaseFrame parses first; only then is the type compared with TYPE_RESPONSE, and a mismatch
     * raises ParseException.
     */
    public Response(byte[] bytes) throws ParseException {
        super(bytes);
        //校验是否为应答报文
        if (getType() != TYPE_RESPONSE) {
            throw new ParseException("报文类型错误" + String.format("%02x", getType()), 1 + 4);
        }
    }

    public Response(byte[] data, byte index, Cmd cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        super(data, TYPE_RESPONSE, index, cmd.getCmd(), srcDeviceId, destDeviceId);
    }

    public Response(byte[] data, byte index, byte[] cmd, byte[] srcDeviceId, byte[] destDeviceId) {
        super(data, TYPE_RESPONSE, index, cmd, srcDeviceId, destDeviceId);
    }

    @Override
    public String toString() {
        // The index is masked to 0 to 255, and the command is printed only as hex.
        return "Response{" +
                "type=应答报文" +
                ", index=" + (getIndex() & 0b11111111) +
                ", cmd=" + "0x" + FrameUtils.toHex(getCmd()) +
                ", srcDeviceId=0x" + FrameUtils.toHex(getSrcDeviceId()) +
                ", destDeviceId=0x" + FrameUtils.toHex(getDestDeviceId()) +
                '}' + FrameUtils.toHex(getBytes());
    }
}
