/*
 * Test logger factory whose loggers record, for each logger name, the last text logged at any
 * level; LoggerFactoryTest reads that map to see that logging went through this factory.
 * Throwables are ignored, and adding or removing an interceptor does nothing.
 */
package com.ss.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A logger factory registered for ServiceLoader under src/test/resources: it keeps the last message
 * that each logger received.
 */
public class RecordingFactory implements LoggerFactory.Factory {
    /**
     * Keyed by logger name; a later message replaces the earlier one, and the concurrent map
     * allows logging from any thread.
     */
    static final Map<String, String> lastMessages = new ConcurrentHashMap<>();

    @Override
    public LoggerFactory.Logger getLogger(String name) {
        // A new logger is made on every call, but all loggers with the same name write to the same
        // entry.
        return new LoggerFactory.Logger() {
            @Override
            public String getTag() {
                return name;
            }

            @Override
            public void debug(String msg) {
                // Every other level, with or without a Throwable, calls this method, so only the
                // text is kept.
                lastMessages.put(name, msg);
            }

            @Override
            public void debug(String msg, Throwable tr) {
                debug(msg);
            }

            @Override
            public void info(String msg) {
                debug(msg);
            }

            @Override
            public void info(String msg, Throwable tr) {
                debug(msg);
            }

            @Override
            public void warn(String msg) {
                debug(msg);
            }

            @Override
            public void warn(String msg, Throwable tr) {
                debug(msg);
            }

            @Override
            public void error(String msg) {
                debug(msg);
            }

            @Override
            public void error(String msg, Throwable tr) {
                debug(msg);
            }
        };
    }

    @Override
    public void addInterceptor(LoggerFactory.Interceptor interceptor) {
    }

    @Override
    public void removeInterceptor(LoggerFactory.Interceptor interceptor) {
    }
}
