/*
 * Checks the two logging handlers that feed Reporter. SevereErrorHandler stores a SEVERE record
 * and its thrown exception under log.severe.error and ignores lower levels. DiagnosticsHandler
 * appends INFO and higher records to log.user as level-tagged, timestamped lines. The registry is
 * global, so each test clears it first and tearDown clears it again.
 */
package com.lanvotro.standalone.common.logging;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.lanvotro.standalone.common.diagnostics.Diagnostic;
import com.lanvotro.standalone.common.diagnostics.Reporter;
import com.lanvotro.standalone.common.diagnostics.ThrowableDiagnostic;

import junit.framework.TestCase;

public class DiagnosticsHandlerTest extends TestCase {

    protected void tearDown() {
        Reporter.clearAll();
    }

    public void testSevereRecordsAreReported() {
        Reporter.clearAll();
        new SevereErrorHandler().publish(new LogRecord(Level.WARNING, "only a warning"));
        // WARNING is below SEVERE, so nothing is stored and the diagnostic stays null.
        assertNull(Reporter.of("log.severe.error").getDiagnostic());
        LogRecord severe = new LogRecord(Level.SEVERE, "write failed");
        severe.setThrown(new IOException("disk full"));
        new SevereErrorHandler().publish(severe);
        ThrowableDiagnostic error = (ThrowableDiagnostic) Reporter.of("log.severe.error").getDiagnostic();
        assertEquals("write failed", error.getMessage());
        // The record message becomes the diagnostic's message, and the exception's message becomes
        // its detail.
        assertEquals("disk full", error.getDetail());
    }

    public void testUserRecordsAreAppended() {
        Reporter.clearAll();
        DiagnosticsHandler handler = new DiagnosticsHandler();
        handler.publish(new LogRecord(Level.FINE, "hidden"));
        handler.publish(new LogRecord(Level.INFO, "first"));
        handler.publish(new LogRecord(Level.WARNING, "second"));
        Diagnostic user = Reporter.of("log.user").getDiagnostic();
        assertEquals(2, user.asList().size());
        // FINE is dropped, which leaves two entries. Each entry is the level in brackets, padding,
        // an hh:mm:ss time, the message and a newline, and the entries are joined by a comma and
        // space.
        assertTrue(user.toString(), user.toString().matches("\\[INFO\\] +\\d\\d:\\d\\d:\\d\\d first\n, \\[WARNING\\] .*second\n"));
    }
}
