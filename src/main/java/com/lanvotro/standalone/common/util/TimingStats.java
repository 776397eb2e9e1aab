package com.lanvotro.standalone.common.util;

/**
 * A named stopwatch that accumulates the time between the outermost start and its stop; nested starts are counted.
 */
public class TimingStats {
    final String name;

    long total;

    private int depth;

    private int count;

    private long startTime;

    TimingStats(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (depth++ == 0) {
            startTime = System.currentTimeMillis();
            count++;
        }
    }

    public synchronized void stop() {
        if (depth > 0 && --depth == 0) {
            total += System.currentTimeMillis() - startTime;
        }
    }

    public synchronized boolean isRunning() {
        return depth > 0;
    }

    public synchronized String toString() {
        return name + ": " + total + " ms in " + count + " calls";
    }
}
