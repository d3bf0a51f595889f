/*
 * Models the reply to the state request, which carries a power state byte and a communication
 * state byte. Parsing rejects a frame whose command differs from the request's code, then reads
 * the two bytes in order. Building writes them followed by two zero reserved bytes, four data
 * bytes in all. The string constructor encodes serials as US-ASCII, with the device serial as
 * source and the host serial as destination. The serial getters read them back from those same
 * slots.
 */
package com.ss.wmv.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;
import com.ss.wmv.protocol.bean.request.GetStateReq;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * 获取状态应答
 *
 * @see GetStateReq
 */
public class GetStateResp extends Response {
    public static final byte[] CMD = GetStateReq.CMD;

    /**
     * 电源状态
     */
    private final byte powerState;
    /**
     * 通讯状态
     */
    private final byte commState;

    public GetStateResp(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        FrameParser parser = new FrameParser(getData());
        // Power state must be read first and comm state second, the same order the building
        // constructor writes them.
        this.powerState = parser.getByte();
        this.commState = parser.getByte();
    }

    public GetStateResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte powerState, byte commState) {
        super(new FrameBuilder()
                .putByte(powerState)
                .putByte(commState)
                .putByte(new byte[]{0x00, 0x00}, 2) // reserved
                .toBytes(), index, CMD, srcDeviceId, destDeviceId);
        this.powerState = powerState;
        this.commState = commState;
    }

    public GetStateResp(String hostSerialNo, String deviceSerialNo, byte index, byte powerState, byte commState) {
        this(deviceSerialNo.getBytes(StandardCharsets.US_ASCII), hostSerialNo.getBytes(StandardCharsets.US_ASCII), index, powerState, commState);
    }

    public String getHostSerialNo() {
        return FrameUtils.bytes2String(getDestDeviceId());
    }

    public String getDeviceSerialNo() {
        return FrameUtils.bytes2String(getSrcDeviceId());
    }

    public byte getPowerState() {
        return powerState;
    }

    public byte getCommState() {
        return commState;
    }

    @Override
    public String toString() {
        // The state bytes print as signed numbers, so a value of 0x80 or more shows as negative;
        // for example, 0xff prints as -1.
        return "GetStateResp{" +
                "hostSerialNo=" + getHostSerialNo() +
                ", deviceSerialNo=" + getDeviceSerialNo() +
                ", powerState=" + getPowerState() +
                ", commState=" + getCommState() +
                '}';
    }
}
