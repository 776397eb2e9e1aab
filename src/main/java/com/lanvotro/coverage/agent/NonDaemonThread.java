package com.lanvotro.coverage.agent;

/** Thread that runs an agent command. */
class NonDaemonThread extends Thread {

    NonDaemonThread(final Runnable r) {
        super(r, "coverage-agent-command");
    }
}
