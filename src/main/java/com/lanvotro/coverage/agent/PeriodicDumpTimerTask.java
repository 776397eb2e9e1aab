package com.lanvotro.coverage.agent;

import java.util.TimerTask;

/** Saves (and optionally resets) the coverage on each tick of the periodic dump timer. */
class PeriodicDumpTimerTask extends TimerTask {

    public void run() {
        CoverageAgent.runInNonDaemonThread(new DumpAndResetTask(this), true);
    }
}
