/*
 * Logs through LoggerFactory and checks that RecordingFactory, loaded through ServiceLoader,
 * received the message.
 */
package com.ss.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoggerFactoryTest {
    @Test
    public void registeredFactoryReceivesWhatIsLogged() {
        LoggerFactory.getLogger("LoggerFactoryTest").info("plugged in");
        assertEquals("plugged in", RecordingFactory.lastMessages.get("LoggerFactoryTest"));
    }
}
