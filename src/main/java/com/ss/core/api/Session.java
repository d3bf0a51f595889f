/*
 * Holds a device id together with the host and post it was last seen at, and a last-update time
 * that SessionManage refreshes.
 */
package com.ss.core.api;

import java.net.InetSocketAddress;

public class Session {

	private final byte[] deviceId;
	private final String host;
	private final int post;
	private final InetSocketAddress socketAddress;
	public long updateTime;

	public Session(byte[] deviceId, String host, int post) {
		this.updateTime=System.currentTimeMillis();
		this.deviceId = deviceId;
		this.host = host;
		this.post = post;
		// InetSocketAddress is built once here, and this constructor tries to resolve host
		// immediately.
		socketAddress = new InetSocketAddress(host, post);
	}

	public byte[] getDeviceId() {
		return deviceId;
	}

	public String getHost() {
		return host;
	}

	public int getPost() {
		return post;
	}

	public InetSocketAddress getSocketAddress() {
		return socketAddress;
	}
}
