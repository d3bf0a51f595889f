/*
 * Encodes and decodes the upgrade-firmware response, whose data section is a single status byte.
 * The parsing constructor checks the command code and reads that byte. The building constructor
 * encodes the byte with FrameBuilder and passes it to Response with the upgrade-firmware command
 * and both device ids.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 升级固件
 * <ul>
 *     <li>1.Cmd.UpgradeFirmware</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.状态代码，1个字节</li>
 *          </ul>
 *     </li>
 * </ul>
 */
public class UpgradeFirmwareResp extends Response {

    private final Byte code;

    public UpgradeFirmwareResp(byte[] frame) throws ParseException {
        super(frame);

        // Any other command code throws ParseException, with both code bytes shown in hex, before
        // the data section is read.
        if (!Arrays.equals(getCmd(), Cmd.UpgradeFirmware.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        // Only the first data byte is read, so any bytes after it are ignored.
        code = parser.getByte();
    }

    public UpgradeFirmwareResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code) {
        super(
                new FrameBuilder()
                        .putByte(code)
                        .toBytes(),
                index, Cmd.UpgradeFirmware, srcDeviceId, destDeviceId);

        this.code = code;
    }

    public Byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UpgradeFirmwareResp{" +
                "code=" + code +
                '}';
    }
}
