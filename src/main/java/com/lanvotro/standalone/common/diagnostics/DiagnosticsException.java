package com.lanvotro.standalone.common.diagnostics;

/**
 * A diagnostics file could not be read, written or transformed.
 */
public class DiagnosticsException extends Exception {
    public DiagnosticsException(String message) {
        super(message);
    }

    public DiagnosticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
