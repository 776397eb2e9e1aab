package com.lanvotro.standalone.common.util;

/**
 * Accumulates the run time of the tests of one test class; a class with a failure reports 0 so that it runs first next time.
 */
class TestTimer {
  private long startTime;
  private long totalTime;
  private boolean failed;

  public void start() {
    startTime = System.currentTimeMillis();
  }

  public void stop() {
    totalTime += System.currentTimeMillis() - startTime;
  }

  public void markFailed() {
    failed = true;
  }

  public int getTotalTime() {
    return failed ? 0 : (int) Math.min(totalTime, Integer.MAX_VALUE);
  }
}
