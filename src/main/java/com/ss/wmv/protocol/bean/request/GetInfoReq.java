package com.ss.wmv.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Models the request with command 0x0006, which carries an empty payload. Parsing only checks the
 * command code. Building passes the caller's index with the host as source and the device as
 * destination, and the serial getters read the ids back in that direction.
 */
public class GetInfoReq extends Request
{
	public static final byte[] CMD = new byte[] { 0x00, 0x06 };

	public GetInfoReq(byte[] data) throws ParseException
	{
		super(data);

		if (!Arrays.equals(getCmd(), CMD))
		{
			throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
		}
	}

	public GetInfoReq(byte[] srcDeviceId, byte[] destDeviceId, byte index)
	{
		super(new FrameBuilder().toBytes(), index, CMD, srcDeviceId, destDeviceId);
	}

	public GetInfoReq(String hostSerialNo, String deviceSerialNo, byte index)
	{
		// Host serial becomes the source id and device serial the destination, both US-ASCII; this
		// is the reverse of VoltageMsg, where the device is the source.
		this(hostSerialNo.getBytes(StandardCharsets.US_ASCII), deviceSerialNo.getBytes(StandardCharsets.US_ASCII),
				index);
	}

	public String getHostSerialNo()
	{
		return FrameUtils.bytes2String(getSrcDeviceId());
	}

	public String getDeviceSerialNo()
	{
		return FrameUtils.bytes2String(getDestDeviceId());
	}

	@Override
	public String toString()
	{
		return "GetInfoReq{" +
				"hostSerialNo=" + getHostSerialNo() +
				", deviceSerialNo=" + getDeviceSerialNo() +
				'}';
	}
}
