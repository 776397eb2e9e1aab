package com.lanvotro.coverage.agent;

/** Runs the SHUTDOWN command; the shutdown hook then saves the coverage. */
class ShutdownCommand implements Runnable {

    public void run() {
        System.exit(0);
    }
}
