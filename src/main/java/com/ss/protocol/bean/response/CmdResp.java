/*
 * Encodes and decodes the command response frame, whose data section is a 2-byte extension command
 * followed by a length-prefixed extension payload. The parsing constructor checks the command code
 * and reads these two parts in order. The building constructor encodes them with FrameBuilder and
 * passes the result to Response.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 上传命令
 * <ul>
 *     <li>1.Cmd.Cmd</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.扩展命令，2个字节</li>
 *              <li>2.扩展数据长度，2个字节</li>
 *              <li>3.扩展数据，{0~n}个字节</li>
 *          </ul>
 *     </li>
 * </ul>
 */
public class CmdResp extends Response {

    private final byte[] extCmd;
    private final byte[] extData;

    public CmdResp(byte[] frame) throws ParseException {
        super(frame);
        if (!Arrays.equals(getCmd(), Cmd.Cmd.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        extCmd = parser.getByte(2);
        // The 2-byte length prefix is read first, because the argument is evaluated before getByte
        // runs. Then that many payload bytes are read; for example, a prefix of 3 reads 3 bytes.
        extData = parser.getByte(parser.getUShort());
    }

    public CmdResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] extCmd, byte[] extData) {
        super(
                new FrameBuilder()
                        .putByte(Arrays.copyOf(extCmd, 2), 2)
                        .putUShort(extData.length)
                        .putByte(extData, extData.length)
                        .toBytes(),
                index, Cmd.Cmd, srcDeviceId, destDeviceId);

        // The payload length written above is extData.length, so the prefix and the payload always
        // agree for a built response.
        this.extCmd = extCmd;
        this.extData = extData;
    }

    public byte[] getExtCmd() {
        return extCmd;
    }

    public byte[] getExtData() {
        return extData;
    }

    @Override
    public String toString() {
        return "CmdResp{" +
                "extCmd=" + Arrays.toString(extCmd) +
                ", extData=" + Arrays.toString(extData) +
                '}';
    }
}
