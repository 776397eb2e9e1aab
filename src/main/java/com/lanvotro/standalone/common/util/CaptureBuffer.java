package com.lanvotro.standalone.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Accumulates pumped bytes; <code>toString()</code> gives them as text.
 */
class CaptureBuffer extends ByteArrayOutputStream {
    CaptureBuffer(int size) {
        super(size);
    }

    public synchronized void append(byte[] bytes, int offset, int length) {
        write(bytes, offset, length);
    }
}
