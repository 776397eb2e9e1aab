package com.lanvotro.standalone.common.util;

/**
 * An unchecked exception that carries a checked one.
 */
public class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
