/*
 * Carries the settings a host sends to a device: both serials, a network SSID and password, and a
 * host and port. Parsing checks the command code and then reads six fields in a fixed order from
 * the payload; building writes the same fields in the same order, each cut or zero-padded to its
 * width. All getters except getSsid decode through FrameUtils; getSsid trims trailing zero bytes
 * itself and decodes UTF-8.
 */
package com.ss.wmv.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;
import com.ss.protocol.frame.FrameUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Request with command 0x8001. Its 98-byte payload holds device serial (16), host serial (16),
 * SSID (32), password (16), host (16) and an unsigned 16-bit port.
 */
public class WifiConfigReq extends Request
{
	public static final byte[] CMD = new byte[] { (byte) 0x80, 0x01 };

	private final byte[] deviceSerialNo;
	private final byte[] hostSerialNo;
	private final byte[] ssid;
	private final byte[] password;
	private final byte[] host;
	private final int port;

	public WifiConfigReq(byte[] data) throws ParseException
	{
		super(data);

		if (!Arrays.equals(getCmd(), CMD))
		{
			throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
		}

		FrameParser parser = new FrameParser(getData());

		this.deviceSerialNo = parser.getByte(16);
		this.hostSerialNo = parser.getByte(16);
		this.ssid = parser.getByte(32);
		this.password = parser.getByte(16);
		this.host = parser.getByte(16);
		this.port = parser.getUShort();
	}

	public WifiConfigReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] deviceSerialNo,
			byte[] hostSerialNo, byte[] ssid, byte[] password, byte[] host, int port)
	{
		super(new FrameBuilder()
				.putByte(Arrays.copyOf(deviceSerialNo, 16), 16)
				.putByte(Arrays.copyOf(hostSerialNo, 16), 16)
				.putByte(Arrays.copyOf(ssid, 32), 32)
				.putByte(Arrays.copyOf(password, 16), 16)
				.putByte(Arrays.copyOf(host, 16), 16)
				.putUShort(port)
				.toBytes(),
				index, CMD, srcDeviceId, destDeviceId);
		// The fields keep the caller's arrays at their original lengths, not the padded copies
		// written to the payload, so a built instance and one parsed from its bytes can hold
		// arrays of different lengths.
		this.deviceSerialNo = deviceSerialNo;
		this.hostSerialNo = hostSerialNo;
		this.ssid = ssid;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	public WifiConfigReq(byte index, String deviceSerialNo, String hostSerialNo,
			String ssid, String password, String host, int port)
	{
		// The host serial is the frame's source and the device serial its destination, and both
		// serials are also repeated inside the payload; the SSID is encoded as UTF-8 and the other
		// strings as US-ASCII.
		this(hostSerialNo.getBytes(StandardCharsets.US_ASCII), deviceSerialNo.getBytes(StandardCharsets.US_ASCII),
				index, deviceSerialNo.getBytes(StandardCharsets.US_ASCII),
				hostSerialNo.getBytes(StandardCharsets.US_ASCII),
				ssid.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.US_ASCII),
				host.getBytes(StandardCharsets.US_ASCII), port);
	}

	public String getDeviceSerialNo()
	{
		return FrameUtils.bytes2String(deviceSerialNo);
	}

	public String getHostSerialNo()
	{
		return FrameUtils.bytes2String(hostSerialNo);
	}

	/**
	 * Scans back to the last nonzero byte and decodes up to it: "ab" padded to 32 bytes stops at i
	 * = 1 and gives "ab", while an array that is empty or all zeros gives "".
	 */
	public String getSsid()
	{
		for (int i = ssid.length - 1; i >= 0; i--)
		{
			if (ssid[i] != 0x00)
			{
				return new String(ssid, 0, i + 1, StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	public String getPassword()
	{
		return FrameUtils.bytes2String(password);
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
		return "WifiConfigReq{" +
				"deviceSerialNo=" + getDeviceSerialNo() +
				", hostSerialNo=" + getHostSerialNo() +
				", ssid=" + getSsid() +
				", password=" + getPassword() +
				", host=" + getHost() +
				", port=" + getPort() +
				'}';
	}
}
