/*
 * Models the reply to the wifi configuration request, which carries no fields of its own. Parsing
 * only checks that the command equals the request's code. Building passes an empty data array, so
 * the frame holds only the header, the addresses and the check byte. The serial getters decode the
 * destination address as the host and the source address as the device.
 */
package com.ss.wmv.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;
import com.ss.wmv.protocol.bean.request.WifiConfigReq;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * wifi配置应答
 *
 * @see WifiConfigReq
 */
public class WifiConfigResp extends Response {
    public static final byte[] CMD = WifiConfigReq.CMD;

    public WifiConfigResp(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        new FrameParser(getData());
    }

    public WifiConfigResp(byte[] srcDeviceId, byte[] destDeviceId, byte index) {
        super(new FrameBuilder()
                // 数据部分为空
                .toBytes(), index, CMD, srcDeviceId, destDeviceId);
    }

    public WifiConfigResp(String hostSerialNo, String deviceSerialNo, byte index) {
        // Serials are encoded as US-ASCII, with the device as source and the host as destination,
        // the same order the other replies use.
        this(deviceSerialNo.getBytes(StandardCharsets.US_ASCII), hostSerialNo.getBytes(StandardCharsets.US_ASCII), index);
    }

    public String getHostSerialNo() {
        return FrameUtils.bytes2String(getDestDeviceId());
    }

    public String getDeviceSerialNo() {
        return FrameUtils.bytes2String(getSrcDeviceId());
    }

    @Override
    public String toString() {
        return "WifiConfigResp{" +
                "hostSerialNo=" + getHostSerialNo() +
                ", deviceSerialNo=" + getDeviceSerialNo() +
                '}';
    }
}
