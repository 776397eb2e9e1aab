package com.lanvotro.coverage.agent;

/** Runs the SAVE command. */
class SaveCoverageCommand implements Runnable {

    public void run() {
        CoverageAgent.saveCoverage();
    }
}
