/*
 * Models the reply to the battery query and matches it by reusing the request's command bytes. The
 * data section holds one quantity byte followed by a voltage read with getUInt. The parsing
 * constructor reads these fields in that order and the building constructor writes them in the
 * same order, so changing the layout on one side requires the same change on the other.
 */
package com.ss._913s.protocol.bean.response;

import com.ss._913s.protocol.bean.request.BatteryReq;
import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class BatteryResp extends Response {
    public static final byte[] CMD = BatteryReq.CMD;
    private final byte quantity;
    private final long voltage;

    public BatteryResp(byte[] bytes) throws ParseException {
        super(bytes);
        // A frame with any other command code is rejected before its data is read.
        if (!Arrays.equals(getCmd(), CMD))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        FrameParser frameParser = new FrameParser(getData());
        this.quantity = frameParser.getByte();
        this.voltage = frameParser.getUInt();
    }

    public BatteryResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte quantity, long voltage) {
        super(new FrameBuilder().putByte(quantity).putUInt(voltage).toBytes(), index, CMD, srcDeviceId, destDeviceId);
        this.quantity = quantity;
        this.voltage = voltage;
    }

    public byte getQuantity() {
        return quantity;
    }

    /**
     * Widens the stored long to float without scaling it.
     */
    public float getVoltage() {
        return voltage;
    }

    @Override
    public String toString() {
        return "BatteryResp{" +
                "quantity=" + quantity +
                ", voltage=" + voltage +
                '}';
    }
}
