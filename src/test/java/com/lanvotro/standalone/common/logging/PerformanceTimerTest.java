/*
 * Tests PerformanceTimer through the global Reporter, which each test clears first. A timer runs,
 * and report publishes diagnostics keyed by "timer.<name>.<stat>" and a type; the helper asserts
 * exactly one diagnostic per key.
 */
package com.lanvotro.standalone.common.logging;

import java.util.Map;

import com.lanvotro.standalone.common.diagnostics.Diagnostic;
import com.lanvotro.standalone.common.diagnostics.Reporter;
import com.lanvotro.standalone.common.types.TypeRef;

import junit.framework.TestCase;

public class PerformanceTimerTest extends TestCase {

    /**
     * Filters diagnostics by key and type, requires exactly one match and returns its value.
     */
    private static double reported(String key, TypeRef type) {
        Map found = Reporter.filterByNameAndType(key, type);
        assertEquals(key, 1, found.size());
        return ((Diagnostic) found.values().iterator().next()).getValue();
    }

    public void testReportNamesItsTime() throws Exception {
        Reporter.clearAll();
        // The timer is already running after it is built, since the first stop here comes with no
        // start.
        PerformanceTimer timer = new PerformanceTimer(false);
        // From "phase:com.foo.Bar" the part before the colon goes into the keys and the rest
        // becomes the type, which is why the lookups below use TypeRef "com.foo.Bar".
        timer.rename("phase:com.foo.Bar");
        Thread.sleep(15);
        timer.stop();
        timer.start();
        Thread.sleep(15);
        timer.stop();
        timer.report();
        TypeRef bar = TypeRef.of("com.foo.Bar");
        assertEquals(2, timer.getCount());
        assertEquals((double) timer.getTotalTime(), reported("timer.phase.total", bar), 0);
        // Each of the two intervals slept 15, so the shortest is at least 15.
        assertTrue(reported("timer.phase.min", bar) >= 15);
        // Average is total divided by the 2 intervals counted.
        assertEquals(timer.getTotalTime() / 2.0, reported("timer.phase.average", bar), 0.001);
        // A child's name is the parent's full name plus "." and the child name.
        assertEquals("phase:com.foo.Bar.child", timer.getChild("child").getName());
    }

    public void testShortTimerAndResetReportNothing() {
        Reporter.clearAll();
        PerformanceTimer timer = new PerformanceTimer(false);
        timer.start();
        timer.stop();
        // After reset the total is 0, and neither reportAndReset nor reportTimer(null) adds
        // anything to the Reporter; null is accepted.
        timer.reset();
        PerformanceTimer.reportAndReset(timer);
        PerformanceTimer.reportTimer(null);
        assertEquals(0, timer.getTotalTime());
        assertTrue(Reporter.getAll().isEmpty());
    }
}
