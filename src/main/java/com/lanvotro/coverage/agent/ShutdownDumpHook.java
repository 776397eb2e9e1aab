package com.lanvotro.coverage.agent;

/** Saves the coverage when the VM exits. */
class ShutdownDumpHook extends Thread {

    public void run() {
        CoverageAgent.saveCoverage();
    }
}
