/*
 * Copies bytes from an input stream to an output stream on a thread that the constructor starts,
 * and keeps a copy of everything copied for getOutput. The pump loop reads only what available()
 * reports, so it polls with short timed waits rather than blocking in read. finish sets a stop
 * request, wakes the waiting loop and joins for a bounded time. After a stop, the loop keeps
 * copying whatever is still available and exits after several idle polls. When delayStart is set
 * both streams are closed at the end; otherwise the output is only flushed.
 */
package com.lanvotro.standalone.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;

/**
 * StreamPumper copies bytes from an input stream to a second output stream.
 *
 */
public class StreamPumper extends Thread {

    private static Logger LOG = LoggingConfig.getLogger( "util.streampumper" );

    private static int BUFFER_SIZE = 1024;
    private CaptureBuffer captured = new CaptureBuffer(BUFFER_SIZE);
    private InputStream input;

    private OutputStream output;

    private static int WAIT_MILLIS = 100;

    private boolean stopRequested = false;

    /**
     * Whether to pause briefly before starting; also makes the pump close both streams when it finishes.
     */
    private boolean delayStart;

    static final boolean assertionsDisabled = !StreamPumper.class.desiredAssertionStatus();

    public StreamPumper(InputStream input, OutputStream output, boolean delayStart) {
        assert (input != null);
        assert (output != null);
        this.input = input;
        this.output = output;

        this.delayStart = delayStart;

        // pause briefly before the pump thread is started
        if (this.delayStart) {
            // The sleep runs on the caller's thread, so the constructor itself blocks, and an
            // interruption during it is swallowed.
            try {
                sleep(100);
            }
            catch (Exception ex) {
            }
        }

        setName(threadNamePrefix + input);

        // Started from the constructor, so the thread is already running when the object is
        // returned; calling start again would throw IllegalThreadStateException.
        start();
    }

    public void run() {
        try {
            pump( input, output, delayStart );
        }
        catch (IOException e) {
            // Errors raised after a stop request are not logged; earlier ones go to the log at
            // FINER with no message.
            if (!stopRequested) {
                LOG.log( CustomLevel.FINER, null, e );
            }
        }
    }

    public void finish(int timeoutMillis) {
        synchronized (this) {
            stopRequested = true;
            // notify wakes the pump from its timed wait so it sees the flag at once rather than
            // after up to WAIT_MILLIS.
            notify();
        }

        try {
            join( timeoutMillis );
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when join throws, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void pump(InputStream input, OutputStream out, boolean closeAll) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        int remaining = 0;
        boolean atEnd = false;

        int numPolls = 0; // when output is finished, we will get at least
        // one more zero-length available()
        while (true) {
            if (remaining <= 0 && !atEnd) {
                remaining = input.available();
            }

            if (remaining == 0) {
                // numPolls counts only idle polls made after the stop request, because the &&
                // skips the increment otherwise. The test first passes when it reads 6, so the
                // pump idles through about six waits of up to 100 ms each before exiting.
                if (atEnd || stopRequested && numPolls++ > 5) {
                    if (closeAll) {
                        input.close();
                        out.close();
                    }
                    else {
                        out.flush();
                    }
                    break;
                }
                else {
                    try {
                        synchronized (this) {
                            wait( WAIT_MILLIS );
                        }
                    }
                    catch (Exception e) {
                        // nothing to do here.
                    }
                }
            }
            else {
                // Each read asks for at most one buffer and at most what available() reported. For
                // example, 2500 available gives reads of 1024, 1024 and 452.
                int len = remaining > BUFFER_SIZE ? BUFFER_SIZE : remaining;
                // remaining drops by the amount requested, not by the amount read. If read returns
                // fewer bytes, available() is queried again once remaining reaches zero.
                remaining -= len;
                length = input.read( buffer, 0, len );
                // End of stream is detected only here, when read returns -1; the next pass then
                // closes or flushes and leaves the loop.
                if (length < 0) {
                    atEnd = true;
                    remaining = 0;
                    continue;
                }
                out.write( buffer, 0, length );
                out.flush();
                // Each chunk written is also appended to captured, whose text getOutput returns.
                captured.append( buffer, 0, length );
            }
        }
    }

    /**
     * Returns what has been captured from the input stream thus far.
     *
     * @return The captured text
     */
    public String getOutput() {
        return captured.toString();
    }


    private static String threadNamePrefix = "StreamPumper ";

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x2f;
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, clen = chars.length; i < clen; i++)
            chars[i] ^= (char) ((i % 5 == 0)
            ? '0'
            : ((i % 5 == 1)
            ? ']'
            : ((i % 5 == 2)
            ? '['
            : ((i % 5 == 3)
            ? 'Y'
            : '/'))));
        return new String( chars ).intern();
    }

    private static final char[] symbols = "\r\n".toCharArray();

}
