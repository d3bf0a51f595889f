/*
 * Models the request with command 0x0051, which carries an empty payload. Parsing only checks the
 * command code. Building passes the caller's index, source id and destination id straight to
 * Request.
 */
package com.ss.wmv.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;

import java.text.ParseException;
import java.util.Arrays;

/**
 * The class exposes no serial getters, and toString prints no fields.
 */
public class CallReq extends Request
{
	public static final byte[] CMD = new byte[] { 0x00, 0x51 };

	public CallReq(byte[] data) throws ParseException
	{
		super(data);

		if (!Arrays.equals(getCmd(), CMD))
		{
			throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
		}
	}

	public CallReq(byte[] srcDeviceId, byte[] destDeviceId, byte index)
	{
		super(new FrameBuilder().toBytes(), index, CMD, srcDeviceId, destDeviceId);
	}

	@Override
	public String toString()
	{
		return "CallReq{}";
	}
}
