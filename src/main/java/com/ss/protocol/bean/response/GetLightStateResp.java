/*
 * Encodes and decodes the light-state response: a status byte followed by a length-prefixed array
 * of light-state bytes. Parsing checks the command code, reads the status, then reads the 2-byte
 * count and that many bytes. Building writes the same sequence through FrameBuilder.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 获取灯光状态
 * <ul>
 *     <li>1.Cmd.GetLightState</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.状态代码，1个字节</li>
 *              <li>2.灯光状态数据数组长度，2个字节</li>
 *              <li>3.灯光状态数据数组数据，{0~n}个字节</li>
 *          </ul>
 *     </li>
 * </ul>
 */
public class GetLightStateResp extends Response {

    private final Byte code;
    private final byte[] lightState;

    public GetLightStateResp(byte[] frame) throws ParseException {
        super(frame);

        if (!Arrays.equals(getCmd(), Cmd.GetLightState.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        code = parser.getByte();
        // The count read first decides how many state bytes follow; a count of 0 yields an empty
        // array.
        lightState = parser.getByte(parser.getUShort());
    }

    /**
     * The varargs parameter lets callers list states inline. Passing none gives an empty array,
     * which is encoded as a zero length prefix with no state bytes.
     */
    public GetLightStateResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code, byte... lightState) {
        super(
                new FrameBuilder()
                        .putByte(code)
                        .putUShort(lightState.length)
                        .putByte(lightState, lightState.length)
                        .toBytes(),
                index, Cmd.GetLightState, srcDeviceId, destDeviceId);
        this.code = code;
        this.lightState = lightState;
    }

    public byte[] getLightState() {
        return lightState;
    }

    public Byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "GetLightStateResp{" +
                "code=" + code +
                ", lightState=" + Arrays.toString(lightState) +
                '}';
    }
}
