/*
 * Runs a suite of a slow and a fast test twice, sharing one timings file. The first run keeps the
 * order in which the tests were added and writes their times to the file. The second run reads the
 * file and starts with the fastest test.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class TimeOptimizedSuiteTest extends TestCase {
    /**
     * TestSuite builds the nested cases itself, so a static list records the order in which they
     * ran.
     */
    static final List ran = new ArrayList();

    public static class SlowCase extends TestCase {
        public void testSlow() throws Exception {
            ran.add("slow");
            // The 150 ms sleep makes this test clearly slower than the other.
            Thread.sleep(150);
        }
    }

    public static class FastCase extends TestCase {
        public void testFast() {
            ran.add("fast");
        }
    }

    private static TimeOptimizedSuite suite(File times) {
        TimeOptimizedSuite suite = new TimeOptimizedSuite(times);
        suite.addTest(new TestSuite(SlowCase.class));
        suite.addTest(new TestSuite(FastCase.class));
        return suite;
    }

    public void testSecondRunStartsWithFastestTest() throws Exception {
        // Deleting the new temp file leaves a unique name with no file, so the first run starts
        // without timings.
        File times = File.createTempFile("suite", ".times");
        times.delete();
        try {
            ran.clear();
            TestResult first = new TestResult();
            suite(times).run(first);
            assertTrue(first.wasSuccessful());
            assertEquals("[slow, fast]", ran.toString());
            // The first run has written timings to the file.
            assertTrue(times.length() > 0);

            ran.clear();
            suite(times).run(new TestResult());
            assertEquals("[fast, slow]", ran.toString());
        } finally {
            times.delete();
        }
    }
}
