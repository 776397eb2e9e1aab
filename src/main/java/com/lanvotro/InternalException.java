package com.lanvotro;

/**
 * Thrown when an internal invariant does not hold.
 */
public class InternalException extends LanvotroException {
    public InternalException(final String msg) {
        super(msg);
    }

    public InternalException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
