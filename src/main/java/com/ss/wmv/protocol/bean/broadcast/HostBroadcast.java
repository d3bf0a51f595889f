/*
 * Models the broadcast with command 0x0008, which carries a 16-byte host field and a port. Parsing
 * checks the command code, then reads the host bytes and an unsigned 16-bit port from the payload.
 * Building writes the same layout with index 0. The host serial comes from the frame's source id,
 * while the host field is kept as raw bytes and turned into a string only in getHost.
 */
package com.ss.wmv.protocol.bean.broadcast;

import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

public class HostBroadcast extends Broadcast
{
	public static final byte[] CMD = new byte[] { 0x00, 0x08 };

	private final byte[] host;
	private final int port;

	public HostBroadcast(byte[] data) throws ParseException
	{
		super(data);

		if (!Arrays.equals(getCmd(), CMD))
		{
			throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
		}

		FrameParser parser = new FrameParser(getData());

		this.host = parser.getByte(16);
		this.port = parser.getUShort();
	}

	public HostBroadcast(byte[] srcDeviceId, byte[] host, int port)
	{
		// Payload is 20 bytes: host zero-padded or cut to 16 bytes, the port as an unsigned short,
		// then two zero bytes that parsing skips.
		super(new FrameBuilder()
				.putByte(Arrays.copyOf(host, 16), 16).putUShort(port).putByte(new byte[] { 0x00, 0x00 }, 2)
				.toBytes(),
				(byte) 0, CMD, srcDeviceId);
		this.host = Arrays.copyOf(host, 16);
		this.port = port;
	}

	public HostBroadcast(String hostSerialNo, String host, int port)
	{
		this(hostSerialNo.getBytes(StandardCharsets.US_ASCII), host.getBytes(StandardCharsets.US_ASCII), port);
	}

	public String getHostSerialNo()
	{
		return FrameUtils.bytes2String(getSrcDeviceId());
	}

	public String getHost()
	{
		return FrameUtils.bytes2String(host);
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		return "HostBroadcast{" +
				"hostSerialNo=" + getHostSerialNo() +
				", host=" + getHost() +
				", port=" + port +
				'}';
	}
}
