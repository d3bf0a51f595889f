/*
 * Encodes and decodes the reboot response, a frame whose data section is one status byte. One
 * constructor parses a received frame after checking its command code; the other builds the frame
 * from the given status and addressing values.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 重启
 * <ul>
 *     <li>1.Cmd.Reboot</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.状态代码，1个字节</li>
 *          </ul>
 *     </li>
 * </ul>
 */
public class RebootResp extends Response {

    private final Byte code;

    public RebootResp(byte[] frame) throws ParseException {
        super(frame);

        // Only a frame with the reboot command code is accepted; any other code throws
        // ParseException before the data section is read.
        if (!Arrays.equals(getCmd(), Cmd.Reboot.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        this.code = parser.getByte();
    }

    public RebootResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code) {
        // The one-byte data section is built inline and handed to Response together with the
        // index, the command and both device ids.
        super(new FrameBuilder().putByte(code).toBytes(), index, Cmd.Reboot, srcDeviceId, destDeviceId);

        this.code = code;
    }

    public Byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "RebootResp{" +
                "code=" + code +
                '}';
    }
}
