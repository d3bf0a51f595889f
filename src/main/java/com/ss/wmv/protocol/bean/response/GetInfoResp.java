/*
 * Models the reply to the info request, which carries a firmware version and a protocol version as
 * fixed-width byte fields. Parsing checks the command against the request's code, then reads 10
 * firmware bytes followed by 4 protocol bytes from the data. Building writes the same two fields,
 * each padded with zeros or cut to its width, plus two zero reserved bytes, so the data is 16
 * bytes. The string constructor encodes all text as US-ASCII, with the device serial as source and
 * the host serial as destination. The getters turn the stored bytes back into strings.
 */
package com.ss.wmv.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;
import com.ss.wmv.protocol.bean.request.GetInfoReq;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * 获取信息应答
 *
 * @see GetInfoReq
 */
public class GetInfoResp extends Response {
    public static final byte[] CMD = GetInfoReq.CMD;

    /**
     * 固件版本
     */
    private final byte[] firmwareVersion;
    /**
     * 协议版本
     */
    private final byte[] protocolVersion;

    public GetInfoResp(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        FrameParser parser = new FrameParser(getData());
        this.firmwareVersion = parser.getByte(10);
        this.protocolVersion = parser.getByte(4);
    }

    public GetInfoResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] firmwareVersion, byte[] protocolVersion) {
        super(new FrameBuilder()
                .putByte(Arrays.copyOf(firmwareVersion, 10), 10) // 固件版本
                .putByte(Arrays.copyOf(protocolVersion, 4), 4) // 协议版本
                .putByte(new byte[]{0x00, 0x00}, 2) // reserved
                .toBytes(), index, CMD, srcDeviceId, destDeviceId);
        // Keeps the same padded or cut copies that were framed, so the getters match what is sent.
        this.firmwareVersion = Arrays.copyOf(firmwareVersion, 10);
        this.protocolVersion = Arrays.copyOf(protocolVersion, 4);
    }

    public GetInfoResp(String hostSerialNo, String deviceSerialNo, byte index, String firmwareVersion, String protocolVersion) {
        // Any character outside US-ASCII becomes a '?' byte.
        this(deviceSerialNo.getBytes(StandardCharsets.US_ASCII), hostSerialNo.getBytes(StandardCharsets.US_ASCII), index, firmwareVersion.getBytes(StandardCharsets.US_ASCII), protocolVersion.getBytes(StandardCharsets.US_ASCII));
    }

    public String getHostSerialNo() {
        return FrameUtils.bytes2String(getDestDeviceId());
    }

    public String getDeviceSerialNo() {
        // The device serial is read from the source address, the same slot the string constructor
        // fills with it.
        return FrameUtils.bytes2String(getSrcDeviceId());
    }

    public String getFirmwareVersion() {
        return FrameUtils.bytes2String(firmwareVersion);
    }

    public String getProtocolVersion() {
        return FrameUtils.bytes2String(protocolVersion);
    }

    @Override
    public String toString() {
        return "GetInfoResp{" +
                "hostSerialNo=" + getHostSerialNo() +
                ", deviceSerialNo=" + getDeviceSerialNo() +
                ", firmwareVersion=" + getFirmwareVersion() +
                ", protocolVersion=" + getProtocolVersion() +
                '}';
    }
}
