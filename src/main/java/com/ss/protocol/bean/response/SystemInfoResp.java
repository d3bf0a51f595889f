/*
 * Encodes and decodes the system-info response: a status byte, then a version string sent as a
 * 2-byte length followed by UTF-8 bytes. The version is kept as raw bytes. The String constructor
 * converts its argument to UTF-8 and delegates to the byte-array constructor, and getVersion
 * decodes the bytes on each call. Parsing checks the command code, then reads the status and the
 * length-prefixed version in that order.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * 系统信息
 * <ul>
 *     <li>1.Cmd.SystemInfo</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.状态代码，1个字节</li>
 *              <li>2.版本号长度，2个字节</li>
 *              <li>3.版本号，{0~n}个字节, utf-8编码</li>
 *          </ul>
 *     </li>
 * </ul>
 */
public class SystemInfoResp extends Response {

    private final Byte code;
    private final byte[] version;

    public SystemInfoResp(byte[] frame) throws ParseException {
        super(frame);

        if (!Arrays.equals(getCmd(), Cmd.SystemInfo.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        code = parser.getByte();
        // The 2-byte length is read first, then that many version bytes. For example, "2.0"
        // arrives with a prefix of 3.
        version = parser.getByte(parser.getUShort());
    }

    public SystemInfoResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code, byte[] version) {
        // The prefix is the byte count of the version array, which for non-ASCII text exceeds the
        // string's character count.
        super(
                new FrameBuilder()
                        .putByte(code)
                        .putUShort(version.length)
                        .putByte(version, version.length)
                        .toBytes(),
                index, Cmd.SystemInfo, srcDeviceId, destDeviceId
        );
        this.code = code;
        this.version = version;
    }

    public SystemInfoResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code, String version) {
        this(srcDeviceId, destDeviceId, index, code, version.getBytes(StandardCharsets.UTF_8));
    }

    public Byte getCode() {
        return code;
    }

    public String getVersion() {
        // This builds a new String on every call. Malformed UTF-8 bytes from a parsed frame are
        // replaced with the replacement character instead of causing an error.
        return new String(version, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "SystemInfoResp{" +
                "code=" + code +
                ", version=" + getVersion() +
                '}';
    }
}
