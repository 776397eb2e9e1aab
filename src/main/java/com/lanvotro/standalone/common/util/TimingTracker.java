package com.lanvotro.standalone.common.util;

import java.util.HashMap;

import com.lanvotro.standalone.common.logging.LoggingConfig;

/**
 * TimingTracker is a static class used to create a cumulative timing of how long overall a top level task takes. This is
 * especially useful when you want to time how long a set of computations take. Together with a logger instance it logs
 * a debugging message when the outermost computation starts and for each computation that takes too long.
 *
 */
public class TimingTracker {

    public static boolean verbose = false;

    /**
     * Show Methods that take a lot of time
     */
    public static boolean logSlowCalls = true;

    public static final int SLOW_THRESHOLD_MS = 250;

    private static int nextId = 0;

    private static HashMap active = new HashMap();

    private static long outermostStart = 0;

    private static long totalTime = 0;

    private static String messages[] = {
            "Starting ",
            "util.timing",
            " took ms: ",
            "Slow call: "
    };

    public static synchronized int begin(String name) {
        long now = System.currentTimeMillis();

        if (active.size() == 0) {
            if (verbose) {
                LoggingConfig.getLogger( messages[1] ).fine( messages[0] + name );
            }

            // Set our base time when the outermost task runs
            outermostStart = now;
        }

        active.put( new Integer( nextId ), new NameStamp( name, now ) );

        return nextId++;
    }

    public static synchronized void end(int id) {
        NameStamp ns = (NameStamp) active.remove( new Integer( id ) );
        long now = System.currentTimeMillis();

        if (logSlowCalls && ns != null) {
            long delta = now - ns.timestamp;
            if (delta > SLOW_THRESHOLD_MS) {
                LoggingConfig.getLogger( messages[1] ).fine( messages[3] + ns.name + messages[2] + delta );
            }
        }

        // Update our total time if we've finished the outermost task
        if (active.size() == 0) {
            long spent = now - outermostStart;
            if (spent > 0) {
                totalTime += spent;
            }
        }

    }

    public static synchronized void reset() {
        totalTime = 0;
        outermostStart = 0;
        active.clear();
    }

    public static long getTotalTime() {
        return totalTime;
    }

    public static synchronized boolean isActive() {
        return active.size() > 0;
    }


    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 'M';
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, clen = chars.length; i < clen; i++)
            chars[i] ^= (char) ((i % 5 == 0)
            ? '+'
            : ((i % 5 == 1)
            ? 0x13
            : ((i % 5 == 2)
            ? '4'
            : ((i % 5 == 3)
            ? 'd'
            : 'M'))));
        return new String( chars ).intern();
    }


}
