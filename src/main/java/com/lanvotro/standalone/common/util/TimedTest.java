/*
 * Wraps a JUnit test with a millisecond count so that collections of them sort by that count
 * alone.
 */
package com.lanvotro.standalone.common.util;

import junit.framework.Test;

/**
 * A test with its recorded time; sorts fastest first.
 */
class TimedTest implements Comparable {
   private final Test test;
   private final int millis;

   TimedTest(Test test, int millis) {
      this.test = test;
      this.millis = millis;
   }

   public Test getTest() {
      return test;
   }

   public int compareTo(Object other) {
      int otherMillis = ((TimedTest) other).millis;
      // Three-way comparison without subtraction; for example 5 against 9 gives -1 and 9 against 9
      // gives 0.
      return millis < otherMillis ? -1 : (millis == otherMillis ? 0 : 1);
   }
}
