/*
 * Carries the reply to a system-upgrade command, whose data section holds a single result code
 * byte. The byte-array constructor hands the raw frame to Response, rejects any command other than
 * UpgradeSystem and reads the code; the other constructor packs the code as the data and builds an
 * outgoing reply.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * <pre>
 * 系统升级应答
 * </pre>
 *
 */
public class UpgradeSystemResp extends Response {
    private final Byte code;

    public UpgradeSystemResp(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(this.getCmd(), Response.Cmd.UpgradeSystem.getCmd())) {
            // Offset 7 is where the command field starts, after the two header bytes, two length
            // bytes, version, type and index.
            throw new ParseException(String.format("功能码错误%02x%02x", this.getCmd()[0], this.getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(this.getData());
        code = frameParser.getByte();
    }

    public UpgradeSystemResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code) {
        super(new FrameBuilder().putByte(code).toBytes(), index, Response.Cmd.UpgradeSystem, srcDeviceId, destDeviceId);
        this.code = code;
    }

    public Byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UpgradeSystemResp{" +
                "code=" + code +
                '}';
    }
}
