package com.lanvotro.coverage.agent;

/** Runs the RESET command. */
class ResetCoverageCommand implements Runnable {

    public void run() {
        CoverageAgent.resetCoverage();
    }
}
