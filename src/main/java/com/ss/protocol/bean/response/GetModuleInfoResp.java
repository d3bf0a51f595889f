/*
 * Encodes and decodes the module-info response, a fixed-size record with no length prefixes.
 * Parsing checks the command code, then reads the status, three 4-byte version numbers, a 2-byte
 * manufacturer field, a 2-byte power value and a 1-byte fault code in exactly that order. Building
 * writes the same sequence. Because no field carries its own length, the read widths and order
 * must match the write order byte for byte, 18 bytes in all.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 模块信息
 * <ul>
 *     <li>
 *         1.Cmd.GetModuleInfo
 *     </li>
 *     <li>
 *         2.Data的数据如下：
 *          <ul>
 *              <li>1.状态代码，1个字节</li>
 *              <li>2.系统版本，4个字节</li>
 *              <li>3.固件版本，4个字节</li>
 *              <li>4.协议版本，4个字节</li>
 *              <li>5.模块厂商信息，2 个字节</li>
 *              <li>6.输出功率，2个字节</li>
 *              <li>7.故障码，1个字节</li>
 *          </ul>
 *     </li>
 *
 * </ul>
 */
public class GetModuleInfoResp extends Response {

    private final Byte code;
    /**
     * The three version numbers are 4-byte fields held in long values.
     */
    private final long systemVersion;
    private final long firmwareVersion;
    private final long protocolVersion;
    private final byte[] moduleManufacturer;
    /**
     * The 2-byte power value is held in an int.
     */
    private final int power;
    private final byte errorCode;


    public GetModuleInfoResp(byte[] frame) throws ParseException {
        super(frame);

        if (!Arrays.equals(getCmd(), Cmd.GetModuleInfo.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        code = parser.getByte();
        // Each read advances past the previous field, so swapping two reads would misassign every
        // later field. For example, reading power before the manufacturer would take the
        // manufacturer bytes as power.
        systemVersion = parser.getUInt();
        firmwareVersion = parser.getUInt();
        protocolVersion = parser.getUInt();
        moduleManufacturer = parser.getByte(2);
        power = parser.getUShort();
        errorCode = parser.getByte();
    }

    public GetModuleInfoResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code, long systemVersion, long firmwareVersion, long protocolVersion, byte[] moduleManufacturer, int power, byte errorCode) {
        // No values are range-checked here. The manufacturer array is written with a fixed width
        // of 2, so the encoded record keeps its 18-byte size.
        super(
                new FrameBuilder()
                        .putByte(code)
                        .putUInt(systemVersion)
                        .putUInt(firmwareVersion)
                        .putUInt(protocolVersion)
                        .putByte(moduleManufacturer, 2)
                        .putUShort(power)
                        .putByte(errorCode)
                        .toBytes(),
                index, Cmd.GetModuleInfo, srcDeviceId, destDeviceId);
        this.code = code;
        this.systemVersion = systemVersion;
        this.firmwareVersion = firmwareVersion;
        this.protocolVersion = protocolVersion;
        this.moduleManufacturer = moduleManufacturer;
        this.power = power;
        this.errorCode = errorCode;
    }

    public Byte getCode() {
        return code;
    }

    public long getSystemVersion() {
        return systemVersion;
    }

    public long getFirmwareVersion() {
        return firmwareVersion;
    }

    public long getProtocolVersion() {
        return protocolVersion;
    }

    public byte[] getModuleManufacturer() {
        return moduleManufacturer;
    }

    public int getPower() {
        return power;
    }

    /**
     * The fault code is the last byte of the record and is returned as a primitive byte, unlike
     * the boxed status.
     */
    public byte getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "GetModuleInfoResp{" +
                "code=" + code +
                ", systemVersion=" + systemVersion +
                ", firmwareVersion=" + firmwareVersion +
                ", protocolVersion=" + protocolVersion +
                ", moduleManufacturer=" + Arrays.toString(moduleManufacturer) +
                ", power=" + power +
                ", errorCode=" + errorCode +
                '}';
    }
}
