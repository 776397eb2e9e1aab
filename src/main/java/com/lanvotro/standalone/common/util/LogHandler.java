/*
 * A logging handler that writes formatted records to System.err and flushes after each record.
 */
package com.lanvotro.standalone.common.util;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Writes the records of {@link Log#getLogger()} to standard error.
 */
class LogHandler extends StreamHandler {
    LogHandler() {
        super(System.err, new SimpleFormatter());
    }

    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }

    /**
     * Flushes without closing the stream, so standard error stays open after the handler is
     * closed.
     */
    public synchronized void close() {
        flush();
    }
}
