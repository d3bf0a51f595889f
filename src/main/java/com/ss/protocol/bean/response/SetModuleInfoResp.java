/*
 * Encodes and decodes the response to setting module info, whose data section is one status byte.
 * Parsing checks the command code and reads that byte. Building encodes the byte with FrameBuilder
 * and passes it to Response with the set-module-info command and both device ids.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 设置模块信息
 * <ul>
 *     <li>1.Cmd.SetModuleInfo</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.状态代码，1个字节</li>
 *          </ul>
 *     </li>
 * </ul>
 */
public class SetModuleInfoResp extends Response {

    private final Byte code;

    public SetModuleInfoResp(byte[] frame) throws ParseException {
        super(frame);

        // A frame with any other command code throws ParseException here, with both code bytes
        // shown in hex, before any data is read.
        if (!Arrays.equals(getCmd(), Cmd.SetModuleInfo.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        // Only the first byte of the data section is read, so any bytes after it are ignored.
        code = parser.getByte();
    }

    public SetModuleInfoResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code) {
        super(
                new FrameBuilder()
                        .putByte(code)
                        .toBytes(),
                index, Cmd.SetModuleInfo, srcDeviceId, destDeviceId);

        this.code = code;
    }

    public Byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SetModuleInfoResp{" +
                "code=" + code +
                '}';
    }
}
