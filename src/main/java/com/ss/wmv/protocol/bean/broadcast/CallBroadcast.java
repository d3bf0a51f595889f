/*
 * Models the broadcast with command 0x0007, which names one device by a 16-byte id and a one-byte
 * type. A received frame goes through the byte-array constructor: the Broadcast superclass splits
 * it, any other command code is rejected, and the id and type are read from the start of the
 * payload. The other constructors build that payload and pass it up with index 0, and the serial
 * getters turn the source id and device id into strings through FrameUtils.
 */
package com.ss.wmv.protocol.bean.broadcast;

import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

public class CallBroadcast extends Broadcast
{
	public static final byte[] CMD = new byte[] { 0x00, 0x07 };

	private final byte[] deviceId;
	private final byte deviceType;

	public CallBroadcast(byte[] data) throws ParseException
	{
		super(data);

		if (!Arrays.equals(getCmd(), CMD))
		{
			// The message shows both command bytes in hex, so a frame carrying command 0008 fails
			// with a text ending in 0008.
			throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
		}

		FrameParser parser = new FrameParser(getData());

		this.deviceId = parser.getByte(16);
		this.deviceType = parser.getByte();
	}

	public CallBroadcast(byte[] srcDeviceId, byte[] deviceId, byte deviceType)
	{
		// Payload is 20 bytes: the id zero-padded or cut to 16 bytes, the type, then three zero
		// bytes the parser never reads; a 10-byte serial gains 6 trailing zeros.
		super(new FrameBuilder()
				.putByte(Arrays.copyOf(deviceId, 16), 16).putByte(deviceType).putByte(new byte[] { 0x00, 0x00, 0x00 }, 3)
				.toBytes(),
				(byte) 0, CMD, srcDeviceId);

		this.deviceId = Arrays.copyOf(deviceId, 16);
		this.deviceType = deviceType;
	}

	public CallBroadcast(String hostSerialNo, String deviceSerialNo)
	{
		// Both serials are encoded as US-ASCII, and the device type is fixed at 0x01.
		this(hostSerialNo.getBytes(StandardCharsets.US_ASCII), deviceSerialNo.getBytes(StandardCharsets.US_ASCII),
				(byte) 0x01);
	}

	public byte[] getDeviceId()
	{
		return deviceId;
	}

	public byte getDeviceType()
	{
		return deviceType;
	}

	public String getHostSerialNo()
	{
		return FrameUtils.bytes2String(getSrcDeviceId());
	}

	public String getDeviceSerialNo()
	{
		return FrameUtils.bytes2String(getDeviceId());
	}

	@Override
	public String toString()
	{
		return "CallBroadcast{" +
				"hostSerialNo=" + getHostSerialNo() +
				", deviceSerialNo=" + getDeviceSerialNo() +
				'}';
	}
}
