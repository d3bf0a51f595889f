/*
 * Tracks device sessions in a copy-on-write set. updateSessions refreshes the first session found
 * for a device id when its host and post match, and otherwise replaces that session with a new
 * one. remove drops the first session found at the given host and port.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.protocol.frame.FrameUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SessionManage {

	public static final String TAG = SessionManage.class.getSimpleName();
	public final LoggerFactory.Logger logger;

	public SessionManage() {
		this("");
	}

	public SessionManage(String tag) {
		logger = LoggerFactory.getLogger(TAG + " " + tag);
	}

	/**
	 * Iterators over this set are snapshots, so removing while looping does not throw. Session
	 * relies on identity equality, so add never merges two sessions.
	 */
	private final Set<Session> sessions = new CopyOnWriteArraySet<>();

	public Set<Session> getSessions() {
		return sessions;
	}

	public void updateSessions(byte[] deviceId, String host, final int post) {
		boolean needAdd = true;
		for (Session session : sessions) {
			if (!Arrays.equals(session.getDeviceId(), deviceId)) {
				continue;
			}
			if (session.getHost().equals(host) && session.getPost() == post) {
				needAdd = false;
				session.updateTime = System.currentTimeMillis();
			} else {
				sessions.remove(session);
			}
			// Only the first session with this device id is examined.
			break;
		}
		if (needAdd) {
			sessions.add(new Session(deviceId, host, post));
			logger.debug("add " + FrameUtils.toHexNoSpace(deviceId) + " " + host + ":" + post);
		}
	}

	public void remove(String host, final int port) {
		for (Session session : sessions) {
			if (session.getHost().equals(host) && session.getPost() == port) {
				sessions.remove(session);
				logger.debug("remove " + FrameUtils.toHexNoSpace(session.getDeviceId()) + " " + host + ":" + port);
				break;
			}
		}
	}

	public void clear() {
		logger.debug("clear");
		sessions.clear();
	}
}
