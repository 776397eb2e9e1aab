/*
 * Collects per-class timings for JUnit runs. Each listener callback looks up a TestTimer in a
 * shared map, keyed by the class name taken from the test's toString, and starts, stops or marks
 * it failed, so all tests of one class share one timer. Lookups and inserts are synchronized on
 * the map itself.
 */
package com.lanvotro.standalone.common.util;

import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

class TimingListener implements TestListener {
  private final Map timings;

  public TimingListener(Map timings) {
    this.timings = timings;
  }

  public void addError(Test test, Throwable t) {
    getTimer(test).markFailed();
  }

  public void addFailure(Test test, AssertionFailedError t) {
    getTimer(test).markFailed();
  }

  public void endTest(Test test) {
    getTimer(test).stop();
  }

  public void startTest(Test test) {
    getTimer(test).start();
  }

  /**
   * Uses the text between the first '(' and the last character, so "testRun(org.sample.RunTest)"
   * gives "org.sample.RunTest". A name without '(' or starting with it is used whole. The first
   * lookup for a name creates and stores its timer.
   */
  private TestTimer getTimer(Test test) {
    synchronized (timings) {
      String testName = test.toString();

      // extract class name from "testMethod(com.foo.bar.SdkTest)"
      int first = testName.indexOf('(');
      if (first > 0) {
        testName = testName.substring(first + 1, testName.length() - 1);
      }

      TestTimer timer = (TestTimer) timings.get(testName);
      if (timer == null) {
        timer = new TestTimer();
        timings.put(testName, timer);
      }
      return timer;
    }
  }
}
